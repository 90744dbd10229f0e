package com.teamcenter.fms.dlmgr.ui.controls;

import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;

import java.awt.SystemTray;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Implements buttons on the user interface responsible for performing window
 * manipulation operations such as close and/or minimize.
 */
public class WindowButtons extends HBox
{
	/**
	 * Creates an instance of {@link WindowButtons} class.
	 * 
	 * @param stage
	 *            stage of the user interface needing these buttons
	 * @param dmUI
	 *            user interface of the application
	 */
	public WindowButtons( Stage stage, DownloadManagerUI dmUI ) {
		// Five pixels separate the window buttons, and they are centred vertically.
		super( 5 );
		SafeResourceBundle rb = dmUI.getBundle();
		this.setAlignment( Pos.CENTER );

		// load the images
		Image image = null;

		// setup and position the button
		Button minBtn = new Button();
		minBtn.setId( "window-min-max-close" );
		image = new Image( dmUI.getClass().getResourceAsStream( "images/minimize_22.png" ) );
		minBtn.setGraphic( new ImageView( image ) );
		Tooltip minTooltip = new Tooltip( rb.getString( "DMUI.windows.minimize" ) );
		minBtn.setTooltip( minTooltip );
		// register an event handler
		minBtn.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public void handle( ActionEvent actionEvent ) {
				// The stage from the constructor is only iconified; downloads keep running.
				stage.setIconified( true );
			}
		} );

		// setup and position the button
		Button bubbleBtn = new Button();
		bubbleBtn.setId( "window-min-max-close" );
		image = new Image( dmUI.getClass().getResourceAsStream( "images/tile_22.png" ) );
		bubbleBtn.setGraphic( new ImageView( image ) );
		Tooltip bubbleTooltip = new Tooltip( rb.getString( "DMUI.windows.showtile" ) );
		bubbleBtn.setTooltip( bubbleTooltip );
		// register an event handler
		bubbleBtn.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public void handle( ActionEvent actionEvent ) {
				dmUI.selectBubbleWindow();
			}
		} );

		// setup and position the button
		final Button closeBtn = new Button();
		closeBtn.setId( "window-min-max-close" );
		image = new Image( dmUI.getClass().getResourceAsStream( "images/close_22.png" ) );
		closeBtn.setGraphic( new ImageView( image ) );
		Tooltip closeTooltip = new Tooltip();
		// The tooltip text is fixed at construction, according to whether a system tray exists on
		// this platform.
		closeTooltip.setText( rb.getString( SystemTray.isSupported() ? "DMUI.windows.close.tooltip"
		                                                             : "DMUI.windows.close.notooltip" ) );
		closeBtn.setTooltip( closeTooltip );
		// register an event handler
		closeBtn.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public void handle( ActionEvent actionEvent ) {
				// hide the window if possible; otherwise prompt for exit
				if ( !dmUI.hideWindow() )
				{
					// This local shadows the stage parameter. The exit dialog is owned by
					// whichever window holds the close button when it is clicked.
					Stage stage = ( Stage ) closeBtn.getScene().getWindow();
					Dialogs.DialogResponse response = Dialogs.showConfirmDialog( stage, rb.getString( "DMUI.dialog.exit" ),
					                                                             rb.getString( "DMUI.dialog.exit.banner" ),
					                                                             rb.getString( "DMUI.dialog.type.confirmation" ) );
					// Only an explicit YES shuts everything down; any other response leaves the
					// application running.
					if ( response == Dialogs.DialogResponse.YES )
					{
						// dispose the resources before closure
						dmUI.shutdownAll();
					}
				}
			}
		} );

		// The array order gives the left-to-right order: minimize, tile, close.
		this.getChildren().addAll( new Node[] { minBtn, bubbleBtn, closeBtn } );
	}
}
