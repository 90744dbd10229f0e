/*
 * Edits the stop-word setting of an index profile through three exclusive radio choices: the
 * built-in default, a word file chosen by path, or a custom list kept in the sorted stopWords
 * vector and shown in wordList. loadProfile copies a profile's setting into the controls, the
 * button handlers edit the list and the path, and saveProfile writes the selected mode back. The
 * two enable helpers switch the path controls and the list-editing controls on or off to match the
 * chosen mode. Every list change is followed by setListData, revalidate and repaint so the visible
 * list matches the vector.
 */
package com.lanbera.quest;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class StopWordsPanel extends JPanel implements ProfileEditor {

    BorderLayout mainLayout = new BorderLayout();
    JLabel titleLabel = new JLabel();
    JPanel inputPanel = new JPanel();
    BorderLayout inputLayout = new BorderLayout();
    JPanel buttonPanel = new JPanel();
    JButton deleteButton = new JButton();
    JButton clearButton = new JButton();
    JButton defaultButton = new JButton();
    JLabel wordsLabel = new JLabel();
    JButton addButton = new JButton();
    JTextField wordField = new JTextField();
    JPanel listPanel = new JPanel();
    BorderLayout listLayout = new BorderLayout();
    JScrollPane listScroll = new JScrollPane();
    JList wordList = new JList();
    JPanel sourcePanel = new JPanel();
    JRadioButton customRadio = new JRadioButton();
    BorderLayout sourceLayout = new BorderLayout();
    JTextField filePathField = new JTextField();
    JButton browseButton = new JButton();
    JPanel radioPanel = new JPanel();
    JRadioButton defaultRadio = new JRadioButton();
    BorderLayout radioLayout = new BorderLayout();
    JRadioButton fileRadio = new JRadioButton();

    /**
     * Sorted working list of custom stop words; addWords keeps it in order and it is the data
     * handed to wordList. onGetDefault replaces this object, so no code should hold on to an older
     * vector.
     */
    Vector stopWords = new Vector();
    /**
     * Owner for the browse FileDialog; it stays null until setParentFrame is called.
     */
    Frame parentFrame;
    /**
     * Resource path read by onGetDefault; a null stream from ProgramConfig.openResource leaves the
     * list unchanged.
     */
    protected static final String COMMON_WORDS_PATH =
            "/questrs/commonwords.txt";

    public StopWordsPanel() {
        try {
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Build button group now that radio buttons exist
        ButtonGroup radioGroup = new ButtonGroup();
        // Grouping makes the three sources mutually exclusive, which saveProfile relies on when it
        // tests only fileRadio and customRadio.
        radioGroup.add(defaultRadio);
        radioGroup.add(fileRadio);
        radioGroup.add(customRadio);

        // Disable initially controls relating to file and custom input
        setFileInputEnabled(false);
        // defaultRadio starts selected, so the path controls and the word-editing controls both
        // start disabled to match it.
        setWordEditingEnabled(false);
    }

    /**
     * Initialize this class and its components.
     */
    void initComponents() throws Exception {
        titleLabel.setText("Stop Words Editor");
        titleLabel.setForeground(SystemColor.textHighlight);
        titleLabel.setFont(new java.awt.Font("Dialog", 0, 14));
        inputLayout.setHgap(5);
        // Each setLabel call replaces the placeholder text set just before it, so the labels shown
        // are the setLabel values.
        deleteButton.setText("jButton1");
        deleteButton.setLabel("Delete");
        deleteButton.addActionListener(new DeleteSelectedListener(this));
        clearButton.setText("jButton1");
        clearButton.setLabel("Clear All");
        clearButton.addActionListener(new ClearAllListener(this));
        defaultButton.setText("jButton1");
        defaultButton.setLabel("Get Default");
        defaultButton.addActionListener(new StopWordsDefaultListener(this));
        wordsLabel.setText("Word(s):");
        addButton.setText("jButton1");
        addButton.setLabel("Add");
        addButton.addActionListener(new StopWordsAddListener(this));
        sourcePanel.setLayout(sourceLayout);
        customRadio.setText("jRadioButton1");
        customRadio.setLabel("Specify stop words");
        customRadio.addActionListener(new StopWordsCustomListener(this));
        sourceLayout.setHgap(5);
        browseButton.setText("jButton1");
        browseButton.setLabel("Browse");
        browseButton.addActionListener(new StopWordsBrowseListener(this));
        radioPanel.setLayout(radioLayout);
        defaultRadio.setText("jRadioButton1");
        defaultRadio.setLabel("Use default stop words");
        defaultRadio.setSelected(true);
        defaultRadio.addActionListener(new MainActionForwarder(this));
        fileRadio.setText("jRadioButton1");
        fileRadio.setLabel("Include words from file");
        fileRadio.addActionListener(new ToolbarActionForwarder(this));
        listPanel.setLayout(listLayout);
        inputPanel.setLayout(inputLayout);
        this.setLayout(mainLayout);
        this.add(titleLabel, BorderLayout.NORTH);
        this.add(inputPanel, BorderLayout.SOUTH);
        inputPanel.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(deleteButton, null);
        buttonPanel.add(clearButton, null);
        buttonPanel.add(defaultButton, null);
        inputPanel.add(wordsLabel, BorderLayout.WEST);
        inputPanel.add(addButton, BorderLayout.EAST);
        inputPanel.add(wordField, BorderLayout.CENTER);
        this.add(listPanel, BorderLayout.CENTER);
        listPanel.add(listScroll, BorderLayout.CENTER);
        listScroll.getViewport().add(wordList, null);
        listPanel.add(sourcePanel, BorderLayout.NORTH);
        sourcePanel.add(customRadio, BorderLayout.SOUTH);
        sourcePanel.add(filePathField, BorderLayout.CENTER);
        sourcePanel.add(browseButton, BorderLayout.EAST);
        sourcePanel.add(radioPanel, BorderLayout.NORTH);
        radioPanel.add(defaultRadio, BorderLayout.CENTER);
        radioPanel.add(fileRadio, BorderLayout.SOUTH);
    }

    /**
     * Load the profile for editing this panel.
     *
     * @return true if successful
     * @param workingProfile the index profile
     */
    public boolean loadProfile(IndexProfile workingProfile) {
        // A non-null word list takes precedence over any path and selects custom mode; an empty
        // string still counts as a list.
        String stopWords = workingProfile.getIgnoreWordsList();
        if (stopWords != null) {
            // doClick selects the radio button and fires its action listeners as a user click
            // would.
            customRadio.doClick();
            // Words are merged into the current vector in sorted order; the vector is not emptied
            // first.
            addWords(this.stopWords, stopWords);
            wordList.setListData(this.stopWords);
            listScroll.revalidate();
            wordList.repaint();
        } else { // Check path specification
            String path = workingProfile.getIgnoreWords();
            // The literal "default" marks the built-in list, and any other non-null path is
            // treated as a file path. When both list and path are null, no radio button is clicked
            // and the controls keep their current state.
            if (path != null && path.equals("default")) {
                defaultRadio.doClick();
            } else if (path != null) {
                // Custom file path
                fileRadio.doClick();
                filePathField.setText(path);
            }
        }
        // Always reports success; nothing is checked.
        return true;
    }

    /**
     * Copy our edits into the index profile for saving later
     *
     * @return true if successful
     */
    public boolean saveProfile(IndexProfile workingProfile) {
        // Each branch leaves at most one of the two profile fields non-null, matching the order in
        // which loadProfile reads them.
        if (fileRadio.isSelected()) {
            workingProfile.setIgnoreWords(filePathField.getText());
            workingProfile.setIgnoreWordsList(null);
        } else if (customRadio.isSelected()) {
            workingProfile.setIgnoreWords(null);
            // Accumulate words in a string
            StringBuffer wordSpec = new StringBuffer();
            Enumeration e = stopWords.elements();
            while (e.hasMoreElements()) {
                // Every word is followed by one space, so [and, the] becomes "and the ", and an
                // empty list becomes the empty string rather than null, which loadProfile will
                // again read as a custom list.
                wordSpec.append((String) e.nextElement());
                wordSpec.append(' ');
            }
            workingProfile.setIgnoreWordsList(wordSpec.toString());
        } else {
            // Neither file nor custom selected means default mode; "default" is the marker
            // loadProfile checks for.
            workingProfile.setIgnoreWords("default");
            workingProfile.setIgnoreWordsList(null);
        }
        return true;
    }

    /**
     * This is used to keep a handle on a frame window for use
     * as the owner of dialogs.
     *
     * @param parentFrame the main frame.
     */
    public void setParentFrame(Frame parentFrame) {
        this.parentFrame = parentFrame;
    }

    /**
     * Tokenize the passed string, and insert tokens in alphabetical
     * order into the passed string vector.
     *
     * @param vector the string vector
     * @param string the word or words
     */
    protected void addWords(Vector vector, String string) {
        // Tokens are split on spaces, commas and tabs, so "a, b\tc" yields a, b and c; delimiters
        // never become words.
        StringTokenizer tokens = new StringTokenizer(string, " ,\t");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            // Add in alphabetical order
            int c = vector.size();
            int i;
            // Linear insertion: the token goes before the first element it sorts below, e.g.
            // inserting "of" into [and, the] stops at index 1 and gives [and, of, the]. compareTo
            // orders by character code, so capitalised words sort before lowercase ones.
            for (i = 0; i < c; i++) {
                if (token.compareTo((String) vector.elementAt(i)) < 0) {
                    vector.insertElementAt(token, i);
                    break;
                }
            }
            // No larger element was found, so the token goes at the end. An equal word is never
            // smaller, so duplicates are kept, placed after their match.
            if (i == c) {
                vector.addElement(token);
            }
        }
    }

    // Browse button clicked--get a file name
    void onBrowse(ActionEvent e) {
        FileDialog dialog = new FileDialog(parentFrame, "Select stop words file", FileDialog.LOAD);
        // A FileDialog is modal, so show blocks until the user picks a file or cancels.
        dialog.show();
        String dir = dialog.getDirectory();
        String file = dialog.getFile();
        // A cancelled dialog gives a null file, and the path field is left unchanged.
        if (dir != null && file != null) {
            // The separator is added only when missing, so "/tmp" and "/tmp/" both give
            // "/tmp/words.txt".
            if (!dir.endsWith(File.separator)) {
                dir = dir + File.separator;
            }
            String path = dir + file;
            filePathField.setText(path);
        }
    }

    /**
     * Switches the path field and the Browse button together; only file mode turns them on.
     */
    void setFileInputEnabled(boolean enable) {
        filePathField.setEnabled(enable);
        browseButton.setEnabled(enable);
    }

    /**
     * Switches the list and every word-editing button together; only custom mode turns them on.
     */
    void setWordEditingEnabled(boolean enable) {
        wordList.setEnabled(enable);
        wordField.setEnabled(enable);
        addButton.setEnabled(enable);
        deleteButton.setEnabled(enable);
        clearButton.setEnabled(enable);
        defaultButton.setEnabled(enable);
    }

    // User select 'Default' stop words radio button
    void onDefaultSelected(ActionEvent e) {
        setFileInputEnabled(false);
        setWordEditingEnabled(false);
    }

    // User select 'Include file' radio button
    void onIncludeFileSelected(ActionEvent e) {
        // Each mode handler sets both groups, so the controls are right whichever mode was active
        // before.
        setFileInputEnabled(true);
        setWordEditingEnabled(false);
    }

    // User select 'Custom' stop words radio button
    void onCustomSelected(ActionEvent e) {
        setFileInputEnabled(false);
        setWordEditingEnabled(true);
    }

    // User selected 'Add' button
    void onAddWord(ActionEvent e) {
        String words = wordField.getText();
        // Empty text is skipped, and text made only of delimiters produces no tokens, so nothing
        // is added either way.
        if (words.length() > 0) { // Must have something
            addWords(stopWords, words);
        }
        // The list is refreshed from the vector, and the field is cleared even when nothing was
        // added.
        wordList.setListData(stopWords);
        listScroll.revalidate();
        wordList.repaint();
        wordField.setText("");
    }

    // User selected 'Delete' button
    void onDeleteSelected(ActionEvent e) {
        // All selected values are collected before any removal, so removing does not disturb the
        // values being iterated.
        Object[] selected = wordList.getSelectedValues();
        for (int i = 0; i < selected.length; i++) {
            // removeElement drops the first equal entry, so a selected duplicate word removes one
            // copy per selected value.
            stopWords.removeElement(selected[i]);
        }
        wordList.setListData(stopWords);
        listScroll.revalidate();
        wordList.repaint();
    }

    // User selected 'Clear All' button
    void onClearAll(ActionEvent e) {
        // Empties the vector in place; the list is then refreshed from the same object.
        stopWords.removeAllElements();
        wordList.setListData(stopWords);
        listScroll.revalidate();
        wordList.repaint();
    }

    // User select 'Get Default' button
    void onGetDefault(ActionEvent e) {
        InputStream is = ProgramConfig.openResource(COMMON_WORDS_PATH);
        if (is == null) {
            // A missing resource returns early, leaving the current list untouched.
            return;
        }
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(is));
        // A new vector replaces the old one, so custom words added earlier are discarded rather
        // than merged.
        stopWords = new Vector();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    // Blank lines are skipped, and a line may hold several words, which addWords
                    // splits.
                    addWords(stopWords, line);
                }
            }
        } catch (IOException ioe) {
        } finally {
            // The reader is closed whether reading finished or an IOException stopped it; words
            // read before an error stay in the list.
            try {
                reader.close();
            } catch (IOException ioe) {
            }
        }
        wordList.setListData(stopWords);
        listScroll.revalidate();
        wordList.repaint();
    }
}
