package com.lanbera.quest.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the previous page of search results.
 */

class PreviousPageListener implements ActionListener {
    final PagingResultsPanel panel;

    PreviousPageListener(PagingResultsPanel panel) {
        super();
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent ae) {
        if (panel.searchResults == null || panel.searchResults.getCount() == 0) {
            return;
        }
        // Pages and hit numbers are 1-based and pageSize must be nonzero. For example, start 21
        // with pageSize 10 gives page 3.
        int page = (panel.searchResults.getStart() - 1) / panel.pageSize + 1;
        // Page 1 has no previous page, so nothing happens there.
        if (page > 1) {
            panel.getPageSearchResults(page - 1);
            panel.pageCombo.setSelectedItem(new Integer(page - 1));
        }
    }
}
