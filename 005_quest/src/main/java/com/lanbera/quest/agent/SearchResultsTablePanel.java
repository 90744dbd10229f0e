/*
 * Shows one page of search results in a table whose columns come from tableSearchResults.*
 * properties. buildUi reads the column order and gives each column its header text, type and
 * width. It wraps the plain table model in a SortedTableModel that the JTable displays, so
 * listeners must map view rows back to model rows. setSearchResults empties the model, adds one
 * row per hit in page order and selects the first row. The selection, tooltip, mouse, key and
 * header listeners all take this panel and read its fields.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;
import com.lanbera.quest.search.Hit;
import com.lanbera.quest.search.SearchResults;

import java.awt.AWTEvent;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class SearchResultsTablePanel extends JPanel implements
        DesignAwareComponent, ResultsBrowserComponent {
    SearchProviderComponent provider;

    boolean designMode = false;

    SearchResults results;

    GridBagLayout layout = new GridBagLayout();

    JLabel label;

    /**
     * Holds rows in hit order; the JTable shows it only through sortedModel.
     */
    DefaultTableModel tableModel = new NonEditableTableModel();

    JTable table = new JTable(tableModel);

    TableCellRenderer cellRenderer = new DefaultTableCellRenderer();

    /**
     * Wraps tableModel and becomes the JTable's model in buildUi.
     */
    SortedTableModel sortedModel;

    /**
     * Field names from columnOrder; index i names column i.
     */
    Vector columnNames = new Vector();

    JScrollPane scrollPane;

    PropertySource properties;

    /**
     * One flag per column, each set to true in buildUi and handed to the sorted model.
     */
    Vector columnSortable = new Vector();

    /**
     * Static, so it holds the types of the most recently built panel; entry i is the class
     * configured for column i.
     */
    static Class[] columnClasses;

    public void setSearchResults(SearchResults queryResults, int fieldCode) {
        results = queryResults;

        while (tableModel.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
            tableModel.removeRow(0);
        }

        // With no results the table stays empty, but the stored results are still replaced.
        if ((results == null) || (results.getCount() == 0))
            return;

        for (int i = results.getStart(); i <= results.getEnd(); i++) {
            Hit hit = results.getHit(i);

            int cols = table.getColumnCount();
            Object[] row = new Object[cols];

            for (int col = 0; col < cols; col++) {
                String value = "";
                String fieldName = (String) columnNames.get(col);
                // A column with a format property shows the hit's expanded template; otherwise it
                // shows the raw field value, which can be null.
                String colFormat = properties.getProperty("tableSearchResults.column." + fieldName + ".format");

                if (colFormat != null) {
                    value = hit.expandTemplate(colFormat);
                } else {
                    value = hit.getValue(fieldName);
                }

                row[col] = value;
            }
            tableModel.addRow(row);
        }

        // Selecting view row 0 fires ResultsTableSelectionListener, which sends the page start
        // plus that row's model index to the provider.
        table.setRowSelectionInterval(0, 0);
    }

    public void init(PropertySource properties,
                     SearchProviderComponent provider) {

        this.provider = provider;
        this.properties = properties;

        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // Unlike the list panel, a failure here stops init with an IllegalStateException that
        // carries the cause.
        try {
            buildUi();

        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Could not build the search results table: " + e, e);
        }
    }

    private void buildUi() {

        QAgentUtil.applyProperties(this, properties);

        String columnOrder = properties.getProperty("tableSearchResults.columnOrder");
        scrollPane = new JScrollPane(table);

        // Without columnOrder the table gets no columns and the message keyed
        // message.check.settings.file is shown, but the panel is still laid out.
        if (columnOrder != null) {
            // The order is split on commas only, so spaces around names are kept: "title, uri"
            // yields "title" and " uri".
            StringTokenizer st = new StringTokenizer(columnOrder, ",");

            while (st.hasMoreElements()) {
                columnNames.add(st.nextElement());
            }

            int cols = columnNames.size();

            for (int i = 0; i < cols; i++) {
                // The header text is the column's .desc property.
                tableModel.addColumn(properties.getProperty("tableSearchResults.column." + columnNames.get(i) + ".desc"));
                columnSortable.add(new Boolean(true));
            }

            tableModel.setColumnCount(cols);

            table.setName("tableSearchResults");
            QAgentUtil.applyProperties(table, properties);
            scrollPane.setAutoscrolls(true);
            scrollPane.setName("spTableSearchResults");
            QAgentUtil.applyProperties(scrollPane, properties);
            scrollPane.getViewport().setName("spViewPort");
            QAgentUtil.applyProperties(scrollPane.getViewport(), properties);

            table.setShowGrid(false);

            columnClasses = new Class[cols];

            // columns without a known type are treated as strings
            for (int i = 0; i < cols; i++) {
                String type = properties.getProperty("tableSearchResults.column." + columnNames.get(i) + ".type");

                // Type names are matched case-sensitively, so "integer" gives String just like an
                // unknown or missing type.
                if (type != null) {
                    if (type.equals("String")) {
                        columnClasses[i] = String.class;
                    } else if (type.equals("Integer")) {
                        columnClasses[i] = Integer.class;
                    } else if (type.equals("Long")) {
                        columnClasses[i] = Long.class;
                    } else if (type.equals("Float")) {
                        columnClasses[i] = Float.class;
                    } else if (type.equals("Boolean")) {
                        columnClasses[i] = Boolean.class;
                    } else if (type.equals("Date")) {
                        columnClasses[i] = Date.class;
                    } else {
                        columnClasses[i] = String.class;
                    }
                } else {
                    columnClasses[i] = String.class;
                }
            }
        } else {
            JOptionPane.showMessageDialog(this.getParent(), Messages.getMessage("message.check.settings.file"));
        }

        this.setLayout(layout);

        label = new JLabel();
        label.setName("labelSearchResults");
        QAgentUtil.applyProperties(label, properties);

        // table.getModel() still returns tableModel here because setModel is called only
        // afterwards.
        sortedModel = new SortedTableModel(table.getModel(),
                properties,
                this.columnNames,
                this.columnSortable);

        table.setModel(sortedModel);

        JTableHeader th = table.getTableHeader();
        if (th != null) {
            th.setName("tableHeader");
            QAgentUtil.applyProperties(th, properties);

            th.addMouseListener(new ColumnHeaderSortListener(this));
        }

        for (int i = 0; i < columnNames.size(); i++) {
            String desc = properties.getProperty("tableSearchResults.column." + columnNames.get(i) + ".desc");

            if (desc != null) {
                // getColumn finds the column whose identifier, here its header text, equals desc.
                TableColumn tc = table.getColumn(desc);
                String width = properties.getProperty("tableSearchResults.column." + columnNames.get(i) + ".width");

                if (width != null) {
                    // A non-numeric width is ignored and the column keeps its default width.
                    try {
                        // Surrounding spaces are trimmed, so " 120 " sets a preferred width of
                        // 120.
                        tc.setPreferredWidth(new Integer(width.trim()).intValue());
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            }
        }

        this.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // The selection listener sits on the selection model, so it also fires for keyboard and
        // programmatic selection.
        table.addMouseListener(new TableMouseListener(this));
        table.addKeyListener(new TableKeyListener(this));

        table.addMouseMotionListener(new ResultsTableMouseMotionListener(this));

        table.getSelectionModel().addListSelectionListener(
                new ResultsTableSelectionListener(this));
    }

    public void setDesignMode(boolean b) {
        designMode = b;
    }
}
