package com.lanbera.quest;

/**
 * A per-thread slot for an object that can be reused by the same thread.
 */
public class ReusableStorage
{
	private ThreadLocal slot = new ThreadLocal();

	public Object get()
	{
		return slot.get();
	}

	public void set(Object obj)
	{
		slot.set(obj);
	}

	public void close()
	{
		slot = null;
	}
}
