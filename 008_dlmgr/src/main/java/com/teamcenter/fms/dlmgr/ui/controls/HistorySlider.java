/*
 * A slider that holds a history duration on a 0–100 scale with three units: positions 0–59 are
 * minutes, 60–82 are 1–23 hours and 83–100 are 1–18 days. setValue converts milliseconds to a
 * position, toString labels that position with a localized unit, and historyMillis converts it
 * back.
 */
package com.teamcenter.fms.dlmgr.ui.controls;

import com.teamcenter.fms.dlmgr.SafeResourceBundle;

import javafx.scene.control.Slider;

public class HistorySlider extends Slider 
{
	private String minuteTag = null;
	private String hourTag = null;
	private String dayTag = null;
	
	HistorySlider( long value, SafeResourceBundle rb )
	{
		// The initial value 1.0 is replaced at once by setValue below, which takes the long
		// overload and applies the mapping.
		super( 0.0, 100.0, 1.0);
		
		minuteTag = " " + rb.getString( "DMUI.settings.history.minutes" );
		hourTag = " " + rb.getString( "DMUI.settings.history.hours" );
		dayTag = " " + rb.getString( "DMUI.settings.history.days" );
		
		setValue( value );
	}
	
	/**
	 * Maps milliseconds onto the slider scale: 0-59 are minutes, 60-82 are 1-23 hours, 83 and up are days.
	 */
	public void setValue( long value )
	{
		// Integer division truncates. For example, 5,400,000 ms is 90 minutes, which becomes 1
		// hour and position 60, so historyMillis then returns 3,600,000 ms. Likewise 3 days, or
		// 4,320 minutes, gives 72 hours, and 72/24 + 82 = 85.
		int intValue = (int) ( value / 60000);
		if ( intValue > 59 )
		{
			intValue = intValue/60;
			if (intValue < 24 )
			{
				intValue += 59;
			}
			else
			{
				intValue = intValue/24 + 82;
			}
		}
		super.setValue( intValue );
	}
	
	@Override
	public String toString()
	{
		String result = null;
		
		Number sliderValue =  getValue();
		
		if ( sliderValue.intValue() < 60 )
		{
			result =  Integer.toString( sliderValue.intValue() ) +  minuteTag;
		}
		else if ( sliderValue.intValue() < 83 )
		{
			result = Integer.toString( sliderValue.intValue() - 59 ) + hourTag;
		}
		else
		{	
			result = Integer.toString( sliderValue.intValue() - 82 ) + dayTag;
		}
		return result;
	}
	
	public long historyMillis()
	{
		long milliseconds = 60000;
		Number sliderValue =  getValue();
		
		if ( sliderValue.intValue() < 60 )
		{
			milliseconds = milliseconds * sliderValue.intValue();
		}
		else if ( sliderValue.intValue() < 83 )
		{
			milliseconds = milliseconds * ( sliderValue.intValue() - 59 ) * 60;
		}
		else
		{	
			milliseconds = milliseconds * ( sliderValue.intValue() - 82 ) * 60 * 24;
		}
		return milliseconds;
	}

}
