package com.lanbera.quest.agent;

import static org.junit.Assert.*;

import com.lanbera.quest.index.QueTestIndex;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollectionSearchPanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Host of the panel: settings from a Properties table; status and shown documents are recorded. */
    static class Host implements SearchHost {
        Properties props = new Properties();
        String codeBase = "http://127.0.0.1/search/";
        List<String> shown = new ArrayList<>();
        String status;

        public String getProperty(String name) { return props.getProperty(name); }
        public String getProperty(String name, String def) { return props.getProperty(name, def); }
        public URL getCodeBase() {
            try { return new URL(codeBase); } catch (Exception e) { throw new RuntimeException(e); }
        }
        public void showStatus(String text) { status = text; }
        public void showDocument(String location, String target) { shown.add(location + " " + target); }
        public Object callScript(String function, Object[] arguments) { return null; }
        public boolean useJSCallbacks() { return false; }
        public Object getJSObjectWindow() { return null; }
        public void onDataLoadingProblem() { }
    }

    QueTestIndex index() throws Exception {
        return QueTestIndex.fruit(tmp.newFolder());
    }

    CollectionSearchPanel panel(QueTestIndex b, Host host) {
        host.props.setProperty("indexfile1", "x.que");
        host.props.setProperty("prefix1", "http://127.0.0.1/site");
        return new CollectionSearchPanel(b.loader(), host);
    }

    List<String> titles(CollectionSearchPanel p) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < p.getResultCount(); i++) out.add(p.getResultField(i, "title"));
        return out;
    }

    @Test
    public void collectionQuerySettingsDriveTheParserAndEngine() throws Exception {
        Host host = new Host();
        String q = "collection1.query.";
        String[][] settings = {{"AndWord", "und"}, {"OrWord", "oder"}, {"NotWord", "ohne"}, {"NearWord", "bei"},
            {"NearOperator", "innerhalb/"}, {"AllowFieldPatching", "false"}, {"IgnoreTrailingDot", "false"},
            {"AllowParenthesis", "false"}, {"SortBy", "title"}, {"MemSavingsStartLevel", "0"}};
        for (String[] s : settings) host.props.setProperty(q + s[0], s[1]);
        CollectionSearchPanel p = panel(index().write(), host);

        assertEquals(3, p.search("apple"));
        assertEquals(List.of("Apple pie", "Apple varieties", "Banana bread"), titles(p));
        assertEquals(1, p.search("apple und pie"));
        assertEquals("http://127.0.0.1/site/docs/fruit/apple.html", p.getResultField(0, "location"));
        assertEquals(2, p.search("cherry oder crust"));
        assertEquals(1, p.search("pie ohne apple"));
        assertEquals(List.of("Pie crust"), titles(p));
        assertEquals(0, p.search("apple bei recipe innerhalb/1"));
        assertEquals(1, p.search("apple bei recipe innerhalb/2"));
        assertEquals(0, p.search("title=tart"));
        assertEquals(0, p.search("cherry."));
        assertEquals(0, p.search("(cherry)"));
        assertEquals(-1, p.search("und apple"));
        assertEquals("Not expected: und", p.getStatus());

        p.search("cherry");
        p.showResult(0, true);
        assertEquals(List.of("http://127.0.0.1/site/docs/fruit/cherry.html _blank"), host.shown);
    }

    @Test
    public void webOnlyAndExpiredIndexesAreRefused() throws Exception {
        QueTestIndex b = index();
        b.props.setProperty("HW", "1");
        b.write();
        Host host = new Host();
        host.codeBase = "file:/tmp/";
        try {
            panel(b, host).search("apple");
            fail();
        } catch (RuntimeException e) {
            assertEquals("This index can be used from web site only.", e.getMessage());
        }
        host.codeBase = "http://127.0.0.1/";
        assertEquals(3, panel(b, host).search("apple"));

        b.expiry = System.currentTimeMillis() - 1000;
        b.props.setProperty("ea", "1");
        CollectionSearchPanel p = panel(b.write(), new Host());
        assertEquals(-1, p.search("apple"));
        assertEquals("YOUR LICENSE HAS EXPIRED", p.getStatus());
    }
}
