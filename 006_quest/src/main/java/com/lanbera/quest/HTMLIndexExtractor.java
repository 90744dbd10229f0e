/*
 * Builds a Swing form that collects an index profile path, an output directory, a file prefix and
 * suffix, a choice between one file per letter and one common file, and which leading characters
 * to include, then hands them to an IndexDumper. startExtraction runs run on a new thread, and the
 * form's fields are the state both threads share. run checks the profile and output directory,
 * loads the profile into an IndexProfile, and resolves the catalog file and document root from the
 * profile's folder. It then sets the dumper's fields, calls execute and reports success or the
 * exception message in a dialog. The Browse handlers fill the path fields, and both exit handlers
 * end the JVM.
 */
package com.lanbera.quest;

import borland.jbcl.layout.GridBagConstraints2;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Implements Runnable so that startExtraction can hand this frame to a new Thread; run then reads
 * the same components the event thread shows.
 */
public class HTMLIndexExtractor extends JFrame implements Runnable {
  /**
   * Components are created when the field is initialized, so initComponents and the constructor
   * only configure and place them. The three check boxes become the dumper's includeLetters,
   * includeDigits and includeOther flags.
   */
  JPanel optionsPanel = new JPanel();
  JCheckBox letterCheckBox = new JCheckBox();
  JCheckBox digitCheckBox = new JCheckBox();
  JCheckBox otherCheckBox = new JCheckBox();
  GridBagLayout gridBagLayout = new GridBagLayout();
  JPanel buttonPanel = new JPanel();
  JButton extractButton = new JButton();
  JButton exitButton = new JButton();
  FlowLayout flowLayout = new FlowLayout();
  JLabel titleLabel = new JLabel();
  JPanel namingPanel = new JPanel();
  /**
   * The prefix and suffix fields sit on each side of the "<char>" label, showing the output name
   * pattern.
   */
  JTextField prefixField = new JTextField();
  JLabel charLabel = new JLabel();
  JTextField suffixField = new JTextField();
  JLabel profileLabel = new JLabel();
  JTextField profileField = new JTextField();
  JLabel outputLabel = new JLabel();
  JTextField outputField = new JTextField();
  JButton browseProfileButton = new JButton();
  JButton browseOutputButton = new JButton();
  JPanel creationPanel = new JPanel();
  /**
   * These two radio buttons exclude each other only after the constructor puts them in a
   * ButtonGroup. filePerLetterRadio starts selected and maps to filePerBlock = true.
   */
  JRadioButton filePerLetterRadio = new JRadioButton();
  JRadioButton commonFileRadio = new JRadioButton();

  /**
   * An exception from initComponents is printed and construction goes on, so a partly set-up form
   * can still appear.
   */
  public HTMLIndexExtractor() {
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Grouping must follow initComponents, which set filePerLetterRadio selected; the group then
    // keeps exactly one choice on.
    ButtonGroup bg = new ButtonGroup();
    bg.add(commonFileRadio);
    bg.add(filePerLetterRadio);
    TitledBorder optionsTitled = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      "Extract all terms that start with:");
    optionsPanel.setBorder(optionsTitled);
    TitledBorder nameTitled = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
      "File naming scheme:");
    namingPanel.setBorder(nameTitled);
    TitledBorder createTitled = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "HTML file creation:");
    creationPanel.setBorder(createTitled);
  }

  /**
   * Packs to the preferred size, caps each dimension at the screen size, then centers. For
   * example, a 400x300 frame on a 1280x1024 screen is placed at (440, 362).
   */
  public static void main(String[] args) {
    HTMLIndexExtractor application = new HTMLIndexExtractor();
    application.pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = application.getSize();
    // Capping keeps the centering offsets from going negative. Only the location uses the capped
    // size; the frame itself is not resized.
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    application.setLocation((screenSize.width - frameSize.width) / 2,
      (screenSize.height - frameSize.height) / 2);
    application.setVisible(true);
  }

  /**
   * Sets texts and defaults and lays out the content pane as a two-column GridBagLayout. Each
   * GridBagConstraints2 takes gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill,
   * insets and padding, in that order.
   */
  private void initComponents() throws Exception {
    optionsPanel.setLayout(flowLayout);
    //JFrame setup
    this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // With DO_NOTHING_ON_CLOSE the close box has no effect by itself, so the registered window
    // listener is the only thing that reacts to it.
    this.addWindowListener(new ExtractorWindowCloseListener(this));
    this.getContentPane().setLayout(gridBagLayout);
    letterCheckBox.setLabel("Letter");
    // Letters and digits are included by default; other characters start unchecked.
    letterCheckBox.setSelected(true);
    digitCheckBox.setLabel("Digit");
    digitCheckBox.setSelected(true);
    otherCheckBox.setLabel("Other character");
    // setLabel sets the same text as setText, so "jButton1" is replaced right away; the same holds
    // for the other buttons and radios.
    extractButton.setText("jButton1");
    extractButton.setLabel("Extract");
    extractButton.addActionListener(new ExtractorStartListener(this));
    exitButton.setText("jButton1");
    exitButton.setLabel("Exit");
    titleLabel.setText("Index Extractor");
    titleLabel.setFont(new java.awt.Font("Dialog", Font.BOLD | Font.ITALIC, 16));
    // Fixed preferred widths keep the prefix and suffix fields short inside the naming row.
    prefixField.setPreferredSize(new Dimension(70, 19));
    prefixField.setText("index_");
    prefixField.setToolTipText("Define file prefix.");
    charLabel.setText("<char>");
    suffixField.setPreferredSize(new Dimension(58, 19));
    suffixField.setText(".htm");
    suffixField.setToolTipText("Define file suffix.");
    profileLabel.setText("Index profile:");
    profileField.setToolTipText("Specify index profile.");
    outputLabel.setText("Output directory:");
    outputField.setToolTipText("Specify directory for extracted HTML files.");
    browseProfileButton.setText("jButton1");
    browseProfileButton.setLabel("Browse");
    browseProfileButton.addActionListener(new ExtractorBrowseProfileListener(this));
    browseOutputButton.setText("jButton1");
    browseOutputButton.setLabel("Browse");
    filePerLetterRadio.setText("jRadioButton1");
    filePerLetterRadio.setLabel("File per letter");
    filePerLetterRadio.setSelected(true);
    commonFileRadio.setText("jRadioButton1");
    commonFileRadio.setLabel("One common HTML file");
    browseOutputButton.addActionListener(new ExtractorBrowseOutputListener(this));
    exitButton.addActionListener(new ExtractorExitListener(this));
    // Rows by gridy: 0 is the title, 1 and 2 the profile label and field, 3 and 4 the output label
    // and field, 5 the creation mode, 6 the naming, 7 the character options and 8 the buttons.
    // Each Browse button sits in column 1 beside its field, and panels span both columns.
    getContentPane().add(optionsPanel, new GridBagConstraints2(0, 7, 2, 1, 1.0, 1.0
      , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    optionsPanel.add(letterCheckBox, null);
    optionsPanel.add(digitCheckBox, null);
    optionsPanel.add(otherCheckBox, null);
    // The 25-pixel left inset moves the Extract and Exit buttons right of center.
    getContentPane().add(buttonPanel, new GridBagConstraints2(0, 8, 2, 1, 0.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 25, 0, 0), 0, 0));
    buttonPanel.add(extractButton, null);
    buttonPanel.add(exitButton, null);
    getContentPane().add(titleLabel, new GridBagConstraints2(0, 0, 2, 1, 0.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    getContentPane().add(namingPanel, new GridBagConstraints2(0, 6, 2, 1, 0.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    namingPanel.add(prefixField, null);
    namingPanel.add(charLabel, null);
    namingPanel.add(suffixField, null);
    // weightx 1.0 on the profile label lets column 0 take the spare width, so the text fields
    // widen while the Browse buttons keep their size.
    getContentPane().add(profileLabel, new GridBagConstraints2(0, 1, 1, 1, 1.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    getContentPane().add(profileField, new GridBagConstraints2(0, 2, 1, 1, 0.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    getContentPane().add(outputLabel, new GridBagConstraints2(0, 3, 1, 1, 0.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    getContentPane().add(outputField, new GridBagConstraints2(0, 4, 1, 1, 0.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    getContentPane().add(browseProfileButton, new GridBagConstraints2(1, 2, 1, 1, 0.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    getContentPane().add(browseOutputButton, new GridBagConstraints2(1, 4, 1, 1, 0.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    getContentPane().add(creationPanel, new GridBagConstraints2(0, 5, 2, 1, 0.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    creationPanel.add(filePerLetterRadio, null);
    creationPanel.add(commonFileRadio, null);
  }

  //--------------------------------------------------------------------------
  /**
   * Reads the index profile named in {@link #profileField} and returns the
   * canonical path of its document root, or null on any error.
   */
  String getDocumentRootDirectory() {
    // A relative document root is resolved against the profile's folder. getParent is null for a
    // bare file name, hence ".". Any failure, including a missing profile, yields null.
    try {
      File profileFile = new File(profileField.getText());
      InputStream in = new FileInputStream(profileFile);
      IndexProfile properties = new IndexProfile();
      try {
        properties.load(in);
      } finally {
        // Closing in finally releases the stream even when load throws; the outer catch then turns
        // the failure into null.
        in.close();
      }
      String profileDir = profileFile.getParent();
      if (profileDir == null) {
        profileDir = ".";
      }
      File baseDirFile = IndexProfile.resolveFile(profileDir, properties.getDocumentRoot());
      // A canonical path is returned so the output dialog opens in a normalized folder.
      return baseDirFile.getCanonicalPath();
    } catch (Exception e) {
      return null;
    }

  }

  //--------------------------------------------------------------------------
  /**
   * Runs the extraction in a separate thread.
   */
  void startExtraction(ActionEvent e) {
    // Each call starts a new thread. The Extract button is disabled here before the thread starts;
    // run re-enables it when done.
    extractButton.setEnabled(false);
    Thread extractionThread = new Thread(this);
    extractionThread.start();
  }

  //--------------------------------------------------------------------------
  /**
   * Executes HTML extraction from the index profile into the output
   * directory given in the form.
   */
  public void run() {
    // Any exception, validation IOExceptions included, ends the task with an error dialog showing
    // its message. The finally block re-enables the form in every case, which also undoes the
    // disabling done in startExtraction.
    try {
      // verify index profile
      File profileFile = new File(profileField.getText());
      // A directory at the profile path is rejected just like a missing path.
      if (!profileFile.exists() || !profileFile.isFile()) {
        throw new IOException("Can't find index profile " + profileFile.getCanonicalPath());
      }
      // verify output directory
      File outDirFile = new File(outputField.getText());
      // A missing output directory is created together with its missing parents. An existing path
      // that is not a directory is rejected.
      if (!outDirFile.exists()) {
        if (!outDirFile.mkdirs()) {
          throw new IOException("Can't create directory " + outDirFile.getCanonicalPath());
        }
      } else if (!outDirFile.isDirectory()) {
        throw new IOException("Can't find output directory " + outDirFile.getCanonicalPath());
      }
      InputStream in = new FileInputStream(profileFile);
      IndexProfile properties = new IndexProfile();
      try {
        properties.load(in);
      } finally {
        in.close();
      }
      String baseDir;
      // getParent is null for a bare file name such as "site.qip", so "." is used as the profile
      // folder.
      String profileDir = profileFile.getParent();
      if (profileDir == null) {
        profileDir = ".";
      }
      // The catalog file is located through getOutputDir, while the dumper's baseDir below comes
      // from getDocumentRoot; these are two separate profile entries.
      baseDir = IndexProfile.resolveFile(profileDir, properties.getOutputDir()).getCanonicalPath();
      String catalogFile = properties.getOutputFileName();
      // disable the form while working
      setEnabled(false);
      extractButton.setEnabled(false);
      exitButton.setEnabled(false);
      repaint();
      // execute the task
      File f = new File(baseDir, catalogFile);
      // The catalog is located at baseDir joined with the profile's output file name, and its
      // canonical path is passed to the dumper.
      IndexDumper tocWriter = new IndexDumper(f.getCanonicalPath());
      tocWriter.baseDir = IndexProfile.resolveFile(profileDir, properties.getDocumentRoot()).getCanonicalPath();
      tocWriter.outputDir = outDirFile.getCanonicalPath();
      // Each branch copies one selection state into the matching dumper flag.
      if (filePerLetterRadio.isSelected()) {
        tocWriter.filePerBlock = true;
      } else {
        tocWriter.filePerBlock = false;
      }
      if (letterCheckBox.isSelected()) {
        tocWriter.includeLetters = true;
      } else {
        tocWriter.includeLetters = false;
      }
      if (digitCheckBox.isSelected()) {
        tocWriter.includeDigits = true;
      } else {
        tocWriter.includeDigits = false;
      }
      if (otherCheckBox.isSelected()) {
        tocWriter.includeOther = true;
      } else {
        tocWriter.includeOther = false;
      }
      // Text is trimmed, and a blank field leaves the dumper's own default. For example, " idx_ "
      // becomes "idx_", while "   " changes nothing.
      String prefixTxt = prefixField.getText().trim();
      if (prefixTxt.length() > 0) {
        tocWriter.filePrefix = prefixTxt;
      }
      String suffixTxt = suffixField.getText().trim();
      if (suffixTxt.length() > 0) {
        tocWriter.fileExtension = suffixTxt;
      }
      // execute runs on this worker thread, so the success dialog appears only after it returns.
      tocWriter.execute();
      JOptionPane.showMessageDialog(this, "HTML index have been created in \n"
        + outDirFile.getCanonicalPath(), "Success.", JOptionPane.INFORMATION_MESSAGE);
    } catch (Exception ex) {
      // The dialog shows the exception's message, which may be null for exceptions created without
      // one.
      JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    } finally {
      // clean-up
      setEnabled(true);
      extractButton.setEnabled(true);
      exitButton.setEnabled(true);
      repaint();
    }
  }

  /**
   * Ends the JVM at once with status 0; an extraction thread still running ends with it.
   */
  void exitApplication(ActionEvent e) {
    System.exit(0);
  }

  //Invoked when user presses the cross close-window button on the Frame
  void onWindowClosing(WindowEvent e) {
    // Like exitApplication, this exits immediately and asks for no confirmation.
    System.exit(0);
  }

  //Opens a file-selection dialog for choosing index profile
  void browseProfile(ActionEvent e) {
    FileDialog dialog = new FileDialog(this, "Select index database", FileDialog.LOAD);
    // Pre-fills the name box with the "*.qip" pattern.
    dialog.setFile("*.qip");
    // The file dialog is modal, so this call blocks until the user picks a file or cancels.
    dialog.show();
    String dirName = dialog.getDirectory();
    String fileName = dialog.getFile();
    // On cancel the dialog returns null, so the profile field is left unchanged.
    if (dirName != null && fileName != null) {
      String message = null;
      File file = new File(dirName + fileName);
      if (!file.exists()) {
        message = "Specified file does not exist.";
      } else if (!file.isFile()) {
        message = file.toString() + " is not a file.";
      }
      if (message != null) {
        JOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
      }
      // The path is stored even after a warning, so run later rejects it with its own error.
      profileField.setText(dirName + fileName);
    }
  }

  //Opens a file-selection dialog for choosing output directory
  void browseOutputDirectory(ActionEvent e) {
    // The dialog starts in the profile's document root when the profile can be read. If a
    // real file is picked instead of the placeholder, that file's path becomes the output path,
    // and run then rejects it as not a directory.
    FileDialog dialog = new FileDialog(this, "Select output directory", FileDialog.LOAD);
    String dirName = getDocumentRootDirectory();
    if (dirName != null) {
      dialog.setDirectory(dirName);
    }
    dialog.setFile("Directory");   // placeholder name, so that only a directory needs choosing
    dialog.show();
    // dirName is reused here to hold the folder the user picked.
    dirName = dialog.getDirectory();
    String fileName = dialog.getFile();
    if (dirName != null && fileName != null) {
      if (fileName.equals("Directory")) {
        fileName = "";   // placeholder kept, use the directory itself
      }
      File file = new File(dirName + fileName);
      // The absolute path is shown. For example, keeping "Directory" in "/tmp/out/" gives the path
      // "/tmp/out".
      outputField.setText(file.getAbsolutePath());
    }
  }

}
