/*
 * Turns the search applet's panel input into paged queries and sends hit selection back to the
 * panel or the applet. search stores both the query and its results on the applet. selectHit and
 * showHit take absolute hit indexes and do nothing until a search has stored results.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.search.Hit;
import com.lanbera.quest.search.SearchQuery;
import com.lanbera.quest.search.SimpleSearchQuery;

/**
 * Runs searches for the search applet and previews or shows its hits.
 */

class AppletSearchProvider implements SearchProviderComponent {
    final SearchApplet applet;

    AppletSearchProvider(SearchApplet applet) {
        super();
        this.applet = applet;
    }

    public void search(int pageNum, boolean newQuery) {
        SearchQuery query;
        int pageSize = applet.maxHits;
        query = applet.searchEngine;
        // Paging reuses the query stored by the last search. A new query, or the very first
        // search, builds one from the panel's collections, query string and default field.
        if (newQuery || (applet.searchEngine == null)) {
            query = new SimpleSearchQuery(applet.searchPanel.getSelectedCollections(),
                    applet.searchPanel.getQueryString(), applet.searchPanel.getDefaultField(), null);
        }
        query.setPage(pageNum);
        query.setPageSize(pageSize);
        applet.results = applet.searchService.search(query, null);
        // The query is stored only after the search returns, so a search that throws leaves the
        // previous query in place for paging.
        applet.searchEngine = query;
        applet.searchPanel.setSearchResults(applet.results, pageSize);
        applet.searchPanel
                .setSelectedCollections(applet.searchPanel.getSelectedCollections());
        if (applet.results.getCount() != 0) {
            // getHit takes an absolute index, so the page's first hit is at getStart.
            applet.searchPanel.previewHit(applet.results.getHit(applet.results.getStart()));
        }
    }

    public void selectHit(int p) {
        if (applet.results == null) return;
        Hit hit = applet.results.getHit(p);
        applet.searchPanel.previewHit(hit);
    }

    public void showHit(int p) {
        if (applet.results == null) return;
        Hit hit = applet.results.getHit(p);
        applet.showHit(p, hit, false);
    }
}
