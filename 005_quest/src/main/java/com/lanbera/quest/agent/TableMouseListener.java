/*
 * Turns clicks on the results table into provider calls with the absolute hit index of the
 * selected row, mapped through the sort.
 */
package com.lanbera.quest.agent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Previews the clicked hit of the results table on a single click
 * and shows it on a double click.
 */

class TableMouseListener extends MouseAdapter {
    final SearchResultsTablePanel panel;

    TableMouseListener(SearchResultsTablePanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public void mouseClicked(MouseEvent mouseevent) {
        if ((panel.results == null) || panel.results.getCount() == 0) {
            return;
        }
        int start = panel.results.getStart();
        // The selection is read before the popup check, and getModelRow maps the view row back to
        // the model row that matches the hit's place on the page.
        int selected = panel.sortedModel.getModelRow(panel.table.getSelectedRow());

        if (mouseevent.isPopupTrigger()) {
            return;
        }
        // Click counts above 2, such as a triple click, fall through and do nothing.
        switch (mouseevent.getClickCount()) {
            case 1:
                panel.provider.selectHit(selected + start);
                return;
            case 2:
                panel.provider.showHit(selected + start);
                return;
        }
    }

}
