package com.lanbera.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The index dump of 006 (IndexDumper) on an index built by the indexer and optimizer from a
 * small site: its command-line start, the letter/digit/other filters and the per-letter or
 * one-file split.
 */
public class IndexDumperTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static File site;
  static File indexFile;

  @BeforeClass
  public static void buildIndex() throws Exception {
    site = tmp.newFolder("site");
    indexFile = buildSite(site);
  }

  /**
   * Writes a small site and its profile under dir, indexes and optimizes it through the
   * command-line starts, and returns the optimized index file. Parts are 1 KB, so the body field
   * is stored in more than one part.
   */
  static File buildSite(File dir) throws Exception {
    File docs = new File(dir, "docs");
    new File(docs, "sub").mkdirs();
    new File(dir, "work").mkdir();
    new File(dir, "out").mkdir();
    StringBuffer words = new StringBuffer();
    for (int i = 0; i < 150; i++) {
      words.append(" word").append(1000 + i);
    }
    write(new File(docs, "apple.html"), "<html><head><title>Apple page</title></head>"
      + "<body>Apple banana 2024 <b>zulu</b>" + words + "</body></html>");
    write(new File(docs, "sub/berry.html"), "<html><head><title>Berry page</title></head>"
      + "<body>banana berry 42</body></html>");
    File profile = new File(dir, "site.qip");
    write(profile, "DocumentRoot=" + docs.getPath() + "\nRemovePath=" + docs.getPath() + "/\n"
      + "WorkingDir=work\nOutputDir=out\nChunkSize=1\n");
    PrintStream out = System.out;
    System.setOut(new PrintStream(new java.io.ByteArrayOutputStream()));
    try {
      com.lanbera.QuestIndexer.main(new String[] {"-c", profile.getPath()});
      com.lanbera.QuestOptimizer.main(new String[] {"-c", profile.getPath()});
    } finally {
      System.setOut(out);
    }
    File index = new File(dir, "out/index.que");
    assertTrue("optimized index written", index.isFile());
    return index;
  }

  static void write(File f, String text) throws Exception {
    Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
  }

  static String[] list(File dir) {
    String[] names = dir.list();
    Arrays.sort(names);
    return names;
  }

  /** Job: startDump writes the per-letter pages into the working folder. */
  @Test
  public void startDumpWritesPagesIntoWorkingFolder() throws Exception {
    File work = tmp.newFolder("cwd");
    StringBuffer cp = new StringBuffer();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      cp.append(new File(entry).getAbsolutePath()).append(File.pathSeparator);
    }
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", cp.toString(), IndexDumper.class.getName() + "Test$Start",
      indexFile.getAbsolutePath()).directory(work).redirectErrorStream(true).start();
    String log = new String(p.getInputStream().readAllBytes());
    assertEquals(log, 0, p.waitFor());
    // Letters and digits are on by default.
    assertEquals(log, "[index_2.htm, index_4.htm, index_a.htm, index_b.htm, index_p.htm, index_w.htm, "
      + "index_z.htm]", Arrays.toString(list(work)));
    String b = read(new File(work, "index_b.htm"));
    assertTrue(b, b.contains("<a href=\"index_a.htm\">A</a> <b>B</b> <a href=\"index_p.htm\">P</a>"));
    assertTrue(b, b.contains("<p><b>banana</b><br>\n"
      + "&nbsp;&nbsp;<a href=\"apple.html\">apple.html</a> Apple page<br>\n"
      + "&nbsp;&nbsp;<a href=\"sub/berry.html\">sub/berry.html</a> Berry page<br>\n</p>"));
    // The last word is stored in the second part of the body field.
    assertTrue(new File(site, "out/qa1_2.fit").isFile());
    String z = read(new File(work, "index_z.htm"));
    assertTrue(z, z.contains("<p><b>zulu</b><br>"));
  }

  /** Runs the dump as a program would: IndexDumper.startDump with the index file. */
  public static class Start {
    public static void main(String[] args) {
      IndexDumper.startDump(args);
    }
  }

  @Test
  public void filtersLeaveOutPagesAndLinksOfDisabledBlocks() throws Exception {
    File dir = tmp.newFolder("filtered");
    IndexDumper dumper = new IndexDumper(indexFile.getPath());
    dumper.outputDir = dir.getPath();
    dumper.includeLetters = false;
    dumper.includeDigits = true;
    dumper.execute();
    assertEquals("[index_2.htm, index_4.htm]", Arrays.toString(list(dir)));
    String two = read(new File(dir, "index_2.htm"));
    assertTrue(two, two.startsWith("<p><center>\n<b>2</b> <a href=\"index_4.htm\">4</a> </center></p>"));
    assertFalse(two, two.contains("index_a.htm"));
  }

  @Test
  public void blockFilterRuleByFirstCharacter() {
    IndexDumper dumper = new IndexDumper("index.que");
    assertTrue(dumper.isBlockEnabled("a"));
    assertTrue(dumper.isBlockEnabled("\u00e9"));
    assertTrue(dumper.isBlockEnabled("7"));
    assertFalse("other characters are off by default", dumper.isBlockEnabled("_"));
    dumper.includeOther = true;
    dumper.includeLetters = false;
    dumper.includeDigits = false;
    assertTrue(dumper.isBlockEnabled("_"));
    assertFalse(dumper.isBlockEnabled("a"));
    assertFalse(dumper.isBlockEnabled("7"));
    // Lower-case ASCII letters and digits name the page; any other character its code.
    assertEquals("index_b.htm", dumper.buildFileName("index_", 'b'));
    assertEquals("index_66.htm", dumper.buildFileName("index_", 'B'));
  }

  @Test
  public void oneFileHoldsAllBlocksWithAnchors() throws Exception {
    File dir = tmp.newFolder("onefile");
    IndexDumper dumper = new IndexDumper(indexFile.getPath());
    dumper.outputDir = dir.getPath();
    dumper.filePerBlock = false;
    dumper.filePrefix = "terms-";
    dumper.fileExtension = ".html";
    dumper.includeDigits = false;
    dumper.execute();
    assertEquals("[terms-az.html]", Arrays.toString(list(dir)));
    String page = read(new File(dir, "terms-az.html"));
    assertTrue(page, page.startsWith("<p><center>\n<a href=\"#block_a\">A</a> <a href=\"#block_b\">B</a> "
      + "<a href=\"#block_p\">P</a> <a href=\"#block_w\">W</a> <a href=\"#block_z\">Z</a> </center></p>"));
    assertTrue(page, page.contains("<p><a name=\"block_z\">"));
    assertTrue(page, page.contains("<p><b>word1149</b>"));
    assertFalse(page, page.contains("<p><b>2024</b>"));
  }

  @Test
  public void missingOrUnoptimizedIndexIsRefused() throws Exception {
    File dir = tmp.newFolder("bad");
    try {
      new IndexDumper(new File(dir, "index.que").getPath()).execute();
      fail();
    } catch (IndexException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith("index.que does not exist."));
    }
    File raw = new File(dir, "raw.que");
    DataOutputStream out = new DataOutputStream(new FileOutputStream(raw));
    new IndexFile("raw.que").save(out);
    out.close();
    try {
      new IndexDumper(raw.getPath()).execute();
      fail();
    } catch (IndexException e) {
      assertEquals("Invalid database file (not ready for use).", e.getMessage());
    }
  }
}
