/*
 * Provides the query row: a label, an editable combo box holding the query history (a plain text
 * field in design mode) and a Find button. Find clicks and Enter in the combo editor both end in
 * addToHistory, which moves the query to the top of the history, refills the combo and calls
 * provider.search(1, true). The shared useSelectedItem flag and pendingText field tell the two
 * paths apart: Find reads the selected item, while Enter passes the editor text. setDesignMode
 * must come before init, because buildUi chooses the widget only once.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Displays combo with query history and contains one button: 'Find'. <br>
 * <br>
 * Sends search() instructions to the provider when the user clicks the
 * 'Find' button or hits enter in the combo editor.
 */
public class SimpleQueryPanel extends JPanel implements DesignAwareComponent,
        QueryEditComponent {

    SearchProviderComponent provider;

    boolean designMode = false;

    String defaultField = "body";

    GridBagLayout layout = new GridBagLayout();

    JLabel label;

    JComboBox comboBox;

    JTextField textField;

    JButton findButton = new JButton();

    /**
     * Distinct trimmed queries, most recent first; the combo is refilled from this list.
     */
    ArrayList history = new ArrayList();

    /**
     * Editor text captured on Enter, read by addToHistory when useSelectedItem is false.
     */
    String pendingText;

    PropertySource properties;

    /**
     * When true, addToHistory takes the combo's selected item instead of pendingText; every return
     * from addToHistory resets it to false.
     */
    boolean useSelectedItem = false;

    private void buildUi() {
        this.setLayout(layout);
        QAgentUtil.applyProperties(this, properties);

        label = new JLabel();
        label.setName("labelQuery");
        QAgentUtil.applyProperties(label, properties);

        findButton.setName("buttonFind");
        QAgentUtil.applyProperties(findButton, properties);

        this.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0));

        // designMode is read only here, so changing it after init does not change which widget
        // exists.
        if (designMode) {
            textField = new JTextField();
            textField.setName("queryTextField");
            QAgentUtil.applyProperties(textField, properties);

            this.add(textField, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 5), 0, 0));
        } else {
            comboBox = new JComboBox();
            comboBox.setName("queryComboBox");
            QAgentUtil.applyProperties(comboBox, properties);
            comboBox.setEditable(true);

            this.add(comboBox, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 5), 0, 0));
        }

        this.add(findButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        findButton.addActionListener(new SimpleQueryFindListener(this));

        // to handle hitting enter in editor
        if (comboBox != null) {
            // Enter is caught on the editor's own component, the part the user types into.
            Component editor = comboBox.getEditor().getEditorComponent();
            editor.addKeyListener(new SimpleQueryEditorKeyListener(this, editor));
        }
    }

    final void addToHistory(boolean doSearch) {
        String text;

        // In design mode there is no combo and no history; Find searches the text field as it is.
        if (comboBox == null) {
            // Blank or whitespace-only text starts no search.
            if (doSearch && textField.getText().trim().length() != 0)
                provider.search(1, true);
            useSelectedItem = false;
            return;
        }

        if (useSelectedItem) {
            if (comboBox.getSelectedItem() == null)
                text = "";
            else
                text = comboBox.getSelectedItem().toString().trim();
        } else {
            text = pendingText.trim();
        }

        // Text that is empty after trimming leaves the history and combo untouched and starts no
        // search.
        if (text.length() != 0) {
            boolean seen = false;

            // A query already present is moved to the front by shifting earlier entries down one
            // place: history [a, b, c] with text c becomes [c, a, b].
            for (int i = 0; i < history.size(); i++) {
                if (((String) history.get(i)).equals(text)) {
                    for (int ii = 0; ii < i; ii++) {
                        history.set(i - ii, history.get(i - ii - 1));
                    }

                    history.set(0, text);
                    seen = true;
                }
            }

            if (!seen)
                history.add(0, text);

            comboBox.removeAllItems();

            for (int i = 0; i < history.size(); i++) {
                comboBox.addItem(history.get(i));
            }

            if (doSearch)
                provider.search(1, true);
        }

        useSelectedItem = false;
    }

    /**
     * In combo mode s becomes the selected item and goes to the top of the history through
     * addToHistory(false), which does not search; a blank s leaves the history unchanged.
     */
    public void setQueryString(String s) {
        if (comboBox != null) {
            if (comboBox.getItemCount() == 0)
                comboBox.addItem(s);

            comboBox.setSelectedItem(s);

            useSelectedItem = true;
            addToHistory(false);
        } else {
            textField.setText(s);
        }
    }

    public String getQueryString() {
        String s;

        if (comboBox != null) {
            // Reads the editor's current item, so typed text that has not been confirmed is
            // included.
            s = comboBox.getEditor().getItem().toString();
        } else {
            s = textField.getText();
        }

        return s;
    }

    public void setDefaultField(String s) {
        defaultField = s;
    }

    public String getDefaultField() {
        return defaultField;
    }

    /**
     * Initializer and UI builder wrapper
     */
    public void init(PropertySource properties,
                     SearchProviderComponent provider) {

        this.provider = provider;
        this.properties = properties;

        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // Errors while building the UI are only printed, and init still returns.
        try {
            buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDesignMode(boolean b) {
        designMode = b;
    }
}
