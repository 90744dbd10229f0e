package com.lanbera.quest.store;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a resource, such as a parameter file, by the name the settings give.
 */
public interface StreamFactory
{
	public InputStream getStream(String name) throws IOException;
}
