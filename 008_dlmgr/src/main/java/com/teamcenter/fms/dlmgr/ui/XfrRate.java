/*
 * Holds bytes per second from milliseconds elapsed. For example, 5,000,000 bytes over 2,500 gives
 * 2,000,000, shown with XfrSize formatting plus "/s".
 */
package com.teamcenter.fms.dlmgr.ui;

public final class XfrRate extends XfrSize
{
	public XfrRate(long bytesTransferred, long elapsedTime)
	{
		super(elapsedTime > 0? (bytesTransferred * 1000L) / elapsedTime: 0);
	}

	@Override
	public String toString()
	{
		return super.toString() + "/s";
	}
}
