/*
 * A Swing panel that runs indexing and then optimization of a saved index profile on a background
 * thread, shows their progress, and offers deployment of the result. The start methods set the
 * `state` field and start a thread on `run()`, which prepares directories, opens an optional log,
 * runs the indexer or optimizer synchronously, and in its finally block restores the buttons,
 * prints a summary and calls `finishRun`. While a step runs, `onMessage` receives typed messages
 * from `MessageBus` and moves `state` forward or to a failure value, updates the counters and
 * fills the status labels. After a successful step the profile is reread from `profileFile` and
 * `state` becomes `STATE_DEPLOY`, the only state in which `finishRun` saves and deploys.
 */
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Panel that runs indexing and optimization of an index profile
 * and shows their progress and messages.
 */

public class IndexerPanel extends JPanel implements Runnable, MessageListener {
  BorderLayout mainLayout = new BorderLayout();
  JTabbedPane tabs = new JTabbedPane();
  JScrollPane  consoleScroll = new JScrollPane();
  JTextPane  console = new JTextPane();
  JPanel bottomPanel = new JPanel();
  JPanel statusPanel = new JPanel();
  BorderLayout bottomLayout = new BorderLayout();
  JPanel settingsPanel = new JPanel();
  JPanel actionPanel = new JPanel();
  JButton settingsButton = new JButton();
  JButton saveButton = new JButton();
  JButton exitButton = new JButton();
  JButton deployButton = new JButton();
  JButton startIndexButton = new JButton();
  JButton optimizeButton = new JButton();
  /**
   * The profile being edited and run; most methods dereference it, so `loadProfile` must be called
   * before the buttons are used.
   */
  IndexProfile profile;
  /**
   * Stays null until the profile is loaded from or saved to a file; `saveProfile` updates it only
   * after a successful write.
   */
  File profileFile;
  /**
   * bytes indexed
   */
  long documentBytes = 0;
  /**
   * Set from message type 8 and compared with the profile's last indexing time in `analyzeFiles`;
   * it stays 0 until such a message arrives.
   */
  long lastChangedTime = 0;
  
  /**
   * Recreated at the start of each run; fatal messages append to it in `onMessage`.
   */
  StringBuffer errorLog;
  /**
   * Open only during a run whose profile enables logging; `logMessage` and `logException` do
   * nothing while it is null.
   */
  PrintStream logStream;
  /**
   * Indexer state.
   */
  protected int state;
  /**
   * These counters feed the summary that `run()` prints; they are reset on the indexing start
   * message or in `startOptimization`.
   */
  protected int errorCount = 0;
  protected long documentCount = 0;
  /**
   * Indexing states are 1 to 4 and optimization states 10 to 13; a successful step moves from the
   * running value to the done value, and a fatal message moves it to the failed value.
   */
  protected static final int STATE_START = 1;
  protected static final int STATE_INDEXING = 2;
  protected static final int STATE_INDEXED = 3;
  protected static final int STATE_INDEX_FAILED = 4;
  protected static final int STATE_OPTIMIZING = 10;
  protected static final int STATE_OPTIMIZE_RUNNING = 11;
  protected static final int STATE_OPTIMIZED = 12;
  protected static final int STATE_OPTIMIZE_FAILED = 13;
  /**
   * Reached only after a successful step has reloaded the profile; `finishRun` acts only in this
   * state.
   */
  protected static final int STATE_DEPLOY = 100;
  /**
   * Set when the user declines to reindex unchanged documents; `run()` then stops because the
   * state is not `STATE_INDEXED`.
   */
  protected static final int STATE_REBUILD = 101;

  /**
   * Kept so that Stop can call `stop()` on the indexer that is running on the worker thread.
   */
  ContentIndexer indexer;
  GridBagLayout statusLayout = new GridBagLayout();
  JLabel statusLabel = new JLabel();
  JProgressBar progressBar = new JProgressBar();
  JLabel timeLeftCaption = new JLabel();
  JLabel timeLabel = new JLabel();
  JLabel fileLabel = new JLabel();
  JLabel directoryLabel = new JLabel();
  JButton stopButton = new JButton();

  /**
   * Default constructor.
   */
  public IndexerPanel() {
    // A layout failure is printed and construction goes on, so the panel may be incomplete rather
    // than missing.
    try  {
      buildLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The status tab stays disabled until a run starts; `setRunning` toggles it together with the
    // buttons.
    tabs.setEnabledAt(tabs.indexOfComponent( statusPanel), false);
    tabs.setSelectedComponent(consoleScroll);
    statusPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10));
    consoleScroll.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2));

    // Registration lets `onMessage` receive the progress, error and finish messages that drive the
    // state changes during a run.
    MessageBus.addListener( this);
    this.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10));
  }



  void buildLayout() throws Exception {
    mainLayout.setVgap(5);

    // 3 is `SwingConstants.BOTTOM`, so the tab headers sit below their content.
    tabs.setTabPlacement(3);
    console.setEditable(false);
    bottomPanel.setLayout(bottomLayout);
    settingsButton.setLabel("Settings");
    settingsButton.addActionListener(new IndexerSettingsActionRelay(this));
    saveButton.setLabel("Save (As)");
    saveButton.addActionListener(new IndexerSaveActionRelay(this));
    exitButton.setLabel("Exit");
    deployButton.setLabel("Deploy");
    deployButton.addActionListener(new IndexerDeployActionRelay(this));
    startIndexButton.setLabel("Start Indexing");
    startIndexButton.addActionListener(new IndexerStartActionRelay(this));
    optimizeButton.setLabel("Start Optimization");
    optimizeButton.addActionListener(new IndexerPanelOptimizeListener(this));
    statusLabel.setText("status");
    progressBar.setValue(0);
    timeLeftCaption.setText("Estimated time left:");
    timeLabel.setText("    ");
    fileLabel.setText(" ");
    directoryLabel.setText(" ");
    stopButton.setEnabled(false);
    stopButton.setText("Stop");
    stopButton.addActionListener(new IndexerPanelCancelListener(this));
    exitButton.addActionListener(new IndexerPanelExitListener(this));
    statusPanel.setLayout(statusLayout);
    mainLayout.setHgap(5);
    this.setLayout(mainLayout);
    this.add(tabs, BorderLayout.CENTER);
    tabs.addTab("Indexing Status", statusPanel);
    // The status grid rows, from top to bottom, are the label, the progress bar, the time caption
    // and time value side by side, the file, the directory and the Stop button.
    statusPanel.add(statusLabel,
                    new GridBagConstraints2(0, 0, 2, 1, 1.0, 0.0
                                            , GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(5, 0, 0, 0), 0, 0));
    statusPanel.add(progressBar,
                    new GridBagConstraints2(0, 1, 2, 1, 1.0, 0.0
                                            , GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(10, 0, 0, 0), 0, 0));
    statusPanel.add(timeLeftCaption,
                    new GridBagConstraints2(0, 2, 1, 1, 0.0, 0.0
                                            , GridBagConstraints.EAST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 5), 0, 0));
    statusPanel.add(timeLabel,
                    new GridBagConstraints2(1, 2, 1, 1, 0.0, 0.0
                                            , GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 30, 0));
    statusPanel.add(fileLabel,
                    new GridBagConstraints2(0, 3, 3, 1, 1.0, 0.0
                                            , GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(15, 0, 0, 0), 0, 0));
    statusPanel.add(directoryLabel,
                    new GridBagConstraints2(0, 4, 3, 1, 0.0, 0.0
                                            , GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    statusPanel.add(stopButton,
                    new GridBagConstraints2(0, 5, 3, 1, 1.0, 0.0
                                            , GridBagConstraints.CENTER,
                                            GridBagConstraints.NONE,
                                            new Insets(10, 0, 0, 0), 0, 0));
    tabs.addTab("Message Console", consoleScroll);
    consoleScroll.getViewport().add(console, null);
    this.add(bottomPanel, BorderLayout.SOUTH);
    bottomPanel.add(settingsPanel, BorderLayout.SOUTH);
    settingsPanel.add(settingsButton, null);
    settingsPanel.add(saveButton, null);
    settingsPanel.add(exitButton, null);
    // The action row holds start, optimize and deploy in that order; `updateButtonOrder` relies on
    // this order and on the count being 3 with optimize present or 2 without it.
    bottomPanel.add(actionPanel, BorderLayout.NORTH);
    actionPanel.add(startIndexButton, null);
    actionPanel.add(optimizeButton, null);
    actionPanel.add(deployButton, null);
  }



  void loadProfile(IndexProfile profile, File file) {
    this.profile = profile;
    this.profileFile = file;
    // Order and enabled states are set before the statistics are printed, so the buttons match the
    // profile just loaded.
    updateButtonOrder();
    updateButtonStates();
    String desc = this.profile.getDescription();
    if (desc != null)
      appendMessage("Loaded index profile for: " + desc);

    showStatistics();
  }



  /**
   * Shows the optimization button only when optimization
   * does not run automatically after indexing.
   */
  void updateButtonOrder() {
    if (profile.isAutoRunOptimization()) {
      // Three components means optimize is still shown, so it is removed once and the count drops
      // to 2.
      if (actionPanel.getComponentCount() == 3) {
        actionPanel.remove(optimizeButton);
        actionPanel.validate();
      }
    }
    else if (actionPanel.getComponentCount() == 2){
      // Deploy is taken out and added back after optimize, which restores the start, optimize,
      // deploy order instead of putting optimize last.
      actionPanel.remove(deployButton);
      actionPanel.add(optimizeButton);
      actionPanel.add(deployButton);
      actionPanel.validate();
    }
  }



  /**
   * Set button states based on the Last operation statistics
   */
  void updateButtonStates() {
    if(profile == null) {
      return;
    }
    // Optimization is allowed only after an indexing time has been recorded, and deployment only
    // after an optimization time; 0 or a negative value disables the button.
    if(profile.getLastIndexed() <= 0)
      optimizeButton.setEnabled(false);
    else
      optimizeButton.setEnabled(true);

    if(profile.getLastOptimized() <= 0)
      deployButton.setEnabled(false);
    else
      deployButton.setEnabled(true);

    optimizeButton.repaint();
    deployButton.repaint();
  }



  void onExit(ActionEvent ve) {
    // Same path as closing the window: unsaved profile changes are offered for saving first.
    if (canClose()) exitApplication();
  }



  void exitApplication() {
    // Ends the JVM at once with status 0; the exit handler calls `canClose` first so that changes
    // can be saved.
    System.exit(0);
  }



  /**
   * Sets the working and output directories of the profile.
   * For a profile file abc.qip they are placed under the quest temp directory:
   * &lt;temp&gt;/abc/work - work dir for raw files
   * &lt;temp&gt;/abc/out - index files dir
   *
   * @param questProfileName is a profile file name w/o full path,
   *         e.g. abc.qip in the above example. Anything from the first
   *         dot on is left out.
   */
  protected void setProfilePaths (String questProfileName) {
    String profileName = questProfileName;
    int i = profileName.indexOf(".");
    // Example: "site.v2.qip" has its first dot at index 4 and becomes "site".
    if (i != -1) profileName = profileName.substring(0, i);

    String dirName = profile.getQuestTempDir();
    // The separator is added only when missing, so a temp dir of "/t" or "/t/" both give
    // "/t/site/" before "work" or "out" is appended.
    if (!dirName.endsWith(File.separator)) dirName += File.separator;
    dirName = dirName + profileName + File.separator;

    profile.setWorkingDir("" + dirName + "work");
    profile.setOutputDir("" + dirName + "out");
  }



  /**
   * @return true if we saved profile
   */
  protected boolean saveProfileAs () {
    // The cast assumes the panel sits inside a `Frame`; the same holds in every method here that
    // builds a dialog parent.
    Frame parent = (Frame) SwingUtilities.windowForComponent(this);
    FileDialog fd = new FileDialog(parent, "Save profile", FileDialog.SAVE);
    if (profileFile != null) {
      fd.setDirectory(profileFile.getParent());
      fd.setFile(profileFile.getName());
    }
    else {
      // A profile that has never been saved gets a default name in the same directory as the
      // dialog opens.
      fd.setFile("MyIndexProfile.qip");
    }

    fd.show();
    String dir = fd.getDirectory();
    String fileName = fd.getFile();
    // A cancelled dialog returns a null directory or file, so nothing is changed and false is
    // returned.
    if (dir == null || fileName == null) return false;
    // The working and output paths are rebuilt from the new file name before writing, so each
    // saved profile gets its own folders under the temp dir.
    setProfilePaths(fileName);
    return saveProfile(new File(dir + fileName));
  }



  void onSave(ActionEvent ve) {
    saveProfileAs();
  }



  void onSettings(ActionEvent ve) {
    Frame parent = (Frame) SwingUtilities.windowForComponent(this);
    JDialog dialog = new JDialog(parent, "Index profile settings", true);
    SettingsPanel sp = new SettingsPanel(dialog, parent);
    sp.loadProfile(profile);
    dialog.setContentPane(sp);
    dialog.pack();
    // The modal dialog blocks here; afterwards the panel's values are copied into the profile, and
    // the button order is refreshed because auto-optimization may have changed.
    dialog.show();
    sp.saveProfile(profile);
    updateButtonOrder();
  }



  protected void deployProfile() {
    Frame parent = (Frame) SwingUtilities.windowForComponent(this);
    DeployPanel dp = new DeployPanel(parent, profile, profileFile);
    int res = JOptionPane.showConfirmDialog(parent, dp,
                "Deployment Manager", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null);
    // Any answer other than OK leaves the profile and its file untouched.
    if (res != JOptionPane.OK_OPTION) return;
    // The deploy time is recorded only when deployment reports success, but the profile is written
    // back to its current file in both cases.
    if (dp.deploy()) profile.setLastDeployed(System.currentTimeMillis());
    saveProfile(profileFile);
  }



  void onDeploy(ActionEvent ve) {
    deployProfile();
  }



  /**
   * @return true if saved ok
   */
  protected boolean saveProfile(File profileFile) {
    try  {
      // The target file is created or truncated before the profile is written, so a failed save
      // can leave it empty or partial.
      FileOutputStream is = new FileOutputStream(profileFile);
      try {
        // Saving under a different name clears all three timestamps, so the new file does not
        // claim an index it has none of; the first save, with no current file, keeps them.
        if (this.profileFile != null && !this.profileFile.equals(profileFile)) {
          profile.setLastIndexed(0);
          profile.setLastOptimized(0);
          profile.setLastDeployed(0);
        }
        profile.save(is);
      } finally {
        is.close();
      }
      // The current file changes only after the write and close succeed; on `IOException` it keeps
      // its old value and the method returns false.
      this.profileFile = profileFile;
      return true;
    } catch (java.io.IOException e) {
      JOptionPane.showMessageDialog(null, "Error saving profile " + profileFile
            + "\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    return false;
  }



  void onStartIndex (ActionEvent ve) {
    startIndexing();
  }



  /**
   * False means a run is active: every action and settings button is disabled, Stop is enabled and
   * the status tab is shown; true reverses all of this and shows the console.
   */
  protected void setRunning(boolean allowRunning) {
    startIndexButton.setEnabled(allowRunning);
    optimizeButton.setEnabled(allowRunning);
    deployButton.setEnabled(allowRunning);
    settingsButton.setEnabled(allowRunning);
    saveButton.setEnabled(allowRunning);
    exitButton.setEnabled(allowRunning);
    stopButton.setEnabled(!allowRunning);
    tabs.setEnabledAt(tabs.indexOfComponent( statusPanel), !allowRunning);
    if (allowRunning)
      tabs.setSelectedComponent(consoleScroll);
    else
      tabs.setSelectedComponent(statusPanel);

    repaint();
  }



  protected boolean confirmSaveChanges() {
    Frame parent = (Frame) SwingUtilities.windowForComponent(this);
    // No question is asked when the profile is unchanged and already has a file; a never-saved
    // profile always triggers the prompt.
    if (!profile.isModified() && profileFile != null) return true;
    if (JOptionPane.showConfirmDialog(parent,
          "Would you like to save profile changes?", "Question", JOptionPane.YES_NO_OPTION)
            == JOptionPane.YES_OPTION) return saveProfileAs();
    return false;
  }



  protected boolean prepareDirectories() {
    // Only the side effect matters here: if the user declines or cancels and no file exists, the
    // run is abandoned on the next line, since every relative path is resolved against that file.
    confirmSaveChanges();
    if (profileFile == null) return false;
    Frame parent = (Frame) SwingUtilities.windowForComponent(this);
    String tempDir = profile.getQuestTempDir();

    // The temp dir is resolved against the profile file and created only after the user agrees;
    // refusing or a failed `mkdirs` stops the run.
    File dir = IndexProfile.resolveFile(profileFile, tempDir);
    if (!dir.exists() || !dir.isDirectory()) {
      if (JOptionPane.showConfirmDialog(parent,
          "Directory " + dir + " does not exist.\n"
          + "Would you like to create the directory?",
          "Question", JOptionPane.YES_NO_OPTION)
          != JOptionPane.YES_OPTION) return false;

      if (!dir.mkdirs()) {
        JOptionPane.showMessageDialog(parent,
            "Failed to create " + dir, "Error", JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }

    String dirStr = profileFile.getParent();
    // A profile file given without a parent directory resolves its paths against ".".
    if (dirStr == null) dirStr = ".";
    dir = new File(dirStr);

    // The work and output directories are created without asking, and true is returned whether or
    // not creation succeeded.
    File workDir = IndexProfile.resolveFile(dir, profile.getWorkingDir());
    if (!workDir.exists() || !workDir.isDirectory())
      workDir.mkdirs();


    dir = IndexProfile.resolveFile(dir, profile.getOutputDir());
    if (!dir.exists() || !dir.isDirectory())
      dir.mkdirs();

    return true;
  }



  /**
   * Should be called at the end of indexing or optimization
   */
  protected void finishRun() {
    // Runs that failed, were declined or stopped early never reach `STATE_DEPLOY`, so only a
    // successful step saves the profile and considers deployment.
    if (getState() != STATE_DEPLOY) return;
    // save last state
    saveProfile(profileFile);

    boolean firstTime = false;
    if (profile.getLastDeployed() == 0) firstTime = true;
    long lastIndexed = profile.getLastIndexed();
    long lastOptimized = profile.getLastOptimized();

    Frame parent = (Frame) SwingUtilities.windowForComponent(this);
    // When optimization is newer than indexing and the profile has never been deployed, the user
    // is asked; the automatic copy is used only for profiles deployed before with auto-deploy on,
    // and all other cases print the statistics.
    if (lastOptimized > lastIndexed && firstTime) {
      if (JOptionPane.showConfirmDialog(parent,
          "Would you like to deploy QuestAgent applet now?", "Question",
          JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        deployProfile();
	  }
	  else if (lastOptimized > lastIndexed && profile.isAutoDeployIndexFiles())  {
      // deploying automatically
      File srcDir = IndexProfile.resolveFile(profileFile, profile.getOutputDir());
      // Index files are copied from the resolved output directory into a "data" folder under the
      // deployment path, and the time is recorded only when the copy succeeds.
      File destDir = new File(profile.getDeploymentPath(), "data");
	    if (DeployPanel.copyIndexFiles(srcDir, destDir)) {
        profile.setLastDeployed(System.currentTimeMillis());
        appendMessage("\nIndex database have been deployed to directory "
	              + destDir.toString());
      }
      saveProfile(profileFile);
    }
    else showStatistics();

    // we are done
    if (!ProgramConfig.getLicense().isRegistered()) {
      appendMessage("\nThis index database will expire in 30 days. "
            + "At the expiration you will have to reindex your documents. "
            + "To register QuestAgent visit http://www.vendor.example");
    }
  }



  /**
   * Start indexing thread.
   */
  protected void startIndexing() {
    // The state is set before the thread starts so that `run()` takes the indexing branch; the
    // counters are reset later, when the indexer's start message arrives.
    state = STATE_START;
    (new Thread(this)).start();
  }



  /**
   * Start optimization thread.
   */
  protected void startOptimization() {
    // The counters are reset here because the optimization start message in `onMessage` does not
    // reset them.
    documentBytes = 0;
    errorCount = 0;
    documentCount = 0;
    state = STATE_OPTIMIZING;
    (new Thread(this)).start();
  }



  protected void stopIndexing() {
    // Only indexing can be stopped; during optimization or between runs the call does nothing.
    if (state != STATE_INDEXING) {
      return;
    }
    indexer.stop();
  }



  public void run() {
    // Returning here, before `setRunning(false)`, leaves the buttons enabled and skips the summary
    // and `finishRun`.
    if (!prepareDirectories()) return;

    setRunning(false);
    long timeStart = System.currentTimeMillis();
    long timeEnd;
    errorLog = new StringBuffer();

    /*
     * Open log file
     */
    File logFile = null;
    if (profile.isLogMessages()) {
      try {
        // The log goes next to the working dir, so a working dir of ".../site/work" gives
        // ".../site/log.txt".
        String logFolder = IndexProfile.resolveFile(
              profileFile.getParent(), profile.getWorkingDir()).getParent();
        logFile = new File(logFolder, "log.txt");
        logStream = new PrintStream(new FileOutputStream(logFile));
      }
      catch (IOException e) {
        e.printStackTrace();
        // A log that cannot be opened is noted in the error log and the run continues without one.
        errorLog.append("Couldn't create log file.\n");
      }
    }

    try  {
      if (state == STATE_START)  {
        // The indexer runs synchronously on this thread, and `onMessage` moves the state to
        // `STATE_INDEXED` only when the indexer reports finishing without a fatal error.
        analyzeFiles();
        if (state != STATE_INDEXED) return;
        state = STATE_DEPLOY;
        loadIndexProfile();
        // The state is already `STATE_DEPLOY` here, so returning without auto-optimization still
        // lets `finishRun` save and offer deployment.
        if (!profile.isAutoRunOptimization()) return;
        state = STATE_OPTIMIZING;
      }

      // Entered directly after `startOptimization`, or by falling through from a successful
      // indexing with auto-optimization.
      if (state == STATE_OPTIMIZING)  {
        optimizeIndex();
        if (state == STATE_OPTIMIZED) {
          state = STATE_DEPLOY;
          loadIndexProfile();
        }
        else return;
      }
    }
    finally  {
      // The finally block runs on every return above and on exceptions, so the buttons are always
      // restored and a summary is always printed.
      setRunning(true);
      timeEnd = System.currentTimeMillis();
      appendMessage("\nSummary:");
      if (documentCount != 0) {
        appendMessage("  Documents: " + documentCount);
        appendMessage("  Size: " + (documentBytes / 1024) + " KB");
      }
      appendMessage("  Errors: " + errorCount);

      // Milliseconds are turned into whole seconds; under a minute the result has two characters
      // and gets " seconds", e.g. 7 becomes "07 seconds", while 75 becomes "01:15" with no unit.
      String processDuration = formatDuration((timeEnd
            - timeStart) / 1000);
      if (processDuration.length() < 3)
        processDuration += " seconds";
      appendMessage("  Process duration: " + processDuration);
      if (profile.isLogMessages() && logStream != null) {
        logStream.close();
        logStream = null;
        appendMessage("\nLog file " + logFile.toString()
              + " have been created.");
      }
      // The output location is reported only after a successful step whose optimization time is
      // newer than its indexing time.
      if (state == STATE_DEPLOY && profile.getLastOptimized()
            > profile.getLastIndexed())
        appendMessage("\nIndex database can be found in directory "
              + IndexProfile.resolveFile(profileFile, profile.getOutputDir()));

      finishRun();
      updateButtonStates();
    }
    // Every `return` inside the try leaves before this line, so "DONE" appears only when the
    // optimization branch ends in `STATE_OPTIMIZED`.
    statusLabel.setText("DONE");
  }



  /**
   * Load index profile from file.
   */
  protected synchronized void loadIndexProfile() {
    // A new profile object replaces the current one, so values set on the old object and not yet
    // saved, such as timestamps recorded by `onMessage`, are replaced by what the file holds.
    profile = new IndexProfile();
    FileInputStream in = null;
    try {
      in = new FileInputStream(profileFile);
      profile.load(in);
    }
    catch (IOException ie) {
      // reported as a fatal error
      MessageBus.dispatch(new TypedValue(2048, ie));
    }
    finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ce) {
          // ignored
        }
      }
    }
  }



  protected void analyzeFiles() {
    statusLabel.setText("ANALYZING FILES");
    logMessage("Preparing to index documents.");
    // The indexer is kept in the field so that Stop can reach it while `run()` blocks in its
    // `run()` call.
    ContentIndexer contentIndexer = new ContentIndexer(profileFile);
    indexer = contentIndexer;
    long lastIndexed = profile.getLastIndexed();
    // The prompt comes only when the profile was indexed before and the last change time is older;
    // with no type 8 message `lastChangedTime` is 0, so any earlier indexing, e.g. at time 1000,
    // leads to the question.
    if (lastChangedTime < lastIndexed && lastIndexed > 0
          && JOptionPane.showConfirmDialog(this,
                "Documents have not been changed.\n"
                + "Rebuild index anyway?", "Question",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)  {
      // don't index
      state = STATE_REBUILD;
      return;
    }
    // Runs synchronously; its progress reaches this panel through `onMessage` while this call is
    // still running.
    contentIndexer.run();
    contentIndexer = null;
    System.gc();
  }



  protected void optimizeIndex() {
    IndexOptimizer optimizer = null;
    try  {
      // The profile file is passed to the optimizer's constructor, which is the only call made; an
      // exception there is sent as message type 2048.
      optimizer = new IndexOptimizer(profileFile);
    } catch (Exception e) {
      // reported as a fatal error
      MessageBus.dispatch(new TypedValue(2048, e));
    }
    // Dropping the reference and asking for garbage collection lets the optimizer's memory be
    // reclaimed before the next step.
    optimizer = null;
    System.gc();
  }



  protected int getState() {
    return state;
  }



  /**
   * converts the seconds value of timeLeft to a string in the format
   * hh:mm:ss, leaving out hours and minutes while they are zero.
   *
   * @param timeLeft seconds
   * @return String formatted time (hh:mm:ss)
   */

  static String formatDuration(long timeLeft) {
    StringBuffer sbTime = new StringBuffer();
    // Example: 3725 gives hours 1 and remainder 125, minutes 2 and seconds 5, so "01:02:05"; 3605
    // gives "01:00:05", because minutes are printed whenever hours were.
    long hours = timeLeft / 3600;
    timeLeft = (timeLeft % 3600);
    if (hours > 0) {
      // Only values under 10 are padded, so 100 hours or more are printed in full, e.g. 360000
      // gives "100:00:00".
      if (hours < 10) {
        sbTime.append('0');
      }
      sbTime.append(new Long(hours).toString());
      sbTime.append(':');
    }

    long minutes = timeLeft / 60;
    timeLeft = (timeLeft % 60);
    if (minutes > 0 || sbTime.length() > 0) {
      if (minutes < 10) {
        sbTime.append('0');
      }
      sbTime.append(new Long(minutes).toString());
      sbTime.append(':');
    }

    if (timeLeft < 10) {
      sbTime.append('0');
    }
    sbTime.append(new Long(timeLeft).toString());
    return sbTime.toString();
  }



  /**
   * Handles incoming messages.
   *
   * @param message incoming message
   */
  public void onMessage(TypedValue message) {
    File f = null;
    switch (message.getType()) {
      case 1: // process started
        // A start message in any other state is ignored, so a stray message cannot restart the
        // counters.
        if (state == STATE_START)  {
          documentBytes = 0;
          errorCount = 0;
          documentCount = 0;
          state = STATE_INDEXING;
          statusLabel.setText("INDEXING DOCUMENTS");
          logMessage("Indexing started.");
          appendMessage("\nIndexing started.");
        }
        else if (state == STATE_OPTIMIZING)  {
          state = STATE_OPTIMIZE_RUNNING;
          statusLabel.setText("RUNNING OPTIMIZATION");
          logMessage("Optimization started.");
          appendMessage("\nOptimization started.");
        }
        break;
      case 2: // plain log message
        logMessage(message.getValue().toString());
        break;
      case 10: // process finished
        progressBar.setValue(0);
        // The finish time is recorded on the profile object held at that moment, and the labels
        // are cleared whichever step finished.
        if (state == STATE_INDEXING)  {
          state = STATE_INDEXED;
          profile.setLastIndexed(System.currentTimeMillis());
          statusLabel.setText("INDEXING DONE");
          logMessage("Indexing successful.");
          appendMessage("Indexing successful.");
        }
        else if (state == STATE_OPTIMIZE_RUNNING)  {
          state = STATE_OPTIMIZED;
          profile.setLastOptimized(System.currentTimeMillis());
          statusLabel.setText("OPTIMIZATION DONE");
          logMessage("Optimization successful.");
          appendMessage("Optimization successful.");
        }
        fileLabel.setText(" ");
        directoryLabel.setText(" ");
        timeLabel.setText(" ");
        break;
      case 3: // entered directory
        directoryLabel.setText("in directory " +
              message.getValue().toString());
        logMessage("In directory: " + message.getValue());
        break;
      case 4: // indexing a file
        fileLabel.setText("Indexing file " + ( (File) message.getValue()).getName());
        logMessage("   " + ( (File) message.getValue()).getName());
        break;
      case 5: // file indexed
        // Bytes are summed per indexed file and the bar counts in KB, the same unit as the maximum
        // from type 9; three files of 2048 bytes give a value of 6.
        documentBytes += ( (File) message.getValue()).length();
        progressBar.setValue( (int) (documentBytes / 1024));
        documentCount++;
        break;
      case 1024: // error
        // Ordinary errors are counted and shown but do not change the state, so the run can still
        // succeed.
        errorCount++;
        String error = "\nERROR: " + message.getValue().toString();
        appendMessage(error);
        logMessage(error);
        break;
      case 7: // seconds left
        // The boxed `Long` is unboxed to a `long` for `formatDuration`; a value of another type
        // throws `ClassCastException`.
        timeLabel.setText(formatDuration( (Long) message.getValue()));
        break;
      case 8: // last change time of the documents
          lastChangedTime = (Long)message.getValue();
          break;
      case 9: // total bytes to process
        long maxVal = ( (Long) message.getValue()).longValue();
        // Dividing by 1024 before the cast keeps the maximum in the same KB unit as the progress
        // value.
        int p = (int) (maxVal / 1024);
        progressBar.setMaximum(p);
        break;
      case 2048: // fatal error
        progressBar.setValue(0);
        timeLabel.setText("");
        // Every fatal message is counted and added to the error log, but the state changes only
        // while a step is running; one that arrives in `STATE_DEPLOY` from `loadIndexProfile` is
        // only counted.
        errorCount++;
        errorLog.append("Fatal Error: ");
        errorLog.append(message.getValue().toString());
        errorLog.append("\n");
        if (state == STATE_INDEXING)  {
          // The failed state makes `run()` see something other than indexed or optimized and
          // return, so `finishRun` does nothing.
          state = STATE_INDEX_FAILED;
          statusLabel.setText("INDEXING FAILED");
          if (message.getValue() instanceof Exception)  {
            logException( (Exception) message.getValue());
            appendError( (Exception) message.getValue());
          }
          String errmsg = "Indexing failed. " + message.getValue();
          logMessage(errmsg);
          appendMessage(errmsg);
        }
        else if (state == STATE_OPTIMIZE_RUNNING)  {
          state = STATE_OPTIMIZE_FAILED;
          statusLabel.setText("OPTIMIZATION FAILED");
          if (message.getValue() instanceof Exception)  {
            logException( (Exception) message.getValue());
            appendError( (Exception) message.getValue());
          }
          String errmsg = "Optimization failed. " + message.getValue();
          logMessage(errmsg);
          appendMessage(errmsg);
        }

        break;
      default:
        break;
    }
  }



  /**
   * Appends an exception to the console.
   *
   * @param e Exception
   */


  void appendError(Exception e) {
    // The whole console text is read, extended and written back, so each append costs time in
    // proportion to the text already shown.
    String newText = this.console.getText() + e.toString() + "\n";
    console.setText(newText);
    consoleScroll.revalidate();
    console.repaint();
  }



  /**
   * Appends messages to the console.
   *
   * @param msg String
   */

  void appendMessage(String msg) {
    String newText = this.console.getText() + msg + "\n";
    this.console.setText(newText);
    console.revalidate();
    consoleScroll.revalidate();
    JScrollBar vbar = consoleScroll.getVerticalScrollBar();
    // The view is moved to the bottom after each append so that the newest line stays visible.
    if (vbar.getValue() < vbar.getMaximum()) {
      vbar.setValue(vbar.getMaximum());
      consoleScroll.revalidate();
    }
    console.repaint();
  }



  /**
   * Logs an exception.
   *
   * @param e Exception
   */

  void logException(Exception e) {
    // Without an open log the exception only reaches the console through `appendError`.
    if (logStream == null) {
      return;
    }
    e.printStackTrace(logStream);
  }



  /**
   * Appends a message to the log file.
   *
   * @param msg String
   */
  void logMessage(String msg) {
    if (logStream == null) {
      return;
    }
    logStream.println(msg);
  }



  protected void showStatistics() {
    StringBuffer msg = new StringBuffer();
    msg.append("\n");
    msg.append("Last successful indexing: ");
    long lastIndexed = profile.getLastIndexed();
    // A time of 0 or below prints as "never"; each recorded time is formatted by `formatDate`.
    if (lastIndexed <= 0) msg.append("never");
    else msg.append(formatDate(lastIndexed));
    msg.append("\n");

    msg.append("Last successful optimization: ");
    long lastOptimized = profile.getLastOptimized();
    if (lastOptimized <= 0) msg.append("never");
    else msg.append(formatDate(lastOptimized));
    msg.append("\n");

    msg.append("Last deployed: ");
    long lastDeployed = profile.getLastDeployed();
    if (lastDeployed <= 0) msg.append("never");
    else msg.append(formatDate(lastDeployed));
    msg.append("\n");

    msg.append("\n");
    msg.append("Suggestion: ");
    // The suggestion names the first step that is missing or older than the one before it, e.g.
    // indexed at 5 and optimized at 3 gives "OPTIMIZE RAW INDEX FILES".
    if (lastIndexed == 0) msg.append("INDEX YOUR DOCUMENT COLLECTION");
    else if (lastOptimized == 0 || lastIndexed > lastOptimized) {
      msg.append("OPTIMIZE RAW INDEX FILES");
    }
    else if (lastDeployed == 0 || lastOptimized > lastDeployed) {
      msg.append("DEPLOY QUEST AGENT");
    }
    else msg.append("none");
    appendMessage(msg.toString());
  }



  protected String formatDate(long timeInMills)  {
    //used to converts time long to string
    DateFormat terse = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
    Date dateTime = new Date(timeInMills);
    return terse.format(dateTime);
  }



  void onCancel(ActionEvent ve)  {
    // Only an indexing run can be cancelled; Stop during optimization does nothing.
    if (state != STATE_INDEXING) return;
    indexer.stop();
  }



  void onOptimize(ActionEvent ve) {
    startOptimization();
  }



  protected boolean canClose () {
    // The save offer is made only when a profile is loaded, and closing goes ahead whatever the
    // user answers or whether the save fails.
    if (profile != null) confirmSaveChanges();
    return true;
  }
}
