/*
 * Base for search panels. The constructor takes the properties and resource store from the applet
 * and creates the search engine. runSearch runs a query through the engine, calling
 * onSearchStarted before fetching hits and onSearchComplete afterwards, even when fetching fails.
 * The hooks store the hit set that getHitDescription, showHit and getHitIndex read by index.
 * currentSearch is non-null only while runSearch runs, and cancelSearch shares the monitor with
 * the step that clears it.
 */
package com.lanbera.quest.agent;

import com.lanbera.common.AppProperties;
import com.lanbera.quest.ResourceDescription;
import com.lanbera.quest.store.ResourceStore;
import com.lanbera.quest.search.SearchEngine;
import com.lanbera.quest.search.SearchHits;
import com.lanbera.quest.search.SearchProcess;
import com.lanbera.quest.search.SearchQuery;
import com.lanbera.quest.util.LoggerFactory;

import java.awt.Panel;

import org.apache.commons.logging.Log;

/**
 * The base class for all search user interface panels.
 * Provides some basic functionality.
 * This is the parent of the class which implements the panel's layout.
 */
public class SearchPanel extends Panel {
    private Log log = LoggerFactory.getLog(SearchPanel.class);
    protected GenericSearchApplet applet; // applet instance we run in
    protected SearchEngine engine; // search engine instance, implements the search functionality
    protected AppProperties properties; // application properties
    protected ResourceStore resources; // resource store passed to the search engine
    protected SearchProcess currentSearch; // the search process currently running, or null if no search
    protected SearchProcess lastSearch; // the most recently finished search process, or null if none
    protected SearchHits hits; // the result set of latest search

    protected boolean clockOff = true; // true if the "clock" property is "off"
    protected String statusText; // the last message passed to showStatusText()
    protected String showCallback = null; // script function that shows a resource, or null

    public SearchPanel(GenericSearchApplet applet) {
        this.applet = applet;
        properties = applet.properties;
        resources = applet.resourceStore;

        // A missing "clock" property leaves clockOff false, since only the exact text "off"
        // matches.
        clockOff = "off".equals(getProperty("clock"));

        showCallback = getProperty("js.OnShowResource");


        engine = new SearchEngine(properties, resources);
    }

    /**
     * Returns false only when the "stl" property is set and six of its first twelve bytes equal
     * fixed values; an absent property gives true.
     */
    protected boolean checkLicense() {
        String stl = getProperty("stl");
        if (stl != null) {
            byte buf[] = new byte[12];
            stl.getBytes(0, 12, buf, 0);
            if (buf[2] == 49 &&
                buf[6] == 82 &&
                buf[9] == 48 &&
                buf[10] == 50 &&
                buf[8] == 97 &&
                buf[5] == 118)
            {
                return false;
            }
        }
        return true;
    }

    protected String getProperty(String name) {
        return properties.getProperty(name);
    }

    protected String getPropertyOrDefault(String name, String defValue) {
        return properties.getProperty(name, defValue);
    }

    protected ResourceDescription getHitDescription(int index) {
        // Returns null when there is no hit set or the index is outside 0 to count-1, as with -1
        // before any row is chosen.
        return (hits != null && index >= 0 && index < hits.getHitCount()) ? hits.getHit(index) : null;
    }

    protected void showHit(int index, boolean newWindow) {
        ResourceDescription rd = getHitDescription(index);
        if (rd == null) {
            log.error("No resource found.");
            return;
        }
        String location = rd.getString("location");
        if (location == null) {
            log.error("No location.");
            return;
        }

        // The "target" property names the frame and defaults to "_self". A new-window request
        // replaces it with "_blank" plus the current time, so each open gets a fresh window name.
        String target = getPropertyOrDefault("target", "_self");

        if (newWindow) {
            target = "_blank"+System.currentTimeMillis();
        }

        // When a script function is configured and the applet can call back, that function does
        // the showing; it gets the location, the index and the new-window flag, but not the
        // target.
        if (showCallback != null && applet.canCallback()) {
            if (log.isDebugEnabled()) {
                log.debug("Invoking script function "+showCallback+" to show document "+location);
            }

            Object parms[] = {
                    location,
                    new Integer(index),
                    new Boolean(newWindow)
            };
            applet.callScript(showCallback, parms);
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Show document: "+location);
            }
            applet.showDocument(location, target);
        }
    }

    /**
     * Synchronized like the block in runSearch that clears currentSearch, so the process is either
     * canceled or already finished. onSearchCanceled runs in both cases.
     */
    protected synchronized void cancelSearch() {
        if (currentSearch != null) {
            currentSearch.cancelSearchProcess();
        }
        onSearchCanceled();
    }
    protected void onSearchCanceled() {
    }

    protected void runSearch(SearchQuery query) {
        log.debug("Query: "+query);

        SearchProcess p = engine.search(query);

        SearchHits results = null;

        try {
            // Set before onSearchStarted so that hooks and startSearch can tell that a search is
            // running.
            currentSearch = p;
            onSearchStarted();
            results = p.getHits();
            if (log.isDebugEnabled()) {
                    log.debug("Number of hits: "+results.getHitCount()+
                            " of "+results.getEstimatedTotalHitCount()+
                            " (search time "+p.getSearchTime()+"ms)");
                }
        } finally {
            // In finally, so lastSearch is updated, currentSearch cleared and onSearchComplete
            // called even if getHits throws; results is null in that case.
            synchronized (this) {
                lastSearch = currentSearch;
                currentSearch = null;
            }
            onSearchComplete(p, results);
        }
    }

    protected void onSearchComplete(SearchProcess p, SearchHits results) {
        hits = results;
    }

    protected void onSearchStarted() {
        hits = null;
    }

    /**
     * Returns -1 when there is no hit set or no description.
     */
    protected int getHitIndex(ResourceDescription rd) {
        if (rd != null && hits != null) {
            return hits.getHitIndex(rd);
        }
        return -1;
    }
}
