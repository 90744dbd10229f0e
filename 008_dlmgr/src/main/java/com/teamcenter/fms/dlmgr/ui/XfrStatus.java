/*
 * Holds the id, direction, state and error reason of one transfer. The error-reason property is
 * created on first access.
 */
package com.teamcenter.fms.dlmgr.ui;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class XfrStatus {

	private String 			xfrID;
	private XfrDirection 	xfrDirection;
	private XfrState 		xfrState;
	private StringProperty 	xfrErrorReason = null;
    	
	public XfrStatus (String id, XfrDirection dir, XfrState state)
	{
		xfrID = id;
		xfrDirection = dir;
		xfrState = state;
	}

	/**
	 * Shares the old status's error-reason property object instead of copying its text, so
	 * bindings to it stay valid across state changes.
	 */
	public XfrStatus (XfrStatus oldStatus, XfrState state)
	{
		this.xfrID = oldStatus.xfrID;
		this.xfrDirection = oldStatus.xfrDirection;
		this.xfrErrorReason = oldStatus.xfrErrorReason;
		this.xfrState = state;
	}

	public void setID (String id)
	{
		xfrID = id;
	}

	public void setDirection (XfrDirection dir)
	{
		xfrDirection = dir;
	}

	public void setState (XfrState state)
	{
		xfrState = state;
	}
	
	public String getID ()
	{
		return xfrID;
	}
	
	public XfrDirection getDirection ()
	{
		return xfrDirection;
	}

	public XfrState getState ()
	{
		return xfrState;
	}

	/**
	 * Creates the property on first use, so the reason reads null until it is set.
	 */
	public StringProperty errorReasonProperty()
	{
		if (xfrErrorReason == null)
		{
			xfrErrorReason = new SimpleStringProperty();
		}
		return xfrErrorReason;
	}

	public final void setErrorReason(String value)
	{
		errorReasonProperty().setValue(value);
	}

	public final synchronized String getErrorReason()
	{
		return errorReasonProperty().get();
	}
}
