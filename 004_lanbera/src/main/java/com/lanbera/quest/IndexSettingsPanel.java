/*
 * Builds a form of index settings and copies values between it and an IndexProfile. Column 0 of
 * the grid holds labels and column 1 holds a temp directory field, two sliders, an ignore-limit
 * field and four check boxes. loadProfile fills the controls from the profile, skipping any number
 * that is negative and a null directory, so those controls keep their current state. saveProfile
 * writes every control back, turning blank or zero inputs into -1 or null, except that a zero
 * chunk size becomes 64. The panel keeps no reference to a profile, so each call works only on the
 * profile it is given.
 */
package com.lanbera.quest;

import borland.jbcl.layout.GridBagConstraints2;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * JPanel for maintenance of index settings.
 */
public class IndexSettingsPanel extends JPanel implements ProfileEditor {
  GridBagLayout layout = new GridBagLayout();
  JLabel tempDirLabel = new JLabel();
  JTextField tempDirField = new JTextField();
  JLabel chunkSizeLabel = new JLabel();
  JSlider chunkSizeSlider = new JSlider();
  JLabel ignoreMaxLabel = new JLabel();
  JTextField ignoreMaxField = new JTextField();
  JLabel ignorePercentLabel = new JLabel();
  JSlider ignorePercentSlider = new JSlider();
  JCheckBox optimizeCheck = new JCheckBox();
  JCheckBox deleteRawCheck = new JCheckBox();
  JCheckBox deployCheck = new JCheckBox();
  JCheckBox logCheck = new JCheckBox();
  Frame parentFrame;

  /**
     * Constructs this object.
     */
  public IndexSettingsPanel() {
    // A failure while building the controls is printed, not rethrown, so the panel is still
    // created and still gets its 10-pixel empty border.
    try {
      initComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
  }

  /**
     * Initializes GUI elements.
     */
  void initComponents() throws Exception {
    tempDirLabel.setText("TEMP directory:");
    chunkSizeLabel.setText("Chunk size (in KB):");
    // JSlider starts with a range of 0 to 100, so 64 is accepted before the maximum is raised to
    // 128; labels then appear at 0, 32, 64, 96 and 128.
    chunkSizeSlider.setValue(64);
    chunkSizeSlider.setMaximum(128);
    chunkSizeSlider.setMajorTickSpacing(32);
    chunkSizeSlider.setPaintLabels(true);
    ignoreMaxLabel.setText("Ignore maximum:");
    ignorePercentLabel.setText("Ignore percentage:");
    // This slider keeps the default range of 0 to 100, with labels at every 20.
    ignorePercentSlider.setValue(90);
    ignorePercentSlider.setMajorTickSpacing(20);
    ignorePercentSlider.setPaintLabels(true);
    optimizeCheck.setText("Run optimization after indexing");
    deleteRawCheck.setText("Delete raw index files after optimization");
    deployCheck.setText("Deploy updated index files after optimization");
    logCheck.setText("Log messages");
    this.setLayout(layout);
    // Labels get no horizontal weight while the inputs in column 1 get weight 1.0, so column 1
    // takes all extra width as the panel grows.
    this.add(tempDirLabel, new GridBagConstraints2(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    this.add(tempDirField, new GridBagConstraints2(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.add(chunkSizeLabel, new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));
    this.add(chunkSizeSlider, new GridBagConstraints2(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
    this.add(ignoreMaxLabel, new GridBagConstraints2(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(15, 5, 0, 5), 0, 0));
    this.add(ignoreMaxField, new GridBagConstraints2(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0));
    this.add(ignorePercentLabel, new GridBagConstraints2(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    this.add(ignorePercentSlider, new GridBagConstraints2(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
    // No component uses row 4, and GridBagLayout gives an empty row no height, so only the
    // 15-pixel top inset separates the check boxes from the slider above.
    this.add(optimizeCheck, new GridBagConstraints2(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 0, 0));
    this.add(deleteRawCheck, new GridBagConstraints2(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.add(deployCheck, new GridBagConstraints2(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.add(logCheck, new GridBagConstraints2(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

  }

  /**
     * Loads profile data.
     *
     * @param prefs the current Profile
     */
  public boolean loadProfile(IndexProfile prefs) {
    // A null directory keeps whatever text the field already holds, which may come from an earlier
    // load.
    String q = prefs.getQuestTempDir();
    if (q != null) {
      tempDirField.setText(q);
    }
    // A negative size means the profile has none and the slider is left alone; JSlider clamps a
    // value outside 0 to 128, so a stored 200 shows as 128.
    long l = prefs.getChunkSize();

    if (l >= 0) {
      chunkSizeSlider.setValue((int)l);
    }

    // The cast truncates, so a stored 75.9 percent shows as 75.
    double d = prefs.getIgnoreLimitPercentage();
    if (d >= 0) {
      ignorePercentSlider.setValue((int)d);
    }
    l = prefs.getIgnoreLimit();
    if (l >= 0) {
      ignoreMaxField.setText(new Long(l).toString());
    }
    // Unlike the values above, the four flags overwrite their check boxes on every load.
    if (!prefs.isDoCleanup()) {
      deleteRawCheck.setSelected(false);
    }
    else {
      deleteRawCheck.setSelected(true);
    }
    if (!prefs.isAutoRunOptimization()) {
      optimizeCheck.setSelected(false);
    }
    else {
      optimizeCheck.setSelected(true);
    }
    if (!prefs.isAutoDeployIndexFiles()) {
      deployCheck.setSelected(false);
    }
    else {
      deployCheck.setSelected(true);
    }
    if (!prefs.isLogMessages()) {
      logCheck.setSelected(false);
    }
    else {
      logCheck.setSelected(true);
    }
    return true;
  }

  /**
     * Saves profile data.
     *
     * @param prefs the current profile
     */
  public boolean saveProfile(IndexProfile prefs) {
    // A zero slider position is saved as 64, so the stored chunk size always lies between 1 and
    // 128.
    int i = chunkSizeSlider.getValue();
    if (i == 0) {
      i = 64;
    }
    prefs.setChunkSize(i);

    // Zero is saved as -1, which loadProfile then skips, so the slider keeps its position on the
    // next load.
    i = ignorePercentSlider.getValue();
    if (i > 0) {
      prefs.setIgnoreLimitPercentage(i);
    }
    else {
      prefs.setIgnoreLimitPercentage(-1D);
    }

    // Surrounding spaces are dropped before parsing; a negative number such as -5 parses and is
    // saved as it is, and loadProfile later treats it as unset.
    String s = ignoreMaxField.getText().trim();
    if (s.length() > 0) {
      // Text that is not a number leaves the ignore limit as it was; the fields below are still
      // saved.
      try {
        long m = Long.parseLong(s);
        prefs.setIgnoreLimit(m);
      }
      catch (NumberFormatException e) {
      }
    }
    else {
      prefs.setIgnoreLimit(-1L);
    }
    // The directory is not trimmed, so text made only of spaces is saved as entered; only an empty
    // field becomes null.
    s = tempDirField.getText();
    if (s.length() > 0) {
      prefs.setQuestTempDir(s);
    }
    else {
      prefs.setQuestTempDir(null);
    }

    if (optimizeCheck.isSelected()) {
      prefs.setAutoRunOptimization(true);
    }
    else {
      prefs.setAutoRunOptimization(false);
    }
    if (deleteRawCheck.isSelected()) {
      prefs.setDoCleanup(true);
    }
    else {
      prefs.setDoCleanup(false);
    }
    if (deployCheck.isSelected()) {
      prefs.setAutoDeployIndexFiles(true);
    }
    else {
      prefs.setAutoDeployIndexFiles(false);
    }
    if (logCheck.isSelected()) {
      prefs.setLogMessages(true);
    }
    else {
      prefs.setLogMessages(false);
    }
    // Every path returns true; no input causes a save to be refused.
    return true;
  }

  /**
     * Stores the owner reference.
     *
     * @param f the owning Frame
     */
  public void setParentFrame(Frame f) {
    parentFrame = f;
  }

}
