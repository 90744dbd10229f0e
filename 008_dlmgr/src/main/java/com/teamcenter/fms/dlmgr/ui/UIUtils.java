/*
 * Turns a file name into an absolute Path. It returns null for a null name, or for a path that
 * does not exist, cannot be read or is a directory.
 */
package com.teamcenter.fms.dlmgr.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UIUtils {

	public static Path validFilePath(String fileName)
	{
		if (fileName != null)
		{
			// A relative name is resolved against the process's working directory.
			Path pathName = Paths.get(fileName).toAbsolutePath();
			if (Files.exists(pathName) && Files.isReadable(pathName) && !Files.isDirectory(pathName))
				return pathName;
		}
		return null;
	}
}
