/*
 * Table model that keeps no data of its own and reads everything from its MappingEditorPanel.
 * Column names and the row count come from the owner's columnNames and mappings, and cell reads
 * and writes are forwarded to the owner's getValueAt and setValueAt. Only column 0 is editable.
 */
package com.lanbera.quest;

import javax.swing.table.AbstractTableModel;

class MappingTableModel extends AbstractTableModel {
  final MappingEditorPanel owner;

  public int getColumnCount() { return owner.columnNames.length; }
  public int getRowCount() { return owner.mappings.size(); }
  public Object getValueAt(int row, int col) {
    return owner.getValueAt(row, col);
  }
  public String getColumnName(int column) {
    return owner.columnNames[column];
  }
  /**
   * Each column's class is taken from the value in row 0.
   */
  public Class  getColumnClass(int c) { return getValueAt(0, c).getClass(); }
  public boolean isCellEditable(int row, int col) {
      if (col == 0) { return true; } else { return false; }
  }
  public void setValueAt(Object value, int row, int col) {
    // The owner's setter takes row, column and value in that order, so the arguments are reordered
    // here.
    owner.setValueAt(row, col, value);
  }

  MappingTableModel(MappingEditorPanel adaptee) {
    owner = adaptee;
  }
}
