package com.teamcenter.fms.dlmgr.ui.view;

import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

/**
 * Field that narrows the views to the rows whose file name contains its text, ignoring case.
 * An empty field shows every row.
 */
public class SearchBox extends Region
{
	private final TextField textField = new TextField();

	public SearchBox( SafeResourceBundle rb )
	{
		setId( "search-box" );
		textField.setId( "search-field" );
		textField.setPromptText( rb.getString( "DMUI.search.prompt" ) );
		textField.textProperty().addListener( new ChangeListener<String>()
		{
			@Override
			public void changed( ObservableValue<? extends String> observable, String oldValue, String newValue )
			{
				DownloadManagerUI dmUI = DownloadManagerUI.getInstance();
				if ( dmUI != null )
				{
					dmUI.updateDisplay();
				}
			}
		} );
		getChildren().add( textField );
	}

	/**
	 * @return true if a row with this file name is to be shown
	 */
	public boolean filter( String fileName )
	{
		String text = textField.getText();
		if ( text == null || text.isEmpty() )
		{
			return true;
		}
		return fileName != null && fileName.toLowerCase().contains( text.toLowerCase() );
	}

	@Override
	protected void layoutChildren()
	{
		textField.resizeRelocate( 0, 0, getWidth(), getHeight() );
	}

	@Override
	protected double computePrefWidth( double height )
	{
		return textField.prefWidth( height );
	}

	@Override
	protected double computePrefHeight( double width )
	{
		return textField.prefHeight( width );
	}
}
