/*
 * Adapts a MimeTypePanel to a Swing table model: column names, row count and cell values all come
 * from that panel, and every cell is editable.
 */
package com.lanbera.quest;

import javax.swing.table.AbstractTableModel;

class DataTableModel extends AbstractTableModel {
    final MimeTypePanel model;
    public int getColumnCount() {
        return model.columnNames.length;
    }

    public int getRowCount() {
        return model.rows.size();
    }

    public Object getValueAt(int row, int col) {
        return model.getValueAt( row, col );
    }

    public String getColumnName(int column) {
        return model.columnNames[column];
    }

    /**
     * The column class is taken from row 0's value, so the panel needs at least one row with a
     * non-null value there.
     */
    public Class getColumnClass(int c) {
        return getValueAt(0, c).getClass();
    }

    public boolean isCellEditable(int row, int col) {
        return true;
    }

    /**
     * The panel's setter takes the value last, after row and column, unlike the Swing signature.
     */
    public void setValueAt(Object aValue, int row, int column) {
        model.setValueAt(row, column, aValue );
    }

    DataTableModel(MimeTypePanel model) {
        this.model = model;
    }
}
