package com.lanbera.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Settings dialog of the main card: its pages edit the profile on OK and leave it on Cancel.
 * Needs a display.
 */
public class SettingsPanelTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  GuiDriver driver;
  CardPanel cards;
  IndexerPanel main;
  SettingsPanel sp;

  @Before
  public void setUp() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    driver = new GuiDriver();
    File docs = tmp.newFolder("docs");
    File qip = new File(tmp.getRoot(), "s.qip");
    GuiDriver.write(qip, "Description=Settings site\nDocumentRoot="
        + docs.getAbsolutePath().replace('\\', '/') + "\nAutoRunOptimization=no\n");
    cards = new CardPanel();
    JFrame frame = new JFrame("Examplesoft QuestManager");
    frame.setContentPane(cards);
    frame.pack();
    frame.setVisible(true);
    cards.introPanel.fileField.setText(qip.getPath());
    cards.introPanel.nextButton.doClick();
    main = cards.mainPanel;
  }

  @After
  public void tearDown() {
    if (driver != null)
      driver.stop();
    if (cards != null)
      MessageBus.removeListener(cards.mainPanel);
    GuiDriver.disposeAll();
  }

  /** Clicks Settings the way the user does and returns the dialog's panel. */
  SettingsPanel openSettings() throws Exception {
    GuiDriver.later(new Runnable() {
      public void run() {
        main.settingsButton.doClick();
      }
    });
    JDialog d = GuiDriver.waitDialog("Index profile settings", 10000);
    return (SettingsPanel) d.getContentPane();
  }

  void close(final boolean ok) throws Exception {
    GuiDriver.onEdt(new Runnable() {
      public void run() {
        (ok ? sp.okButton : sp.cancelButton).doClick();
      }
    });
    // The Settings click handler copies the pages back once the modal dialog has closed.
    GuiDriver.onEdt(new Runnable() {
      public void run() {
      }
    });
  }

  Object page(int i) {
    return sp.pages.elementAt(i);
  }

  @Test(timeout = 40000)
  public void okWritesEveryPageToTheProfile() throws Exception {
    sp = openSettings();
    // Unregistered: File Types, Data Mappings and Ext. Change stay hidden.
    assertEquals(4, sp.tabbedPane.getTabCount());
    assertEquals("Basic", sp.tabbedPane.getTitleAt(0));
    assertEquals("Advanced", sp.tabbedPane.getTitleAt(1));
    assertEquals("Stop Words", sp.tabbedPane.getTitleAt(2));
    assertEquals("Exclude Files", sp.tabbedPane.getTitleAt(3));
    final ProfileSettingsPanel basic = (ProfileSettingsPanel) page(0);
    final IndexSettingsPanel advanced = (IndexSettingsPanel) page(1);
    final StopWordsPanel words = (StopWordsPanel) page(2);
    final ExcludeListPanel exclude = (ExcludeListPanel) page(3);
    final Vector afterDelete = new Vector();
    final Vector defaults = new Vector();

    GuiDriver.onEdt(new Runnable() {
      public void run() {
        basic.descriptionField.setText("Edited site");
        advanced.ignoreMaxField.setText("50");
        advanced.optimizeCheck.setSelected(true);

        words.customRadio.doClick();
        words.wordField.setText("zeta, alpha beta");
        words.addButton.doClick();
        words.wordList.setSelectedIndex(1); // beta
        words.deleteButton.doClick();
        afterDelete.addAll(words.stopWords);
        words.defaultButton.doClick();
        defaults.addAll(words.stopWords);
        words.clearButton.doClick();
        words.wordField.setText("of the");
        words.addButton.doClick();

        exclude.pathField.setText("drafts");
        exclude.addButton.doClick();
        exclude.pathField.setText("old");
        exclude.addButton.doClick();
        exclude.excludeList.setSelectedIndex(0);
        exclude.deleteButton.doClick();
        exclude.clearButton.doClick();
        exclude.pathField.setText("private");
        exclude.addButton.doClick();
      }
    });
    assertEquals("[alpha, zeta]", afterDelete.toString());
    assertTrue("default stop words from /questrs/commonwords.txt", defaults.size() > 10);

    // Browse picks a file for the exclusion list.
    GuiDriver.later(new Runnable() {
      public void run() {
        exclude.browseButton.doClick();
      }
    });
    GuiDriver.answerFileDialog(tmp.getRoot(), "s.qip");
    GuiDriver.onEdt(new Runnable() {
      public void run() {
        exclude.addButton.doClick();
      }
    });

    close(true);
    IndexProfile p = main.profile;
    assertEquals("Edited site", p.getDescription());
    assertEquals(50, p.getIgnoreLimit());
    assertTrue(p.isAutoRunOptimization());
    assertEquals("of the ", p.getIgnoreWordsList());
    assertNull(p.getIgnoreWords());
    String sep = File.separator;
    String picked = tmp.getRoot().getPath() + (tmp.getRoot().getPath().endsWith(sep) ? "" : sep) + "s.qip";
    assertEquals("private;" + picked + ";", p.getExclusionList());
    assertTrue(p.isModified());
    // With automatic optimization the optimize button leaves the main card.
    assertEquals(2, main.actionPanel.getComponentCount());
  }

  @Test(timeout = 40000)
  public void cancelAndWindowCloseDiscardEdits() throws Exception {
    sp = openSettings();
    final ProfileSettingsPanel basic = (ProfileSettingsPanel) page(0);
    final StopWordsPanel words = (StopWordsPanel) page(2);
    GuiDriver.onEdt(new Runnable() {
      public void run() {
        basic.descriptionField.setText("Discarded");
        words.fileRadio.doClick();
      }
    });
    // The stop words file is picked with Browse.
    GuiDriver.later(new Runnable() {
      public void run() {
        words.browseButton.doClick();
      }
    });
    GuiDriver.answerFileDialog(tmp.getRoot(), "s.qip");
    assertTrue(words.filePathField.getText().endsWith(File.separator + "s.qip"));
    close(false);
    assertEquals("Settings site", main.profile.getDescription());
    assertNull(main.profile.getIgnoreWords());
    assertFalse(main.profile.isModified());

    sp = openSettings();
    final JDialog d = GuiDriver.waitDialog("Index profile settings", 5000);
    GuiDriver.onEdt(new Runnable() {
      public void run() {
        ((ProfileSettingsPanel) sp.pages.elementAt(0)).descriptionField.setText("Closed");
        d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING));
      }
    });
    GuiDriver.onEdt(new Runnable() {
      public void run() {
      }
    });
    assertEquals("Settings site", main.profile.getDescription());
  }
}
