/*
 * On ENTER, shows the hit in the selected row of the results table, mapping the row through the
 * sort first.
 */
package com.lanbera.quest.agent;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Shows the selected hit of the results table when ENTER is pressed.
 */

class TableKeyListener extends KeyAdapter {
    final SearchResultsTablePanel panel;

    TableKeyListener(SearchResultsTablePanel panel) {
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
            // getSelectedRow returns a view row, and getModelRow turns it into the model row, the
            // hit's place on the page; no selection stays -1 and returns early.
            int selected = panel.sortedModel.getModelRow(panel.table.getSelectedRow());
            if (selected < 0) {
                return;
            }
            panel.provider.showHit(selected + start);
        }
    }
}
