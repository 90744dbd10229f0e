package com.lanbera.quest;

/**
 * A field as an analyzer sees it.
 */
public interface Fieldable
{
	public boolean isTokenized();
}
