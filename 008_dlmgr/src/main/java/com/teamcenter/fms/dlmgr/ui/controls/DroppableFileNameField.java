package com.teamcenter.fms.dlmgr.ui.controls;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.control.TextField;

/**
 * A text field for a path that also takes a file dropped onto it: the first dropped file's path
 * becomes the text.
 */
public class DroppableFileNameField extends TextField
{
	public DroppableFileNameField( String initialText, String promptText )
	{
		super( initialText );
		setPromptText( promptText );
		setOnDragOver( new EventHandler<DragEvent>()
		{
			@Override
			public void handle( DragEvent event )
			{
				if ( event.getDragboard().hasFiles() )
				{
					event.acceptTransferModes( TransferMode.COPY );
				}
				event.consume();
			}
		} );
		setOnDragDropped( new EventHandler<DragEvent>()
		{
			@Override
			public void handle( DragEvent event )
			{
				Dragboard board = event.getDragboard();
				boolean success = false;
				if ( board.hasFiles() && !board.getFiles().isEmpty() )
				{
					File file = board.getFiles().get( 0 );
					setText( file.getAbsolutePath() );
					success = validatePath();
				}
				event.setDropCompleted( success );
				event.consume();
			}
		} );
	}

	/**
	 * Checks that the text names an existing readable file.
	 *
	 * @return true if it does
	 */
	public boolean validatePath()
	{
		String fileName = getText();
		try
		{
			return fileName != null && !fileName.isEmpty() && Files.isRegularFile( Paths.get( fileName ) )
					&& Files.isReadable( Paths.get( fileName ) );
		}
		catch ( RuntimeException e )
		{
			return false;
		}
	}
}
