/*
 * Edits the list of DocumentType entries held by an IndexProfile through a JTable and a row of
 * input fields below it. loadProfile copies the profile's entries into the rows vector, and the
 * panel exposes getValueAt and setValueAt by row and column to the DataTableModel it constructs
 * with itself. The Remove button goes through RemoveActionListener to removeSelectedRow, and the
 * Save button gets an ActionForwarder built from this panel. Each change to rows sets modified,
 * and saveProfile rewrites the profile's mime types only when that flag is set.
 */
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
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * JPanel used for maintenance of mime types.
 */
public class MimeTypePanel extends JPanel implements ProfileEditor {
  BorderLayout mainLayout = new BorderLayout();
  BorderLayout tableLayout = new BorderLayout();
  JComboBox handlerChoice = new JComboBox();
  JScrollPane tableScroll = new JScrollPane();
  JTable mimeTable = new JTable();
  final String[] columnNames = { "Index", "Mime Type", "Description", "Handler", "File Ext." };
  // data columns: enabled, mime, desc, handler, extensions

  Vector rows = new Vector();
  /**
   * Set by cell edits, additions and removals and cleared only by loadProfile; saveProfile writes
   * nothing while it is false.
   */
  boolean modified = false;

  JPanel inputPanel = new JPanel();
  JPanel tablePanel = new JPanel();
  GridBagLayout inputLayout = new GridBagLayout();
  JLabel mimeTypeLabel = new JLabel();
  JTextField mimeTypeField = new JTextField();
  JLabel handlerLabel = new JLabel();
  JComboBox handlerInput = new JComboBox();
  JButton deleteButton = new JButton();
  JLabel descriptionLabel = new JLabel();
  JTextField descriptionField = new JTextField();
  JButton addButton = new JButton();
  JLabel extensionsLabel = new JLabel();
  JTextField extensionsField = new JTextField();
  Frame parentFrame;

  /**
     * Constructs this object.
     */
  public MimeTypePanel() {
    try {
      initComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // Both combo boxes get the same parser keys in the same order: handlerChoice serves as the
    // table's cell editor and handlerInput picks the handler for a new entry.
    Enumeration en = ProgramConfig.getParserKeys();
    while (en.hasMoreElements()) {
      String key = (String)en.nextElement();
      handlerChoice.addItem(key);
      handlerInput.addItem(key);
    }
    DataTableModel model = new DataTableModel(this);
    mimeTable.setModel(model);
    // getColumn looks the column up by its header value, so the model must report a column named
    // Handler or JTable throws IllegalArgumentException.
    mimeTable.getColumn("Handler").setCellEditor(new DefaultCellEditor(handlerChoice));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    setPreferredSize(new Dimension(350, 250));
  }

  /**
   * Column 0 is returned as a Boolean and the other four as strings with null shown as empty; any
   * other column yields null, and a row past the end makes Vector.elementAt throw.
   */
  Object getValueAt(int rowIndex, int columnIndex) {
    DocumentType d = (DocumentType)rows.elementAt(rowIndex);
    switch (columnIndex) {
    case 0:
      return new Boolean(d.isEnabled());
    case 1:
      return nullToEmpty(d.getMimeType());
    case 2:
      return nullToEmpty(d.getDescription());
    case 3:
      return nullToEmpty(d.getKey());
    case 4:
      return nullToEmpty(d.getExtensions());
    }
    return null;
  }

  /**
   * The row is rebuilt from its four unchanged fields plus the new value, e.g. editing column 2 to
   * "Web page" keeps mime, handler, extensions and enabled. An unknown column still stores an
   * equal copy and sets modified, and column 0 expects a Boolean.
   */
  void setValueAt(int row, int column, Object newValue) {
    DocumentType d = (DocumentType)rows.elementAt(row);
    boolean enabled = d.isEnabled();
    String mime = d.getMimeType();
    String desc = d.getDescription();
    String handler = d.getKey();
    String extensions = d.getExtensions();
    switch (column) {
    case 0:
      enabled = ((Boolean)newValue).booleanValue();
      break;
    case 1:
      mime = (String)newValue;
      break;
    case 2:
      desc = (String)newValue;
      break;
    case 3:
      handler = (String)newValue;
      break;
    case 4:
      extensions = (String)newValue;
      break;
    default:
      break;
    }
    DocumentType newD = new DocumentType(desc, mime, extensions, handler, enabled);
    rows.setElementAt(newD, row);
    modified = true;
  }

  String nullToEmpty(String s) {
    if (s == null) {
      return "";
    }
    else {
      return s;
    }
  }

  void initComponents() throws Exception {
    setLayout(mainLayout);
    inputPanel.setLayout(inputLayout);
    tablePanel.setLayout(tableLayout);
    mimeTable.setAutoResizeMode(mimeTable.AUTO_RESIZE_LAST_COLUMN);
    mimeTypeLabel.setText("Mime type:");
    handlerLabel.setText("Handler:");
    // setLabel is the older name for setText, so the later call wins and the buttons show Remove
    // and Save.
    deleteButton.setText("Delete");
    deleteButton.setLabel("Remove");
    deleteButton.addActionListener(new RemoveActionListener(this));
    descriptionLabel.setText("Description:");
    addButton.setText("Add");
    addButton.setLabel("Save");
    addButton.addActionListener(new ActionForwarder(this));
    extensionsLabel.setText("File extensions:");
    this.add(tableScroll, java.awt.BorderLayout.CENTER);
    // The table sits inside tablePanel rather than directly in the viewport, so JTable does not
    // install its header in the scroll pane; the header is added by hand above it instead.
    tableScroll.getViewport().add(tablePanel, null);
    tablePanel.add(mimeTable.getTableHeader(), java.awt.BorderLayout.NORTH);
    tablePanel.add(mimeTable, java.awt.BorderLayout.CENTER);
    this.add(inputPanel, java.awt.BorderLayout.SOUTH);
    // The mime field has weight 1.0 and the handler box 0.5, so extra width goes to them in a 2:1
    // ratio; description and extensions span columns 1 to 3 and the buttons fill column 4.
    inputPanel.add(mimeTypeLabel, new GridBagConstraints2(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));
    inputPanel.add(mimeTypeField, new GridBagConstraints2(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    inputPanel.add(handlerLabel, new GridBagConstraints2(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 8, 0, 2), 0, 0));
    inputPanel.add(handlerInput, new GridBagConstraints2(3, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    inputPanel.add(deleteButton, new GridBagConstraints2(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(4, 8, 4, 4), 0, 0));
    inputPanel.add(descriptionLabel, new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));
    inputPanel.add(descriptionField, new GridBagConstraints2(1, 1, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    inputPanel.add(addButton, new GridBagConstraints2(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(4, 8, 4, 4), 0, 0));
    inputPanel.add(extensionsLabel, new GridBagConstraints2(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 5, 2), 0, 0));
    inputPanel.add(extensionsField, new GridBagConstraints2(1, 2, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    tableScroll.setBorder(new BevelBorder(BevelBorder.LOWERED));

  }

  public boolean loadProfile(IndexProfile prefs) {
    // A fresh vector replaces the rows and modified is cleared, so saving straight after a load
    // leaves the profile untouched.
    rows = new Vector();
    modified = false;
    int i = 1;
    DocumentType d;
    // Profile indexes start at 1 and the loop stops at the first null: with entries at 1 and 2 and
    // none at 3, two rows are loaded and anything after a gap is not.
    while (true) {
      d = prefs.getMimeType(i);
      if (d == null) {
        break;
      }
      rows.addElement(d);
      i++;
    }
    return true;
  }

  public boolean saveProfile(IndexProfile prefs) {
    // When modified, every entry is cleared first and the rows are then added back in table order.
    if (!modified) {
      return true;
    }
    prefs.clearMimeTypes();
    DocumentType d;
    for (Enumeration e = rows.elements(); e.hasMoreElements(); ) {
      d = (DocumentType)e.nextElement();
      prefs.addMimeType(d);
    }
    return true;
  }

  public void setParentFrame(Frame f) {
    parentFrame = f;
  }

  void removeSelectedRow(ActionEvent ev) {
    // getSelectedRow returns -1 when nothing is selected; after removal the scroll pane is laid
    // out and repainted so the table is drawn from the shorter vector.
    int sel = mimeTable.getSelectedRow();
    if (sel == -1 || rows.size() == 0) {
      return;
    }
    rows.removeElementAt(sel);
    modified = true;
    tableScroll.revalidate();
    tableScroll.repaint();
    return;
  }

  void addEntry(ActionEvent ev) {
    String mime = mimeTypeField.getText();
    // Only an empty mime type is refused; text of spaces is accepted, and other fields may be
    // empty. The entry uses the DocumentType constructor without an enabled flag.
    if (mime == null || mime.length() == 0) {
      return;
    }

    String key = (String)handlerInput.getSelectedItem();
    String desc = descriptionField.getText();
    String extensions = extensionsField.getText();
    rows.addElement(new DocumentType(desc, mime, extensions, key));
    modified = true;
    // The text fields are cleared for the next entry while the handler choice stays as selected.
    mimeTypeField.setText("");
    descriptionField.setText("");
    extensionsField.setText("");
    tableScroll.revalidate();
    tableScroll.repaint();

  }

}
