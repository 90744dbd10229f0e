/*
 * Swing table model that passes every call to an ExtensionMapPanel: sizes come from its
 * columnNames and mappings, and reads and edits go through getCell and setCell.
 */
package com.lanbera.quest;

import javax.swing.table.AbstractTableModel;

class CollectionTableModel extends AbstractTableModel{
  public int getColumnCount(){ return store.columnNames.length;}

  public int getRowCount() { return store.mappings.size();}
  
  public Object getValueAt(int row, int col) 
    { return store.getCell(row,col); }
  
  public String getColumnName(int col) { return store.columnNames[col];}
  
  /**
   * The column class is taken from the value in row 0.
   */
  public Class getColumnClass(int col) 
    { return getValueAt(0,col).getClass(); }

  public boolean isCellEditable(int row, int col) {return true;}
  
  public void setValueAt(Object value, int row, int col)
  { store.setCell(row,col,value);}

  CollectionTableModel(ExtensionMapPanel parent){ store = parent; }

  final ExtensionMapPanel store;
}
