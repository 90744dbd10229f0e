package com.lanbera.quest.util;

import com.lanbera.quest.AnalyzerConfigException;
import com.lanbera.quest.analysis.QuestAnalyzer;
import com.lanbera.quest.analysis.TokenStreamChain;
import com.lanbera.quest.api.LocalizedResourceLoader;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a QuestAnalyzer from an XML description (analyzer.xml):
 * <pre>
 * &lt;analyzer&gt;
 *   &lt;property name="..." value="..."/&gt;             analyzer property
 *   &lt;filter name="lower" class="..." [language="en"] [variant="index, query"]&gt;
 *     &lt;param name="..." value="..."/&gt;
 *   &lt;/filter&gt;                                        tokenizer or filter class
 *   &lt;chain name="text" [language] [variant]&gt;words lower stem&lt;/chain&gt;
 *   &lt;field name="body" use="text"/&gt;                 name "*" sets the default
 * &lt;/analyzer&gt;
 * </pre>
 * Elements are added in document order, and the analyzer is initialized with the properties.
 */
public class AnalyzerConfigLoader
{
	public static QuestAnalyzer loadAnalyzer(InputStream in, Locale locale, LocalizedResourceLoader loader)
		throws AnalyzerConfigException
	{
		Element root;
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		catch(Exception e)
		{
			throw new AnalyzerConfigException("Can't read analyzer configuration: " + e);
		}
		QuestAnalyzer analyzer = new QuestAnalyzer(locale, loader);
		Properties properties = new Properties();
		NodeList nodes = root.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element)node;
			String tag = e.getTagName();
			String name = e.getAttribute("name");
			if("property".equals(tag))
			{
				properties.setProperty(name, e.getAttribute("value"));
			}
			else if("filter".equals(tag))
			{
				try
				{
					analyzer.addFilterClass(name, Class.forName(e.getAttribute("class")), language(e), variant(e), params(e));
				}
				catch(ClassNotFoundException x)
				{
					throw new AnalyzerConfigException("Unknown analysis class: " + e.getAttribute("class"));
				}
			}
			else if("chain".equals(tag))
			{
				TokenStreamChain chain = new TokenStreamChain();
				String[] elements = e.getTextContent().trim().split("[\\s,]+");
				for(int j = 0; j < elements.length; j++)
				{
					if(elements[j].length() > 0)
						chain.add(elements[j]);
				}
				analyzer.addFilter(name, chain, language(e), variant(e), params(e));
			}
			else if("field".equals(tag))
			{
				analyzer.setVariantFor("*".equals(name) ? null : name, e.getAttribute("use"));
			}
			else
			{
				throw new AnalyzerConfigException("Unknown element in analyzer configuration: " + tag);
			}
		}
		analyzer.initialize(properties);
		return analyzer;
	}

	private static Locale language(Element e)
	{
		String language = e.getAttribute("language");
		return language.length() == 0 ? null : new Locale(language);
	}

	private static String variant(Element e)
	{
		String variant = e.getAttribute("variant");
		return variant.length() == 0 ? null : variant;
	}

	private static InitParams params(Element e)
	{
		Properties params = new Properties();
		NodeList nodes = e.getElementsByTagName("param");
		for(int i = 0; i < nodes.getLength(); i++)
		{
			Element p = (Element)nodes.item(i);
			params.setProperty(p.getAttribute("name"), p.getAttribute("value"));
		}
		return new InitProperties(params);
	}
}
