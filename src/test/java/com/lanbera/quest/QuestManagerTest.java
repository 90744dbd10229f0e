package com.lanbera.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.Permission;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * QuestManager window: start, new profile wizard, opening a profile, leaving the program.
 * Needs a display (CI runs Xvfb).
 */
public class QuestManagerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  GuiDriver driver;
  CardPanel cards;

  @Before
  public void setUp() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    driver = new GuiDriver();
  }

  @After
  public void tearDown() {
    if (driver != null)
      driver.stop();
    if (cards != null)
      MessageBus.removeListener(cards.mainPanel);
    if (QuestManager.getCardPanel() != null)
      MessageBus.removeListener(QuestManager.getCardPanel().mainPanel);
    GuiDriver.disposeAll();
  }

  static File writeProfile(File dir, String name, String description, File root) throws Exception {
    File f = new File(dir, name);
    PrintStream ps = new PrintStream(new FileOutputStream(f));
    ps.println("Description=" + description);
    ps.println("DocumentRoot=" + root.getAbsolutePath().replace('\\', '/'));
    ps.close();
    return f;
  }

  JFrame waitFrame() throws InterruptedException {
    for (int i = 0; i < 150; i++) {
      for (Frame f : Frame.getFrames())
        if (f.isShowing() && "Examplesoft QuestManager".equals(f.getTitle()))
          return (JFrame) f;
      Thread.sleep(40);
    }
    throw new AssertionError("manager window not shown");
  }

  static Thread start(final String[] args) {
    Thread t = new Thread() {
      public void run() {
        QuestManager.main(args);
      }
    };
    t.start();
    return t;
  }

  @Test
  public void startShowsNoticeThenIntroCard() throws Exception {
    start(new String[0]).join(10000);
    JFrame frame = waitFrame();
    assertTrue(driver.saw("THIS SOFTWARE IS NOT REGISTERED"));
    CardPanel cp = QuestManager.getCardPanel();
    assertTrue(cp.introPanel.isVisible());
    String about = cp.introPanel.header.infoText.getText();
    assertTrue(about, about.startsWith(ProgramConfig.getProgramName() + " "
        + ProgramConfig.getProgramVersion() + " (Build: 2697)"));
    assertFalse(about, about.startsWith("null"));
    assertTrue(about, about.contains("UNREGISTERED"));
    assertNotNull("window icon", frame.getIconImage());
    assertNotNull("logo", cp.introPanel.header.logoIcon);
  }

  @Test
  public void createNewProfileThroughWizard() throws Exception {
    File root = tmp.newFolder("site");
    cards = new CardPanel();
    JFrame frame = new JFrame();
    frame.setContentPane(cards);
    frame.pack();
    frame.setVisible(true);

    cards.introPanel.createRadio.doClick();
    assertFalse(cards.introPanel.fileField.isEnabled());
    cards.introPanel.nextButton.doClick();
    assertTrue(cards.newPanel.isVisible());
    ProfileSettingsPanel page = cards.newPanel.pageView;
    assertEquals("Collection Title", page.descriptionField.getText());

    // Back returns to the intro card, Next comes back to the wizard.
    cards.newPanel.backButton.doClick();
    assertTrue(cards.introPanel.isVisible());
    cards.introPanel.nextButton.doClick();

    // A missing document root keeps the wizard shown.
    page.rootField.setText(new File(root, "missing").getAbsolutePath());
    cards.newPanel.nextButton.doClick();
    assertTrue(driver.saw("Can't find directory"));
    assertTrue(cards.newPanel.isVisible());

    page.descriptionField.setText("My site");
    page.rootField.setText(root.getAbsolutePath());
    assertFalse(page.urlField.isEnabled());
    page.webSiteCheckBox.doClick();
    assertTrue(page.urlField.isEnabled());
    page.urlField.setText("http://localhost/site");
    cards.newPanel.nextButton.doClick();

    assertTrue(cards.mainPanel.isVisible());
    IndexProfile p = cards.mainPanel.profile;
    assertEquals("My site", p.getDescription());
    assertEquals(root.getAbsolutePath(), p.getDocumentRoot());
    assertTrue(p.isHomePageRoot());
    assertEquals("http://localhost/site/", p.getHomePagePrefix());
    assertNull("not saved yet", cards.mainPanel.profileFile);
    assertTrue(cards.mainPanel.console.getText().contains("Loaded index profile for: My site"));
  }

  @Test
  public void openExistingProfile() throws Exception {
    File qip = writeProfile(tmp.getRoot(), "site.qip", "Opened site", tmp.newFolder("docs"));
    cards = new CardPanel();
    JFrame frame = new JFrame();
    frame.setContentPane(cards);
    frame.pack();
    frame.setVisible(true);

    // A file that cannot be read keeps the intro card.
    cards.introPanel.fileField.setText(new File(tmp.getRoot(), "none.qip").getPath());
    cards.introPanel.nextButton.doClick();
    assertTrue(driver.saw("Error loading profile"));
    assertTrue(cards.introPanel.isVisible());

    // Browse fills the file field.
    final CardPanel cp = cards;
    GuiDriver.later(new Runnable() {
      public void run() {
        cp.introPanel.browseButton.doClick();
      }
    });
    GuiDriver.answerFileDialog(tmp.getRoot(), "site.qip");
    assertEquals(qip.getCanonicalFile(), new File(cards.introPanel.fileField.getText()).getCanonicalFile());
    cards.introPanel.nextButton.doClick();
    assertTrue(cards.mainPanel.isVisible());
    assertEquals("Opened site", cards.mainPanel.profile.getDescription());
    assertEquals(qip, cards.mainPanel.profileFile);
    assertTrue(cards.mainPanel.console.getText().contains("INDEX YOUR DOCUMENT COLLECTION"));
  }

  @Test
  public void oneArgumentStartOpensProfile() throws Exception {
    File qip = writeProfile(tmp.getRoot(), "arg.qip", "Argument site", tmp.newFolder("docs"));
    start(new String[] { qip.getPath() }).join(10000);
    waitFrame();
    CardPanel cp = QuestManager.getCardPanel();
    assertTrue(cp.mainPanel.isVisible());
    assertEquals("Argument site", cp.mainPanel.profile.getDescription());
  }

  static class ExitTrap extends SecurityManager {
    Integer status;

    public void checkPermission(Permission perm) {
    }

    public void checkExit(int status) {
      this.status = Integer.valueOf(status);
      throw new SecurityException("exit " + status);
    }
  }

  @Test
  public void exitAndWindowCloseOfferToSaveChanges() throws Exception {
    File qip = writeProfile(tmp.getRoot(), "exit.qip", "Exit site", tmp.newFolder("docs"));
    start(new String[] { qip.getPath() }).join(10000);
    JFrame frame = waitFrame();
    IndexerPanel main = QuestManager.getCardPanel().mainPanel;
    driver.answer("save profile changes", JOptionPane.NO_OPTION);

    ExitTrap trap = new ExitTrap();
    try {
      System.setSecurityManager(trap);
    } catch (UnsupportedOperationException e) {
      Assume.assumeNoException(e); // JDK 18+ without -Djava.security.manager=allow
    }
    try {
      // Unchanged profile: closing the window exits without a question.
      WindowListener close = null;
      for (WindowListener l : frame.getWindowListeners())
        if (l instanceof ExitOnCloseListener)
          close = l;
      assertNotNull(close);
      try {
        close.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      } catch (SecurityException e) {
      }
      assertEquals(Integer.valueOf(0), trap.status);
      assertFalse(driver.saw("save profile changes"));

      main.profile.setDescription("changed");
      trap.status = null;
      try {
        main.exitButton.doClick();
      } catch (SecurityException e) {
      }
      assertTrue(driver.saw("Would you like to save profile changes?"));
      assertEquals(Integer.valueOf(0), trap.status);
    } finally {
      System.setSecurityManager(null);
    }
  }
}
