/*
 * Passes each new list selection to the provider's preview as an absolute hit index.
 */
package com.lanbera.quest.agent;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Previews the hit selected in the results list.
 */

class ResultsSelectionListener implements ListSelectionListener {
    final SearchResultsPanel panel;

    ResultsSelectionListener(SearchResultsPanel panel) {
        super();
        this.panel = panel;
    }

    public void valueChanged(ListSelectionEvent lse) {
        if ((panel.results == null) || panel.results.getCount() == 0) {
            return;
        }
        int start = panel.results.getStart();
        int selected = panel.list.getSelectedIndex();
        // -1 means no row is selected, so nothing is previewed.
        if (selected == -1) {
            return;
        }
        panel.provider.selectHit(selected + start);
    }
}
