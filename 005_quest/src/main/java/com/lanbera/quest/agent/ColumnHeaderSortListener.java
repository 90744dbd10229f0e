/*
 * Turns a click on the results table header into a sort of the panel's sorted model.
 */
package com.lanbera.quest.agent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumnModel;

/**
 * Sorts the results table by the column whose header was clicked.
 */

class ColumnHeaderSortListener extends MouseAdapter {
    final SearchResultsTablePanel panel;

    ColumnHeaderSortListener(SearchResultsTablePanel panel) {
        super();
        this.panel = panel;
    }
    
     @Override
     public void mouseClicked(MouseEvent e) {
        TableColumnModel colModel = panel.table.getColumnModel();
        // getColumnIndexAtX gives the view column, which differs from the model column once
        // columns are dragged. The sorted model's names, directions and values are indexed by
        // model column, hence the conversion.
        int columnIndex = colModel.getColumnIndexAtX(e.getX());
        int modelIndex = panel.table.convertColumnIndexToModel(columnIndex);

        panel.sortedModel.sortByColumn(modelIndex);
     }
}
