package com.lanbera.quest;

import borland.jbcl.layout.GridBagConstraints2;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Panel for choosing between opening an existing index profile
 * and creating a new one.
 */
public class ProfilePanel extends JPanel {
    BorderLayout mainLayout = new BorderLayout();
    JPanel buttonBarPanel = new JPanel();
    BorderLayout buttonBarLayout = new BorderLayout();
    JButton nextButton = new JButton();
    JPanel profileChoicePanel = new JPanel();
    JRadioButton createRadio = new JRadioButton();
    JRadioButton openRadio = new JRadioButton();
    JPanel filePanel = new JPanel();
    BorderLayout filePanelLayout = new BorderLayout();
    JPanel fileRowPanel = new JPanel();
    BorderLayout fileRowLayout = new BorderLayout();
    JButton browseButton = new JButton();
    JTextField fileField = new JTextField();
    Border panelBorder = BorderFactory.createTitledBorder("Open an existing profile or create a new one");

    /**
     * Static, so it is shared by every ProfilePanel and refreshed by getParentFrame.
     */
    static Frame parentFrame;
    AboutPanel header = new AboutPanel();
    GridBagLayout choiceLayout = new GridBagLayout();

    /**
     * Constructor
     */
    public ProfilePanel() {
        try {
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Group the radio buttons--only one can be selected at a time
        ButtonGroup group = new ButtonGroup();
        // openRadio is preselected in initComponents, so the group starts on open and the file
        // controls start enabled.
        group.add(createRadio);
        group.add(openRadio);

        // Set component border properties
        profileChoicePanel.setBorder(panelBorder);
        this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /**
     * Component initialization
     */
    void initComponents() throws Exception {
        // Begin setting up component properties
        this.setLayout(mainLayout);
        this.add(header, BorderLayout.NORTH);
        this.buttonBarPanel.setLayout(buttonBarLayout);
        this.nextButton.setLabel("Next >");
        this.createRadio.setLabel("Create New Index Profile");
        this.createRadio.addActionListener(new ProfileCreateActionRelay(this));
        this.openRadio.setLabel("Open Existing Profile");
        this.openRadio.setSelected(true);
        this.openRadio.addActionListener(new ProfilePanelOpenListener(this));
        this.filePanel.setAlignmentY((float) 0.0);
        this.filePanel.setAlignmentX((float) 0.0);
        this.fileRowLayout.setHgap(5);
        this.browseButton.setLabel("Browse");
        this.fileField.setToolTipText("File to open");
        this.browseButton.addActionListener(new ProfilePanelBrowseListener(this));
        this.fileRowPanel.setLayout(fileRowLayout);
        this.filePanel.setLayout(filePanelLayout);
        this.profileChoicePanel.setLayout(choiceLayout);

        // Put selection panel in center area
        this.add(buttonBarPanel, BorderLayout.SOUTH);
        this.buttonBarPanel.add(nextButton, BorderLayout.EAST);
        this.add(profileChoicePanel, BorderLayout.CENTER);

        // Row 0 holds create across two columns. Row 1 holds open with a 3-pixel top gap. Row 2
        // holds the file panel across three columns, and it takes all extra space.
        this.profileChoicePanel.add(createRadio,
                new GridBagConstraints2(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.profileChoicePanel.add(openRadio,
                new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
        this.profileChoicePanel.add(filePanel,
                new GridBagConstraints2(0, 2, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.filePanel.add(fileRowPanel, BorderLayout.NORTH);
        this.fileRowPanel.add(browseButton, BorderLayout.EAST);
        this.fileRowPanel.add(fileField, BorderLayout.CENTER);
    }

    /**
     * Returns the frame containing this panel, cached in a static field.
     *
     * @return the frame containing this panel
     */
    Frame getParentFrame() {
        // windowForComponent gives null while the panel is not yet in a window, so the lookup is
        // retried on later calls. The cached frame is replaced whenever it is not this panel's
        // window. The cast throws ClassCastException if the window is not a Frame.
        if (parentFrame == null || parentFrame != javax.swing.SwingUtilities.windowForComponent(this)) {
            parentFrame = (Frame) javax.swing.SwingUtilities.windowForComponent(this);
        }
        return parentFrame;
    }

    // Action listener calls here
    void onBrowse(ActionEvent e) {
        FileDialog dialog = new FileDialog(getParentFrame(), "Open profile", FileDialog.LOAD);
        // Sets the dialog's initial file name to the profile pattern *.qip.
        dialog.setFile("*.qip");
        dialog.show();
        // Check selected profile file accessible
        String dir = dialog.getDirectory();
        String file = dialog.getFile();
        if (dir != null && file != null) {
            String errorMessage = null;
            // The directory string from the dialog is joined directly to the file name.
            File test = new File(dir + file);
            if (!test.exists()) {
                errorMessage = "Specified file does not exist.";
            } else if (!test.isFile()) {
                errorMessage = "" + test + " is not a file.";
            }
            // The warning does not block; the chosen path is copied into the field either way.
            if (errorMessage != null) {
                JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
            }
            fileField.setText(dir + file);
        }
    }

    // Action listener calls here
    void onCreateSelected(ActionEvent e) {
        // A new profile needs no file, so the path controls stay disabled until open is chosen
        // again.
        fileField.setEnabled(false);
        browseButton.setEnabled(false);
    }

    // Action listener calls here
    void onOpenSelected(ActionEvent e) {
        fileField.setEnabled(true);
        browseButton.setEnabled(true);
    }
}
