package com.lanbera.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line indexing jobs of 004 (QuestIndexer, QuestOptimizer) and their 006 twins
 * (CreateIndex, com.lanbera.quest.QuestOptimizer), run through their starts on a small site, and
 * the rules they rest on.
 */
public class IndexerJobsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private PrintStream savedOut;
  private ByteArrayOutputStream console;
  private File root;
  private File profile;

  @Before
  public void setUp() throws IOException {
    savedOut = System.out;
    console = new ByteArrayOutputStream();
    System.setOut(new PrintStream(console, true));
    root = tmp.newFolder("s");
    profile = new File(root, "site.qip");
  }

  @After
  public void tearDown() {
    System.setOut(savedOut);
  }

  // ---------------------------------------------------------------- the site

  private void write(String path, String text) throws IOException {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static final String TYPES =
      "type[1].mime=text/html\ntype[1].extensions=html, htm\ntype[1].handler=HTML\n"
      + "type[2].mime=text/plain\ntype[2].extensions=txt\ntype[2].handler=TEXT\n"
      + "type[3].mime=application/sample-xml\ntype[3].extensions=xml\ntype[3].handler=XML\n";

  private static final String RULES =
      "contentField[1].name=body\ncontentField[1].mime=text/html\ncontentField[1].index=body\n"
      + "contentField[2].name=keywords\ncontentField[2].mime=text/html\ncontentField[2].index=body\n"
      + "contentField[2].weight=20\ncontentField[2].parser=default\n"
      + "contentField[3].name=description\ncontentField[3].mime=text/html\ncontentField[3].store=description\n"
      + "contentField[4].name=body\ncontentField[4].mime=text/plain\ncontentField[4].index=body\n"
      + "contentField[5].name=.title\ncontentField[5].mime=application/sample-xml\ncontentField[5].index=body\n"
      + "contentField[5].weight=10\ncontentField[5].parser=default\n"
      + "contentField[6].name=.author\ncontentField[6].mime=application/sample-xml\ncontentField[6].index=author\n"
      + "contentField[6].store=author\ncontentField[6].parser=default\n"
      + "contentField[7].name=catalog.book>lang\ncontentField[7].mime=application/sample-xml\n"
      + "contentField[7].store=language\n";

  /** A few pages with title, meta, bold text and links, a text file and an XML file, nested. */
  private void makeSite(String extraProfile) throws IOException {
    write("site/index.html", "<html><head><title>Garden Home</title>\n"
        + "<meta name=\"keywords\" content=\"roses, compost\">\n"
        + "<meta name=\"description\" content=\"All about the garden\">\n"
        + "</head><body><p>The garden grows <b>tomatoes</b>. See <a href=\"garden/roses.html\">roses</a>"
        + " and the <a href=\"garden/tools/spade.htm\">spade</a>.</p></body></html>\n");
    write("site/garden/roses.html", "<html><head><title>Roses</title></head><body>"
        + "<p>Roses need pruning.</p><questignore>hiddenword</questignore></body></html>\n");
    write("site/garden/tools/spade.htm", "<html><head><title>Spade</title></head>"
        + "<body>A spade digs the soil.</body></html>\n");
    write("site/notes/watering.txt", "Water the tomatoes every morning.\n");
    write("site/notes/catalog.xml", "<?xml version=\"1.0\"?>\n<catalog><book lang=\"en\">"
        + "<title>Orchard Handbook</title><author>Jane Roe</author></book></catalog>\n");
    write("site/private/secret.html", "<html><body>confidential</body></html>\n");
    write("site/garden/draft.html", "<html><body>draftword</body></html>\n");
    write("site.qip", "ProfileVersion=1.0\nDescription=Test site\nDocumentRoot=site\n"
        + "WorkingDir=work\nOutputDir=out\nExclusionList=private;draft.html\n"
        + "IgnoreWordsList=the and a\n" + TYPES + RULES + extraProfile);
    new File(root, "out").mkdirs();
  }

  // ---------------------------------------------------------------- running the jobs

  private String run(String start, String[] args) throws Exception {
    console.reset();
    Class.forName(start).getMethod("main", String[].class).invoke(null, (Object) args);
    return console.toString();
  }

  private String index() throws Exception {
    return run("com.lanbera.QuestIndexer", new String[] {"-c", profile.getPath()});
  }

  private String optimize() throws Exception {
    return run("com.lanbera.QuestOptimizer", new String[] {"-c", profile.getPath()});
  }

  private IndexProfile loadProfile() throws IOException {
    IndexProfile p = new IndexProfile();
    InputStream in = new FileInputStream(profile);
    p.load(in);
    in.close();
    return p;
  }

  private static IndexFile loadIndex(File dir) throws IOException {
    IndexFile db = new IndexFile();
    DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "index.que")));
    db.load(in);
    in.close();
    return db;
  }

  /** The whole data file, joined from its parts. */
  private static byte[] joined(File dir, IndexFile db, String fileName) throws IOException {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (int part = 1; ; part++) {
      File f = new File(dir, db.getPartFileName(fileName, part));
      if (!f.exists()) {
        break;
      }
      all.write(Files.readAllBytes(f.toPath()));
    }
    return all.toByteArray();
  }

  /** Word → (document number → relevance) of a field of the optimized index. */
  private static Map<String, Map<Long, Integer>> postings(File dir, IndexFile db, String field)
      throws IOException {
    Map<String, Map<Long, Integer>> result = new TreeMap<String, Map<Long, Integer>>();
    byte[] data = joined(dir, db, db.getFieldFileName(field));
    WordIndex words = db.getField(field).getIndex();
    for (Enumeration e = words.terms(); e.hasMoreElements();) {
      Term term = (Term) e.nextElement();
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      in.skipBytes((int) words.getOffset(term));
      Term stored = TermStoreFactory.createTerm(term.getTypeId());
      stored.read(in);
      assertEquals(term.getText(), stored.getText());
      Map<Long, Integer> docs = new TreeMap<Long, Integer>();
      while (true) {
        in.mark(1);
        if (in.read() == 0) {
          break;
        }
        in.reset();
        ScoredPosting p = new ScoredPosting();
        p.read(in);
        docs.put(new Long(p.getDocument()), new Integer(p.getRelevance()));
      }
      result.put(stored.getText(), docs);
    }
    return result;
  }

  /** The document records, in document number order. */
  private static List<DefaultScoringClass> documents(File dir, IndexFile db) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(
        joined(dir, db, db.getDocumentFileName())));
    List<DefaultScoringClass> docs = new ArrayList<DefaultScoringClass>();
    for (int i = 0; i < db.getDocumentCount(); i++) {
      DefaultScoringClass d = (DefaultScoringClass) Class.forName(db.getProperty("RDSC")).newInstance();
      d.read(in);
      docs.add(d);
    }
    return docs;
  }

  private static long docNumber(List<DefaultScoringClass> docs, String nameEnd) {
    for (int i = 0; i < docs.size(); i++) {
      if (docs.get(i).getLocation().endsWith(nameEnd)) {
        return i + 1;
      }
    }
    throw new AssertionError("no document " + nameEnd);
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  public void indexerWritesRawIndexPrintsProgressAndSavesLastIndexed() throws Exception {
    makeSite("");
    String out = index();

    assertTrue(out, out.contains("UNREGISTERED"));
    assertTrue(out, out.contains("  roses.html"));
    assertTrue(out, out.contains("  catalog.xml"));
    assertTrue(out, out.contains("Indexed 5 documents"));
    File work = new File(root, "work");
    IndexFile raw = loadIndex(work);
    assertEquals(0L, raw.getVersion());
    assertEquals(5L, raw.getDocumentCount());
    assertTrue(new File(work, "rsizes.bin").length() == 5 * raw.getFieldCount() * 8);
    assertTrue(loadProfile().getLastIndexed() > 0);

    assertEquals("Usage: QuestIndexer -c profile", run("com.lanbera.QuestIndexer",
        new String[] {"-x", "site.qip"}).trim());
  }

  @Test
  public void optimizerWritesSplitFinalIndexAndCleansUp() throws Exception {
    StringBuffer many = new StringBuffer();
    for (int i = 0; i < 300; i++) {
      many.append("word" + i + " ");
    }
    makeSite("ChunkSize=1\n");
    write("site/notes/many.txt", many.toString());
    index();
    String out = optimize();

    assertTrue(out, out.contains("Optimization finished."));
    File outDir = new File(root, "out");
    IndexFile db = loadIndex(outDir);
    assertEquals(2L, db.getVersion());
    assertEquals(6L, db.getDocumentCount());
    assertEquals(1024L, db.getChunkSize());
    assertTrue(db.getUsageLimit() > System.currentTimeMillis());
    String body = db.getFieldFileName("body");
    File part2 = new File(outDir, db.getPartFileName(body, 2));
    assertTrue(part2.exists());
    assertEquals(1024L, new File(outDir, db.getPartFileName(body, 1)).length());
    assertEquals(db.getFileSize(body), joined(outDir, db, body).length);
    assertFalse(new File(outDir, body).exists());
    assertEquals(0, new File(root, "work").list().length);
    assertTrue(loadProfile().getLastOptimized() > 0);

    List<DefaultScoringClass> docs = documents(outDir, db);
    Map<String, Map<Long, Integer>> words = postings(outDir, db, "body");
    assertTrue(words.size() > 300);
    assertTrue(words.get("roses").containsKey(new Long(docNumber(docs, "/roses.html"))));
    assertTrue(words.get("word299").containsKey(new Long(docNumber(docs, "/many.txt"))));
    assertEquals("Garden Home", docs.get((int) docNumber(docs, "/index.html") - 1).getTitle());

    assertEquals("Usage: QuestOptimizer -c profile", run("com.lanbera.QuestOptimizer",
        new String[] {profile.getPath()}).trim());
  }

  @Test
  public void twinsOf006BuildTheSameIndex() throws Exception {
    makeSite("");
    index();
    optimize();
    File outDir = new File(root, "out");
    IndexFile db = loadIndex(outDir);
    Map<String, Map<Long, Integer>> expected = postings(outDir, db, "body");
    Map<String, Map<Long, Integer>> expectedAuthor = postings(outDir, db, "author");

    String out = run("com.lanbera.CreateIndex", new String[] {"-c", profile.getPath()});
    assertTrue(out, out.contains("Indexed 5 documents"));
    out = run("com.lanbera.quest.QuestOptimizer", new String[] {"-c", profile.getPath()});
    assertTrue(out, out.contains("Optimization finished."));
    db = loadIndex(outDir);
    assertEquals(2L, db.getVersion());
    assertEquals(expected, postings(outDir, db, "body"));
    assertEquals(expectedAuthor, postings(outDir, db, "author"));

    assertTrue(run("com.lanbera.CreateIndex", new String[0]).contains("Usage: CreateIndex -c"));
    assertTrue(run("com.lanbera.quest.QuestOptimizer", new String[0]).contains("Usage: Optimizer -c"));
  }

  @Test
  public void twinOptimizerKeepsTheFinalIndexWhenTheRawIndexIsMissing() throws Exception {
    makeSite("");
    run("com.lanbera.CreateIndex", new String[] {"-c", profile.getPath()});
    run("com.lanbera.quest.QuestOptimizer", new String[] {"-c", profile.getPath()});
    assertFalse(new File(root, "work/index.que").exists());

    // Nothing to optimize now: the run fails, and the final index from before stays in place.
    String out = run("com.lanbera.quest.QuestOptimizer", new String[] {"-c", profile.getPath()});
    assertFalse(out, out.contains("Optimization finished."));
    assertEquals(5L, loadIndex(new File(root, "out")).getDocumentCount());
  }

  @Test
  public void twinIndexerSkipsAMissingRootAndHonoursExclusionsUnderEachRoot() throws Exception {
    makeSite("");
    write("more/extra.txt", "extraword");
    write("more/old/stale.txt", "staleword");
    String site = new File(root, "site").getAbsolutePath();
    String more = new File(root, "more").getAbsolutePath();
    String gone = new File(root, "gone").getAbsolutePath();
    write("site.qip", new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8)
        .replace("DocumentRoot=site", "DocumentRoot=" + site + ";" + gone + ";" + more)
        .replace("ExclusionList=private;draft.html",
            "ExclusionList=private;draft.html;old" + File.separator + "stale.txt"));
    String out = run("com.lanbera.CreateIndex", new String[] {"-c", profile.getPath()});
    assertTrue(out, out.contains("Indexed 6 documents"));
    run("com.lanbera.quest.QuestOptimizer", new String[] {"-c", profile.getPath()});
    File outDir = new File(root, "out");
    IndexFile db = loadIndex(outDir);
    Map<String, Map<Long, Integer>> words = postings(outDir, db, "body");
    assertEquals(6L, db.getDocumentCount());
    assertTrue(words.containsKey("extraword"));
    assertFalse(words.containsKey("staleword"));
  }

  /** ProfileParser.runParserDemo reads HTML from standard input, in its own JVM since it exits. */
  @Test
  public void parserDemoParsesStandardInput() throws Exception {
    assertEquals(0, runDemo("<html><head><title>T</title><meta name=\"a\" content=\"b\"></head>"
        + "<body><b>bold</b> &amp; text</body></html>"));
    assertEquals(1, runDemo("<p class=\"unclosed>text"));
  }

  private int runDemo(String html) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        IndexerJobsTest.class.getName());
    pb.redirectErrorStream(true);
    Process p = pb.start();
    OutputStream in = p.getOutputStream();
    in.write(html.getBytes(StandardCharsets.UTF_8));
    in.close();
    p.getInputStream().readAllBytes();
    return p.waitFor();
  }

  /** Runs the parser demo (for parserDemoParsesStandardInput). */
  public static void main(String[] args) throws Exception {
    try {
      ProfileParser.runParserDemo(args);
    } catch (ParseException e) {
      System.exit(1);
    }
  }

  // ---------------------------------------------------------------- the rules

  @Test
  public void stopWordsExclusionsAndIgnoredRegionsAreNotIndexed() throws Exception {
    makeSite("");
    index();
    optimize();
    File outDir = new File(root, "out");
    IndexFile db = loadIndex(outDir);
    Map<String, Map<Long, Integer>> words = postings(outDir, db, "body");

    assertTrue(words.containsKey("garden"));
    assertFalse(words.containsKey("the"));
    assertFalse(words.containsKey("and"));
    assertFalse(words.containsKey("confidential"));
    assertFalse(words.containsKey("draftword"));
    assertFalse(words.containsKey("hiddenword"));
    for (DefaultScoringClass d : documents(outDir, db)) {
      assertFalse(d.getLocation(), d.getLocation().contains("private"));
    }
  }

  @Test
  public void defaultStopWordsAndExclusionFileAreRead() throws Exception {
    makeSite("");
    write("exclude.txt", "# excluded\nroses.html\n");
    String qip = new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8)
        .replace("IgnoreWordsList=the and a\n", "IgnoreWords=default\nFileExclusionList="
            + new File(root, "exclude.txt").getPath() + "\n");
    write("site.qip", qip);
    index();
    optimize();
    File outDir = new File(root, "out");
    IndexFile db = loadIndex(outDir);
    Map<String, Map<Long, Integer>> words = postings(outDir, db, "body");

    assertEquals(4L, db.getDocumentCount());
    assertFalse(words.containsKey("pruning"));
    assertFalse(words.containsKey("the"));
    assertFalse(words.containsKey("a"));
    assertTrue(words.containsKey("morning"));
  }

  @Test
  public void relativeExclusionsApplyUnderEachOfSeveralRoots() throws Exception {
    makeSite("");
    write("more/orchard.txt", "apple orchard");
    write("more/garden/shed.txt", "shedword");
    write("exclude.txt", "garden" + File.separator + "tools" + File.separator + "spade.htm\n");
    write("site.qip", new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8)
        .replace("DocumentRoot=site", "DocumentRoot=site;more\nFileExclusionList="
            + new File(root, "exclude.txt").getPath())
        .replace("ExclusionList=private;", "ExclusionList=private;garden" + File.separator + "shed.txt;"
            + "garden" + File.separator + "roses.html;"));
    index();
    optimize();
    File outDir = new File(root, "out");
    Map<String, Map<Long, Integer>> words = postings(outDir, loadIndex(outDir), "body");

    assertTrue(words.containsKey("apple"));
    assertTrue(words.containsKey("morning"));
    assertFalse(words.containsKey("pruning"));
    assertFalse(words.containsKey("digs"));
    assertFalse(words.containsKey("shedword"));
  }

  @Test
  public void aMissingDocumentRootStillWritesTheIndexOfTheOthers() throws Exception {
    makeSite("");
    write("site.qip", new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8)
        .replace("DocumentRoot=site", "DocumentRoot=site;gone"));
    index();

    assertEquals(5L, loadIndex(new File(root, "work")).getDocumentCount());
  }

  @Test
  public void textInsideAnObjectWithoutRuleIsNotJoinedToTheNextWord() throws Exception {
    makeSite("");
    write("site/media.html", "<html><body><p>Watch <object data=\"clip.mpg\">fallback</object>"
        + " later today</p></body></html>\n");
    index();
    optimize();
    File outDir = new File(root, "out");
    Map<String, Map<Long, Integer>> words = postings(outDir, loadIndex(outDir), "body");

    assertTrue(words.toString(), words.containsKey("later"));
    assertFalse(words.containsKey("fallback"));
  }

  @Test
  public void contentFieldRulesWeighTokenizeAndStore() throws Exception {
    makeSite("");
    index();
    optimize();
    File outDir = new File(root, "out");
    IndexFile db = loadIndex(outDir);
    List<DefaultScoringClass> docs = documents(outDir, db);
    Map<String, Map<Long, Integer>> words = postings(outDir, db, "body");
    Long home = new Long(docNumber(docs, "/index.html"));
    Long book = new Long(docNumber(docs, "/catalog.xml"));

    // default ranking = weighted count: keywords meta 20 plus one body word ("roses" link text)
    assertEquals(new Integer(21), words.get("roses").get(home));
    assertEquals(new Integer(20), words.get("compost").get(home));
    // title weight 15 + 1, bold 5 + 1
    assertEquals(new Integer(16), words.get("home").get(home));
    assertEquals(new Integer(6), words.get("tomatoes").get(home));
    // store-only rule: kept in the record, not indexed
    DefaultScoringClass d = docs.get(home.intValue() - 1);
    assertEquals("All about the garden", d.getProperty("description"));
    assertNull(words.get("about"));
    // XML rules: element text into body (weight 10), author into its own field, attribute stored
    assertEquals(new Integer(10), words.get("orchard").get(book));
    assertTrue(postings(outDir, db, "author").get("jane").containsKey(book));
    assertEquals("en", docs.get(book.intValue() - 1).getProperty("language"));
    assertEquals("Jane Roe", docs.get(book.intValue() - 1).getProperty("author"));
  }

  @Test
  public void pathsAreMappedAndExtensionsChanged() throws Exception {
    makeSite("AddPath=/docs\nRemovePath=" + new File(root, "site").getAbsolutePath()
        + "\nextMap[1].from=htm\nextMap[1].to=html\n");
    write("site.qip", new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8)
        .replace("DocumentRoot=site", "DocumentRoot=" + new File(root, "site").getAbsolutePath()));
    index();
    optimize();
    File outDir = new File(root, "out");
    List<DefaultScoringClass> docs = documents(outDir, loadIndex(outDir));
    List<String> names = new ArrayList<String>();
    for (DefaultScoringClass d : docs) {
      names.add(d.getLocation());
    }
    assertTrue(names.toString(), names.contains("/docs/garden/tools/spade.html"));
    assertTrue(names.toString(), names.contains("/docs/index.html"));
  }

  @Test
  public void unregisteredVersionIndexesAtMostFileLimitFiles() throws Exception {
    makeSite("");
    for (int i = 0; i < DefaultCollectionSettings.FILE_LIMIT + 5; i++) {
      write("site/bulk/f" + i + ".txt", "bulk" + i);
    }
    ByteArrayOutputStream messages = new ByteArrayOutputStream();
    final PrintStream ps = new PrintStream(messages, true);
    MessageListener l = new MessageListener() {
      public void onMessage(TypedValue value) {
        ps.println(value.getValue());
      }
    };
    MessageBus.addListener(l);
    try {
      index();
    } finally {
      MessageBus.removeListener(l);
    }
    assertFalse(ProgramConfig.getLicense().isRegistered());
    assertEquals(DefaultCollectionSettings.FILE_LIMIT, loadIndex(new File(root, "work")).getDocumentCount());
    assertTrue(messages.toString().contains("Can't index more than "
        + DefaultCollectionSettings.FILE_LIMIT + " files with unregistered version."));
  }

  @Test
  public void swishLikeRankingPrefersShorterDocuments() throws Exception {
    makeSite("RankingModel=com.lanbera.quest.SwishLikeAlgorithm\n");
    write("site/notes/short.txt", "compost");
    write("site/notes/long.txt", "compost heap with leaves grass clippings kitchen scraps");
    index();
    optimize();
    File outDir = new File(root, "out");
    IndexFile db = loadIndex(outDir);
    List<DefaultScoringClass> docs = documents(outDir, db);
    Map<String, Map<Long, Integer>> words = postings(outDir, db, "body");

    // same count, shorter document ranks higher
    Map<Long, Integer> compost = words.get("compost");
    assertTrue(compost.toString(), compost.get(new Long(docNumber(docs, "/short.txt")))
        > compost.get(new Long(docNumber(docs, "/long.txt"))));
  }

  @Test
  public void wordsInMoreThanTheIgnoreLimitAreDroppedAndCleanupCanBeOff() throws Exception {
    makeSite("IgnoreLimitPercentage=40\nDoCleanup=no\n");
    for (int i = 0; i < 4; i++) {
      write("site/more/m" + i + ".txt", "common unique" + i);
    }
    index();
    String out = optimize();
    File outDir = new File(root, "out");
    Map<String, Map<Long, Integer>> words = postings(outDir, loadIndex(outDir), "body");
    assertTrue(out, out.contains("Rejecting word common (4)"));
    assertNull(words.get("common"));
    assertNotNull(words.get("unique3"));
    // DoCleanup=no keeps the raw index
    assertTrue(new File(root, "work/index.que").exists());
    assertTrue(new File(root, "work/rsizes.bin").exists());
  }
}
