/*
 * Builds a Swing form for fielded search in which each row pairs a field chooser, a relation
 * chooser (contains, contains not, may contain) and a text box, and turns those rows into a query
 * string. init stores the property source and search provider and then lays out the panel, so
 * setDesignMode must be called before init to have any effect. At run time the more, fewer and
 * clear buttons add or drop rows. Their index arithmetic relies on a fixed component order in the
 * container, and getQueryString walks that same order to build terms such as +title:(java).
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Fielded searching pane component: panel containing terms for fielded search.
 */
public class FieldedSearchPanel extends JPanel implements DesignAwareComponent, QueryEditComponent {
  /**
   * Receives the search request started by setQueryString.
   */
  SearchProviderComponent searchProvider;
  boolean designMode;
  String defaultField;

  GridBagLayout gridBagLayout = new GridBagLayout();
  FlowLayout buttonLayout = new FlowLayout(FlowLayout.CENTER, 30, 0);
  JLabel queryLabel;
  JComboBox fieldsComboBox = new JComboBox();
  JComboBox relationComboBox = new JComboBox();
  JTextField queryField = new JTextField();
  JButton moreButton = new JButton();
  JButton fewerButton = new JButton();
  JButton clearButton = new JButton();
  JButton findButton = new JButton();
  JPanel buttonPanel = new JPanel();
  /**
   * Number of query rows shown, starting at 1. The remove indexes in the fewer and clear handlers
   * are computed from it, so it must match the rows actually added.
   */
  private int rowCount;

  PropertySource properties;

  /**
   * Field names in display order, from the comma-separated comboBoxFields.fieldOrder property. It
   * stays null when that property is absent; fieldCount then stays 0, so every loop over it adds
   * nothing.
   */
  Vector fieldOrder;
  int fieldCount;
  /**
   * Maps each shown field description back to its field name, for getQueryString. If two fields
   * share a description, the later one wins.
   */
  HashMap fieldDescToName = new HashMap();

  public FieldedSearchPanel() {
  }

  /**
   * Build layout.
   */
  private void buildLayout() {
    QAgentUtil.applyProperties(this, properties);

    // Set up the components as configured.
    buttonPanel.setName("buttonPanel");
    QAgentUtil.applyProperties(buttonPanel, properties);

    fieldsComboBox.setName("comboBoxFields");
    QAgentUtil.applyProperties(fieldsComboBox, properties);

    // For example, "title,body" yields fieldOrder [title, body], and the combo shows the values of
    // comboBoxFields.field.title.desc and comboBoxFields.field.body.desc.
    String fieldOrderProperty = properties.getProperty("comboBoxFields.fieldOrder");
    if (fieldOrderProperty != null) {
      fieldOrder = new Vector();
      StringTokenizer tokenizer = new StringTokenizer(fieldOrderProperty, ",");
      while (tokenizer.hasMoreElements())
        fieldOrder.add(tokenizer.nextElement());
      fieldCount = fieldOrder.size();
      for (int i = 0; i < fieldCount; i++) {
        String desc = properties.getProperty("comboBoxFields.field."
                + fieldOrder.get(i) + ".desc");
        fieldsComboBox.addItem(desc);
        fieldDescToName.put(desc, fieldOrder.get(i));
      }
    }

    // Set up layout.
    setLayout(gridBagLayout);

    // Row 1: label, input field
    queryLabel = new JLabel();
    queryLabel.setName("labelQuery");
    QAgentUtil.applyProperties(queryLabel, properties);

    queryField.setName("textFieldQuery");
    QAgentUtil.applyProperties(queryField, properties);

    fieldsComboBox.setName("comboBoxFields");
    QAgentUtil.applyProperties(fieldsComboBox, properties);

    relationComboBox.setName("comboBoxRelation");
    QAgentUtil.applyProperties(relationComboBox, properties);
    relationComboBox.addItem(properties.getProperty("comboBoxRelation.contains"));
    relationComboBox.addItem(properties.getProperty("comboBoxRelation.containsNot"));
    relationComboBox.addItem(properties.getProperty("comboBoxRelation.mayContain"));

    moreButton.setName("buttonMore");
    QAgentUtil.applyProperties(moreButton, properties);

    fewerButton.setName("buttonFewer");
    QAgentUtil.applyProperties(fewerButton, properties);

    clearButton.setName("buttonClear");
    QAgentUtil.applyProperties(clearButton, properties);

    findButton.setName("buttonFind");
    QAgentUtil.applyProperties(findButton, properties);

    buttonPanel.setLayout(buttonLayout);
    buttonPanel.add(moreButton);
    buttonPanel.add(fewerButton);
    buttonPanel.add(clearButton);
    buttonPanel.add(findButton);

    // Component order here is label 0, field combo 1, relation combo 2, text 3, with the button
    // panel at 4. The remove indexes in the fewer and clear handlers depend on this order. Only
    // the text field has weightx 1.0, so it takes all extra width.
    add(queryLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(5, 10, 5, 5), 0, 0));
    add(fieldsComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 10, 5, 5), 0, 0));
    add(relationComboBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 10, 5, 5), 0, 0));
    add(queryField, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 10, 5, 0), 0, 0));

    // Design mode shows a second sample row with the buttons below it. None of this row's inputs
    // are wired to the button handlers.
    if (designMode) {
      // Row 2: input field, element placement
      JComboBox fieldCombo = new JComboBox();
      JComboBox relationCombo = new JComboBox();
      JTextField designQueryField = new JTextField();

      designQueryField.setName("textFieldQuery");
      QAgentUtil.applyProperties(designQueryField, properties);

      fieldCombo.setName("comboBoxFields");
      QAgentUtil.applyProperties(fieldCombo, properties);
      for (int i = 0; i < fieldCount; i++)
        fieldCombo.addItem(properties.getProperty(
                "comboBoxFields.field." + fieldOrder.get(i) + ".desc"));

      relationCombo.setName("comboBoxRelation");
      QAgentUtil.applyProperties(relationCombo, properties);
      relationCombo.addItem(properties.getProperty("comboBoxRelation.contains"));
      relationCombo.addItem(properties.getProperty("comboBoxRelation.containsNot"));
      relationCombo.addItem(properties.getProperty("comboBoxRelation.mayContain"));

      add(fieldCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(5, 10, 5, 5), 0, 0));
      add(relationCombo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(5, 10, 5, 5), 0, 0));
      add(designQueryField, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(5, 10, 5, 0), 0, 0));
      add(buttonPanel, new GridBagConstraints(0, 2, 4, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(5, 10, 5, 5), 0, 0));

      designQueryField.addKeyListener(new FieldedSearchKeyAdapter(this));
    } else {
      add(buttonPanel, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(5, 10, 5, 5), 0, 0));
    }

    // Starts at 1 even in design mode, where a second row is already shown.
    rowCount = 1;
    // Button actions are wired only outside design mode, so the design-time preview cannot change
    // its rows.
    if (!designMode) {
      moreButton.addActionListener(new MoreButtonListener(this));
      fewerButton.addActionListener(new FewerButtonListener(this));
      clearButton.addActionListener(new ClearButtonListener(this));
      findButton.addActionListener(new SearchButtonListener(this));
    }

    queryField.addKeyListener(new FieldSearchKeyListener(this));
  }

  /**
   * Adds a row at grid row rowCount and moves the button panel below it. Adding a child that is
   * already present removes it first, so the panel moves to the end of the component list. This
   * keeps extra row k at component indexes 3k+1 to 3k+3.
   */
  public void buttonMore_actionPerformed(ActionEvent event) {
    JComboBox fieldCombo = new JComboBox();
    JComboBox relationCombo = new JComboBox();
    JTextField designQueryField = new JTextField();

    fieldCombo.setName("comboBoxFields");
    QAgentUtil.applyProperties(fieldCombo, properties);
    relationCombo.setName("comboBoxRelation");
    QAgentUtil.applyProperties(fieldCombo, properties);

    designQueryField.setName("textFieldQuery");
    QAgentUtil.applyProperties(designQueryField, properties);

    for (int i = 0; i < fieldCount; i++)
      fieldCombo.addItem(properties.getProperty("comboBoxFields.field." + fieldOrder.get(i) + ".desc"));

    relationCombo.setName("comboBoxRelation");
    QAgentUtil.applyProperties(relationCombo, properties);
    relationCombo.addItem(properties.getProperty("comboBoxRelation.contains"));
    relationCombo.addItem(properties.getProperty("comboBoxRelation.containsNot"));
    relationCombo.addItem(properties.getProperty("comboBoxRelation.mayContain"));

    add(fieldCombo, new GridBagConstraints(1, rowCount, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(5, 10, 5, 5), 0, 0));
    add(relationCombo, new GridBagConstraints(2, rowCount, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(5, 10, 5, 5), 0, 0));
    add(designQueryField, new GridBagConstraints(3, rowCount, 1, 1, 1.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
      new Insets(5, 10, 5, 0), 0, 0));
    add(buttonPanel, new GridBagConstraints(0, rowCount + 1, 4, 1, 1.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(5, 10, 5, 0), 0, 0));

    rowCount++;

    designQueryField.addKeyListener(new FieldSearchKeyAdapter(this));

    // Lays the parent out again so the new row becomes visible; this needs the panel to already
    // have a parent.
    getParent().validate();
  }

  /**
   * Removes the last extra row. For example, with rowCount 3 the last row sits at indexes 7 to 9,
   * so index 7 is removed three times as the later components shift down. The first row is never
   * removed.
   */
  public void buttonFewer_actionPerformed(ActionEvent event) {
    if (rowCount != 1) {
      for (int i = 0; i < 3; i++)
        remove((rowCount - 1) * 3 + 1);
      rowCount--;
    }
    getParent().validate();
  }

  /**
   * Removes every extra row by deleting index 4 repeatedly. For example, with rowCount 3 six
   * removals leave the first row plus the button panel, which is now back at index 4.
   */
  public void buttonClear_actionPerformed(ActionEvent event) {
    if (rowCount != 1) {
      for (int i = 0; i < (rowCount - 1) * 3; i++)
        remove(4);
      rowCount = 1;
    }
    getParent().validate();
  }

  public void setDesignMode(boolean isDesignTime) {
    this.designMode = isDesignTime;
  }

  public void init(PropertySource properties, SearchProviderComponent spc) {
    this.searchProvider = spc;
    this.properties = properties;

    // properties must be set before buildLayout, because it reads every setting from them. A
    // layout failure is printed rather than passed on to the caller.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      buildLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the specified query string into the query field associated with this pane
   * and starts a search.
   *
   * @param queryStr query string value to insert into query field.
   */
  public void setQueryString(String queryStr) {
    // Only the first-row text box is set; the other rows keep their values and still take part in
    // the search.
    queryField.setText(queryStr);
    searchProvider.search(1, true);
  }

  /**
   * Builds the current query string from the field, relation and text components.
   *
   * @return written query string
   */
  public String getQueryString() {
    StringBuffer queryString = new StringBuffer();
    Component[] queryComponents = getComponents();
    int fieldNameStart = 0;
    // Relies on container order: each row's field combo comes before its relation combo and text
    // box. Labels and the button panel match neither branch and are skipped.
    for (int i = 0; i < queryComponents.length; i++) {
      Component component = queryComponents[i];
      if (component instanceof JComboBox) {
        JComboBox combo = (JComboBox) component;
        if (combo.getName().equals("comboBoxFields")) {
          // Records where this term starts, so the relation sign can be inserted in front of the
          // field name.
          fieldNameStart = queryString.length();
          queryString.append(fieldDescToName.get((String) combo.getSelectedItem())).append(":");
        } else if (combo.getName().equals("comboBoxRelation")) {
          // Index 0 (contains) prefixes +, index 1 (contains not) prefixes -, and any other index
          // (may contain) adds no sign.
          if (combo.getSelectedIndex() == 0)
            queryString.insert(fieldNameStart, "+");
          else if (combo.getSelectedIndex() == 1)
            queryString.insert(fieldNameStart, "-");
        }
      } else if (component instanceof JTextField) {
        JTextField text = (JTextField) component;
        if (text.getText().length() != 0) {
          // Each finished term ends with a space, which the empty-value branch uses as the
          // boundary of the previous term.
          queryString.append('(').append(text.getText()).append(") ");
        } else {
          // Remove field-spec if there was no search value
          int size = queryString.length();
          if (size != 0) {
            do {
              if (queryString.substring(size - 1).equals(" "))
                break;
              queryString.deleteCharAt(size - 1);
              size--;
            } while (size != 0);
          }
        }
      }
    }
    return queryString.toString();
  }

  /**
   * Specify the default field for this searching pane.
   *
   * @param defaultField default field name
   */
  public void setDefaultField(String defaultField) {
    this.defaultField = defaultField;
  }

  /**
   * Gets the default field string, if any, for this searching pane.
   *
   * @return default field of this searching pane
   */
  public String getDefaultField() {
    return defaultField;
  }
}
