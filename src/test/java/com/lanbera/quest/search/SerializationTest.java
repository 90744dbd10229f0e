package com.lanbera.quest.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbera.quest.BadVersionException;
import com.lanbera.quest.DocField;
import com.lanbera.quest.Document;
import com.lanbera.quest.FieldIndexMode;
import com.lanbera.quest.FieldStorage;
import com.lanbera.quest.MemoryFileStore;
import com.lanbera.quest.StoreOutputBuffer;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.content.IndexFieldInfo;
import com.lanbera.quest.content.IndexFieldsRegistry;
import com.lanbera.quest.content.SimpleDefaultHandlingRule;
import com.lanbera.quest.index.IndexSettings;
import com.lanbera.quest.index.RuntimeSettings;

import java.util.Locale;

import org.junit.Test;

/**
 * Settings and results written with QuestSerializer and read back with QuestDeserializer.
 */
public class SerializationTest
{
	private static void write(MemoryFileStore store, String file, int format, Object obj) throws Exception
	{
		StoreOutputBuffer out = store.createOutput(file);
		QuestSerializer ser = new QuestSerializer(out);
		ser.writeInt(format);
		ser.writeObject(obj);
		out.close();
	}

	@Test
	public void indexSettingsRoundTrip() throws Exception
	{
		IndexSettings settings = new IndexSettings();
		settings.setName("docs");
		settings.setAuthor("me");
		settings.setLocale(Locale.GERMAN);
		settings.setOption(IndexSettings.OPTION_FREE_VERSION, true);
		settings.setExpirationTime(1234567890123L);
		settings.setProperty("homeServer", "example.org");
		settings.setSimilarity(new LuceneSimilarity());
		IndexFieldsRegistry fields = new IndexFieldsRegistry();
		fields.put(new IndexFieldInfo("title", true, true, true));
		settings.setPredefinedFields(fields);
		settings.setDefaultContentFieldHandlingRule(SimpleDefaultHandlingRule.INDEXED_TOKENIZED_STORED);
		MemoryFileStore store = new MemoryFileStore();
		write(store, "settings.jqf", 11, settings);

		assertTrue(IndexSettings.isCurrentVersion(store));
		IndexSettings read = IndexSettings.loadSettings(store);
		assertEquals("docs", read.getName());
		assertEquals("me", read.getAuthor());
		assertEquals(Locale.GERMAN, read.getLocale());
		assertTrue(read.hasOption(IndexSettings.OPTION_FREE_VERSION));
		assertFalse(read.hasOption(IndexSettings.OPTION_READ_ONLY));
		assertEquals(1234567890123L, read.getExpirationTime());
		assertEquals(settings.getCreationTime(), read.getCreationTime());
		assertEquals("example.org", read.getProperty("homeServer"));
		assertEquals("Free edition is for personal and non-commercial use only.", read.getProperty(IndexSettings.INDEX_MESSAGE));
		assertTrue(read.getSimilarity() instanceof LuceneSimilarity);
		assertTrue(read.getPredefinedFields().get("title").isTokenized());
		assertEquals(1, read.getDefaultContentFieldHandlingRule().getHandlingRules("title", read.getPredefinedFields()).length);
		assertEquals(new String(settings.getDigest(), "ISO-8859-1"), new String(read.getDigest(), "ISO-8859-1"));
	}

	@Test
	public void otherFormatVersionsAreRejected() throws Exception
	{
		MemoryFileStore store = new MemoryFileStore();
		write(store, "settings.jqf", 12, new IndexSettings());
		assertFalse(IndexSettings.isCurrentVersion(store));
		try
		{
			IndexSettings.loadSettings(store);
			fail();
		}
		catch(BadVersionException e)
		{
		}
		StoreOutputBuffer out = store.createOutput("old.jqf");
		out.writeInt(70101);
		out.close();
		try
		{
			new QuestDeserializer(store.openInput("old.jqf"));
			fail();
		}
		catch(BadVersionException e)
		{
		}
	}

	@Test
	public void runtimeSettingsRoundTrip() throws Exception
	{
		MemoryFileStore store = new MemoryFileStore();
		write(store, "rtdata.jqf", 11, new RuntimeSettings());
		RuntimeSettings rt = RuntimeSettings.load(store);
		assertEquals(0, rt.getDocCount());
		assertEquals("{ nextID=1, docs=0, mod=false }", rt.toString());
	}

	@Test
	public void searchResultsRoundTrip() throws Exception
	{
		Document doc = new Document();
		doc.add(new DocField("title", "Java Guide", FieldStorage.STORED, FieldIndexMode.NOT_INDEXED));
		doc.add(new DocField("data", new byte[] { 1, 2, 3 }, FieldStorage.STORED));
		Hit[] hits = new Hit[] { new Hit(7, doc, 1.5f, 100), new Hit(9, doc, 0.5f, 33) };
		SearchResults results = new SearchResults("java");
		results.setTotalHits(12);
		results.setWindow(5, 3, hits);
		results.log(SearchLogSink.WARNING, "note", null);
		MemoryFileStore store = new MemoryFileStore();
		write(store, "results", 0, results);

		QuestDeserializer in = new QuestDeserializer(store.openInput("results"));
		assertEquals(0, in.readInt());
		SearchResults read = (SearchResults)in.readObject();
		assertEquals("java", read.getQuery());
		assertEquals(12, read.getTotalHits());
		assertEquals(3, read.getStart());
		assertEquals(4, read.getEnd());
		assertEquals(5, read.getSearchTime());
		assertEquals(1, read.getMessageCount());
		assertEquals("Java Guide", read.getHit(3).getValue("title"));
		assertEquals(9, read.getHit(4).getId());
		assertEquals(33, read.getHit(4).getRelevance());
		// The document written twice is read back as one object.
		assertTrue(read.getHit(3).document == read.getHit(4).document);
		assertNull(read.getHit(5));
	}
}
