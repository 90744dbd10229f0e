package com.lanbera.quest;

import java.io.IOException;

/**
 * Content handler for one kind of resource. HandlerRegistry creates a fresh instance per file
 * from the class named in the parsers table; process reads the resource from the context, adds
 * its fields and calls the context's finish.
 */
public interface ResourceProcessor
{
	void process (ParseContext context) throws IOException, IndexException ;
}
