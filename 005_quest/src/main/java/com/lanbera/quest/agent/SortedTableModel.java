/*
 * Presents another table model's rows through a view-to-model index array, so sorting reorders
 * only that array and never the data. sortByColumn orders the rows by one column. It reads the
 * column's type from the properties and its direction from sortAscending, then flips that
 * direction so the next sort of the same column runs the other way. Any change event from the
 * underlying model resets the order to the model's own order.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;

import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Table model that shows the rows of another model in a sortable order.
 */

class SortedTableModel implements TableModelListener, TableModel {

    private TableModel model;
    /**
     * rowOrder[viewRow] is the model row shown at viewRow; its length is the row count at the last
     * reset.
     */
    private int[] rowOrder;

    PropertySource properties;
    /**
     * Both vectors are indexed by model column. columnNames builds the property key for a column's
     * type, and sortAscending holds its Boolean direction.
     */
    Vector columnNames;
    Vector sortAscending;

    public SortedTableModel(TableModel model, PropertySource properties,
                            Vector columnNames, Vector sortAscending) {
        if (model == null) {
            throw new IllegalArgumentException("null models are not allowed");
        }
        this.model = model;
        this.properties = properties;
        this.columnNames = columnNames;
        this.sortAscending = sortAscending;
        // Registered before the first reset so that every later model change resets the order.
        // resetRowOrder reads the row count through model, which must be set first.
        this.model.addTableModelListener(this);
        resetRowOrder();
    }

    public Object getValueAt(int aRow, int aColumn) {
        return model.getValueAt(rowOrder[aRow], aColumn);
    }

    public void setValueAt(Object aValue, int aRow, int aColumn) {
        model.setValueAt(aValue, rowOrder[aRow], aColumn);
    }

    public void tableChanged(TableModelEvent e) {
        resetRowOrder();
    }

    // Sorts the rows by the given column and flips that column's sort direction
    public void sortByColumn(int column) {
        // An exchange sort: for each position i, every later row that ranks ahead is swapped in.
        // After pass i, position i holds the first of the remaining rows, at a cost of O(n²)
        // comparisons.
        int count=getRowCount();
        for(int i=0;i<count;i++) {
            for(int j=i+1;j<count;j++) {
                int result = compareRows(rowOrder[i],rowOrder[j],column);
                if (result < 0){
                    swapRows(i,j);
                }
            }
        }
        // Flipping after sorting means the first click sorts in the stored direction and the next
        // click reverses it.
        sortAscending.setElementAt(new Boolean(!((Boolean)sortAscending.get(column)).booleanValue()), column);
    }

    public void swapRows(int i, int j) {
        int tmp =rowOrder[i];
        rowOrder[i] = rowOrder[j];
        rowOrder[j] = tmp;
    }

    public int compareRows(int row1,int row2, int column) {
        Object o1 = model.getValueAt(row1,column);
        Object o2 = model.getValueAt(row2,column);
        String columnType = properties.getProperty
        (
            "tableSearchResults.column."+columnNames.get(column)+".type"
        );
        boolean ascending = ((Boolean)sortAscending.get(column)).booleanValue();
        int orderFactor = ascending ? 1 : -1;
        // Integer, Long and Float columns parse the cell values, which must be Strings holding
        // numbers. As text, "10" sorts before "9"; as Integer, 9 comes first in ascending order.
        if (columnType !=  null) {
            if (columnType.equals("String"))
                return compareValues(o1,o2,orderFactor);
            else if (columnType.equals("Integer")) {
                int int1 = new Integer((String)o1).intValue();
                int int2 = new Integer((String)o2).intValue();
                // A positive result means row1 belongs before row2. Ascending with 9 and 10 gives
                // 1 and descending gives -1, and sortByColumn swaps on a negative result.
                return (int1 < int2)? orderFactor*1 : (int1>int2)? orderFactor * -1 : 0;
            }
            else if (columnType.equals("Long")) {
                long long1 = new Long((String)o1).longValue();
                long long2 = new Long((String)o2).longValue();
                return (long1 < long2)? orderFactor*1 : (long1>long2)? orderFactor * -1 : 0;
            }
            else if (columnType.equals("Float")) {
                float float1 = new Float((String)o1).floatValue();
                float float2 = new Float((String)o2).floatValue();
                return (float1 < float2)? orderFactor*1 : (float1>float2)? orderFactor * -1 : 0;
            }
            else return compareValues(o1,o2,orderFactor);
        }
        else {
            //either String or no specific sorting set.
            return compareValues(o1,o2,orderFactor);
        }
    }

    private int compareValues(Object o1, Object o2, int orderFactor) {
        if(o1 == null) {
            o1 = "";
        }
        if(o2 == null) {
            o2 = "";
        }
        // The arguments are reversed so that, as in the numeric branches, a smaller o1 gives a
        // positive result; null cells compare as empty strings.
        int result = o2.toString().compareTo(o1.toString());
        return (result < 0)? orderFactor * -1 : (result>0)? orderFactor*1 : 0;
    }

    private void resetRowOrder() {
        rowOrder = new int[getRowCount()];
        for (int i = 0; i < rowOrder.length; i++) {
            rowOrder[i] = i;
        }
    }

    // Maps a view row to the row of the underlying model
    int getModelRow(int viewRow)
    {
        // -1, the JTable value for no selection, passes through unchanged.
        if (viewRow == -1)
            return -1;
        return rowOrder[viewRow];
    }


    // TableModel Interface Implementation
    public int getRowCount() {return model.getRowCount();}
    public int getColumnCount() {return model.getColumnCount();}
    public String getColumnName(int aColumn) {return model.getColumnName(aColumn);}
    public Class getColumnClass(int aColumn) {return model.getColumnClass(aColumn);}
    public boolean isCellEditable(int arg0, int arg1) {return model.isCellEditable(arg0, arg1);}
    /**
     * Listeners are registered on the underlying model, so they receive its events with model row
     * numbers, not sorted ones.
     */
    public void addTableModelListener(TableModelListener l) {model.addTableModelListener(l);}
    public void removeTableModelListener(TableModelListener l) {model.removeTableModelListener(l);}
    //end Table Model Interface

}
