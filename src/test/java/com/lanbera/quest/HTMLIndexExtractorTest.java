package com.lanbera.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The A–Z index extractor window (needs a display): its form drives the dump of the index that
 * its profile names, and its errors are shown in a dialog.
 */
public class HTMLIndexExtractorTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static File site;

  HTMLIndexExtractor frame;

  @BeforeClass
  public static void buildIndex() throws Exception {
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    site = tmp.newFolder("site");
    IndexDumperTest.buildSite(site);
  }

  @After
  public void dispose() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame.dispose();
      }
    });
  }

  void newFrame(final String profile, final String output) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame = new HTMLIndexExtractor();
        frame.profileField.setText(profile);
        frame.outputField.setText(output);
      }
    });
  }

  /** Runs the extraction as the Extract button does and returns the dialog it ends with. */
  String extract() throws Exception {
    Thread worker = new Thread(frame);
    worker.start();
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && GuiDriver.settled(w)) {
          final JDialog dialog = (JDialog) w;
          JOptionPane pane = findPane(dialog.getContentPane());
          String text = dialog.getTitle() + " " + pane.getMessage();
          SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
              dialog.dispose();
            }
          });
          worker.join(5000);
          return text;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog");
  }

  static JOptionPane findPane(Container c) {
    for (Component child : c.getComponents()) {
      if (child instanceof JOptionPane) {
        return (JOptionPane) child;
      }
      if (child instanceof Container) {
        JOptionPane pane = findPane((Container) child);
        if (pane != null) {
          return pane;
        }
      }
    }
    return null;
  }

  @Test
  public void extractsOneCommonFileIntoNewFolder() throws Exception {
    File out = new File(tmp.getRoot(), "html/az");
    newFrame(new File(site, "site.qip").getPath(), out.getPath());
    frame.commonFileRadio.setSelected(true);
    frame.digitCheckBox.setSelected(false);
    frame.prefixField.setText(" list-");
    frame.suffixField.setText(".html ");
    assertEquals("Success. HTML index have been created in \n" + out.getCanonicalPath(), extract());
    assertEquals("[list-az.html]", Arrays.toString(out.list()));
    String page = IndexDumperTest.read(new File(out, "list-az.html"));
    assertTrue(page, page.startsWith("<p><center>\n<a href=\"#block_a\">A</a> <a href=\"#block_b\">B</a>"));
    assertTrue(page, !page.contains("block_2"));
    // Links lead from the output folder to the documents under the document root.
    assertTrue(page, page.contains("<a href=\"../../site/docs/sub/berry.html\">sub/berry.html</a> Berry page"));
    assertTrue(frame.extractButton.isEnabled());
  }

  @Test
  public void reportsMissingProfileAndMissingIndex() throws Exception {
    File none = new File(tmp.getRoot(), "none.qip");
    newFrame(none.getPath(), new File(tmp.getRoot(), "o1").getPath());
    assertEquals("Error Can't find index profile " + none.getCanonicalPath(), extract());
    assertTrue("nothing created for a bad profile", !new File(tmp.getRoot(), "o1").exists());
    frame.dispose();

    File fresh = tmp.newFolder("fresh");
    new File(fresh, "out").mkdir();
    IndexDumperTest.write(new File(fresh, "fresh.qip"), "DocumentRoot=docs\nOutputDir=out\n");
    newFrame(new File(fresh, "fresh.qip").getPath(), new File(fresh, "html").getPath());
    assertEquals("Error Index file " + new File(fresh, "out/index.que").getCanonicalPath()
      + " does not exist.", extract());
  }
}
