/*
 * Stand-in for the vendor's file-server exception com.teamcenter.fms.servercache.FSCException
 * (no published package): an error code plus the text shown to the user.
 */
package com.teamcenter.fms.servercache;

public class FSCException extends Exception
{
    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public FSCException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public FSCException(int errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getLocalizedMessage()
    {
        return "FSC error " + errorCode + ": " + getMessage();
    }
}
