package com.lanbera.quest.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbera.quest.search.SampledSearcher;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The browser applets hosted by QAStandaloneStub, as StandaloneAppletHost hosts them. There is
 * no browser, so LiveConnect is absent and the applets take their own paths without it; the
 * script API is called directly. Uses the site of SearchWindowTest. Needs a display.
 */
public class SearchAppletsTest {

    /** Every SearchPanel installs the expiry sample document for all searchers; other tests run without it. */
    @AfterClass
    public static void dropSampleDocument() {
        SampledSearcher.sampleCache = null;
    }

    @Test
    public void liveConnectAppletScriptApiWithoutBrowser() throws Exception {
        SearchWindowTest.RecordingStub stub = SearchWindowTest.stub(
                "js.OnNoLCPage=nolc.html\njs.OnNoLCFrame=_top\n",
                SearchWindowTest.COLLECTIONS
                + "collection.news.locationPrefix=mirror:\n"
                + "hl.tagBefore=[[\nhl.tagAfter=]]\n");
        LiveConnectApplet applet = new LiveConnectApplet();
        applet.setStub(stub);
        applet.init();
        applet.start();
        Thread.sleep(900);

        // Without LiveConnect, start goes to the no-LiveConnect page.
        assertEquals(1, stub.shown.size());
        assertTrue((String) stub.shown.get(0), ((String) stub.shown.get(0)).endsWith("/nolc.html _top"));

        assertEquals(2, applet.getCollectionCount());
        assertEquals("docs", applet.getCollectionId(0));
        assertEquals("news", applet.getCollectionName(1));

        applet.selectCollection("docs");
        applet.setMaxHits(5);
        applet.setStartHit(6);
        assertEquals(5, applet.search("travel"));
        assertTrue(applet.hasCachedResults());
        assertEquals(6, applet.getFirstHit());
        assertEquals(10, applet.getLastHit());
        assertEquals(25, applet.getTotalHitCount());
        // The title a script gets is the display name: the file name.
        assertTrue(applet.getHitTitle(6), applet.getHitTitle(6).matches("page\\d\\d\\.html"));
        String title = applet.getHitField(6, "title");
        assertEquals("html", applet.getHitField(6, "filetype"));
        assertEquals("docs", applet.getHitOrigin(6));
        assertTrue(applet.getHitLocation(6).startsWith("file:"));
        assertTrue(applet.getLogMessagesCount() > 0);
        assertTrue(applet.getLogMessage(0).indexOf("EVALUATION") > 0);

        String page = applet.highlightDocument(6, false);
        assertTrue(page, page.indexOf("[[travel]]") > 0);
        assertTrue(page.indexOf(title) > 0);

        // The collection's locationPrefix goes before the hit location.
        applet.unselectAllCollections();
        applet.selectCollection("news");
        applet.setStartHit(1);
        assertEquals(5, applet.search("travel"));
        assertTrue(applet.getHitLocation(1).startsWith("mirror:file:"));

        applet.selectAllCollections();
        assertEquals(5, applet.search("travel"));
        assertEquals(30, applet.getTotalHitCount());
    }

    @Test
    public void searchAppletRunsTheInitialQuery() throws Exception {
        SearchWindowTest.RecordingStub stub = SearchWindowTest.stub("query=river\n",
                SearchWindowTest.LIST_WINDOW);
        SearchApplet applet = new SearchApplet();
        applet.setStub(stub);
        applet.init();
        SearchResultsPanel r = (SearchResultsPanel) SearchWindowTest.component(applet, SearchResultsPanel.class);
        List rows = SearchWindowTest.rows(r);
        assertEquals(5, rows.size());
        assertTrue((String) rows.get(0), ((String) rows.get(0)).indexOf("about the river") > 0);
        assertEquals("river", ((SimpleQueryPanel) SearchWindowTest.component(applet, SimpleQueryPanel.class))
                .comboBox.getItemAt(0));
    }

    @Test
    public void browserDetectAppletLoadsTheNoLiveConnectPage() throws Exception {
        SearchWindowTest.RecordingStub stub = SearchWindowTest.stub(
                "js.OnNoLCPage=nolc.html\njs.OnNoLCFrame=main\nfinally.load=done.html\n", "");
        BrowserDetectApplet applet = new BrowserDetectApplet();
        applet.setStub(stub);
        applet.init();
        applet.start();
        assertEquals(1, stub.shown.size());
        assertTrue((String) stub.shown.get(0), ((String) stub.shown.get(0)).endsWith("/nolc.html main"));
    }
}
