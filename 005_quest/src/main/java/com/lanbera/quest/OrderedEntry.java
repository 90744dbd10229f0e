package com.lanbera.quest;

import java.util.Map;

/**
 * An entry of an OrderedMap, linked to the entries added before and after it.
 */
class OrderedEntry implements Map.Entry
{
	private final Object key;
	private Object value;
	OrderedEntry next;
	OrderedEntry previous;

	OrderedEntry(Object key, Object value)
	{
		this.key = key;
		this.value = value;
	}

	public Object getKey()
	{
		return key;
	}

	public Object getValue()
	{
		return value;
	}

	public Object setValue(Object value)
	{
		Object old = this.value;
		this.value = value;
		return old;
	}

	public boolean equals(Object o)
	{
		if(!(o instanceof Map.Entry))
			return false;
		Map.Entry e = (Map.Entry)o;
		return (key == null ? e.getKey() == null : key.equals(e.getKey()))
			&& (value == null ? e.getValue() == null : value.equals(e.getValue()));
	}

	public int hashCode()
	{
		return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
	}

	public String toString()
	{
		return key + "=" + value;
	}
}
