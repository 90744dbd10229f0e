/*
 * On ENTER, shows the hit selected in the results list; it does nothing without results or a
 * selection.
 */
package com.lanbera.quest.agent;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Shows the selected hit of the results list when ENTER is pressed.
 */

class ResultsEnterKeyListener extends KeyAdapter {
    final SearchResultsPanel panel;

    ResultsEnterKeyListener(SearchResultsPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public void keyPressed(KeyEvent ke) {
        if ((panel.results == null) || panel.results.getCount() == 0) {
            return;
        }
        if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            int start = panel.results.getStart();
            int selected = panel.list.getSelectedIndex();
            if (selected < 0) {
                return;
            }
            // The list index counts from the top of the current page, and start is the absolute
            // index of that page's first hit. With start 21, the third row (index 2) is hit 23.
            panel.provider.showHit(selected + start);
        }
    }
}
