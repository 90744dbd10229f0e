/*
 * Moves the paging panel one page forward and keeps its page combo in step. Nothing happens when
 * there are no results or the current page is the last.
 */
package com.lanbera.quest.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the next page of search results.
 */

class NextPageListener implements ActionListener {
    final PagingResultsPanel panel;

    NextPageListener(PagingResultsPanel panel) {
        super();
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent ae) {
        if (panel.searchResults == null || panel.searchResults.getCount() == 0) {
            return;
        }
        // Start is the 1-based index of the page's first hit. Start 11 with pageSize 10 gives page
        // 2, so page 3 loads if pageCount is at least 3.
        int page = (panel.searchResults.getStart() - 1) / panel.pageSize + 1;
        if (page < panel.pageCount) {
            panel.getPageSearchResults(page + 1);
            panel.pageCombo.setSelectedItem(new Integer(page + 1));
        }
    }
}
