package com.lanbera.quest.analysis;

import static org.junit.Assert.assertEquals;

import com.lanbera.quest.MemoryFileStore;
import com.lanbera.quest.StoreOutputBuffer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.Token;
import com.lanbera.quest.TokenStream;
import com.lanbera.quest.analysis.filter.AcronymFilter;
import com.lanbera.quest.analysis.filter.CJKDecomposer;
import com.lanbera.quest.analysis.filter.CompressWhitespaceFilter;
import com.lanbera.quest.analysis.filter.DelimiterBasedFilter;
import com.lanbera.quest.analysis.filter.DictionaryFilter;
import com.lanbera.quest.analysis.filter.NullFilter;
import com.lanbera.quest.analysis.filter.RejectAllButWordTokens;
import com.lanbera.quest.analysis.filter.RemoveAccentsFilter;
import com.lanbera.quest.analysis.filter.RemoveLtGtFilter;
import com.lanbera.quest.analysis.filter.RemoveZeroCharFilter;
import com.lanbera.quest.analysis.filter.SnowballFilter;
import com.lanbera.quest.analysis.filter.TermLengthFilter;
import com.lanbera.quest.analysis.filter.ToLowerCaseFilter;
import com.lanbera.quest.analysis.filter.ToUpperCaseFilter;
import com.lanbera.quest.analysis.filter.TrimFilter;
import com.lanbera.quest.analysis.filter.URIDecomposer;
import com.lanbera.quest.analysis.tokenizer.DelimiterBasedTokenizer;
import com.lanbera.quest.analysis.tokenizer.RuleBasedTokenizer;
import com.lanbera.quest.analysis.tokenizer.WhitespaceTokenizer;
import com.lanbera.quest.analysis.tokenizer.WordBreakIteratorBasedTokenizer;
import com.lanbera.quest.index.IndexSettings;
import com.lanbera.quest.stub.ClasspathResourceLoader;
import com.lanbera.quest.util.InitProperties;

import java.io.StringReader;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

/**
 * QuestAnalyzer with its tokenizers and filters: configured in code, read back from settings and
 * loaded from analyzer.xml.
 */
public class AnalysisTest
{
	private static InitProperties params(String... pairs)
	{
		Properties p = new Properties();
		for(int i = 0; i < pairs.length; i += 2)
			p.setProperty(pairs[i], pairs[i + 1]);
		return new InitProperties(p);
	}

	/**
	 * An analyzer whose "index" variant of every field runs the named components in order.
	 */
	private static QuestAnalyzer analyzer(String chain)
	{
		QuestAnalyzer a = new QuestAnalyzer(Locale.ENGLISH, null);
		a.addFilterClass("ws", WhitespaceTokenizer.class, null, null, null);
		a.addFilterClass("icu", RuleBasedTokenizer.class, null, null, null);
		a.addFilterClass("wb", WordBreakIteratorBasedTokenizer.class, null, null, null);
		a.addFilterClass("comma", DelimiterBasedTokenizer.class, null, null, params("delimiters", ","));
		a.addFilterClass("lower", ToLowerCaseFilter.class, null, null, null);
		a.addFilterClass("upper", ToUpperCaseFilter.class, null, null, null);
		a.addFilterClass("trim", TrimFilter.class, null, null, null);
		a.addFilterClass("accents", RemoveAccentsFilter.class, null, null, null);
		a.addFilterClass("acronym", AcronymFilter.class, null, null, null);
		a.addFilterClass("compress", CompressWhitespaceFilter.class, null, null, null);
		a.addFilterClass("ltgt", RemoveLtGtFilter.class, null, null, null);
		a.addFilterClass("zero", RemoveZeroCharFilter.class, null, null, null);
		a.addFilterClass("null", NullFilter.class, null, null, null);
		a.addFilterClass("words", RejectAllButWordTokens.class, null, null, null);
		a.addFilterClass("cjk", CJKDecomposer.class, null, null, null);
		a.addFilterClass("uri", URIDecomposer.class, null, null, null);
		a.addFilterClass("stop", DictionaryFilter.class, null, null, params("termsList", "the of a"));
		a.addFilterClass("keep", DictionaryFilter.class, null, null, params("termsList", "java tea", "allowMatches", "yes"));
		a.addFilterClass("stem", SnowballFilter.class, null, null, params("stemmerName", "English"));
		a.addFilterClass("len", TermLengthFilter.class, null, null, params("minAllowedTermLength", "3", "maxAllowedTermLength", "8"));
		a.addFilterClass("split", DelimiterBasedFilter.class, null, null, params("delimiters", "-"));
		TokenStreamChain c = new TokenStreamChain();
		String[] names = chain.split(" ");
		for(int i = 0; i < names.length; i++)
			c.add(names[i]);
		a.addFilter("chain", c, null, null, null);
		a.setDefaultVariant("chain");
		a.initialize(new Properties());
		return a;
	}

	/** The token texts; a token that is not a word is followed by its type. */
	private static String tokens(QuestAnalyzer a, String variant, String text) throws Exception
	{
		TokenStream ts = a.createTokenStream("body", new StringReader(text), variant);
		StringBuffer b = new StringBuffer();
		for(Token t; (t = ts.next()) != null;)
		{
			if(b.length() > 0)
				b.append(' ');
			b.append(t.getText());
			if(t.getType() != TokenTypes.WORD)
				b.append('/').append(t.getType());
		}
		ts.close();
		return b.toString();
	}

	private static String tokens(String chain, String text) throws Exception
	{
		return tokens(analyzer(chain), "index", text);
	}

	@Test
	public void configuredChainAnalyzesText() throws Exception
	{
		assertEquals("cafe owner pari are run tini busi",
			tokens("ws split lower accents stop len stem words", "The Café-Owners of Paris are RUNNING a tiny x business"));
	}

	@Test
	public void eachFilter() throws Exception
	{
		assertEquals("java tea", tokens("ws lower", "Java TEA"));
		assertEquals("JAVA TEA", tokens("ws upper", "Java tea"));
		assertEquals("creme brulee", tokens("ws accents", "crème brûlée"));
		// Stop words keep their text but are marked, and only words pass on.
		assertEquals("the/STOP java", tokens("ws stop", "the java"));
		assertEquals("java", tokens("ws stop words", "the java"));
		assertEquals("java coffee/STOP tea", tokens("ws keep", "java coffee tea"));
		assertEquals("run poni 3.50", tokens("ws stem", "running ponies 3.50"));
		assertEquals("ab/STOP abc abcdefgh abcdefghi/STOP", tokens("ws len", "ab abc abcdefgh abcdefghi"));
		assertEquals("well -/OTHER known", tokens("ws split", "well-known"));
		assertEquals("USA", tokens("ws acronym", "U.S.A."));
		assertEquals("a b", tokens("comma compress", "a   b"));
		assertEquals(" b ", tokens("ws ltgt", "<b>"));
		assertEquals("ab", tokens("ws zero", "a\u0000b"));
		assertEquals("java", tokens("ws null", "java"));
		assertEquals("a ,/OTHER b", tokens("comma trim", " a , b "));
		assertEquals("\u4e2d \u6587", tokens("ws cjk", "\u4e2d\u6587"));
		assertEquals("ht tt tp ww ww w. .e ex xa am mp pl le e. .c co om do oc cs", tokens("ws uri words", "http://www.example.com/docs"));
	}

	@Test
	public void tokenizers() throws Exception
	{
		assertEquals("hello ,/OTHER  /WS world", tokens("icu", "hello, world"));
		assertEquals("hello ,/OTHER  /WS world", tokens("wb", "hello, world"));
		assertEquals("a b ,/OTHER c", tokens("comma", "a b,c"));
		assertEquals("hello, world", tokens("ws", "hello,  world"));
	}

	@Test
	public void analyzerIsReadBackFromSettings() throws Exception
	{
		IndexSettings settings = new IndexSettings();
		settings.setAnalyzer(analyzer("ws split lower accents stop len stem words"));
		MemoryFileStore store = new MemoryFileStore();
		StoreOutputBuffer out = store.createOutput("settings.jqf");
		QuestSerializer ser = new QuestSerializer(out);
		ser.writeInt(11);
		ser.writeObject(settings);
		out.close();
		QuestAnalyzer read = IndexSettings.loadSettings(store).getAnalyzer();
		assertEquals("cafe owner pari are run tini busi",
			tokens(read, "query", "The Café-Owners of Paris are RUNNING a tiny x business"));
	}

	@Test
	public void analyzerXmlDefinesTheVariants() throws Exception
	{
		QuestAnalyzer a = new DefaultQuestAnalyzerProvider(new ClasspathResourceLoader()).getAnalyzer(Locale.ENGLISH);
		// The index keeps each word beside its stem; quoted queries are not stemmed.
		assertEquals("java programs program running run", tokens(a, "index", "The Java programs, running."));
		assertEquals("java* program", tokens(a, "query", "java* programs"));
		assertEquals("java programs", tokens(a, "query_quoted", "java programs"));
		assertEquals("the/STOP  /WS java  /WS programs program ./EOS", tokens(a, "hl", "The Java programs."));
	}
}
