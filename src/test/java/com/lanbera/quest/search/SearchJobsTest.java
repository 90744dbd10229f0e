package com.lanbera.quest.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbera.quest.DocField;
import com.lanbera.quest.Document;
import com.lanbera.quest.FieldIndexMode;
import com.lanbera.quest.FieldKeys;
import com.lanbera.quest.FieldStorage;
import com.lanbera.quest.FileStore;
import com.lanbera.quest.LayeredProperties;
import com.lanbera.quest.Occur;
import com.lanbera.quest.index.IndexSettings;
import com.lanbera.quest.store.DirectoryFactory;
import com.lanbera.quest.stub.IndexBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Search through SearchRegistry and CollectionSearcher over indexes written by the index stand-in.
 */
public class SearchJobsTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File docs, news, merged;

	private static final DirectoryFactory FILES = new DirectoryFactory()
	{
		public FileStore getDirectory(String path, boolean create)
		{
			return FileStore.open(new File(path));
		}
	};

	@BeforeClass
	public static void buildIndexes() throws Exception
	{
		File docsSrc = source("docs",
			"java.html", "<html><head><title>Java Guide</title></head><body><p>Java is a programming language."
				+ " The Java machine runs programs.</p><script>var hidden = 1;</script></body></html>",
			"coffee.html", "<html><head><title>Coffee</title></head><body>Coffee from Java island is strong. Tea is calm.</body></html>",
			"notes.txt", "Search engines index documents. The searcher reads the index.");
		File newsSrc = source("news",
			"today.txt", "Today the programming contest started. Programmers wrote Python and Java programs.");
		docs = index("docs-index", 0, 0L, new String[] { "docs" }, new File[] { docsSrc });
		news = index("news-index", 0, 0L, new String[] { "news" }, new File[] { newsSrc });
		merged = index("merged-index", 0, 0L, new String[] { "docs", "news" }, new File[] { docsSrc, newsSrc });
	}

	@AfterClass
	public static void clearSample()
	{
		SampledSearcher.sampleCache = null;
		SampledSearcher.sampleRate = 0.2f;
	}

	private static File source(String name, String... files) throws Exception
	{
		File dir = tmp.newFolder(name + "-src");
		for(int i = 0; i < files.length; i += 2)
		{
			Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, files[i])), "UTF-8");
			w.write(files[i + 1]);
			w.close();
		}
		return dir;
	}

	/** An index with the given option bits; a non-zero expiry replaces the default one. */
	static File index(String name, long options, long expiry, String[] collections, File[] sources) throws Exception
	{
		File dir = tmp.newFolder(name);
		IndexBuilder builder = new IndexBuilder(FileStore.open(dir), Locale.ENGLISH);
		if(options != 0)
			builder.getSettings().setOption(options, true);
		if(expiry != 0)
			builder.getSettings().setExpirationTime(expiry);
		for(int i = 0; i < collections.length; i++)
			builder.addFolder(sources[i], collections[i]);
		builder.close();
		return dir;
	}

	private static CollectionSearcher registry(String... settings) throws Exception
	{
		Properties p = new Properties();
		for(int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		// Collections open on their first search.
		return (CollectionSearcher)SearchRegistry.create(new LayeredProperties(p), FILES, false);
	}

	private static SearchResults search(CollectionSearcher cs, String collections, String text)
	{
		SimpleSearchQuery q = new SimpleSearchQuery(collections.split(","), text, "body", Occur.SHOULD);
		q.setPageSize(10);
		return cs.search(q, null);
	}

	private static String messages(SearchResults r)
	{
		StringBuffer b = new StringBuffer();
		for(Enumeration e = r.getMessages(); e.hasMoreElements();)
		{
			SearchLogSink.LogMessage m = (SearchLogSink.LogMessage)e.nextElement();
			b.append(m.getLevel()).append(':').append(m.getText()).append('\n');
		}
		return b.toString();
	}

	@Test
	public void searchesOneCollectionWithSnippetsAndTitleHighlight() throws Exception
	{
		CollectionSearcher cs = registry("collections", "docs", "collection.docs.index", docs.getPath(), "collection.docs.name", "Documents");
		cs.reload();
		assertEquals(1, cs.listCollections(null).size());
		assertEquals("Documents", ((CollectionEntry)cs.listCollections(null).get(0)).getDescription());

		SearchResults r = search(cs, "docs", "java programs");
		assertEquals(1, r.getTotalHits());
		Hit hit = r.getHit(1);
		assertEquals("Java Guide", hit.getValue("title"));
		assertEquals("100", hit.getValue("%"));
		assertTrue(hit.getValue(FieldKeys.SNIPPET), hit.getValue(FieldKeys.SNIPPET).indexOf("<b>Java</b>") >= 0);
		assertEquals("<b>Java</b> Guide", hit.getValue(FieldKeys.TITLE_HIGHLIGHT));
		assertEquals("docs", hit.getLink());
		assertEquals(2, r.getCollectionForHit(1).getHighlightRequests().length);
		// The index keeps the default expiry, so the evaluation notice is given.
		assertTrue(messages(r), messages(r).startsWith("2:Index for collection 'Documents' has been created with an EVALUATION"));

		r = search(cs, "docs", "java");
		assertEquals(2, r.getTotalHits());
		assertEquals(100, r.getHit(1).getRelevance());
		assertTrue(r.getHit(2).getRelevance() < 100);
		cs.close();
	}

	@Test
	public void pagesThroughHits() throws Exception
	{
		CollectionSearcher cs = registry("collections", "docs", "collection.docs.index", docs.getPath());
		SimpleSearchQuery q = new SimpleSearchQuery(new String[] { "docs" }, "java", "body", Occur.SHOULD);
		q.setPage(2);
		q.setPageSize(1);
		SearchResults r = cs.search(q, null);
		assertEquals(2, r.getTotalHits());
		assertEquals(2, r.getStart());
		assertEquals(2, r.getEnd());
		assertNotNull(r.getHit(2));
		assertNull(r.getHit(1));

		q.setPage(0);
		r = cs.search(q, null);
		assertEquals(0, r.getCount());
		assertTrue(messages(r), messages(r).indexOf("4:Error handling query: Requested start hit is not in available range: 0") >= 0);
		cs.close();
	}

	@Test
	public void searchesSeveralCollectionsAsOne() throws Exception
	{
		CollectionSearcher cs = registry("collections", "docs news both", "collection.docs.index", docs.getPath(),
			"collection.news.index", news.getPath(), "collection.both.sources", "docs,news");
		assertEquals(3, cs.listCollections(null).size());
		SearchResults r = search(cs, "both", "programs");
		assertEquals(2, r.getTotalHits());
		boolean seenNews = false;
		for(int i = 1; i <= 2; i++)
		{
			Hit hit = r.getHit(i);
			if("news".equals(hit.getLink()))
			{
				seenNews = true;
				assertEquals(0, hit.getId());
				// Snippets of the second index are read by its own document numbers.
				assertTrue(String.valueOf(hit.getValue(FieldKeys.SNIPPET)), hit.getValue(FieldKeys.SNIPPET).indexOf("<b>programs</b>") >= 0);
			}
			assertNotNull(r.getCollectionForHit(i));
		}
		assertTrue(seenNews);
		cs.close();
	}

	@Test
	public void masterIndexFiltersByCollection() throws Exception
	{
		CollectionSearcher cs = registry("collections", "docs news", "collections.index", merged.getPath());
		SearchResults r = search(cs, "news", "java");
		assertEquals(1, r.getTotalHits());
		assertEquals("news", r.getHit(1).getLink());
		r = search(cs, "docs", "java");
		assertEquals(2, r.getTotalHits());
		r = search(cs, "docs,news", "java");
		assertEquals(3, r.getTotalHits());
		cs.close();
	}

	@Test
	public void unknownCollectionIsReported() throws Exception
	{
		CollectionSearcher cs = registry("collections", "docs", "collection.docs.index", docs.getPath());
		SearchResults r = search(cs, "nosuch", "java");
		assertEquals(0, r.getTotalHits());
		assertTrue(messages(r), messages(r).indexOf("4:Error handling query: Error 301") >= 0);
		cs.close();
	}

	@Test(expected = SearchException.class)
	public void collectionWithoutIndexIsRejected() throws Exception
	{
		registry("collections", "docs");
	}

	@Test(expected = SearchException.class)
	public void missingIndexFailsToOpen() throws Exception
	{
		registry("collections", "docs", "collection.docs.index", new File(tmp.getRoot(), "none").getPath()).reload();
	}

	@Test
	public void expiredIndexFindsNothing() throws Exception
	{
		File expired = index("expired", 0, System.currentTimeMillis() - 1000, new String[] { "docs" },
			new File[] { new File(tmp.getRoot(), "docs-src") });
		CollectionSearcher cs = registry("collections", "old", "collection.old.index", expired.getPath());
		SearchResults r = search(cs, "old", "java");
		assertEquals(0, r.getCount());
		assertTrue(messages(r), messages(r).indexOf("4:Index for collection 'old' has been created with an EVALUATION license key and has expired.") >= 0);

		// With a sample document set, an expired index answers with the sample in place of hits.
		Document sample = new Document();
		sample.add(new DocField("title", "Index has expired!", FieldStorage.STORED, FieldIndexMode.NOT_INDEXED));
		SampledSearcher.sampleCache = sample;
		SampledSearcher.sampleRate = 1.0f;
		try
		{
			r = search(cs, "old", "java");
			assertEquals(2, r.getCount());
			assertEquals("Index has expired!", r.getHit(1).getValue("title"));
		}
		finally
		{
			clearSample();
		}
		cs.close();
	}

	@Test
	public void freeEditionsJoinOnlyUpToThree() throws Exception
	{
		String[] settings = new String[10];
		settings[0] = "collections";
		settings[1] = "f1 f2 f3 f4 all";
		for(int i = 1; i <= 4; i++)
		{
			File dir = index("free" + i, IndexSettings.OPTION_FREE_VERSION, 0L, new String[] { "f" + i },
				new File[] { new File(tmp.getRoot(), "news-src") });
			settings[2 * i] = "collection.f" + i + ".index";
			settings[2 * i + 1] = dir.getPath();
		}
		String[] all = new String[12];
		System.arraycopy(settings, 0, all, 0, 10);
		all[10] = "collection.all.sources";
		all[11] = "f1 f2 f3 f4";
		CollectionSearcher cs = registry(all);
		SearchResults r = search(cs, "all", "java");
		assertEquals(3, r.getTotalHits());
		assertTrue(messages(r), messages(r).indexOf("2:Ignoring collection: f4") >= 0);
		cs.close();
	}
}
