package com.teamcenter.fms.dlmgr.ui.controls;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Field may receive content drag drop.
 */
public class DroppableFolderNameField extends DroppableFileNameField
{ 	
	public DroppableFolderNameField( String initialText, String promptText )
	{
		super( initialText, promptText );
		setId( "file-path-field" );
	}
	
	
	/**
	 * Check if this is a writable directory; if so, the field is set to its absolute path.
 	 */
	@Override
	public boolean  validatePath()
	{
		String fileName = getText();
        boolean validPath = false;
        
        if ( fileName != null )
        {
        	// Relative text resolves against the working directory, and text that is not a valid
        	// path makes Paths.get throw InvalidPathException. The field is rewritten only on
        	// success.
        	Path pathName;
        	try
        	{
        		pathName =	Paths.get( fileName ).toAbsolutePath();
        	}
        	catch ( InvalidPathException e )
        	{
        		return false;
        	}
        	
        	if ( Files.isDirectory( pathName ) && Files.isWritable( pathName ) )
        	{
        		setText( pathName.toString() );
        		validPath = true; 
        	}
        }
        return validPath;
	}
}
