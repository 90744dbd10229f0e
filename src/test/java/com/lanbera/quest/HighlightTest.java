package com.lanbera.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbera.quest.analysis.DefaultQuestAnalyzerProvider;
import com.lanbera.quest.analysis.QuestAnalyzer;
import com.lanbera.quest.search.SimpleSearchQuery;
import com.lanbera.quest.stub.ClasspathResourceLoader;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hit-page highlighting: HighlightExtractor turns a query into requests, HtmlParser and
 * HighlightWriter mark them in a page.
 */
public class HighlightTest
{
	private static QuestAnalyzer analyzer;

	private static final String PAGE = "<html><head><title>Coffee</title><script>var coffee = 1;</script></head>"
		+ "<body><p>Strong coffee from Java Island.\nThe island &amp; Java grow it.</p></body></html>\n";

	@BeforeClass
	public static void loadAnalyzer() throws Exception
	{
		analyzer = new DefaultQuestAnalyzerProvider(new ClasspathResourceLoader()).getAnalyzer(Locale.ENGLISH);
	}

	private static HighlightRequest[] requests(String query, String[] fields) throws Exception
	{
		Query q = new QueryParser(analyzer).parse(query, new SimpleSearchQuery(new String[] { "c" }, query, "body", Occur.SHOULD));
		return new HighlightExtractor(fields).extract(q);
	}

	private static String highlight(HighlightRequest[] requests, boolean anchors) throws Exception
	{
		return highlight(requests, anchors, PAGE);
	}

	private static String highlight(HighlightRequest[] requests, boolean anchors, String page) throws Exception
	{
		StringWriter out = new StringWriter();
		HighlightWriter writer = new HighlightWriter(requests, out);
		writer.setAnalyzer(analyzer);
		writer.setHighlightTags("[", "]");
		writer.setUseAnchors(anchors);
		new HtmlParser(writer).parse(new StringReader(page));
		return out.toString();
	}

	@Test
	public void marksQueryTermsAndPhrasesInPage() throws Exception
	{
		String page = highlight(requests("\"java island\" coffee", null), false);
		assertEquals("<html><head><title>Coffee</title><script>var coffee = 1;</script></head>"
			+ "<body><p>Strong [coffee] from [Java Island].\nThe island &amp; Java grow it.</p></body></html>\n", page);
	}

	@Test
	public void contentTypeMetaWithoutContentIsParsed() throws Exception
	{
		String page = "<html><head><meta http-equiv=\"Content-Type\"></head><body><p>Strong coffee.</p></body></html>\n";
		assertEquals("<html><head><meta http-equiv=\"Content-Type\"></head><body><p>Strong [coffee].</p></body></html>\n",
			highlight(requests("coffee", null), false, page));
	}

	@Test
	public void linksHighlightsWithAnchors() throws Exception
	{
		String page = highlight(requests("coffee grow", null), true);
		assertTrue(page, page.indexOf("<a name=\"qa_anchor_1\"></a>[coffee]") >= 0);
		assertTrue(page, page.indexOf("<a href=\"#qa_anchor_2\">") >= 0);
		assertTrue(page, page.indexOf("[grow]") >= 0);
	}

	@Test
	public void extractsRequestsFromQuery() throws Exception
	{
		assertEquals("[[hl_mode=phrase,type=phrase,slop=2,terms=java,island], [hl_mode=phrase,type=term,slop=0,terms=coffe]]",
			java.util.Arrays.asList(requests("\"java island\"~2 coffee -tea", null)).toString());
		// The same term twice gives one request; a prefix keeps its wildcard.
		assertEquals("[[hl_mode=phrase,type=term,slop=0,terms=coffe], [hl_mode=phrase,type=term,slop=0,terms=prog*]]",
			java.util.Arrays.asList(requests("coffee coffee prog*", null)).toString());
		// Terms of fields that are not highlighted give no request.
		assertEquals(1, requests("title:java coffee", new String[] { "body" }).length);
		assertEquals(2, requests("title:java coffee", new String[0]).length);
	}
}
