/*
 * Keeps an in-memory Vector of TagRule mappings for a profile, shows it in a JTable, and edits one
 * mapping at a time in the form below the table. loadProfile fills the vector from the profile's
 * content fields and the mime type combo from its mime types, then clears dirty. onRemove, onSave
 * and setValueAt change the vector and set dirty, and saveProfile writes the vector back only
 * while dirty is set. editingRow ties the form to a row: -1 makes onSave append, any other value
 * makes it replace that row.
 */
package com.lanbera.quest;

import borland.jbcl.layout.GridBagConstraints2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * Edits a list of mapping rows (TagRule). Changes stay in memory until saveProfile writes them back
 * to the profile's content fields.
 */
public class MappingEditorPanel extends JPanel implements ProfileEditor
{
  BorderLayout mainLayout = new BorderLayout();
  BorderLayout tableLayout = new BorderLayout();
  JScrollPane tableScroll = new JScrollPane();
  JTable mappingTable = new JTable();
  /**
   * Headers for the six columns getValueAt serves; index i here is column i there, so column 1,
   * headed Mime Type, shows getPrefix.
   */
  final String[] columnNames =
  { "Enabled", "Mime Type", "Description", "Field", "Index as", "Store as" };

  /**
   * Holds TagRule objects. The element index equals the table row index.
   */
  Vector mappings = new Vector();

  /**
   * Set by every edit. saveProfile writes nothing while it is false.
   */
  boolean dirty = false;

  JPanel buttonBar = new JPanel();
  JPanel tablePanel = new JPanel();

  BorderLayout buttonBarLayout = new BorderLayout();
  JPanel buttonPanel = new JPanel();
  JButton editButton = new JButton();
  JButton removeButton = new JButton();
  JButton newButton = new JButton();
  JButton saveButton = new JButton();
  GridBagLayout buttonGridLayout = new GridBagLayout();

  JPanel editorPanel = new JPanel();
  BorderLayout editorLayout = new BorderLayout();

  JPanel descriptionPanel = new JPanel();
  JLabel descriptionLabel = new JLabel();
  JTextField descriptionField = new JTextField();

  JPanel fieldsPanel = new JPanel();
  GridBagLayout fieldsLayout = new GridBagLayout();
  JLabel dataFieldLabel = new JLabel();
  JTextField dataFieldText = new JTextField();
  JLabel mimeTypeLabel = new JLabel();
  JComboBox mimeTypeCombo = new JComboBox();

  JPanel indexPanel = new JPanel();
  GridBagLayout indexLayout = new GridBagLayout();
  JLabel indexAsLabel = new JLabel();
  JTextField indexAsText = new JTextField();
  JLabel weightLabel = new JLabel();
  JTextField weightText = new JTextField();
  JLabel parserLabel = new JLabel();
  JComboBox parserCombo = new JComboBox();
  JLabel parametersLabel = new JLabel();
  JTextField parametersText = new JTextField();
  JLabel storeAsLabel = new JLabel();
  JTextField storeAsText = new JTextField();

  /**
   * -1 while the form holds a new mapping; otherwise the row onSave overwrites, kept in step by
   * onRemove when earlier rows are deleted.
   */
  int editingRow = -1;
  Frame frame;

  public MappingEditorPanel()
  {
    try
    {
      // A failure while building the layout is only printed; the constructor still installs the
      // model, so the panel may be partly laid out.
      initComponents();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    MappingTableModel mappingModel = new MappingTableModel(this);

    mappingTable.setModel(mappingModel);

    // This is the only parser entry and loadProfile never adds more, so onRowSelected's
    // setSelectedItem with another name leaves the current choice.
    parserCombo.addItem("default");

    setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    setPreferredSize(new Dimension(450, 250));
  }

  void initComponents() throws Exception
  {
    setLayout(mainLayout);

    buttonBar.setLayout(buttonBarLayout);
    tablePanel.setLayout(tableLayout);

    mappingTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

    editButton.setText("jButton1");
    // setLabel replaces the text set just above, so each button's caption is its label; the same
    // holds for the three buttons below.
    editButton.setLabel("Edit");
    editButton.addActionListener(new WizardActionForwarder(this));

    removeButton.setText("jButton1");
    removeButton.setLabel("Remove");
    removeButton.addActionListener(new WizardPrimaryActionListener(this));

    newButton.setText("jButton1");
    newButton.setLabel("New");
    newButton.addActionListener(new WizardSecondaryActionListener(this));

    saveButton.setText("jButton1");
    saveButton.setLabel("Save");
    saveButton.addActionListener(new DialogActionForwarder(this));

    descriptionLabel.setText("Mapping description:");

    descriptionField.setPreferredSize(new Dimension(150, 19));

    dataFieldLabel.setText("Data field");
    mimeTypeLabel.setText("in documents with mime type");

    indexAsLabel.setText("Index as:");

    indexAsText.setPreferredSize(new Dimension(90, 19));

    weightLabel.setText("Weight:");
    weightText.setPreferredSize(new Dimension(30, 19));
    weightText.setText("1");

    parserLabel.setText("Parser:");
    parametersLabel.setText("Parameters:");
    parametersText.setPreferredSize(new Dimension(70, 19));
    storeAsLabel.setText("Store as:");

    indexPanel.setLayout(indexLayout);
    fieldsPanel.setLayout(fieldsLayout);

    editorPanel.setLayout(editorLayout);

    buttonPanel.setLayout(buttonGridLayout);

    add(tableScroll, BorderLayout.CENTER);

    // tablePanel, not the table, is the viewport view, so JTable does not put its header into the
    // scroll pane itself; the header is added above the table by hand.
    tableScroll.getViewport().add(tablePanel, null);
    tablePanel.add(mappingTable.getTableHeader(), BorderLayout.NORTH);
    tablePanel.add(mappingTable, BorderLayout.CENTER);

    add(buttonBar, BorderLayout.SOUTH);

    buttonBar.add(buttonPanel, BorderLayout.EAST);

    // The four buttons stack in column 0, rows 0 to 3, each filled to the column's width.
    buttonPanel.add(editButton, new GridBagConstraints2(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.HORIZONTAL,
        new Insets(4, 5, 4, 5), 0, 0));

    buttonPanel.add(removeButton, new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.HORIZONTAL,
        new Insets(4, 5, 4, 5), 0, 0));

    buttonPanel.add(newButton, new GridBagConstraints2(0, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.HORIZONTAL,
        new Insets(4, 5, 4, 5), 0, 0));

    buttonPanel.add(saveButton, new GridBagConstraints2(0, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.HORIZONTAL,
        new Insets(4, 5, 4, 5), 0, 0));

    buttonBar.add(editorPanel, BorderLayout.CENTER);
    editorPanel.add(descriptionPanel, BorderLayout.NORTH);
    descriptionPanel.add(descriptionLabel, null);
    descriptionPanel.add(descriptionField, null);

    editorPanel.add(fieldsPanel, BorderLayout.CENTER);
    // Form grid: row 0 data field, row 1 the mime type label over two cells with the combo in
    // column 2, row 2 the nested index panel across all three columns, row 3 store as.
    fieldsPanel.add(dataFieldLabel,
                    new GridBagConstraints2(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    fieldsPanel.add(dataFieldText,
                    new GridBagConstraints2(1, 0, 2, 1, 1.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.HORIZONTAL,
        new Insets(0, 5, 0, 0), 0, 0));

    fieldsPanel.add(mimeTypeLabel,
                    new GridBagConstraints2(0, 1, 2, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    fieldsPanel.add(mimeTypeCombo,
                    new GridBagConstraints2(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.HORIZONTAL,
        new Insets(0, 5, 0, 0), 0, 0));

    fieldsPanel.add(indexPanel,
                    new GridBagConstraints2(0, 2, 3, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.HORIZONTAL,
        new Insets(8, 0, 8, 0), 0, 0));

    // indexPanel is a 2 by 4 grid: index-as and weight on its first row, parser and parameters on
    // its second, with the right-hand labels indented 10 pixels.
    indexPanel.add(indexAsLabel,
                   new GridBagConstraints2(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    indexPanel.add(indexAsText,
                   new GridBagConstraints2(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    indexPanel.add(weightLabel,
                   new GridBagConstraints2(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints2.EAST, GridBagConstraints2.NONE,
        new Insets(0, 10, 0, 0), 0, 0));

    indexPanel.add(weightText,
                   new GridBagConstraints2(3, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints2.WEST, GridBagConstraints2.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    indexPanel.add(parserLabel,
                   new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    indexPanel.add(parserCombo,
                   new GridBagConstraints2(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    indexPanel.add(parametersLabel,
                   new GridBagConstraints2(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints2.EAST, GridBagConstraints2.NONE,
        new Insets(0, 10, 0, 0), 0, 0));

    indexPanel.add(parametersText,
                   new GridBagConstraints2(3, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints2.CENTER, GridBagConstraints2.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    fieldsPanel.add(storeAsLabel,
                    new GridBagConstraints2(0, 3, 1, 1, 0.0,
                    0.0, GridBagConstraints2.CENTER, GridBagConstraints2.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
    fieldsPanel.add(storeAsText,
                    new GridBagConstraints2(1, 3, 1, 1, 0.0,
                    0.0, GridBagConstraints2.CENTER, GridBagConstraints2.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));

    tableScroll.setBorder(new BevelBorder(BevelBorder.LOWERED));
  }

  /**
   * Column 0 comes back as a Boolean and columns 1 to 5 as strings, with null properties shown as
   * an empty string; any other column gives null.
   */
  Object getValueAt(int row, int col)
  {
    TagRule mapping = (TagRule) mappings.elementAt(row);
    switch (col)
    {
      case 0:
        return new Boolean(mapping.isEnabled());
      case 1:
        return nonNull(mapping.getPrefix());
      case 2:
        return nonNull(mapping.getTagName());
      case 3:
        return nonNull(mapping.getAttribute());
      case 4:
        return nonNull(mapping.getTargetField());
      case 5:
        return nonNull(mapping.getIndexField());
    }

    return null;
  }

  /**
   * Builds a replacement TagRule instead of changing the old one: every property is copied, field,
   * index-as and store-as are lowercased, and only column 0 takes the new value. Example:
   * Boolean.FALSE in column 0 puts a disabled copy at that row. Any column marks the panel dirty.
   */
  void setValueAt(int row, int col, Object value)
  {
    TagRule oldm = (TagRule) mappings.elementAt(row);

    boolean enabled = oldm.isEnabled();
    String mimeType = oldm.getPrefix();
    String description = oldm.getTagName();
    String field = oldm.getAttribute().toLowerCase();
    String indexAs = oldm.getTargetField() == null ? null : oldm.getTargetField().toLowerCase();
    int weight = oldm.getWeight();
    String parser = oldm.getHandlerClass();
    String params = oldm.getHandlerArg();
    String storeAs = oldm.getIndexField() == null ? null : oldm.getIndexField().toLowerCase();

    switch (col)
    {
      case 0:
        enabled = ((Boolean) value).booleanValue();
        break;
      default:
        break;
    }

    TagRule mapping = new TagRule(description, field, mimeType, indexAs,
                                  weight, storeAs, parser, params, enabled);

    mappings.setElementAt(mapping, row);
    dirty = true;
  }

  String nonNull(String s)
  {
    if (s == null)
      return "";
    else
      return s;
  }

  private static char[] hexDigits =
  { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
      'F'};

  /**
   * Masks to the low four bits, so escapeValue can pass c shifted by 12, 8, 4 and 0 to get a
   * char's four hex digits, most significant first.
   */
  private static char hexDigit(int i)
  {
    return hexDigits[i & 0x0F];
  }

  /**
   * Turns parameter text into one printable line: a backslash is doubled, tab, CR and LF become
   * \t, \r and \n, and other control chars or chars from 127 up become a backslash, u and four
   * uppercase hex digits. Null gives an empty string. Example: é, code 0xE9, becomes backslash
   * u00E9.
   */
  String escapeValue(String s)
  {
    if (s == null)
      return "";

    StringBuffer sb = new StringBuffer();

    int length = s.length();

    for (int i = 0; i < length; ++i)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '\\':
          sb.append('\\');
          sb.append('\\');
          break;
        case '\t':
          sb.append('\\');
          sb.append('t');
          break;
        case '\r':
          sb.append('\\');
          sb.append('r');
          break;
        case '\n':
          sb.append('\\');
          sb.append('n');
          break;
        default:
          // Only a space at output position 0 is encoded; a second leading space follows it
          // literally, so two spaces then x give backslash u0020, space, x.
          if (c < 32 || c >= 127 || (sb.length() == 0 && c == ' '))
          {
            sb.append('\\');
            sb.append('u');
            sb.append(hexDigit(c >> 12));
            sb.append(hexDigit(c >> 8));
            sb.append(hexDigit(c >> 4));
            sb.append(hexDigit(c >> 0));
          }
          else
          {
            sb.append(c);
          }
          break;
      }
    }
    return sb.toString();
  }

  /**
   * Reverses escapeValue reading one char ahead: ch is the char being handled and backToken the
   * one read after it, which becomes ch on the next pass. Decoding stops at end of input or at an
   * unescaped CR or LF; null gives an empty string.
   */
  String unescapeValue(String s)
  {
    if (s == null)
      return "";

    StringBuffer sb = new StringBuffer();

    Reader in = new StringReader(s);

    try
    {
      int ch,backToken;
      ch=in.read();
      while(true)
      {
        if (ch<0 || ch=='\n' || ch=='\r')
          break;

        if (ch!='\\')
        {
          sb.append((char)ch);
          ch=in.read();
          continue;
        }

        // A backslash has been read and the next char picks the escape; a char with no case below,
        // such as a second backslash, is kept literally, so a doubled backslash decodes to one.
        ch=in.read();
        switch (ch)
        {
          // Backslash then CR: if the next char is not LF, space or tab it is handled as an
          // ordinary char on the next pass and the CR is dropped; otherwise control falls into the
          // LF case to skip blanks.
          case '\r':
            ch=in.read();

            if (ch!='\n' && ch!=' ' && ch!='\t')
              continue;

          case '\n':
            // line continuation: skip leading blanks of the next line
            while (true)
            {
              ch = in.read();
              if (ch == ' ' || ch == '\t')
                continue;
              else
                break;
            }
            continue;
          case 't':
            ch='\t';
            backToken=in.read();
            break;

          case 'n':
            ch='\n';
            backToken=in.read();
            break;

          case 'r':
            ch='\r';
            backToken=in.read();
            break;
          // Any run of u letters is accepted, so backslash uu0041 decodes like backslash u0041.
          case 'u':
            int index = 0;

            do 
            {
              ch=in.read();
            }
            while (ch=='u');

            backToken=ch;

            int value=0;

            // Takes up to four hex digits of either case, building value four bits at a time.
            // Example: 00e9 gives 0, 0, 14, then 14*16+9 = 233, appended as é.
            hexLoop:
            while (index<4)
            {
              ch=backToken;
              backToken=in.read();

              switch (ch)
              {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                  value=(value<<4)+ch-'0';
                  break;

                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                  value=(value<<4)+10+ch-'a';
                  break;

                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                  value=(value<<4)+10+ch-'A';
                  break;

                default:
                  break hexLoop;
              }

              ++index;
            }

            ch=value;
            break;
          default:
            backToken=in.read();
        }

        sb.append((char)ch);
        ch=backToken;
      }
    }
    catch (IOException ex)
    {
    }

    return sb.toString();
  }

  /**
   * Replaces the vector with the profile's content fields, fetched from index 1 upward until the
   * first null, and rebuilds the mime type combo from the profile's mime types the same way. A
   * fresh load is not dirty, so saving right after it leaves the profile untouched. It returns
   * true on every path.
   */
  public boolean loadProfile(IndexProfile source)
  {
    mappings = new Vector();
    dirty = false;

    int index = 1;

    while (true)
    {
      TagRule mapping;
      mapping = source.getContentField(index);

      if (mapping == null)
        break;

      mappings.addElement(mapping);
      ++index;
    }

    if (mimeTypeCombo.getItemCount() > 0)
      mimeTypeCombo.removeAllItems();

    index = 1;

    while (true)
    {
      DocumentType parser;
      parser = source.getMimeType(index);

      if (parser == null)
        break;

      mimeTypeCombo.addItem(parser.getMimeType());
      ++index;
    }

    return true;
  }

  /**
   * Writes only after an edit: the profile's content fields are cleared and the vector's TagRules
   * added back in row order. Returns true whether or not anything was written.
   */
  public boolean saveProfile(IndexProfile source)
  {
    if (dirty == false)
      return true;

    source.clearContentFields();

    Enumeration e = mappings.elements();

    while (e.hasMoreElements())
    {
      source.addContentField((TagRule) e.nextElement());
    }

    return true;
  }

  public void setParentFrame(Frame frame)
  {
    this.frame = frame;
  }

  /**
   * Copies the selected row into the form and makes it the row onSave replaces; parameters are
   * shown escaped so tabs or newlines stay visible on one line. With no selection or no rows it
   * does nothing.
   */
  void onRowSelected(ActionEvent ae)
  {
    int row = mappingTable.getSelectedRow();

    if (row == -1 || mappings.size() == 0)
      return;

    TagRule mapping = (TagRule) mappings.elementAt(row);

    descriptionField.setText(nonNull(mapping.getTagName()));
    mimeTypeCombo.setSelectedItem(mapping.getPrefix());
    parserCombo.setSelectedItem(mapping.getHandlerClass());
    dataFieldText.setText(nonNull(mapping.getAttribute()));
    indexAsText.setText(nonNull(mapping.getTargetField()));
    weightText.setText("" + mapping.getWeight());
    parametersText.setText(escapeValue(nonNull(mapping.getHandlerArg())));
    storeAsText.setText(nonNull(mapping.getIndexField()));

    editingRow = row;
  }

  /**
   * Deletes the selected row and keeps editingRow on the same mapping: removing that very row
   * clears the form and unlinks it, and removing an earlier row shifts the index down. Example:
   * editing row 3, removing row 1 makes editingRow 2.
   */
  void onRemove(ActionEvent ae)
  {
    int row = mappingTable.getSelectedRow();

    if (row == -1 || mappings.size() == 0)
      return;

    if (row == editingRow)
    {
      editingRow = -1;
      clearEditor();
    }
    else if (row < editingRow)
      --editingRow;

    mappings.removeElementAt(row);

    dirty = true;

    tableScroll.revalidate();
    tableScroll.repaint();
  }

  /**
   * Empties the form and unlinks it from any row, so the next onSave appends.
   */
  void onNew(ActionEvent ae)
  {
    clearEditor();
    editingRow = -1;
  }

  String nullIfEmpty(String s)
  {
    return (s == null || s.length() <= 0 ? null : s);
  }

  /**
   * Builds a TagRule from the form, but returns with nothing stored when the data field is blank
   * or both index-as and store-as are blank, leaving the form as typed. Field, index-as and
   * store-as are lowercased; the description is kept as typed, even when empty.
   */
  void onSave(ActionEvent ae)
  {
    String description = descriptionField.getText();
    String field = nullIfEmpty(dataFieldText.getText());
    String mimeType = (String) mimeTypeCombo.getSelectedItem();
    String indexAs = nullIfEmpty(indexAsText.getText());
    // A blank weight means 1; text that is not an integer makes Integer.parseInt throw
    // NumberFormatException before anything is stored.
    String weightTxt = nullIfEmpty(weightText.getText());
    int weight = 1;
    if (weightTxt != null)
      weight = Integer.parseInt(weightTxt);

    String parser = nullIfEmpty((String) parserCombo.getSelectedItem());
    String parameters = nullIfEmpty(unescapeValue(parametersText.getText()));
    String storeAs = nullIfEmpty(storeAsText.getText());

    if (field == null)
      return;

    if (indexAs == null && storeAs == null)
      return;

    TagRule mapping = new TagRule(description, field.toLowerCase(), mimeType,
                                  indexAs == null ? null : indexAs.toLowerCase(), weight,
                                  storeAs == null ? null : storeAs.toLowerCase(), parser, parameters);

    // A new row uses the constructor without an enabled flag; a replaced row keeps the enabled
    // flag of the row it overwrites, so editing never toggles it.
    if (editingRow == -1)
      mappings.addElement(mapping);
    else
      mappings.setElementAt(new TagRule(description, field.toLowerCase(), mimeType,
                                        indexAs == null ? null : indexAs.toLowerCase(), weight,
                                        storeAs == null ? null : storeAs.toLowerCase(), parser, parameters,
                                        ((TagRule) mappings.elementAt(editingRow)).isEnabled()),
                            editingRow);

    // The form is emptied and unlinked, so the next save appends unless a row is selected again.
    clearEditor();

    editingRow = -1;

    dirty = true;

    mappingTable.revalidate();
    mappingTable.repaint();

    tableScroll.revalidate();
    tableScroll.repaint();
  }

  /**
   * Resets the text fields only, weight back to its default 1; both combos keep their current
   * selection.
   */
  void clearEditor()
  {
    descriptionField.setText("");
    dataFieldText.setText("");
    indexAsText.setText("");
    weightText.setText("1");
    parametersText.setText("");
    storeAsText.setText("");
  }

}
