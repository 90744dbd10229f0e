package com.lanbera.quest.agent;

/**
 * Provides the search service to the components of the Search Panel. <br>
 * <br>
 * Hit numbers are absolute, 1-based positions in the search results.
 */

public interface SearchProviderComponent {

    /**
     * Runs a search and hands the results to the Search Panel.
     *
     * @param startHit number of the first hit to show
     * @param newQuery true builds a new query from the panel, false pages the previous one
     */
    public void search(int startHit, boolean newQuery);

    /**
     * Previews the hit with the specified number.
     */
    public void selectHit(int absHit);

    /**
     * Shows (opens) the document of the hit with the specified number.
     */
    public void showHit(int absHit);
}
