package com.teamcenter.fms.dlmgr.ui.controls;

import com.teamcenter.fms.dlmgr.Constants;
import com.teamcenter.fms.dlmgr.DownloadManagerInfo;
import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;
import com.teamcenter.fms.dlmgr.ui.FileXfrStatus;
import com.teamcenter.fms.dlmgr.ui.XfrState;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Implements buttons responsible for performing operations on all or selected
 * downloads.
 */
public class ToolbarButtons extends HBox
{
	// UI of the application
	private final DownloadManagerUI dmUI;
	// resource bundle for the application
	private final SafeResourceBundle rb;

	// opens the settings dialog
	private Button settingsButton;

	// dismisses selected or all downloads
	private Button dismissButton;

	// cancels selected or all downloads
	private Button cancelButton;

	// pauses selected or all downloads
	private Button pauseSelectedButton;

	// resumes selected or all downloads
	private Button resumeSelectedButton;

	// opens menu for help options
	private Menu helpButton;

	// hints for buttons
	// all action tooltips
	private Tooltip dismissAllTooltip = null;
	private Tooltip cancelAllTooltip = null;
	private Tooltip pauseAllTooltip = null;
	private Tooltip resumeAllTooltip = null;

	// select option tooltips
	private Tooltip dismissSelectedTooltip = null;
	private Tooltip cancelSelectedTooltip = null;
	private Tooltip pauseSelectedTooltip = null;
	private Tooltip resumeSelectedTooltip = null;

	/**
	 * Creates an instance of {@link ToolbarButtons} class.
	 * 
	 * @param dmUI
	 *            initialized user interface of the application
	 */
	public ToolbarButtons( DownloadManagerUI dmUI ) {
		// Ten pixels of spacing between buttons and four pixels of padding on every side; the
		// buttons are centred in the bar.
		super( 10 );
		this.dmUI = dmUI;
		rb = dmUI.getBundle();
		this.setAlignment( Pos.CENTER );
		this.setPadding( new Insets( 4, 4, 4, 4 ) );

		Image image = null;

		// setup and position the button
		settingsButton = new Button();
		// Every toolbar control, including the help MenuBar, shares this id, so one stylesheet
		// rule styles them all alike.
		settingsButton.setId( "toolbar-button" );
		// Resource paths resolve against the package of the DownloadManagerUI runtime class, not
		// this class, so the icons must sit beside that class.
		image = new Image( this.dmUI.getClass().getResourceAsStream( "images/settings_16.png" ) );
		settingsButton.setGraphic( new ImageView( image ) );
		Tooltip settingsTooltip = new Tooltip( rb.getString( "DMUI.allaction.tooltip.settings" ) );
		settingsButton.setTooltip( settingsTooltip );
		// register an event handler
		settingsButton.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public void handle( ActionEvent actionEvent ) {
				displaySettings();
			}
		} );

		// setup and position the button
		dismissButton = new Button();
		dismissButton.setId( "toolbar-button" );
		image = new Image( this.dmUI.getClass().getResourceAsStream( "images/close_all_completed_16.png" ) );
		dismissButton.setGraphic( new ImageView( image ) );
		// tooltips for the "all" and "selected" options
		dismissAllTooltip = new Tooltip( rb.getString( "DMUI.allaction.tooltip.dismiss" ) );
		// No tooltip is installed here. The hover handler below installs one of these two on each
		// mouse entry, so the hint matches the selection at the moment the pointer arrives.
		dismissSelectedTooltip = new Tooltip( rb.getString( "DMUI.selectedaction.tooltip.dismiss" ) );
		// register an event handler
		dismissButton.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public void handle( ActionEvent actionEvent ) {
				// With a selection, only the selected downloads are dismissed. With none, setState
				// asks for confirmation and applies the action to the whole list.
				setState( XfrState.DISMISS );
			}
		} );
		// check which option to be displayed on mouse hover
		dismissButton.setOnMouseEntered( new EventHandler< MouseEvent >() {
			@Override
			public void handle( MouseEvent mouseEvent ) {
				// change the hint depending on which of whether "all list"
				// or "selected from list" is to be applied
				dismissButton.setTooltip( ( dmUI.getSelected().isEmpty() ? dismissAllTooltip : dismissSelectedTooltip ) );
			}
		} );

		// setup and position the button
		cancelButton = new Button();
		cancelButton.setId( "toolbar-button" );
		image = new Image( this.dmUI.getClass().getResourceAsStream( "images/removea_all_16.png" ) );
		cancelButton.setGraphic( new ImageView( image ) );
		// tooltips for the "all" and "selected" options
		cancelAllTooltip = new Tooltip( rb.getString( "DMUI.allaction.tooltip.cancel" ) );
		cancelSelectedTooltip = new Tooltip( rb.getString( "DMUI.selectedaction.tooltip.cancel" ) );
		// register an event handler
		cancelButton.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public void handle( ActionEvent actionEvent ) {
				setState( XfrState.CANCEL );
			}
		} );
		// check which option to be displayed on mouse hover
		cancelButton.setOnMouseEntered( new EventHandler< MouseEvent >() {
			@Override
			public void handle( MouseEvent mouseEvent ) {
				// change the hint depending on which of whether "all list"
				// or "selected from list" is to be applied
				cancelButton.setTooltip( ( dmUI.getSelected().isEmpty() ? cancelAllTooltip : cancelSelectedTooltip ) );
			}
		} );

		// setup and position the button
		pauseSelectedButton = new Button();
		pauseSelectedButton.setId( "toolbar-button" );
		image = new Image( this.dmUI.getClass().getResourceAsStream( "images/pause_16.png" ) );
		pauseSelectedButton.setGraphic( new ImageView( image ) );
		// tooltips for the "all" and "selected" options
		pauseAllTooltip = new Tooltip( rb.getString( "DMUI.allaction.tooltip.pause" ) );
		pauseSelectedTooltip = new Tooltip( rb.getString( "DMUI.selectedaction.tooltip.pause" ) );
		// register an event handler
		pauseSelectedButton.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public void handle( ActionEvent actionEvent ) {
				// The same handler logic serves all four actions; only the target state differs.
				setState( XfrState.PAUSED );
			}
		} );
		// check which option to be displayed on mouse hover
		pauseSelectedButton.setOnMouseEntered( new EventHandler< MouseEvent >() {
			@Override
			public void handle( MouseEvent mouseEvent ) {
				// change the hint depending on which of whether "all list"
				// or "selected from list" is to be applied
				pauseSelectedButton.setTooltip( ( dmUI.getSelected().isEmpty() ? pauseAllTooltip : pauseSelectedTooltip ) );
			}
		} );

		// setup and position the button
		resumeSelectedButton = new Button();
		resumeSelectedButton.setId( "toolbar-button" );
		image = new Image( this.dmUI.getClass().getResourceAsStream( "images/run_16.png" ) );
		resumeSelectedButton.setGraphic( new ImageView( image ) );
		// tooltips for the "all" and "selected" options
		resumeAllTooltip = new Tooltip( rb.getString( "DMUI.allaction.tooltip.resume" ) );
		resumeSelectedTooltip = new Tooltip( rb.getString( "DMUI.selectedaction.tooltip.resume" ) );
		// register an event handler
		resumeSelectedButton.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public void handle( ActionEvent actionEvent ) {
				// Resuming is expressed as a change to ACTIVE; there is no separate resume state.
				setState( XfrState.ACTIVE );
			}
		} );
		// check which option to be displayed on mouse hover
		resumeSelectedButton.setOnMouseEntered( new EventHandler< MouseEvent >() {
			@Override
			public void handle( MouseEvent mouseEvent ) {
				// change the hint depending on which of whether "all list"
				// or "selected from list" is to be applied
				resumeSelectedButton.setTooltip( ( dmUI.getSelected().isEmpty() ? resumeAllTooltip : resumeSelectedTooltip ) );
			}
		} );

		// setup and position the button
		helpButton = new Menu();
		helpButton.setId( "toolbar-button" );
		image = new Image( this.dmUI.getClass().getResourceAsStream( "images/help_with_arrow_16.png" ) );
		helpButton.setGraphic( new ImageView( image ) );
		MenuItem content = new MenuItem( rb.getString( "DMUI.help.content" ) );
		content.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public void handle( ActionEvent event ) {
				// The help file is the help directory joined to a localized relative path. For
				// example, "/opt/help" and "en/index.html" give "/opt/help/en/index.html".
				File file = new File( Constants.populateHelpDir() + File.separator + rb.getString( "DMUI.help.path" ) );
				Desktop desktop = Desktop.getDesktop();
				try
				{
					desktop.browse( file.toURI() );
				}
				catch ( final IOException e )
				{
					// A failure to open the help file is only logged as a warning; the user sees
					// no dialog.
					DownloadManagerUI.DMUI_LOGGER.warn( e.getLocalizedMessage() );
				}
			}
		} );
		MenuItem about = new MenuItem( rb.getString( "DMUI.help.about" ) );
		about.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public void handle( ActionEvent event ) {
				// The owning window is looked up when the item is clicked, because this control
				// holds no stage reference.
				Stage stage = ( Stage ) getScene().getWindow();
				Dialogs.showInformationDialog( stage, rb.getString( "DMUI.help.about.text" ),
				                               rb.getString( "DMUI.main.app.name" ) + " " + DownloadManagerInfo.getVersion(),
				                               rb.getString( "DMUI.help.about" ) );
			}
		} );
		helpButton.getItems().addAll( content, about );
		// A Menu is not a Node, so it cannot be added to the HBox directly. It only appears once
		// it is wrapped in a MenuBar.
		MenuBar menuBar = new MenuBar();
		menuBar.setId( "toolbar-button" );
		menuBar.getMenus().add( helpButton );

		// The order of this array is the left-to-right order of the controls in the bar.
		this.getChildren().addAll( new Node[] { settingsButton, dismissButton, cancelButton, pauseSelectedButton,
		                           resumeSelectedButton, menuBar } );
	}

	/**
	 * Shows and/or hides the buttons depending on the state of the downloads.
	 * 
	 * @param showDismiss
	 *            indicates whether there are dismissible downloads
	 * @param showCancel
	 *            indicates whether there are cancelable downloads
	 * @param showPause
	 *            indicates whether there are pausable downloads
	 * @param showResume
	 *            indicates whether there are resumable downloads
	 */
	public void displayButtons( boolean showDismiss, boolean showCancel, boolean showPause, boolean showResume ) {
		// Only visibility changes. Hidden buttons stay managed by the HBox and keep their space,
		// so the remaining buttons do not shift.
		this.dismissButton.setVisible( showDismiss );
		this.cancelButton.setVisible( showCancel );
		this.pauseSelectedButton.setVisible( showPause );
		this.resumeSelectedButton.setVisible( showResume );
	}

	/**
	 * Displays the settings window.
	 */
	private void displaySettings()
	{
		// create the settings window which will display itself
		new SettingsWindow( dmUI );
	}

	/**
	 * Set state of the selected downloads depending on the command.
	 * 
	 * @param newState
	 *            new state to be set to selected downloads
	 */
	private void setState( XfrState newState )
	{
		// perform the following steps atomically
		// do not allow the state of the downloads list to be
		// modified while this step is being performed

		synchronized ( dmUI.listData )
		{
			ObservableList< FileXfrStatus > selections = dmUI.getSelected();
			// An empty selection means the action targets every download rather than none.
			if ( selections.isEmpty() ) {
				// no selection; apply action on entire list i.e. select "all"
				selections = dmUI.selectAll( newState );
				// selectAll returns only the downloads it picked for this state. If it returns
				// none, no dialog is shown and the loop below does nothing.
				if ( !selections.isEmpty() ) {
					// if applying to "all" list, so show warning dialog
					Stage stage = ( Stage ) settingsButton.getScene().getWindow();
					// The prompt is the localized confirmation text followed by a space and the
					// command name of the new state.
					Dialogs.DialogResponse response = Dialogs.showConfirmDialog( stage,
					                                                             rb.getString( "DMUI.dialog.confirm1" ) + " "
					                                                                     + newState.commandName,
					                                                             newState.commandName,
					                                                             rb.getString( "DMUI.dialog.type.confirmation" ) );
					// Any response other than an explicit YES clears the selection.
					if ( response != Dialogs.DialogResponse.YES )
					{
						// if user does not wish to continue, deselect all
						dmUI.deSelectAll();
					}
				}
			}
			// now perform the action as requested by user
			for ( final FileXfrStatus selection : selections )
			{
				// Downloads are addressed by transaction id, not by the status object itself.
				dmUI.changeState( selection.getTransactionId(), newState );
			}
			// de-select them
			dmUI.deSelectAll();
		}
	}
}
