/*
 * Exception carrying two messages: a technical English one from getMessage for logs, and a
 * localized explanation from getLocalizedMessage for users.
 */
package com.teamcenter.fms.dlmgr.api;

public class URLValidationException extends Exception
{
    private static final long serialVersionUID = 1L;
    private String localMessage;
    
    URLValidationException(String message, String localizedMessage)
    {
        super(message);
        this.localMessage=localizedMessage;
    }
    
    /**
     * Returns the separately supplied localized text instead of the default.
     */
    @Override
    public String getLocalizedMessage()
    {
        return this.localMessage;
    }
    
    URLValidationException(String message, String localizedMessage, Throwable cause)
    {
        super(message,cause);
        this.localMessage=localizedMessage;
    }
}
