/*
 * Stand-in for the vendor's file utility com.teamcenter.fms.files.FileUtil
 * (no published package): rejects paths that climb out of their folder.
 */
package com.teamcenter.fms.files;

public final class FileUtil
{
    private FileUtil()
    {
    }

    /** @return false when any segment of the path is "..", true otherwise */
    public static boolean isValidPath(String path)
    {
        if (path == null)
            return false;
        String[] segments = path.split("[/\\\\]");
        for (String segment : segments) {
            if ("..".equals(segment))
                return false;
        }
        return true;
    }
}
