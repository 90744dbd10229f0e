package com.teamcenter.fms.dlmgr.ui.controls;

import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;
import com.teamcenter.fms.dlmgr.ui.view.SummaryLine;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Screen;

/**
 * This is the scene for the bubble summary.  We provide a small bubble that can be placed on the desktop
 * that summarizes the transfers.
 */
public class BubbleWindow extends Scene 
{
	/**
	 * For dragging the bubble, keep track of the mouse drag coordinates.  These values are always valid after the first
	 * mouse button is pressed on the bubble list button bar.
	 */
	private double mouseDragOffsetX = 0;
	private double mouseDragOffsetY = 0; 
	
	/**
	 * For initializing the bubble pop up coordinates to 30,30 pixels from the side and bottom of the screen.
	 */
	private double bubbleX = 0;
	private double bubbleY = 0;
	private boolean coordinatesAreSet = false;

	private static final double EDGE_PADDING = 30.0;

	public BubbleWindow( SummaryLine.BubbleSummaryLine bubbleSummary ) 
	{
		super( new BorderPane() );
				
		BorderPane borderPane = (BorderPane) this.getRoot();
		
		/**
		 * This bubble list supports moving the bubble around rather than using the whole window bar to do this.
		 */
		BubbleToolbar bubbleToolbar = new BubbleToolbar();
		
		bubbleToolbar.setId( "mainToolBar" );
		// Equal pref, min and max pin the bar at 20 pixels high.
		bubbleToolbar.setPrefHeight( 20 );
		bubbleToolbar.setMinHeight( 20 );
		bubbleToolbar.setMaxHeight( 20 );
				
		bubbleToolbar.setOnMousePressed( new EventHandler<MouseEvent>() 
		{
	        @Override
	        public void handle( MouseEvent event ) 
	        {
	            // The press point's position inside the scene, kept so the drag can hold that
	            // point under the cursor.
	            mouseDragOffsetX = event.getSceneX();
	            mouseDragOffsetY = event.getSceneY();
	        }
	    } );
		
	    bubbleToolbar.setOnMouseDragged( new EventHandler<MouseEvent>() 
	    {
	        @Override
	        public void handle( MouseEvent event ) 
	        {
	            // Pressed at scene (12, 5) and dragged to screen (500, 300), the window moves to
	            // (488, 295).
	            getWindow().setX(  event.getScreenX() - mouseDragOffsetX );
	            getWindow().setY(  event.getScreenY() - mouseDragOffsetY );
	        }
	    } );
		
		borderPane.setTop( bubbleToolbar );
		borderPane.setCenter( bubbleSummary );	
	}
	
	/**
	 * Get the minimum x,y coordinates that provide a window with its lower right corner EDGE_PADDING from the bottom edge
	 * and EDGE_PADDING from the right side 
	 */
	private void  initializeBubbleWindowPopupCoordinates()
	{
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		// Uses the scene's current size, so this must run after the scene has been sized. Visual
		// bounds at x 0 and 1920 wide with a 300-wide scene give x = 1920 - 300 - 30 = 1590.
		bubbleX = primaryScreenBounds.getMinX() + primaryScreenBounds.getWidth() - getWidth() - EDGE_PADDING;
		bubbleY = primaryScreenBounds.getMinY() + primaryScreenBounds.getHeight() - getHeight() - EDGE_PADDING;
		coordinatesAreSet = true;
	}
	
	public double getBubbleX()
	{
		// Computed on the first request and cached; later screen or size changes do not alter the
		// result.
		if (! coordinatesAreSet )
		{
			initializeBubbleWindowPopupCoordinates();
		}
		return bubbleX;
	}
	
	public double getBubbleY()
	{
		if (! coordinatesAreSet )
		{
			initializeBubbleWindowPopupCoordinates();
		}
		return bubbleY;
	}
	
	/**
	 *This is the tool bar to move the bubble around the screen plus a button to hide or show the main window.
	 */
	static private final class BubbleToolbar extends HBox
	{
		private Button homeButton;
		private DownloadManagerUI dmUI = null;
		
		/**
		 * Constructor for Slim Tool bar to appear on the top of each bubble.
		 */
		public BubbleToolbar() 
		{
			super( 10.0 );
			this.setAlignment( Pos.CENTER_LEFT );
			this.setPadding(new Insets(4.0, 4.0, 
						                         4.0, 4.0) );
			dmUI = DownloadManagerUI.getInstance();

			homeButton = new Button();
			homeButton.setId( "toolbar-button" );
			Image image = new Image( dmUI.getClass().getResourceAsStream( "images/restore_22.png" ) );
			homeButton.setGraphic( new ImageView( image ) );
			
			Tooltip homeTooltip = new Tooltip( dmUI.getBundle().getString("DMUI.windows.showmain" ) );
			homeButton.setTooltip( homeTooltip );
			 
			homeButton.setOnAction( new EventHandler<ActionEvent>() 
			{
			    @Override
			    public void handle( ActionEvent actionEvent ) 
			    {
			    	dmUI.unSelectBubbleWindow();
		       }
		    });

				
			this.getChildren().addAll( homeButton );		
		}
	}
	
}
