package com.teamcenter.fms.dlmgr.ui.controls;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A whole-number field with up and down buttons, held to min..max. The action handler runs
 * whenever the value changes.
 */
public class NumberSpinner extends HBox
{
	private final int min;
	private final int max;
	private int value;
	private final TextField field = new TextField();
	private EventHandler<ActionEvent> onAction = null;

	public NumberSpinner( int min, int max )
	{
		this.min = min;
		this.max = max;
		this.value = min;
		setId( "number-spinner" );
		field.setText( Integer.toString( value ) );
		field.setPrefColumnCount( 3 );
		field.setMinWidth( 36 );
		HBox.setHgrow( field, Priority.ALWAYS );

		Button up = new Button( "+" );
		up.setId( "spinner-button" );
		up.setOnAction( new EventHandler<ActionEvent>()
		{
			@Override
			public void handle( ActionEvent event )
			{
				change( value + 1 );
			}
		} );
		Button down = new Button( "-" );
		down.setId( "spinner-button" );
		down.setOnAction( new EventHandler<ActionEvent>()
		{
			@Override
			public void handle( ActionEvent event )
			{
				change( value - 1 );
			}
		} );
		// Enter or leaving the field takes the typed number; anything else restores the value.
		field.setOnAction( new EventHandler<ActionEvent>()
		{
			@Override
			public void handle( ActionEvent event )
			{
				takeText();
			}
		} );
		field.focusedProperty().addListener( new ChangeListener<Boolean>()
		{
			@Override
			public void changed( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue )
			{
				if ( !newValue )
				{
					takeText();
				}
			}
		} );
		getChildren().addAll( field, up, down );
	}

	private void takeText()
	{
		try
		{
			change( Integer.parseInt( field.getText().trim() ) );
		}
		catch ( NumberFormatException nfe )
		{
			field.setText( Integer.toString( value ) );
		}
	}

	private void change( int newValue )
	{
		int oldValue = value;
		setValue( newValue );
		if ( value != oldValue && onAction != null )
		{
			onAction.handle( new ActionEvent( this, null ) );
		}
	}

	/**
	 * Sets the value, held to the spinner's range.
	 */
	public void setValue( int newValue )
	{
		value = Math.max( min, Math.min( max, newValue ) );
		field.setText( Integer.toString( value ) );
	}

	public Integer getValue()
	{
		return Integer.valueOf( value );
	}

	public void setOnAction( EventHandler<ActionEvent> handler )
	{
		onAction = handler;
	}
}
