package com.lanbera.quest;

import java.io.IOException;

/**
 * Runs doBody while holding a lock, waiting up to the given pause for the lock.
 */
public abstract class LockedTask
{
	private final FileLock lock;
	private final long pause;

	protected LockedTask(FileLock lock, long pause)
	{
		this.lock = lock;
		this.pause = pause;
	}

	public abstract Object doBody() throws IOException;

	public Object run() throws IOException
	{
		if(!lock.obtain(pause))
			throw new IOException("Lock obtain timed out: " + lock);
		try
		{
			return doBody();
		}
		finally
		{
			lock.release();
		}
	}
}
