/*
 * Stand-in for the indexer that writes the index the 005 search core reads. That indexer is not
 * part of this program; this small replacement builds such an index (the Lucene index,
 * settings.jqf and rtdata.jqf) from a folder of HTML and text files, with the project's own
 * analysis (analyzer.xml), settings, field rules and HTML parser, and Lucene's IndexWriter.
 * Only what the search side reads is written. The settings keep their defaults, expiry included.
 */
package com.lanbera.quest.stub;

import com.lanbera.quest.DocField;
import com.lanbera.quest.Document;
import com.lanbera.quest.FieldIndexMode;
import com.lanbera.quest.FieldKeys;
import com.lanbera.quest.FieldNames;
import com.lanbera.quest.FieldStorage;
import com.lanbera.quest.FileStore;
import com.lanbera.quest.HtmlParser;
import com.lanbera.quest.LuceneTokenStream;
import com.lanbera.quest.StoreOutputBuffer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.analysis.DefaultQuestAnalyzerProvider;
import com.lanbera.quest.analysis.QuestAnalyzer;
import com.lanbera.quest.content.DefaultContentFieldHandlingRule;
import com.lanbera.quest.content.IndexFieldInfo;
import com.lanbera.quest.content.IndexFieldsRegistry;
import com.lanbera.quest.content.SimpleDefaultHandlingRule;
import com.lanbera.quest.index.IndexSettings;
import com.lanbera.quest.index.RuntimeSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;

public class IndexBuilder
{
	/** Characters of the text kept as the description of a document. */
	private static final int DESCRIPTION_LENGTH = 200;

	private final IndexSettings settings;
	private final FileStore store;
	private IndexWriter writer;
	private int count;

	/**
	 * Settings with the analyzer of analyzer.xml for the locale, and the predefined fields.
	 */
	public IndexBuilder(FileStore store, Locale locale) throws Exception
	{
		this.store = store;
		settings = new IndexSettings();
		settings.setLocale(locale);
		settings.setAnalyzer(new DefaultQuestAnalyzerProvider(new ClasspathResourceLoader()).getAnalyzer(locale));
		IndexFieldsRegistry fields = new IndexFieldsRegistry();
		fields.put(new IndexFieldInfo(FieldNames.DEFAULT, true, true, true));
		fields.put(new IndexFieldInfo(FieldNames.TITLE, true, true, true));
		fields.put(new IndexFieldInfo(FieldNames.URI, true, false, true));
		fields.put(new IndexFieldInfo(FieldNames.NAME, false, false, true));
		fields.put(new IndexFieldInfo(FieldNames.FILE_TYPE, true, false, true));
		fields.put(new IndexFieldInfo(FieldNames.ENCODING, false, false, true));
		fields.put(new IndexFieldInfo(FieldKeys.COLLECTION, true, false, true));
		fields.put(new IndexFieldInfo("description", false, false, true));
		settings.setPredefinedFields(fields);
		settings.setDefaultContentFieldHandlingRule(SimpleDefaultHandlingRule.INDEXED_TOKENIZED_STORED);
	}

	/** The settings written with the index; a caller may change them before close. */
	public IndexSettings getSettings()
	{
		return settings;
	}

	/**
	 * Adds every .html, .htm and .txt file below the folder, as documents of the collection.
	 */
	public void addFolder(File folder, String collection) throws IOException
	{
		if(writer == null)
		{
			writer = new IndexWriter(store.getDirectory(), new IndexAnalyzer(settings.getAnalyzer()), true, IndexWriter.MaxFieldLength.UNLIMITED);
			writer.setSimilarity(settings.getSimilarity());
		}
		File[] files = folder.listFiles();
		if(files == null)
			throw new IOException("Not a folder: " + folder);
		Arrays.sort(files);
		for(int i = 0; i < files.length; i++)
		{
			if(files[i].isDirectory())
			{
				addFolder(files[i], collection);
				continue;
			}
			String name = files[i].getName().toLowerCase();
			if(name.endsWith(".html") || name.endsWith(".htm"))
				addFile(files[i], "html", collection);
			else if(name.endsWith(".txt"))
				addFile(files[i], "txt", collection);
		}
	}

	private void addFile(File file, String type, String collection) throws IOException
	{
		String title = file.getName();
		String text;
		Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try
		{
			if(type.equals("html"))
			{
				TextCollector collector = new TextCollector();
				try
				{
					new HtmlParser(collector).parse(in);
				}
				catch(IOException e)
				{
					throw e;
				}
				catch(Exception e)
				{
					throw new IOException(file + ": " + e);
				}
				text = collector.getText();
				if(collector.getTitle().length() > 0)
					title = collector.getTitle();
			}
			else
			{
				StringBuffer buffer = new StringBuffer();
				char[] chars = new char[4096];
				for(int n; (n = in.read(chars)) != -1;)
					buffer.append(chars, 0, n);
				text = buffer.toString();
			}
		}
		finally
		{
			in.close();
		}
		String description = text.trim().replaceAll("\\s+", " ");
		if(description.length() > DESCRIPTION_LENGTH)
			description = description.substring(0, DESCRIPTION_LENGTH) + "...";

		Document doc = new Document();
		addField(doc, FieldNames.URI, file.toURI().toString());
		addField(doc, FieldNames.NAME, file.getName());
		addField(doc, FieldNames.TITLE, title);
		addField(doc, FieldNames.DEFAULT, text);
		addField(doc, FieldNames.FILE_TYPE, type);
		addField(doc, FieldNames.ENCODING, "UTF-8");
		addField(doc, FieldKeys.COLLECTION, collection);
		addField(doc, "description", description);
		writer.addDocument(toLucene(doc));
		count++;
	}

	/**
	 * Adds the value under the fields the handling rule of the settings gives for the name.
	 */
	private void addField(Document doc, String name, String value)
	{
		DefaultContentFieldHandlingRule.HandlingRule[] rules = settings.getDefaultContentFieldHandlingRule().getHandlingRules(name, settings.getPredefinedFields());
		for(int i = 0; rules != null && i < rules.length; i++)
			doc.add(new DocField(rules[i].getName(), value, rules[i].getStoreType(), rules[i].getIndexType()));
	}

	/**
	 * Tokenized fields keep term vectors with positions and offsets, which the snippets of the
	 * search results are taken from.
	 */
	private static org.apache.lucene.document.Document toLucene(Document doc)
	{
		org.apache.lucene.document.Document result = new org.apache.lucene.document.Document();
		for(Enumeration e = doc.fields(); e.hasMoreElements();)
		{
			DocField f = (DocField)e.nextElement();
			Field.Index index = Field.Index.NO;
			Field.TermVector vector = Field.TermVector.NO;
			if(f.isTokenized())
			{
				index = Field.Index.ANALYZED;
				vector = Field.TermVector.WITH_POSITIONS_OFFSETS;
			}
			else if(f.isIndexed())
				index = Field.Index.NOT_ANALYZED;
			result.add(new Field(f.getName(), f.stringValue(), f.isStored() ? Field.Store.YES : Field.Store.NO, index, vector));
		}
		return result;
	}

	/**
	 * Finishes the index and writes settings.jqf and rtdata.jqf. Returns the number of documents.
	 */
	public int close() throws IOException
	{
		if(writer == null)
			writer = new IndexWriter(store.getDirectory(), new IndexAnalyzer(settings.getAnalyzer()), true, IndexWriter.MaxFieldLength.UNLIMITED);
		writer.optimize();
		writer.close();
		StoreOutputBuffer out = store.createOutput("settings.jqf");
		QuestSerializer ser = new QuestSerializer(out);
		ser.writeInt(11);
		ser.writeObject(settings);
		out.close();
		out = store.createOutput("rtdata.jqf");
		ser = new QuestSerializer(out);
		ser.writeInt(11);
		ser.writeObject(new RuntimeSettings());
		out.close();
		return count;
	}

	/**
	 * Lucene's view of the "index" variant of the analyzer.
	 */
	private static class IndexAnalyzer extends Analyzer
	{
		private final QuestAnalyzer analyzer;

		IndexAnalyzer(QuestAnalyzer analyzer)
		{
			this.analyzer = analyzer;
		}

		public TokenStream tokenStream(String field, Reader reader)
		{
			return new LuceneTokenStream(analyzer.createTokenStream(field, reader, QuestAnalyzer.INDEX_VARIANT));
		}
	}

	/**
	 * Usage: IndexBuilder [-lang xx] indexFolder collection=sourceFolder [collection=sourceFolder ...]
	 */
	public static void main(String[] args) throws Exception
	{
		Locale locale = Locale.ENGLISH;
		int a = 0;
		if(args.length > 1 && args[0].equals("-lang"))
		{
			locale = new Locale(args[1]);
			a = 2;
		}
		if(args.length - a < 2)
		{
			System.err.println("Usage: IndexBuilder [-lang xx] indexFolder collection=sourceFolder [collection=sourceFolder ...]");
			System.exit(2);
		}
		File indexFolder = new File(args[a]);
		indexFolder.mkdirs();
		IndexBuilder builder = new IndexBuilder(FileStore.open(indexFolder), locale);
		for(int i = a + 1; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			if(eq <= 0)
			{
				System.err.println("Expected collection=sourceFolder: " + args[i]);
				System.exit(2);
			}
			builder.addFolder(new File(args[i].substring(eq + 1)), args[i].substring(0, eq));
		}
		int n = builder.close();
		System.out.println("Indexed " + n + " documents into " + indexFolder);
	}
}
