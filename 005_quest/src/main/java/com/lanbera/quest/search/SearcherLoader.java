/*
 * Runs as a LockedTask under the FileLock its caller supplies. doBody loads the index settings
 * and, when rtdata.jqf exists, the runtime settings. It prints any control message and usage
 * restriction found in the settings to standard output, then builds a SampledSearcher from them.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.FileLock;
import com.lanbera.quest.FileStore;
import com.lanbera.quest.LockedTask;
import com.lanbera.quest.PropertySource;
import com.lanbera.quest.index.IndexSettings;
import com.lanbera.quest.index.RuntimeSettings;

import java.io.IOException;

class SearcherLoader extends LockedTask
{
	final FileStore directory;
	
	final PropertySource properties;
	
	SearcherLoader(FileLock lock, long pause, FileStore directory, PropertySource c)
	{
		super(lock, pause);
		
		this.directory = directory;
		this.properties = c;
	}
	
	@Override
	public Object doBody() throws IOException
	{
		IndexSettings settings = IndexSettings.loadSettings(directory);
		
		// Runtime settings stay null when the file is absent.
		RuntimeSettings rs = null;
		
		if(directory.fileExists("rtdata.jqf"))
		{
			rs = RuntimeSettings.load(directory);
		}
		
		
		String pubText = (String)settings.getProperty("ctrl_msg");
		if(pubText != null)
		{
			System.out.println(pubText);
		}
		
		String homeServer = (String)settings.getProperty("homeServer");
		Boolean allowHttp = (Boolean)settings.getProperty("allowHttp");
		if(homeServer != null)
		{
			System.out.println("Use from web site restricted to " + homeServer);
		}
		else
		{
			// The local-only notice appears only when no homeServer is set and allowHttp is
			// explicitly false; a missing allowHttp prints nothing.
			if(allowHttp != null && allowHttp.booleanValue() == false)
			{
				System.out.println("Restricted for use from a local file system only.");
			}
		}
		
		return new SampledSearcher(directory, settings, rs, properties);
	}
}
