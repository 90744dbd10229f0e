package com.lanbera.quest.store;

import com.lanbera.quest.agent.GenericSearchApplet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Opens resources named relative to the applet's codebase.
 */
public class AppletStreamFactory implements StreamFactory
{
	private GenericSearchApplet applet;

	public AppletStreamFactory(GenericSearchApplet applet)
	{
		this.applet = applet;
	}

	/**
	 * An absolute URL is opened as it is; a relative name is resolved against the codebase.
	 */
	public InputStream getStream(String name) throws IOException
	{
		URL url = new URL(applet.getCodeBase(), name);
		return url.openStream();
	}
}
