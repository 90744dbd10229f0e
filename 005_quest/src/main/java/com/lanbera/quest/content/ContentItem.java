/*
 * A named piece of content with a byte size; SessionMonitor reads both values.
 */
package com.lanbera.quest.content;

public interface ContentItem
	{
	String getName();
	long getSize();
	}
