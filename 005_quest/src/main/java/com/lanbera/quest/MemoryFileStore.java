package com.lanbera.quest;

import org.apache.lucene.store.RAMDirectory;

/**
 * A FileStore held in memory.
 */
public class MemoryFileStore extends FileStore
{
	public MemoryFileStore()
	{
		super(new RAMDirectory(), "memory");
	}
}
