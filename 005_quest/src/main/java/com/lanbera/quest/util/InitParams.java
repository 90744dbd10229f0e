package com.lanbera.quest.util;

import java.util.Enumeration;

/**
 * Named string parameters for initializing an analysis component.
 */
public interface InitParams
{
	/** The value of the parameter, or null when it is not set. */
	public String getParam(String name);

	/** The names of the parameters. */
	public Enumeration keys();
}
