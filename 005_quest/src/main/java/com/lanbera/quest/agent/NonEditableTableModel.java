/*
 * Table model whose cells all refuse editing and whose column classes come from
 * SearchResultsTablePanel.columnClasses, indexed by column.
 */
package com.lanbera.quest.agent;

import javax.swing.table.DefaultTableModel;

class NonEditableTableModel extends DefaultTableModel {
    @Override
    public boolean isCellEditable(int i, int j) {
        return false;
    }

     @Override
     public Class getColumnClass(int column) {
	return SearchResultsTablePanel.columnClasses[column];
     }
}
