/*
 * Sends a table selection to the provider as an absolute hit index. The selected view row is
 * mapped to its model row and offset by the first hit index of the current page.
 */
package com.lanbera.quest.agent;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ResultsTableSelectionListener implements ListSelectionListener {

    final SearchResultsTablePanel panel;

    ResultsTableSelectionListener(SearchResultsTablePanel panel) {
        this.panel = panel;
    }

    public void valueChanged(ListSelectionEvent e) {
        if ((panel.results == null) || (panel.results.getCount() == 0))
            return;

        int start = panel.results.getStart();

        int mrow = panel.sortedModel.getModelRow(panel.table.getSelectedRow());

        if (mrow == -1)
            return;

        panel.provider.selectHit(mrow + start);
    }
}
