package com.lanbera.quest.store;

import com.lanbera.quest.FileStore;
import com.lanbera.quest.agent.GenericSearchApplet;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Gives the index folders named in the settings, resolved relative to the applet's codebase.
 * The index is read from a folder, so the codebase must be a file: URL; any other URL throws
 * IllegalArgumentException.
 */
public class AppletDirectoryFactory implements DirectoryFactory
{
	private GenericSearchApplet applet;

	public AppletDirectoryFactory(GenericSearchApplet applet)
	{
		this.applet = applet;
	}

	public FileStore getDirectory(String path, boolean create)
	{
		try
		{
			URL url = new URL(applet.getCodeBase(), path);
			return FileStore.open(new File(url.toURI()));
		}
		catch(MalformedURLException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
		catch(URISyntaxException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
