/*
 * Stand-in for the vendor's file-server utility com.teamcenter.fms.util.RuntimeChecker
 * (no published package): facts about the running platform.
 */
package com.teamcenter.fms.util;

public final class RuntimeChecker
{
    private RuntimeChecker()
    {
    }

    public static String getUserHome()
    {
        return System.getProperty("user.home");
    }

    public static boolean isMacOS()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
