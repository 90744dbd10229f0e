/*
 * Stand-in for the vendor's file-server utility com.teamcenter.fms.util.ExceptionCauseFinder
 * (no published package): text descriptions of exceptions.
 */
package com.teamcenter.fms.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionCauseFinder
{
    private ExceptionCauseFinder()
    {
    }

    /** Describes the innermost cause, e.g. "java.io.IOException: disk full". */
    public static String describeCause(Throwable t)
    {
        if (t == null)
            return "";
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause)
            cause = cause.getCause();
        return describeThrowable(cause);
    }

    public static String describeThrowable(Throwable t)
    {
        if (t == null)
            return "";
        String message = t.getLocalizedMessage();
        return message == null ? t.getClass().getName() : t.getClass().getName() + ": " + message;
    }

    public static String getStackTraceAsString(Throwable t)
    {
        if (t == null)
            return "";
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
