package com.lanbera.quest.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanbera.quest.FileStore;
import com.lanbera.quest.LayeredProperties;
import com.lanbera.quest.search.CollectionEntry;
import com.lanbera.quest.search.SampledSearcher;
import com.lanbera.quest.stub.IndexBuilder;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The jobs of the standalone search window: the applet the window hosts (HitOpeningApplet, or
 * SearchApplet where the host's showDocument is watched) with the panels SearchPanel builds from
 * the settings, searching an index built from a small generated site. Needs a display.
 */
public class SearchWindowTest {

    /** Every SearchPanel installs the expiry sample document for all searchers; other tests run without it. */
    @AfterClass
    public static void dropSampleDocument() {
        SampledSearcher.sampleCache = null;
    }

    static final String COLLECTIONS = "collections=docs news\n"
            + "collection.docs.index=../index/docs\n"
            + "collection.docs.name=Documentation\n"
            + "collection.news.index=../index/news\n"
            + "collection.news.name=News\n";

    static final String LIST_WINDOW = COLLECTIONS
            + "components=collections query paging resultsList descPanel\n"
            + "collections.class=com.lanbera.quest.agent.CollectionCheckBoxPanel\n"
            + "collections.params.width=3\n"
            + "query.class=com.lanbera.quest.agent.SimpleQueryPanel\n"
            + "paging.class=com.lanbera.quest.agent.PagingResultsPanel\n"
            + "resultsList.class=com.lanbera.quest.agent.SearchResultsPanel\n"
            + "resultsList.params.resultFormat=${%}% ${displayTitle}\n"
            + "listSearchResults.toolTipFormat=*\n"
            + "descPanel.class=com.lanbera.quest.agent.FieldValuePanel\n"
            + "descPanel.params.fieldFormat=${title}: ${uri}\n";

    private static File site;
    private static int runs;

    /** Folder with the generated site and its indexes: docs (25 pages), news (5), old (expired). */
    static synchronized File site() throws Exception {
        if (site != null)
            return site;
        site = Files.createTempDirectory("agent-test").toFile();
        final File root = site;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                delete(root);
            }
        });
        String[] topics = {"apple", "river", "mountain", "harbour", "garden"};
        File docs = new File(site, "site/docs");
        docs.mkdirs();
        for (int i = 1; i <= 25; i++) {
            String t = topics[i % 5];
            write(new File(docs, (i < 10 ? "page0" : "page") + i + ".html"),
                    "<html><head><title>Page " + i + " about the " + t + "</title></head><body>"
                    + "<p>This page tells of the " + t + " and of travel.</p></body></html>");
        }
        File news = new File(site, "site/news");
        news.mkdirs();
        for (int i = 1; i <= 5; i++)
            write(new File(news, "news" + i + ".txt"), "News " + i + ": the " + topics[i - 1]
                    + " festival; travel news.");
        build("docs", docs, false);
        build("news", news, false);
        build("old", docs, true);
        return site;
    }

    private static void build(String name, File folder, boolean expired) throws Exception {
        File index = new File(site, "index/" + name);
        index.mkdirs();
        IndexBuilder builder = new IndexBuilder(FileStore.open(index), Locale.ENGLISH);
        if (expired)
            builder.getSettings().setExpirationTime(System.currentTimeMillis() - 86400000L);
        builder.addFolder(folder, name);
        builder.close();
    }

    static void write(File f, String text) throws IOException {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        f.delete();
    }

    /** Host that keeps what the applet asks it to show instead of starting a browser. */
    static class RecordingStub extends QAStandaloneStub {
        List shown = new ArrayList();

        RecordingStub(File dir) throws IOException {
            super(dir);
        }

        public void showDocument(URL url, String target) {
            shown.add(url + " " + target);
        }
    }

    /** A working folder with qagent8/standalone.prm and the ParamFile it names, as the window reads them. */
    static RecordingStub stub(String appletParams, String settings) throws Exception {
        File dir;
        synchronized (SearchWindowTest.class) {
            dir = new File(site(), "run" + (++runs));
        }
        new File(dir, "qagent8").mkdirs();
        write(new File(dir, "qagent8/standalone.prm"),
                "ParamFile=qagent8/search.prm\nmaxhits=10\n" + appletParams);
        write(new File(dir, "qagent8/search.prm"), settings);
        return new RecordingStub(dir);
    }

    static SearchApplet start(SearchApplet applet, RecordingStub stub) throws Exception {
        applet.setStub(stub);
        applet.init();
        applet.start();
        // CollectionInitializer opens the collections 500 ms after init.
        Thread.sleep(900);
        return applet;
    }

    static SearchApplet window(String settings) throws Exception {
        return start(new HitOpeningApplet(), stub("", settings));
    }

    static Object component(SearchApplet applet, Class type) {
        for (int i = 0; i < applet.searchPanel.components.size(); i++) {
            if (type.isInstance(applet.searchPanel.components.get(i)))
                return applet.searchPanel.components.get(i);
        }
        return null;
    }

    /** Types the query into the history combo and presses Enter in its editor. */
    static void enterQuery(SimpleQueryPanel q, String text) {
        JTextField editor = (JTextField) q.comboBox.getEditor().getEditorComponent();
        editor.setText(text);
        KeyEvent enter = new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
        KeyListener[] listeners = editor.getKeyListeners();
        for (int i = 0; i < listeners.length; i++)
            listeners[i].keyPressed(enter);
    }

    static List rows(SearchResultsPanel r) {
        List rows = new ArrayList();
        for (int i = 0; i < r.listModel.size(); i++)
            rows.add(r.listModel.get(i));
        return rows;
    }

    @Test
    public void startBuildsTheListedComponents() throws Exception {
        SearchApplet applet = window(LIST_WINDOW);
        List c = applet.searchPanel.components;
        assertEquals(5, c.size());
        assertTrue(c.get(0) instanceof CollectionCheckBoxPanel);
        assertTrue(c.get(1) instanceof SimpleQueryPanel);
        assertTrue(c.get(2) instanceof PagingResultsPanel);
        assertTrue(c.get(3) instanceof SearchResultsPanel);
        assertTrue(c.get(4) instanceof FieldValuePanel);
        assertSame(applet.searchPanel, applet.getContentPane());
        // One box per collection, titled by its name setting.
        List titles = new ArrayList();
        Component[] boxes = ((CollectionCheckBoxPanel) c.get(0)).getComponents();
        for (int i = 0; i < boxes.length; i++)
            if (boxes[i] instanceof JCheckBox)
                titles.add(((JCheckBox) boxes[i]).getText());
        assertEquals("[Documentation, News]", titles.toString());
        assertEquals("Find", ((SimpleQueryPanel) c.get(1)).findButton.getText());
    }

    @Test
    public void simpleQueryKeepsHistoryAndListsResults() throws Exception {
        SearchApplet applet = window(LIST_WINDOW);
        SimpleQueryPanel q = (SimpleQueryPanel) component(applet, SimpleQueryPanel.class);
        SearchResultsPanel r = (SearchResultsPanel) component(applet, SearchResultsPanel.class);
        PagingResultsPanel p = (PagingResultsPanel) component(applet, PagingResultsPanel.class);
        FieldValuePanel d = (FieldValuePanel) component(applet, FieldValuePanel.class);

        enterQuery(q, "river");
        List rows = rows(r);
        assertEquals(5, rows.size());
        for (int i = 0; i < rows.size(); i++)
            assertTrue((String) rows.get(i), ((String) rows.get(i)).matches("\\d+% Page \\d+ about the river"));
        assertEquals("Results 1-5 of 5", p.messageLabel.getText());
        // The first hit is previewed through the description template.
        assertTrue(d.textArea.getText().startsWith(applet.results.getHit(1).getValue("title") + ": file:"));

        q.comboBox.getEditor().setItem("travel");
        q.comboBox.setSelectedItem("travel");
        q.findButton.doClick();
        assertEquals(10, rows(r).size());
        assertEquals("Results 1-10 of 25", p.messageLabel.getText());
        assertEquals(2, q.comboBox.getItemCount());
        assertEquals("travel", q.comboBox.getItemAt(0));
        assertEquals("river", q.comboBox.getItemAt(1));
    }

    @Test
    public void fieldedSearchBuildsRowsIntoTheQuery() throws Exception {
        SearchApplet applet = window(COLLECTIONS
                + "components=fielded paging resultsList\n"
                + "fielded.class=com.lanbera.quest.agent.FieldedSearchPanel\n"
                + "comboBoxFields.fieldOrder=body,title\n"
                + "comboBoxFields.field.body.desc=Text\n"
                + "comboBoxFields.field.title.desc=Title\n"
                + "comboBoxRelation.contains=contains\n"
                + "comboBoxRelation.containsNot=does not contain\n"
                + "comboBoxRelation.mayContain=may contain\n"
                + "paging.class=com.lanbera.quest.agent.PagingResultsPanel\n"
                + "resultsList.class=com.lanbera.quest.agent.SearchResultsPanel\n"
                + "resultsList.params.resultFormat=${title}\n");
        FieldedSearchPanel f = (FieldedSearchPanel) component(applet, FieldedSearchPanel.class);
        PagingResultsPanel p = (PagingResultsPanel) component(applet, PagingResultsPanel.class);
        SearchResultsPanel r = (SearchResultsPanel) component(applet, SearchResultsPanel.class);

        f.queryField.setText("travel");
        f.moreButton.doClick();
        assertEquals(8, f.getComponentCount());
        ((JComboBox) f.getComponent(4)).setSelectedIndex(1);
        ((JTextField) f.getComponent(6)).setText("apple");
        assertEquals("+body:(travel) +title:(apple) ", f.getQueryString());
        f.findButton.doClick();
        assertEquals("Results 1-5 of 5", p.messageLabel.getText());
        assertTrue(rows(r).contains("Page 5 about the apple"));

        // Fewer drops the last row, Clear all extra rows.
        f.fewerButton.doClick();
        assertEquals(5, f.getComponentCount());
        f.findButton.doClick();
        assertEquals("Results 1-10 of 30", p.messageLabel.getText());
        f.moreButton.doClick();
        f.moreButton.doClick();
        assertEquals(11, f.getComponentCount());
        f.clearButton.doClick();
        assertEquals(5, f.getComponentCount());
        assertSame(f.buttonPanel, f.getComponent(4));
        assertEquals("+body:(travel) ", f.getQueryString());
    }

    @Test
    public void collectionChoosersPickTheCollectionsSearched() throws Exception {
        SearchApplet applet = window(LIST_WINDOW);
        CollectionCheckBoxPanel c = (CollectionCheckBoxPanel) component(applet, CollectionCheckBoxPanel.class);
        SimpleQueryPanel q = (SimpleQueryPanel) component(applet, SimpleQueryPanel.class);
        JCheckBox docs = (JCheckBox) c.getComponent(1);
        JCheckBox news = (JCheckBox) c.getComponent(2);

        news.setSelected(true);
        enterQuery(q, "travel");
        assertEquals(5, applet.results.getTotalHits());
        for (int i = applet.results.getStart(); i <= applet.results.getEnd(); i++)
            assertEquals("news", applet.results.getHit(i).getLink());
        assertFalse(docs.isSelected());

        docs.setSelected(true);
        enterQuery(q, "travel");
        assertEquals(30, applet.results.getTotalHits());

        // None ticked searches the first collection, and the search ticks it.
        docs.setSelected(false);
        news.setSelected(false);
        enterQuery(q, "travel");
        assertEquals(25, applet.results.getTotalHits());
        assertTrue(docs.isSelected());

        // The combo and the list choose from the same entries.
        CollectionChoicePanel combo = new CollectionChoicePanel();
        combo.init(new LayeredProperties(null), null);
        CollectionListPanel list = new CollectionListPanel();
        list.init(new LayeredProperties(null), null);
        CollectionEntry[] entries = (CollectionEntry[])
                applet.searchService.listCollections(null).toArray(new CollectionEntry[0]);
        combo.setAvailableCollections(entries);
        list.setAvailableCollections(entries);
        assertEquals("News", combo.comboBox.getItemAt(1));
        combo.setSelectedCollections(new String[]{"news"});
        assertEquals("[news]", Arrays.asList(combo.getSelectedCollections()).toString());
        assertEquals("[docs]", Arrays.asList(list.getSelectedCollections()).toString());
        list.list.setSelectedIndices(new int[]{0, 1});
        assertEquals("[docs, news]", Arrays.asList(list.getSelectedCollections()).toString());
    }

    @Test
    public void pagingListAndTooltipsBrowseTheResults() throws Exception {
        SearchApplet applet = window(LIST_WINDOW);
        SimpleQueryPanel q = (SimpleQueryPanel) component(applet, SimpleQueryPanel.class);
        PagingResultsPanel p = (PagingResultsPanel) component(applet, PagingResultsPanel.class);
        SearchResultsPanel r = (SearchResultsPanel) component(applet, SearchResultsPanel.class);

        enterQuery(q, "travel");
        assertEquals("Results 1-10 of 25", p.messageLabel.getText());
        assertFalse(p.previousButton.isEnabled());
        assertEquals(3, p.pageCombo.getItemCount());
        // The index carries the evaluation note, which the message icon lists in its tooltip.
        assertSame(p, p.imageLabel.getParent());
        assertTrue(p.imageLabel.getToolTipText(), p.imageLabel.getToolTipText().indexOf("EVALUATION") > 0);

        p.nextButton.doClick();
        assertEquals("Results 11-20 of 25", p.messageLabel.getText());
        assertEquals(11, applet.results.getStart());
        assertTrue(p.previousButton.isEnabled());

        JTextField page = (JTextField) p.pageCombo.getEditor().getEditorComponent();
        page.setText("3");
        page.postActionEvent();
        assertEquals("Results 21-25 of 25", p.messageLabel.getText());
        assertEquals(5, rows(r).size());
        assertFalse(p.nextButton.isEnabled());

        p.previousButton.doClick();
        assertEquals("Results 11-20 of 25", p.messageLabel.getText());

        // The tooltip lists the fields of the hit under the pointer, once each.
        assertEquals(1, count(listTip(r, 1), "<td valign=\"top\">name</td><td valign=\"top\">"
                + applet.results.getHit(12).getValue("name") + "</td>"));
        assertEquals(1, count(listTip(r, 0), "<td valign=\"top\">name</td><td valign=\"top\">"
                + applet.results.getHit(11).getValue("name") + "</td>"));
    }

    @Test
    public void onePerPageStepsOneHitAtATime() throws Exception {
        SearchApplet applet = start(new HitOpeningApplet(), stub("maxhits=1\n", LIST_WINDOW));
        SimpleQueryPanel q = (SimpleQueryPanel) component(applet, SimpleQueryPanel.class);
        PagingResultsPanel p = (PagingResultsPanel) component(applet, PagingResultsPanel.class);

        enterQuery(q, "river");
        assertEquals("Results 1-1 of 5", p.messageLabel.getText());
        assertFalse(p.previousButton.isEnabled());
        p.nextButton.doClick();
        assertEquals("Results 2-2 of 5", p.messageLabel.getText());
        assertTrue(p.previousButton.isEnabled());
        p.previousButton.doClick();
        assertEquals("Results 1-1 of 5", p.messageLabel.getText());
    }

    @Test
    public void emptyOrFailedSearchClearsListTableAndPreview() throws Exception {
        SearchApplet applet = window(LIST_WINDOW);
        SimpleQueryPanel q = (SimpleQueryPanel) component(applet, SimpleQueryPanel.class);
        PagingResultsPanel p = (PagingResultsPanel) component(applet, PagingResultsPanel.class);
        SearchResultsPanel r = (SearchResultsPanel) component(applet, SearchResultsPanel.class);
        FieldValuePanel d = (FieldValuePanel) component(applet, FieldValuePanel.class);
        String[] queries = {"zebra", "(mountain"};
        for (int i = 0; i < queries.length; i++) {
            enterQuery(q, "river");
            assertEquals(5, rows(r).size());
            enterQuery(q, queries[i]);
            assertEquals(0, rows(r).size());
            assertEquals("", d.textArea.getText());
            assertEquals("Nothing found.", p.messageLabel.getText());
        }

        SearchApplet table = window(COLLECTIONS
                + "components=query table htmlDescPanel\n"
                + "query.class=com.lanbera.quest.agent.SimpleQueryPanel\n"
                + "table.class=com.lanbera.quest.agent.SearchResultsTablePanel\n"
                + "tableSearchResults.columnOrder=title\n"
                + "htmlDescPanel.class=com.lanbera.quest.agent.HtmlValuePanel\n"
                + "htmlDescPanel.params.fieldFormat=<html><body><b>${title}</b></body></html>\n");
        SearchResultsTablePanel t = (SearchResultsTablePanel) component(table, SearchResultsTablePanel.class);
        HtmlValuePanel h = (HtmlValuePanel) component(table, HtmlValuePanel.class);
        q = (SimpleQueryPanel) component(table, SimpleQueryPanel.class);
        enterQuery(q, "river");
        assertEquals(6, t.table.getRowCount());
        assertTrue(h.editorPane.getText().indexOf("river") > 0);
        enterQuery(q, "(mountain");
        assertEquals(0, t.table.getRowCount());
        assertFalse(h.editorPane.getText().indexOf("river") > 0);
    }

    private static String listTip(SearchResultsPanel r, int row) {
        Rectangle cell = r.list.getCellBounds(row, row);
        MouseEvent move = new MouseEvent(r.list, MouseEvent.MOUSE_MOVED, 0, 0,
                cell.x + 2, cell.y + 2, 0, false);
        MouseMotionListener[] motion = r.list.getMouseMotionListeners();
        for (int i = 0; i < motion.length; i++)
            motion[i].mouseMoved(move);
        return r.list.getToolTipText();
    }

    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
            n++;
        return n;
    }

    @Test
    public void tableSortsByHeaderAndHtmlPreviewFollowsSelection() throws Exception {
        SearchApplet applet = window(COLLECTIONS
                + "components=query table htmlDescPanel\n"
                + "query.class=com.lanbera.quest.agent.SimpleQueryPanel\n"
                + "table.class=com.lanbera.quest.agent.SearchResultsTablePanel\n"
                + "tableSearchResults.columnOrder=rank,title\n"
                + "tableSearchResults.column.rank.desc=Score\n"
                + "tableSearchResults.column.rank.format=${%}\n"
                + "tableSearchResults.column.rank.type=Integer\n"
                + "tableSearchResults.column.title.desc=Title\n"
                + "tableSearchResults.toolTipFormat=*\n"
                + "htmlDescPanel.class=com.lanbera.quest.agent.HtmlValuePanel\n"
                + "htmlDescPanel.params.fieldFormat=<html><body><b>${title}</b></body></html>\n");
        SimpleQueryPanel q = (SimpleQueryPanel) component(applet, SimpleQueryPanel.class);
        SearchResultsTablePanel t = (SearchResultsTablePanel) component(applet, SearchResultsTablePanel.class);
        HtmlValuePanel h = (HtmlValuePanel) component(applet, HtmlValuePanel.class);

        enterQuery(q, "title:apple");
        assertEquals(5, t.table.getRowCount());
        assertEquals("Page 5 about the apple", t.table.getValueAt(0, 1));
        assertTrue(h.editorPane.getText().indexOf("Page 5 about the apple") > 0);

        t.table.setSize(400, 200);
        t.table.getTableHeader().setSize(400, 20);
        int titleX = t.table.getTableHeader().getHeaderRect(1).x + 5;
        MouseEvent click = new MouseEvent(t.table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0,
                titleX, 5, 1, false);
        MouseListener[] header = t.table.getTableHeader().getMouseListeners();
        for (int i = 0; i < header.length; i++)
            if (header[i] instanceof ColumnHeaderSortListener)
                header[i].mouseClicked(click);
        assertEquals("Page 10 about the apple", t.table.getValueAt(0, 1));
        assertEquals("Page 5 about the apple", t.table.getValueAt(4, 1));
        for (int i = 0; i < header.length; i++)
            if (header[i] instanceof ColumnHeaderSortListener)
                header[i].mouseClicked(click);
        assertEquals("Page 5 about the apple", t.table.getValueAt(0, 1));

        // Selecting a sorted row previews its own hit.
        t.table.setRowSelectionInterval(4, 4);
        assertTrue(h.editorPane.getText().indexOf("Page 10 about the apple") > 0);

        Rectangle cell = t.table.getCellRect(4, 1, true);
        MouseEvent move = new MouseEvent(t.table, MouseEvent.MOUSE_MOVED, 0, 0, cell.x + 2, cell.y + 2, 0, false);
        MouseMotionListener[] motion = t.table.getMouseMotionListeners();
        for (int i = 0; i < motion.length; i++)
            motion[i].mouseMoved(move);
        String tip = t.table.getToolTipText();
        assertEquals(tip, 1, count(tip, "<td valign=\"top\">title</td><td valign=\"top\">Page 10 about the apple</td>"));
    }

    @Test
    public void doubleClickOrEnterOpensTheHit() throws Exception {
        RecordingStub stub = stub("", LIST_WINDOW);
        SearchApplet applet = start(new SearchApplet(), stub);
        SimpleQueryPanel q = (SimpleQueryPanel) component(applet, SimpleQueryPanel.class);
        SearchResultsPanel r = (SearchResultsPanel) component(applet, SearchResultsPanel.class);

        enterQuery(q, "river");
        r.list.setSelectedIndex(2);
        MouseEvent twice = new MouseEvent(r.list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false);
        MouseListener[] mouse = r.list.getMouseListeners();
        for (int i = 0; i < mouse.length; i++)
            if (mouse[i] instanceof ResultsMouseListener)
                mouse[i].mouseClicked(twice);
        String uri = applet.results.getHit(3).getValue("uri");
        assertEquals("[" + uri + " _self]", stub.shown.toString());

        KeyEvent enter = new KeyEvent(r.list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
        KeyListener[] keys = r.list.getKeyListeners();
        for (int i = 0; i < keys.length; i++)
            if (keys[i] instanceof ResultsEnterKeyListener)
                keys[i].keyPressed(enter);
        assertEquals(2, stub.shown.size());
        assertEquals(uri + " _self", stub.shown.get(1));
    }

    @Test
    public void expiredIndexShowsTheSampleDocument() throws Exception {
        float rate = SampledSearcher.sampleRate;
        // Every fetched document is replaced, so the result does not depend on chance.
        SampledSearcher.sampleRate = 1f;
        try {
            SearchApplet applet = window("collections=old\ncollection.old.index=../index/old\n"
                    + "collection.old.name=Old\n"
                    + "components=query resultsList\n"
                    + "query.class=com.lanbera.quest.agent.SimpleQueryPanel\n"
                    + "resultsList.class=com.lanbera.quest.agent.SearchResultsPanel\n"
                    + "resultsList.params.resultFormat=${title}\n");
            enterQuery((SimpleQueryPanel) component(applet, SimpleQueryPanel.class), "river");
            List rows = rows((SearchResultsPanel) component(applet, SearchResultsPanel.class));
            assertEquals(5, rows.size());
            for (int i = 0; i < rows.size(); i++)
                assertEquals("Index has expired!", rows.get(i));
        } finally {
            SampledSearcher.sampleRate = rate;
        }
    }
}
