package com.teamcenter.fms.dlmgr.ui.view;

import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;
import com.teamcenter.fms.dlmgr.ui.FileXfrStatus;
import com.teamcenter.fms.dlmgr.ui.XfrDirection;
import com.teamcenter.fms.dlmgr.ui.XfrState;
import com.teamcenter.fms.dlmgr.ui.XfrStatus;
import com.teamcenter.fms.util.ExceptionCauseFinder;

import java.awt.Desktop;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;

/**
 * The state icon of a row: upload or download picture for the state, with the state, or the
 * error reason, as its tooltip. The list view shows it full size, the table smaller.
 */
public class FileXfrIcon extends Region
{
	private static final double LIST_SIZE = 46;
	private static final double TABLE_SIZE = 24;
	private static final Map<String, Image> images = new HashMap<String, Image>();

	private final ImageView imageView = new ImageView();
	private final Tooltip tooltip = new Tooltip();

	public FileXfrIcon( boolean isListView )
	{
		setId( "xfr-icon" );
		double size = isListView ? LIST_SIZE : TABLE_SIZE;
		imageView.setFitWidth( size );
		imageView.setFitHeight( size );
		imageView.setPreserveRatio( true );
		setPrefSize( size, size );
		getChildren().add( imageView );
		Tooltip.install( this, tooltip );
	}

	/**
	 * Shows the icon and tooltip for this status.
	 */
	public void populate( XfrStatus status )
	{
		XfrState state = status.getState();
		String url = ( status.getDirection() == XfrDirection.UPLOAD ) ? state.getStateUploadFileName()
				: state.getStateDownloadFileName();
		imageView.setImage( imageFor( url ) );
		String tip = state.stateTooltip;
		if ( state == XfrState.ERROR || state == XfrState.ERRORRETRYABLE )
		{
			String reason = status.getErrorReason();
			if ( reason != null && !reason.isEmpty() )
			{
				tip = reason;
			}
		}
		tooltip.setText( tip == null || tip.isEmpty() ? state.stateName : tip );
	}

	private static synchronized Image imageFor( String url )
	{
		if ( url == null )
		{
			return null;
		}
		Image image = images.get( url );
		if ( image == null )
		{
			image = new Image( url );
			images.put( url, image );
		}
		return image;
	}

	/**
	 * Opens the row's file with the desktop's handler, on a separate thread.
	 */
	public void handleOpenFile( FileXfrStatus fileStatus )
	{
		String path = fileStatus.getFilePath();
		if ( path == null )
		{
			return;
		}
		final File file = new File( path );
		new Thread( "Open File : " + file.getAbsolutePath() )
		{
			@Override
			public void run()
			{
				if ( !file.canRead() )
				{
					DownloadManagerUI.DMUI_LOGGER.warn( "Open File : " + file.getAbsolutePath() + "  is not a readable file. " );
					return;
				}
				try
				{
					Desktop.getDesktop().open( file );
				}
				catch ( Exception e )
				{
					DownloadManagerUI.DMUI_LOGGER.warn( ExceptionCauseFinder.describeThrowable( e ) + ", while opening the "
							+ file.getAbsolutePath() );
				}
			}
		}.start();
	}
}
