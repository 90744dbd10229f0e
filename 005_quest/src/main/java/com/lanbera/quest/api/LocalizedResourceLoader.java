package com.lanbera.quest.api;

import java.io.InputStream;
import java.util.Locale;

/**
 * Opens the resources analysis components need, such as stop-word lists and tokenizer rules.
 */
public interface LocalizedResourceLoader
{
	/**
	 * Opens the resource for the locale, or null when there is none. A null locale asks for the
	 * plain resource.
	 */
	public InputStream getLocalizedResource(String name, Locale locale);

	/**
	 * Opens a resource that lies beside the class, or null when there is none.
	 */
	public InputStream getResourceAsStream(Class anchor, String name, boolean localized);
}
