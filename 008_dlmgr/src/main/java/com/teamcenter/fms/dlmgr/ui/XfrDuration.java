/*
 * A seconds count stored as a long property. Its toString shows only the largest non-zero unit
 * with a localized label, and shows blank for zero or negative values.
 */
package com.teamcenter.fms.dlmgr.ui;

import com.teamcenter.fms.dlmgr.SafeResourceBundle;

import javafx.beans.property.SimpleLongProperty;

public final class XfrDuration extends SimpleLongProperty
{
	String hour = null;
	String minute = null;
	String second = null;
	public XfrDuration(long seconds)
	{
		super(seconds);
		// The DownloadManagerUI instance and its bundle must exist before any duration is built.
		SafeResourceBundle rb = DownloadManagerUI.getInstance().getBundle();
		hour	= " " + rb.getString("DMUI.interval.hour");
		minute  = " " + rb.getString("DMUI.interval.minute");
		second 	= " " + rb.getString("DMUI.interval.second");
	}
	
	@Override
	public String toString()
	{
		long tempSize = this.get();
		String duration;
		if (tempSize > 0)
		{
			// Example: 3725 gives seconds 5, then 62 minutes leaves minutes 2, and hours is 1, so
			// the text is "1" plus the hour label. For 125 it is "2" plus the minute label.
			long seconds = tempSize % 60;
			tempSize /= 60;
			long minutes = tempSize % 60;
			long hours = tempSize / 60;
	        if (hours > 0)
	        	duration = Long.toString(hours) + hour;
	        else if (minutes > 0)
	        	duration = Long.toString(minutes) + minute;
	        else
	        	duration = Long.toString(seconds) + second;
		}
		else
		{
        	duration = "";
		}
        return duration;
	}
}
