/*
 * Stand-in for the vendor's file utility com.teamcenter.fms.files.FmsStat
 * (no published package): the host name of this machine.
 */
package com.teamcenter.fms.files;

import java.net.InetAddress;

public final class FmsStat
{
    private FmsStat()
    {
    }

    public static String getMachineName()
    {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            String name = System.getenv("HOSTNAME");
            return name == null || name.length() == 0 ? "localhost" : name;
        }
    }
}
