package com.lanbera.quest;

import java.io.IOException;

import org.apache.lucene.store.Lock;

/**
 * A lock file of a FileStore.
 */
public class FileLock
{
	private final Lock lock;

	FileLock(Lock lock)
	{
		this.lock = lock;
	}

	/**
	 * Tries for up to waitMillis to take the lock; false if it is still held elsewhere.
	 */
	public boolean obtain(long waitMillis) throws IOException
	{
		return lock.obtain(waitMillis);
	}

	public void release() throws IOException
	{
		lock.release();
	}

	public String toString()
	{
		return lock.toString();
	}
}
