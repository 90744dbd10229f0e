/*
 * Stand-in for the vendor's file-server helper com.teamcenter.fms.config.MetaFileHelper
 * (no published package): the time stamp written into upload metadata.
 */
package com.teamcenter.fms.config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class MetaFileHelper
{
    private MetaFileHelper()
    {
    }

    public static String getDateStringForNow()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
