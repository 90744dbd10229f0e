package com.teamcenter.fms.dlmgr.ui.controls;

import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * The grip in the lower right corner of an undecorated window. Dragging it resizes the stage,
 * never below the given minimum size; releasing it records the new view size.
 */
public class WindowResizeButton extends Region
{
	private double dragOffsetX = 0;
	private double dragOffsetY = 0;

	public WindowResizeButton( final Stage stage, final double stageMinimumWidth, final double stageMinimumHeight )
	{
		setId( "window-resize-button" );
		setPrefSize( 11, 11 );
		setCursor( Cursor.SE_RESIZE );
		setOnMousePressed( new EventHandler<MouseEvent>()
		{
			@Override
			public void handle( MouseEvent event )
			{
				// Distance from the pointer to the stage's lower right corner, kept while dragging.
				dragOffsetX = ( stage.getX() + stage.getWidth() ) - event.getScreenX();
				dragOffsetY = ( stage.getY() + stage.getHeight() ) - event.getScreenY();
				event.consume();
			}
		} );
		setOnMouseDragged( new EventHandler<MouseEvent>()
		{
			@Override
			public void handle( MouseEvent event )
			{
				double width = event.getScreenX() + dragOffsetX - stage.getX();
				double height = event.getScreenY() + dragOffsetY - stage.getY();
				stage.setWidth( Math.max( stageMinimumWidth, width ) );
				stage.setHeight( Math.max( stageMinimumHeight, height ) );
				event.consume();
			}
		} );
		setOnMouseReleased( new EventHandler<MouseEvent>()
		{
			@Override
			public void handle( MouseEvent event )
			{
				DownloadManagerUI dmUI = DownloadManagerUI.getInstance();
				if ( dmUI != null )
				{
					dmUI.updateViewSize();
				}
				event.consume();
			}
		} );
	}
}
