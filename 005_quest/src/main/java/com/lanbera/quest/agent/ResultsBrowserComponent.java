package com.lanbera.quest.agent;

import com.lanbera.quest.search.SearchResults;

/**
 * This component shows the results of a search.
 */

public interface ResultsBrowserComponent extends SearchPanelComponent {

    /**
     * @param results  results of the last search
     * @param pageSize number of hits on a page
     */
    public void setSearchResults(SearchResults results, int pageSize);
}
