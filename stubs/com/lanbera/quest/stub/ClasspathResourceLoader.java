/*
 * Part of the stand-in for the indexer that is not part of this program (see IndexBuilder): the
 * resource loader that program hands to the analysis. It reads resources from the class path,
 * beside com.lanbera.quest.index.BaseIndexSettingsFactory (analyzer.xml, stopwords.txt).
 */
package com.lanbera.quest.stub;

import com.lanbera.quest.api.LocalizedResourceLoader;
import com.lanbera.quest.index.BaseIndexSettingsFactory;

import java.io.InputStream;
import java.util.Locale;

public class ClasspathResourceLoader implements LocalizedResourceLoader
{
	/**
	 * Tries name_language.ext before name.ext.
	 */
	public InputStream getLocalizedResource(String name, Locale locale)
	{
		return getResourceAsStream(BaseIndexSettingsFactory.class, name, locale);
	}

	public InputStream getResourceAsStream(Class anchor, String name, boolean localized)
	{
		return getResourceAsStream(anchor, name, localized ? Locale.getDefault() : null);
	}

	private InputStream getResourceAsStream(Class anchor, String name, Locale locale)
	{
		if(locale != null)
		{
			int dot = name.lastIndexOf('.');
			String localized = dot < 0 ? name + "_" + locale.getLanguage()
				: name.substring(0, dot) + "_" + locale.getLanguage() + name.substring(dot);
			InputStream in = anchor.getResourceAsStream(localized);
			if(in != null)
				return in;
		}
		return anchor.getResourceAsStream(name);
	}
}
