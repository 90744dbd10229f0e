/*
 * Builds the row of per-transfer action buttons shown beside each file in the summary window, and
 * rebuilds which buttons appear each time setState is called with a new transfer status. The
 * constructor creates six buttons once, each with an icon and a localized tooltip. setState stores
 * the transfer id as this box's node id, and every handler reads that id back through getId(),
 * either to tell DownloadManagerUI which transfer to change or to look up the file path in
 * FileXfrStatus. Opening a file or its folder is handed to a short-lived thread that calls the
 * desktop's default handler.
 */
package com.teamcenter.fms.dlmgr.ui.controls;

import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;
import com.teamcenter.fms.dlmgr.ui.FileXfrStatus;
import com.teamcenter.fms.dlmgr.ui.XfrState;
import com.teamcenter.fms.dlmgr.ui.XfrStatus;
import com.teamcenter.fms.util.ExceptionCauseFinder;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * This class implements the containers of action buttons for the individual outstanding file items in the summary window.
 * The buttons shown are reassigned whenever the state of the file transfer changes.
 */
public class ActionButtons extends HBox 
{
	/**
	 * UI singleton that supplies the resource bundle, the class used to resolve icon paths and the
	 * target of every changeState call.
	 */
	private DownloadManagerUI dmUI = null;
		
	private Button openFolderButton
		= new Button();
	
	private Button openFileButton
		= new Button();
	
	private Button pauseButton 
		= new Button();
	
	private Button dismissButton
		= new Button();
	
	private Button cancelButton
		= new Button();
	
	private Button activateButton
		= new Button();

	/**
	 * Constructor for Summary Action Buttons.
	 */
	public ActionButtons() 
	{
		// 4.0 is the horizontal spacing between buttons.
		super( 4.0 );
		
		dmUI = DownloadManagerUI.getInstance();
		SafeResourceBundle rb = dmUI.getBundle();
		
		Image image = null;
		this.setAlignment( Pos.CENTER );
		
		openFolderButton.setId( "action-button" );
		image = loadImage( "images/in_folder_22_B.png" );
		openFolderButton.setGraphic( new ImageView( image ) );
		Tooltip folderTooltip = new Tooltip( rb.getString( "DMUI.action.tooltip.folder" ) );
		openFolderButton.setTooltip( folderTooltip );
		 
		// The folder button stays visible throughout; the other buttons start hidden, and setState
		// later sets their visibility and their place in the row together.
		openFolderButton.setVisible( true );
		openFolderButton.setOnAction( new EventHandler<ActionEvent>() 
		{
		    @Override
		    public void handle( ActionEvent actionEvent ) 
		    {
					handleOpenFolder( openFolderButton );
	       }
	    });
		
		openFileButton.setId( "action-button" );
		image = loadImage( "images/open_22.png" );
		openFileButton.setGraphic( new ImageView( image ) );
		Tooltip fileTooltip = new Tooltip( rb.getString( "DMUI.action.tooltip.file" ) );
		openFileButton.setTooltip( fileTooltip );
		 
		openFileButton.setVisible( false );
		openFileButton.setOnAction( new EventHandler<ActionEvent>() 
		{
		    @Override
		    public void handle( ActionEvent actionEvent ) 
		    {
		    	handleOpenFile( openFileButton );
	       }
		} );
		
		pauseButton.setId( "action-button" );
		image = loadImage( "images/pause_22.png" );
		pauseButton.setGraphic( new ImageView( image ) );
		Tooltip pauseTooltip = new Tooltip( rb.getString( "DMUI.action.tooltip.pause" ) );
		pauseButton.setTooltip( pauseTooltip );
		 
		pauseButton.setVisible( false );
		pauseButton.setOnAction( new EventHandler<ActionEvent>() 
		{
		    @Override
		    public void handle( ActionEvent actionEvent ) 
		    {
		     // getId() here resolves to the enclosing ActionButtons, not the handler, so it yields
		     // the transfer id last passed to setState.
		     dmUI.changeState(getId(), XfrState.PAUSED );
	       }
		} );
		
		dismissButton.setId( "action-button" );
		image = loadImage( "images/close_completed_22.png" );
		dismissButton.setGraphic( new ImageView( image ) );
		Tooltip dismissTooltip = new Tooltip( dmUI.getBundle().getString( "DMUI.action.tooltip.dismiss" ) );
		dismissButton.setTooltip( dismissTooltip );
		 
		dismissButton.setVisible( false );
		dismissButton.setOnAction( new EventHandler<ActionEvent>() 
		{
		    @Override
		    public void handle( ActionEvent actionEvent ) 
		    {
		     dmUI.changeState(getId(), XfrState.DISMISS );
	       }
		} );
		
		cancelButton.setId( "action-button" );
		image = loadImage( "images/cancel_22.png" );
		cancelButton.setGraphic( new ImageView( image ) );
		Tooltip cancelTooltip = new Tooltip( rb.getString( "DMUI.action.tooltip.cancel" ) );
		cancelButton.setTooltip( cancelTooltip );
		 
		cancelButton.setVisible( false );
		cancelButton.setOnAction( new EventHandler<ActionEvent>() 
		{
		    @Override
		    public void handle( ActionEvent actionEvent ) 
		    {
		     dmUI.changeState(getId(), XfrState.CANCEL );
	       }
		} );
		
		activateButton.setId( "action-button" );
		image = loadImage( "images/run_22.png" );
		activateButton.setGraphic( new ImageView( image ) );
		Tooltip retryTooltip = new Tooltip( rb.getString( "DMUI.action.tooltip.retry" ) );
		activateButton.setTooltip( retryTooltip );
		 
		activateButton.setVisible( false );
		activateButton.setOnAction( new EventHandler<ActionEvent>() 
		{
		    @Override
		    public void handle( ActionEvent actionEvent ) 
		    {
		     // The activate button doubles as retry, as its tooltip key shows.
		     dmUI.changeState(getId(), XfrState.ACTIVE );
	       }
		} );
	}

	/**
	 * Access the Download Manager summary button as described by the download state.
	 */
	public void setState( XfrStatus xfrStatus, String id ) 
	{
		ObservableList<Node> children = this.getChildren();
		
		this.setId( id );
		// Removing all six buttons first makes each call start from an empty row, so repeated
		// calls never add a node twice, which a JavaFX children list rejects. The order of the add
		// calls below fixes the left-to-right order: folder, open file, pause, activate, dismiss,
		// cancel.
		children.removeAll( pauseButton, dismissButton, cancelButton, activateButton, openFolderButton, openFileButton );
		children.add( openFolderButton );
		
		XfrState xfrState = xfrStatus.getState();
				
		// Opening the file is offered only once the transfer is COMPLETE. Each of the other
		// buttons appears whenever XfrState allows moving from the current state to the state that
		// button requests, so several may show at once.
		if ( xfrState == XfrState.COMPLETE )
		{
			openFileButton.setVisible( true );
			children.add( openFileButton );
		}
		else 
		{
			openFileButton.setVisible( false );
		}
			
		if ( xfrState.legalStateTransition( XfrState.PAUSED ) )
		{
			pauseButton.setVisible( true );
			children.add( pauseButton );
		}
		else  
		{
			pauseButton.setVisible( false );
		}
		
		if ( xfrState.legalStateTransition(  XfrState.ACTIVE ) )
		{
			activateButton.setVisible( true );
			children.add( activateButton );
		}
		else 
		{
		  activateButton.setVisible( false );
		}
		
		if ( xfrState.legalStateTransition( XfrState.DISMISS ) )
		{
		  dismissButton.setVisible( true );
		  children.add( dismissButton );
		}
		else
		{
		  dismissButton.setVisible( false );
		}
			
		if ( xfrState.legalStateTransition( XfrState.CANCEL ) )
		{
			cancelButton.setVisible( true );
			children.add( cancelButton );
		}
		else 
		{
		  cancelButton.setVisible( false );
		}		
	}

	/**
	 * Looks up the status entry for this row's id and opens the folder that contains the
	 * downloaded file. Nothing happens when the entry has no path, or when the path has no parent
	 * directory, e.g. a bare name such as "a.txt".
	 */
	public void handleOpenFolder( Button btn ) 
	{
		FileXfrStatus fileStatus = FileXfrStatus.getEntry( this.getId() );
		
		String path = fileStatus.getFilePath();
		
		if ( path == null )
		{
			return;
		}
		
		File file = new File( path );
		
		String justPath = file.getParent();
		
		if ( justPath != null )
		{
			new DesktopLauncherThread( "Open Folder : ", file.getParentFile() ).start();
		}
	}


	/**
	 * Opens the downloaded file itself with its default application, and skips the call when no
	 * path is recorded.
	 */
	public void handleOpenFile( Button btn ) 
	{
		FileXfrStatus fileStatus = FileXfrStatus.getEntry( this.getId() );
		String path = fileStatus.getFilePath();
		
		if ( path != null )
		{
			new DesktopLauncherThread( "Open File : ", new File( path ) ).start();
		}
				
	}
	
	/**
	 * Loads an image resource relative to DownloadManagerUI's package and closes its stream.
	 */
	private Image loadImage( String name )
	{
		// Names without a leading slash resolve relative to DownloadManagerUI's package. The
		// try-with-resources closes the stream after the Image has read it, and an IOException
		// from closing is rethrown unchecked.
		try ( InputStream in = dmUI.getClass().getResourceAsStream( name ) )
		{
			return new Image( in );
		}
		catch ( IOException e )
		{
			throw new UncheckedIOException( e );
		}
	}
	
	/**
	 * Opens a file or folder with the desktop handler on a separate thread.
	 */
	private final class DesktopLauncherThread extends Thread
	{
		/**
		 * Obtained when the thread object is built, on the caller's thread rather than in run.
		 */
		Desktop desktop = Desktop.getDesktop();
		
		private String actionName;
		private File file;
		
		public DesktopLauncherThread(String threadName, File fileToOpen) 
		{
			// The thread name joins the action label and the absolute path, e.g. "Open File : "
			// followed by the file's full path.
			super( threadName + fileToOpen.getAbsolutePath() );
		
			actionName = threadName;
			file = fileToOpen;
		}

		@Override
		public void run() 
		{
			// A missing or unreadable target is logged and not opened. Failures from the desktop
			// call are logged with their cause rather than propagated, so the thread ends without
			// throwing.
			if ( file.canRead() )
			{
				try 
				{
					if (desktop != null)
					{
						desktop.open( file );
					}
				} 
				catch (Exception e) 
				{
					DownloadManagerUI.DMUI_LOGGER.warn(ExceptionCauseFinder.describeThrowable(e)
							+ ", while opening the " + file.getAbsolutePath());
				}
			}
			else
			{
				DownloadManagerUI.DMUI_LOGGER.warn( actionName + file.getAbsolutePath() + "  is not a readable file. "  );
			}
		}
	}
}
