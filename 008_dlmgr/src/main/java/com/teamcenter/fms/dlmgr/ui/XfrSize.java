/*
 * A byte count stored as a long property, shown with a binary unit suffix.
 */
package com.teamcenter.fms.dlmgr.ui;

import javafx.beans.property.SimpleLongProperty;

public class XfrSize extends SimpleLongProperty
{
	// constructor
	public XfrSize(long fileSize)
	{
		super(fileSize);
	}
	
	@Override
	public String toString()
	{
		String[] suffix = {" B", " KB", " MB", " GB", " TB", " PB", " EB"};
		long tempSize = this.get();
		if (tempSize < 0)
		{
			// A negative size, used for an unknown size, is shown as blank.
			return "";
		}
		int i = 0;
		// Example: 1,572,864 is shifted right twice, giving i=2, and 1,572,864/1,048,576 = 1.5
		// gives "1.5 MB". Units stop at EB.
		while (tempSize >= 1024 && i < (suffix.length - 1))
		{
			tempSize >>= 10;
			i++;
		}
		String floatString = Double.toString((double) this.get() / (1L << (i * 10)));
		// Plain bytes show no decimals. Larger units keep one digit after the point, truncated
		// rather than rounded.
		return floatString.substring(0, floatString.indexOf('.') + (i == 0? 0: 2)) + suffix[i];
	}
}
