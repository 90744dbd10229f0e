package com.lanbera.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main card of QuestManager: indexing, optimization and saving a profile. Needs a display.
 */
public class IndexerPanelTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  GuiDriver driver;
  CardPanel cards;
  JFrame frame;

  @Before
  public void setUp() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    driver = new GuiDriver();
    cards = new CardPanel();
    frame = new JFrame("Examplesoft QuestManager");
    frame.setContentPane(cards);
    frame.pack();
    frame.setVisible(true);
  }

  @After
  public void tearDown() {
    if (driver != null)
      driver.stop();
    if (cards != null)
      MessageBus.removeListener(cards.mainPanel);
    GuiDriver.disposeAll();
  }

  /** A small site: two HTML pages and a text file in nested folders, and its profile. */
  File makeSiteProfile(String extra) throws Exception {
    File docs = tmp.newFolder("docs");
    GuiDriver.write(new File(docs, "index.html"), "<html><head><title>Home page</title>"
        + "<meta name=\"keywords\" content=\"alpha beta\"></head>"
        + "<body>Welcome to the <b>quest</b> test site. <a href=\"sub/page.html\">more</a></body></html>");
    GuiDriver.write(new File(docs, "sub/page.html"), "<html><head><title>Sub page</title></head>"
        + "<body>Gamma delta <i>quest</i> words.</body></html>");
    GuiDriver.write(new File(docs, "notes.txt"), "plain text notes about quest\n");
    File qip = new File(tmp.getRoot(), "site.qip");
    GuiDriver.write(qip, "Description=Test site\nDocumentRoot=" + docs.getAbsolutePath().replace('\\', '/')
        + "\n" + extra);
    return qip;
  }

  void open(File qip) {
    cards.introPanel.fileField.setText(qip.getPath());
    cards.introPanel.nextButton.doClick();
    assertTrue(cards.mainPanel.isVisible());
  }

  static int count(String text, String part) {
    int n = 0;
    if (text == null)
      return 0; // read while the worker thread was replacing the text
    for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
      n++;
    return n;
  }

  /** Each run ends with the unregistered expiry notice. */
  void waitRuns(IndexerPanel main, int runs) throws Exception {
    for (int i = 0; i < 500; i++) {
      if (count(main.console.getText(), "will expire in 30 days") >= runs)
        return;
      Thread.sleep(40);
    }
    throw new AssertionError("run did not finish:\n" + main.console.getText());
  }

  @Test(timeout = 60000)
  public void startIndexingThenOptimization() throws Exception {
    File qip = makeSiteProfile("QuestTempDir=tmpdir\nWorkingDir=tmpdir/site/work\nOutputDir=tmpdir/site/out\nLogMessages=yes\n");
    driver.answer("create the directory", JOptionPane.YES_OPTION);
    driver.answer("deploy QuestAgent applet now", JOptionPane.NO_OPTION);
    open(qip);
    final IndexerPanel main = cards.mainPanel;
    // Without automatic optimization the optimize button sits between Start and Deploy.
    assertEquals(3, main.actionPanel.getComponentCount());
    assertFalse(main.optimizeButton.isEnabled());
    assertFalse(main.deployButton.isEnabled());

    GuiDriver.later(new Runnable() {
      public void run() {
        main.startIndexButton.doClick();
      }
    });
    waitRuns(main, 1);
    String console = main.console.getText();
    assertTrue(driver.saw("Would you like to create the directory?"));
    assertTrue(console, console.contains("Indexing started."));
    assertTrue(console, console.contains("Indexing successful."));
    assertTrue(console, console.contains("Documents: 3"));
    assertTrue(console, console.contains("Errors: 0"));
    assertTrue(console, console.contains("OPTIMIZE RAW INDEX FILES"));
    assertTrue(new File(tmp.getRoot(), "tmpdir/site/log.txt").isFile());
    assertTrue(new File(tmp.getRoot(), "tmpdir/site/work").list().length > 0);
    assertTrue(GuiDriver.load(qip).getLastIndexed() > 0);
    assertTrue(main.optimizeButton.isEnabled());
    assertTrue(main.stopButton.isEnabled() == false);

    GuiDriver.later(new Runnable() {
      public void run() {
        main.optimizeButton.doClick();
      }
    });
    waitRuns(main, 2);
    console = main.console.getText();
    assertTrue(console, console.contains("Optimization successful."));
    assertTrue(console, console.contains("Index database can be found in directory"));
    assertTrue(driver.saw("Would you like to deploy QuestAgent applet now?"));
    File out = new File(tmp.getRoot(), "tmpdir/site/out");
    assertTrue(out.list().length > 0);
    IndexProfile saved = GuiDriver.load(qip);
    assertTrue(saved.getLastOptimized() > saved.getLastIndexed());
    assertTrue(main.deployButton.isEnabled());
  }

  @Test(timeout = 30000)
  public void saveAsWritesNewFileWithFreshPaths() throws Exception {
    File qip = makeSiteProfile("QuestTempDir=qtemp\nLastIndexed=1000\nLastOptimized=2000\n");
    open(qip);
    final IndexerPanel main = cards.mainPanel;
    main.profile.setDescription("Renamed site");

    Thread click = new Thread() {
      public void run() {
        main.saveButton.doClick();
      }
    };
    click.start();
    GuiDriver.answerFileDialog(tmp.getRoot(), "copy.qip");
    click.join();

    File copy = new File(tmp.getRoot(), "copy.qip");
    assertEquals(copy, main.profileFile);
    IndexProfile saved = GuiDriver.load(copy);
    assertEquals("Renamed site", saved.getDescription());
    // A profile saved under another name starts without index history and gets its own
    // working and output directories.
    assertEquals(0, saved.getLastIndexed());
    assertEquals(0, saved.getLastOptimized());
    String sep = File.separator;
    assertEquals("qtemp" + sep + "copy" + sep + "work", saved.getWorkingDir());
    assertEquals("qtemp" + sep + "copy" + sep + "out", saved.getOutputDir());
    assertEquals(1000, GuiDriver.load(qip).getLastIndexed());
  }
}
