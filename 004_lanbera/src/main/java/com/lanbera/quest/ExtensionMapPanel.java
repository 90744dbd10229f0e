package com.lanbera.quest;

import borland.jbcl.layout.GridBagConstraints2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * JPanel used for maintenance of file extension changes. Each row maps the extension of indexed
 * files to the one their URLs get (profile keys extMap[i].from/to/description).
 */
public class ExtensionMapPanel extends JPanel implements ProfileEditor {
  BorderLayout mainLayout = new BorderLayout();
  BorderLayout tableLayout = new BorderLayout();
  JScrollPane tableScroll = new JScrollPane();
  JTable mapTable = new JTable();
  /**
   * Header order must match the column switches in getCell and setCell: 0 is the source
   * extension, 1 the target extension and 2 the description.
   */
  final String[] columnNames = { "From ext.", "To ext.", "Description" };

  /**
   * Holds NamedTriple objects (from, to, description). The element index equals the table row.
   */
  Vector mappings = new Vector();
  boolean modified = false;

  JPanel inputPanel = new JPanel();
  JPanel tablePanel = new JPanel();
  GridBagLayout inputLayout = new GridBagLayout();
  JLabel fromLabel = new JLabel();
  JTextField fromField = new JTextField();
  JLabel toLabel = new JLabel();
  JTextField toField = new JTextField();
  JLabel descriptionLabel = new JLabel();
  JTextField descriptionField = new JTextField();
  JButton addButton = new JButton();
  JButton removeButton = new JButton();
  Frame parentFrame;

  public ExtensionMapPanel() {
    try {
      initComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    mapTable.setModel(new CollectionTableModel(this));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    setPreferredSize(new Dimension(350, 250));
  }

  void initComponents() throws Exception {
    setLayout(mainLayout);
    inputPanel.setLayout(inputLayout);
    tablePanel.setLayout(tableLayout);
    mapTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    fromLabel.setText("Change extension:");
    toLabel.setText("to:");
    descriptionLabel.setText("Description:");
    addButton.setText("Add");
    addButton.addActionListener(new AddButtonRelay(this));
    removeButton.setText("Remove");
    removeButton.addActionListener(new RemoveButtonRelay(this));
    this.add(tableScroll, BorderLayout.CENTER);
    // As in MimeTypePanel, the header is added to tablePanel by hand.
    tableScroll.getViewport().add(tablePanel, null);
    tablePanel.add(mapTable.getTableHeader(), BorderLayout.NORTH);
    tablePanel.add(mapTable, BorderLayout.CENTER);
    this.add(inputPanel, BorderLayout.SOUTH);
    inputPanel.add(fromLabel, new GridBagConstraints2(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));
    inputPanel.add(fromField, new GridBagConstraints2(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    inputPanel.add(toLabel, new GridBagConstraints2(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 8, 0, 2), 0, 0));
    inputPanel.add(toField, new GridBagConstraints2(3, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    inputPanel.add(removeButton, new GridBagConstraints2(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(4, 8, 4, 4), 0, 0));
    inputPanel.add(descriptionLabel, new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));
    inputPanel.add(descriptionField, new GridBagConstraints2(1, 1, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    inputPanel.add(addButton, new GridBagConstraints2(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(4, 8, 4, 4), 0, 0));
    tableScroll.setBorder(new BevelBorder(BevelBorder.LOWERED));
  }

  /**
   * Null strings show as empty cells, and an unknown column yields null.
   */
  Object getCell(int row, int col) {
    NamedTriple m = (NamedTriple)mappings.elementAt(row);
    switch (col) {
    case 0:
      return nullToEmpty(m.getFirst());
    case 1:
      return nullToEmpty(m.getSecond());
    case 2:
      return nullToEmpty(m.getThird());
    }
    return null;
  }

  /**
   * Builds a replacement triple with one value changed and the rest copied from the old row.
   */
  void setCell(int row, int col, Object value) {
    NamedTriple m = (NamedTriple)mappings.elementAt(row);
    String from = m.getFirst();
    String to = m.getSecond();
    String description = m.getThird();
    switch (col) {
    case 0:
      from = (String)value;
      break;
    case 1:
      to = (String)value;
      break;
    case 2:
      description = (String)value;
      break;
    default:
      break;
    }
    mappings.setElementAt(new NamedTriple(from, to, description), row);
    modified = true;
  }

  String nullToEmpty(String s) {
    if (s == null) {
      return "";
    }
    return s;
  }

  /**
   * Reads the profile's mappings from index 1 up to the first null. Previous rows are discarded.
   */
  public boolean loadProfile(IndexProfile prefs) {
    mappings = new Vector();
    modified = false;
    int i = 1;
    NamedTriple m;
    while ((m = prefs.getExtMap(i)) != null) {
      mappings.addElement(m);
      i++;
    }
    return true;
  }

  /**
   * Writes nothing unless something changed; otherwise the profile's mappings are replaced by the
   * rows in table order.
   */
  public boolean saveProfile(IndexProfile prefs) {
    if (!modified) {
      return true;
    }
    prefs.clearExtMaps();
    for (Enumeration e = mappings.elements(); e.hasMoreElements(); ) {
      prefs.addExtMap((NamedTriple)e.nextElement());
    }
    return true;
  }

  public void setParentFrame(Frame f) {
    parentFrame = f;
  }

  void onAdd(ActionEvent e) {
    String from = fromField.getText();
    // A mapping needs a source extension; target and description may be empty.
    if (from == null || from.length() == 0) {
      return;
    }
    mappings.addElement(new NamedTriple(from, toField.getText(), descriptionField.getText()));
    modified = true;
    fromField.setText("");
    toField.setText("");
    descriptionField.setText("");
    tableScroll.revalidate();
    tableScroll.repaint();
  }

  void onRemove(ActionEvent e) {
    int sel = mapTable.getSelectedRow();
    if (sel == -1 || mappings.size() == 0) {
      return;
    }
    mappings.removeElementAt(sel);
    modified = true;
    tableScroll.revalidate();
    tableScroll.repaint();
  }
}
