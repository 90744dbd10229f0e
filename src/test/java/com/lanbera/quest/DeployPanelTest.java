package com.lanbera.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Deployment Manager of the main card: template pages with their macros, and the index
 * copied to data/, data2/. Needs a display.
 */
public class DeployPanelTest {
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
    GuiDriver.disposeAll();
  }

  /** A profile whose optimizer output (OutputDir) holds the given index files. */
  File profile(String name, String description, String[] indexFiles) throws Exception {
    File dir = tmp.newFolder(name);
    File docs = new File(dir, "docs");
    docs.mkdirs();
    for (int i = 0; i < indexFiles.length; i++)
      GuiDriver.write(new File(dir, "out/" + indexFiles[i]), "index data " + i);
    File qip = new File(dir, name + ".qip");
    GuiDriver.write(qip, "Description=" + description + "\nDocumentRoot="
        + docs.getAbsolutePath().replace('\\', '/') + "\nOutputDir=out\nLastIndexed=1000\nLastOptimized=2000\n");
    return qip;
  }

  @Test(timeout = 60000)
  public void deployWritesTemplatePagesAndCopiesIndexes() throws Exception {
    File qip = profile("first", "First collection", new String[] { "index.que", "qa.rds" });
    File second = profile("second", "Second collection", new String[] { "index.que" });
    File web = new File(tmp.getRoot(), "web");

    cards = new CardPanel();
    JFrame frame = new JFrame("Examplesoft QuestManager");
    frame.setContentPane(cards);
    frame.pack();
    frame.setVisible(true);
    cards.introPanel.fileField.setText(qip.getPath());
    cards.introPanel.nextButton.doClick();
    final IndexerPanel main = cards.mainPanel;
    assertTrue(main.deployButton.isEnabled());

    GuiDriver.later(new Runnable() {
      public void run() {
        main.deployButton.doClick();
      }
    });
    final JDialog d = GuiDriver.waitDialog("Deployment Manager", 10000);
    final DeployPanel dp = GuiDriver.find(d, DeployPanel.class);
    assertTrue(dp.templateCombo.getItemCount() > 0);
    assertEquals("Standard search page", dp.templateCombo.getSelectedItem());
    // Without a deployment path the target defaults to <document root>/webdeploy.
    assertTrue(dp.targetField.getText().endsWith("webdeploy"));

    GuiDriver.later(new Runnable() {
      public void run() {
        dp.browseButton.doClick();
      }
    });
    GuiDriver.answerFileDialog(tmp.getRoot(), "web");
    final String secondPath = second.getPath();
    GuiDriver.onEdt(new Runnable() {
      public void run() {
        dp.profileField.setText(secondPath);
        dp.addButton.doClick();
      }
    });
    assertEquals(web.getPath(), dp.targetField.getText());
    assertEquals(2, dp.collectionList.getModel().getSize());
    assertEquals("Second collection", dp.collectionList.getModel().getElementAt(1));

    GuiDriver.onEdt(new Runnable() {
      public void run() {
        GuiDriver.find(d, JOptionPane.class).setValue(Integer.valueOf(JOptionPane.OK_OPTION));
      }
    });
    for (int i = 0; i < 250 && !driver.saw("successfully deployed"); i++)
      Thread.sleep(40);
    assertTrue(driver.saw("successfully deployed"));
    // The applet archives are not part of this program; the copy step says so.
    assertTrue(driver.saw("Failed to deploy QuestAgent classes."));

    String page = GuiDriver.read(new File(web, "index.html"));
    assertTrue(page, page.contains("<param name=\"IndexFile1\" value=\"data/index.que\">"));
    assertTrue(page, page.contains("<param name=\"IndexDescription2\" value=\"Second collection\">"));
    assertTrue(page, page.contains("var multi = true;"));
    assertTrue(page, page.contains("<select name=coll><option>First collection<option>Second collection</select>"));
    assertFalse(page, page.contains("$"));
    String prm = GuiDriver.read(new File(web, "qagent.prm"));
    assertTrue(prm, prm.contains("IndexFile2=data2/index.que"));
    assertTrue(prm, prm.contains("Prefix1="));
    assertEquals("index data 1", GuiDriver.read(new File(web, "data/qa.rds")));
    assertTrue(new File(web, "data2/index.que").isFile());

    for (int i = 0; i < 100 && GuiDriver.load(qip).getLastDeployed() == 0; i++)
      Thread.sleep(40);
    IndexProfile saved = GuiDriver.load(qip);
    assertTrue(saved.getLastDeployed() > 0);
    assertEquals(web.getPath(), saved.getDeploymentPath());
    assertEquals("Standard search page", saved.getDeployTemplate());
  }
}
