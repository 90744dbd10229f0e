package com.lanbera.quest.store;

import com.lanbera.quest.FileStore;

/**
 * Makes the FileStore for an index path named in the search settings.
 */
public interface DirectoryFactory
{
	public FileStore getDirectory(String path, boolean create);
}
