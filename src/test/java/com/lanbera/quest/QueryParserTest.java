package com.lanbera.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbera.quest.analysis.DefaultQuestAnalyzerProvider;
import com.lanbera.quest.analysis.QuestAnalyzer;
import com.lanbera.quest.search.SimpleSearchQuery;
import com.lanbera.quest.stub.ClasspathResourceLoader;
import com.lanbera.quest.stub.IndexBuilder;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The query language of QueryParser, with the analysis of analyzer.xml (lowercase, stop words,
 * English stemming).
 */
public class QueryParserTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static QuestAnalyzer analyzer;

	@BeforeClass
	public static void loadAnalyzer() throws Exception
	{
		analyzer = new DefaultQuestAnalyzerProvider(new ClasspathResourceLoader()).getAnalyzer(Locale.ENGLISH);
	}

	private static Query parse(QueryParser parser, String text) throws QueryException
	{
		return parser.parse(text, new SimpleSearchQuery(new String[] { "c" }, text, "body", Occur.SHOULD));
	}

	private static String parse(String text) throws QueryException
	{
		return parse(new QueryParser(analyzer), text).toString();
	}

	@Test
	public void parsesWordsIntoRequiredTerms() throws Exception
	{
		Query q = parse(new QueryParser(analyzer), "Running Dogs");
		assertTrue(q instanceof BooleanQuery);
		BooleanClause[] clauses = ((BooleanQuery)q).getClauses();
		assertEquals(2, clauses.length);
		assertTrue(clauses[0].isRequired());
		assertEquals("run", ((TermQuery)clauses[0].getQuery()).getTerm().text());
		assertEquals("body", ((TermQuery)clauses[1].getQuery()).getTerm().field());
		assertEquals("dog", ((TermQuery)clauses[1].getQuery()).getTerm().text());
	}

	@Test
	public void operatorWords() throws Exception
	{
		assertEquals("+body:java +body:coffe", parse("java and coffee"));
		assertEquals("body:java body:coffe", parse("java or coffee"));
		assertEquals("body:java -body:coffe", parse("java not coffee"));
		assertEquals("+(body:java body:tea) +body:coffe", parse("(java or tea) and coffee"));

		QueryParser parser = new QueryParser(analyzer);
		parser.setAndWord("und");
		parser.setOrWord("oder");
		assertEquals("+body:java +body:coffe", parse(parser, "java und coffee").toString());
		assertEquals("body:java body:coffe", parse(parser, "java oder coffee").toString());
	}

	@Test
	public void signsFieldsQuotesBoostsAndSlops() throws Exception
	{
		assertEquals("+body:java -body:coffe", parse("+java -coffee"));
		assertEquals("+title:java", parse("title:Java"));
		assertEquals("+title:\"java island\"", parse("title:\"java island\""));
		assertEquals("+body:\"java island\"", parse("\"Java Island\""));
		assertEquals("+body:java^3.0", parse("java^3"));
		assertEquals("+body:\"java island\"~2", parse("\"java island\"~2"));
		assertEquals("+body:\"java island\"", parse("\"java the island\""));
	}

	@Test
	public void quotedTextIsStemmedOnlyOnRequest() throws Exception
	{
		assertEquals("+body:\"running dogs\"", parse("\"Running Dogs\""));
		SimpleSearchQuery request = new SimpleSearchQuery(new String[] { "c" }, "", "body", Occur.SHOULD);
		request.setDone(true);
		assertEquals("+body:\"run dog\"", new QueryParser(analyzer).parse("\"Running Dogs\"", request).toString());
	}

	@Test
	public void quotedTextAfterAFieldIsQuoted() throws Exception
	{
		assertEquals("+body:\"running dogs\"", parse("body:\"Running Dogs\""));
	}

	@Test
	public void onlyProhibitedClausesSubtractFromAllDocuments() throws Exception
	{
		assertEquals("-body:java *:*", parse("-java"));
		assertEquals("-body:java *:*", parse("not java"));
	}

	@Test
	public void stopWordsAreDroppedAndNonTokenizedFieldsKeptRaw() throws Exception
	{
		assertEquals("+body:java", parse("the java"));
		QueryParser parser = new QueryParser(analyzer);
		HashSet raw = new HashSet();
		raw.add("uri");
		parser.setStopWords(raw);
		assertEquals("+uri:The/Path", parse(parser, "uri:The/Path").toString());
	}

	@Test
	public void automaticPhraseAndTitleBoosts() throws Exception
	{
		QueryParser parser = new QueryParser(analyzer);
		parser.setAutoPhraseBoost(2f);
		parser.setAutoTitleBoost(3f);
		assertEquals("(+body:java +body:coffe) body:\"java coffe\"~2^2.0 ((title:java^3.0 title:coffe^3.0)^3.0)",
			parse(parser, "java coffee").toString());
	}

	@Test
	public void prefixTermsAndWildcardPhrases() throws Exception
	{
		Query q = parse(new QueryParser(analyzer), "prog*");
		Query prefix = ((BooleanQuery)q).getClauses()[0].getQuery();
		assertTrue(prefix instanceof PrefixQuery);
		assertEquals("prog*", prefix.toString("body"));

		// In a phrase, "prog*" expands to the index terms (words and their stems) starting with "prog".
		File src = tmp.newFolder("src");
		FileWriter w = new FileWriter(new File(src, "a.txt"));
		w.write("The program and the programmer write programs in a language.");
		w.close();
		MemoryFileStore store = new MemoryFileStore();
		IndexBuilder builder = new IndexBuilder(store, Locale.ENGLISH);
		builder.addFolder(src, "c");
		builder.close();
		IndexSearcher searcher = new IndexSearcher(store);
		Query phrase = parse(new QueryParser(analyzer), "\"prog* lang*\"");
		Query rewritten = phrase.rewrite(searcher.getIndexReader());
		assertEquals("+\"(program programm programmer programs) (languag language)\"", rewritten.toString("body"));
		assertEquals(1, searcher.search(rewritten, null, 10).totalHits);
		searcher.close();
	}

	@Test
	public void syntaxErrors() throws Exception
	{
		assertStatus(401, "");
		assertStatus(405, "(java or coffee");
		assertStatus(403, "title: java");
	}

	private static void assertStatus(int code, String text)
	{
		try
		{
			parse(text);
			fail("No error for: " + text);
		}
		catch(QueryException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error " + code));
		}
	}
}
