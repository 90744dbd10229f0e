/*
 * Exception for content-handling configuration errors; both constructors pass straight through to
 * AnalyzerConfigException, with or without a message.
 */
package com.lanbera.quest.content;

import com.lanbera.quest.AnalyzerConfigException;

public class ContentException extends AnalyzerConfigException{
    
    /**
     * Creates new <code>ContentException</code> without detail message.
     */
    public ContentException() {
    	super();
    	}

    public ContentException(String msg) {
        super(msg);
    	}
    }
