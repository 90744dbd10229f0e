package com.lanbera.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.applet.Applet;
import java.awt.GraphicsEnvironment;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

/**
 * The property sources as the search applets stack them: applet parameters, then parameter files,
 * read per collection through prefixes.
 */
public class PropertySourceTest
{
	private static LayeredProperties layer(String... pairs)
	{
		Properties p = new Properties();
		for(int i = 0; i < pairs.length; i += 2)
			p.setProperty(pairs[i], pairs[i + 1]);
		return new LayeredProperties(p);
	}

	@Test
	public void stackedSourcesAreReadPerCollection()
	{
		CompositePropertySource settings = new CompositePropertySource();
		settings.addSource(layer("collection.docs.name", "Documents"));
		settings.addSource(layer("collection.docs.name", "ignored", "collection.docs.index", "idx", "hidden", "no"));
		PropertySource docs = new PrefixedPropertySource(new PrefixedPropertySource(settings, "collection"), "docs");
		assertEquals("Documents", docs.getProperty("name"));
		assertEquals("idx", docs.getProperty("index"));
		// A key not set for the collection falls back to the bare key.
		assertEquals("no", docs.getProperty("hidden"));
		assertEquals("dflt", docs.getProperty("sources", "dflt"));
		assertNull(new PrefixedPropertySource(settings, "collection", false).getProperty("hidden"));
	}

	@Test
	public void layeredPropertiesFallBackInOrder()
	{
		Properties defaults = new Properties();
		defaults.setProperty("a", "default");
		defaults.setProperty("b", "default");
		LayeredProperties p = new LayeredProperties(layer("a", "middle"), defaults);
		p.setProperty("c", "own");
		assertEquals("middle", p.getProperty("a"));
		assertEquals("default", p.getProperty("b"));
		assertEquals("own", p.getProperty("c"));
		assertEquals("middle", p.get("a"));
		assertEquals("x", p.getProperty("d", "x"));
	}

	@Test
	public void appletParametersIgnoreTheCaseOfTheirNames()
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final Properties params = new Properties();
		params.setProperty("paramfile", "qagent.prm");
		Applet applet = new Applet()
		{
			public String getParameter(String name)
			{
				return params.getProperty(name);
			}
		};
		AppletProperties p = new AppletProperties(applet);
		assertEquals("qagent.prm", p.getProperty("ParamFile"));
		assertEquals("none", p.getProperty("DefaultsFile", "none"));
		assertNull(p.getProperty(null));
	}
}
