package com.teamcenter.fms.dlmgr.ui.view;

import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;
import com.teamcenter.fms.dlmgr.ui.FileXfrStatus;
import com.teamcenter.fms.dlmgr.ui.XfrState;
import com.teamcenter.fms.dlmgr.ui.XfrStatus;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

/**
 * Counts the transfers by category (all, in progress, complete, failed). The activity line in
 * the main window shows the counts as buttons that choose which rows the views show; the bubble
 * line shows the same counts as text.
 */
public class SummaryLine
{
	private enum Category
	{
		ALL, ACTIVE, COMPLETE, ERROR
	}

	private final DownloadManagerUI dmUI;
	private final SafeResourceBundle rb;
	private Category selected = Category.ALL;
	private final ActivitySummaryLine activitySummaryLine;
	private final BubbleSummaryLine bubbleSummaryLine;

	public SummaryLine( DownloadManagerUI dmUI )
	{
		this.dmUI = dmUI;
		this.rb = dmUI.getBundle();
		activitySummaryLine = new ActivitySummaryLine();
		bubbleSummaryLine = new BubbleSummaryLine();
		updateLabels();
	}

	public BubbleSummaryLine getBubbleSummaryLine()
	{
		return bubbleSummaryLine;
	}

	public ActivitySummaryLine getActivitySummaryLine()
	{
		return activitySummaryLine;
	}

	private static Category categoryOf( XfrState state )
	{
		switch ( state )
		{
			case COMPLETE:
				return Category.COMPLETE;
			case ERROR:
			case ERRORRETRYABLE:
			case UNKNOWN:
				return Category.ERROR;
			default:
				return Category.ACTIVE;
		}
	}

	/**
	 * @return true if a row in this status belongs to the chosen category
	 */
	public boolean filter( XfrStatus status )
	{
		return selected == Category.ALL || ( status != null && categoryOf( status.getState() ) == selected );
	}

	/**
	 * Recounts the rows of the UI's list and shows the counts.
	 */
	public void updateLabels()
	{
		int[] counts = new int[Category.values().length];
		synchronized ( dmUI.listData )
		{
			for ( FileXfrStatus fSE : dmUI.listData )
			{
				counts[Category.ALL.ordinal()]++;
				counts[categoryOf( fSE.getState() ).ordinal()]++;
			}
		}
		activitySummaryLine.show( counts );
		bubbleSummaryLine.show( counts );
	}

	private String labelOf( Category category )
	{
		switch ( category )
		{
			case ACTIVE:
				return rb.getString( "DMUI.summary.active" );
			case COMPLETE:
				return rb.getString( "DMUI.summary.complete" );
			case ERROR:
				return rb.getString( "DMUI.summary.error" );
			default:
				return rb.getString( "DMUI.summary.all" );
		}
	}

	/**
	 * One toggle button per category; the pressed one filters the views.
	 */
	public final class ActivitySummaryLine extends HBox
	{
		private final ToggleButton[] buttons = new ToggleButton[Category.values().length];

		private ActivitySummaryLine()
		{
			super( 10 );
			setId( "activity-summary" );
			ToggleGroup group = new ToggleGroup();
			for ( final Category category : Category.values() )
			{
				final ToggleButton button = new ToggleButton();
				button.setId( "summary-button" );
				button.setToggleGroup( group );
				button.setSelected( category == selected );
				button.setOnAction( new EventHandler<ActionEvent>()
				{
					@Override
					public void handle( ActionEvent event )
					{
						// A pressed button stays pressed: pressing it again keeps its category.
						button.setSelected( true );
						selected = category;
						dmUI.updateDisplay();
					}
				} );
				buttons[category.ordinal()] = button;
				getChildren().add( button );
			}
		}

		private void show( int[] counts )
		{
			for ( Category category : Category.values() )
			{
				buttons[category.ordinal()].setText( labelOf( category ) + " (" + counts[category.ordinal()] + ")" );
			}
		}
	}

	/**
	 * The counts as one line of text for the bubble window.
	 */
	public final class BubbleSummaryLine extends HBox
	{
		private final Label text = new Label();

		private BubbleSummaryLine()
		{
			super( 10 );
			setId( "bubble-summary" );
			text.setId( "bubble-summary-text" );
			getChildren().add( text );
		}

		private void show( int[] counts )
		{
			StringBuilder line = new StringBuilder();
			for ( Category category : Category.values() )
			{
				if ( category == Category.ALL )
				{
					continue;
				}
				if ( line.length() > 0 )
				{
					line.append( "   " );
				}
				line.append( labelOf( category ) ).append( ": " ).append( counts[category.ordinal()] );
			}
			text.setText( line.toString() );
		}
	}
}
