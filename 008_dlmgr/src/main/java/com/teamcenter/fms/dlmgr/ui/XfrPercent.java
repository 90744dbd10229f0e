/*
 * Holds a whole-number percent of bytes over size, truncated, and 0 when the size is not positive.
 * For example, 333 of 1000 gives 33.
 */
package com.teamcenter.fms.dlmgr.ui;

import javafx.beans.property.SimpleLongProperty;

public final class XfrPercent extends SimpleLongProperty
{
	public XfrPercent(long bytesTransferred, long fileSize)
	{
		super (fileSize > 0? (bytesTransferred * 100) / fileSize: 0);
	}
	
	@Override
	public String toString()
	{
		return Long.toString(get()) + '%';
	}
}
