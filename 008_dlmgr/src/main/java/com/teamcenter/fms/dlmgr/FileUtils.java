package com.teamcenter.fms.dlmgr;

import com.teamcenter.fms.files.FmsFilePermission;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.io.File;
import java.io.IOException;

/**
 * Utility methods for deleting, renaming and creating transaction files.
 */
public class FileUtils
{
    private static final Log DM_LOGGER = new Log(FileUtils.class);

	/**
	 * Delete a file.
	 * @param file file to delete
	 * @return true if file was not found or was deleted
	 */
	public static boolean deleteFile(File file) {
		// A missing file counts as success. Unlock and retry happen only after a plain delete
		// fails.
		if (FmsFilePermission.deleteFile(file)) {
			DM_LOGGER.info("Deleted file " + file.getAbsolutePath());
			return true;
		}

		if (!file.exists()) {
			DM_LOGGER.info("File " + file.getAbsolutePath()
					+ " does not exist - cannot delete.");
			return true;
		}

		FmsFilePermission.unlock(file);
		
		if (FmsFilePermission.deleteFile(file)) {
			DM_LOGGER.info("Deleted file " + file.getAbsolutePath());
			return true;
		}

		DM_LOGGER.warn("Could not delete file " + file.getAbsolutePath());
		return false;
	}

	/**
	 * Change the active extension of a file (by renaming it!).
	 * @param file file whose extension to change, must exist
	 * @param extension new extension
	 * @return new full file name, includes new extension
	 */
	public static String changeExtension(File file, String extension) {
		String newFileName = file.getAbsolutePath();
		int extensionIndex = newFileName.lastIndexOf('.');
		int separatorIndex = newFileName.lastIndexOf(File.separatorChar);
		// Only a dot after the last separator is treated as an extension, so dots in directory
		// names survive. Example: /t/x.plmd with ".plmt" gives /t/x.plmt. The argument must
		// include its dot.
		if (extensionIndex >= 0 && extensionIndex > separatorIndex) {
			newFileName = newFileName.substring(0, extensionIndex);
		}
		newFileName += extension;
		// A failed rename is only logged. The new name is returned either way.
		if (!file.renameTo(new File(newFileName))) {
			DM_LOGGER.warn("Could not rename " + file.getName() + " to "
					+ newFileName + "!");
		}
		return newFileName;
	}

	/**
	 * Creates the first file name, starting with the requested one and then adding
	 * a sequence number, that doesn't already exist, and returns it.
	 * 
	 * @param dir directory of download
	 * @param root name prior to sequence number
	 * @param ext file extension
	 * @return full path of final file name
	 */
	public static String getNextFileName(File dir, String root, String ext) {
		String localFileName = dir.getAbsolutePath() + File.separator + root + ext;
		try {
			// Numbering starts at 2 because the unnumbered name counts as the first: x.plmt,
			// x(2).plmt, x(3).plmt. createNewFile checks and creates atomically, so two callers
			// never get the same name.
			long verID = 2;
			for (; verID < Long.MAX_VALUE; verID++) {
				File transactionFile = new File(localFileName);
				if (transactionFile.createNewFile()) {
					break;
				}
				localFileName = dir.getAbsolutePath() + File.separator + root + "(" + verID + ")" + ext;
			}
		} catch (IOException ioe) {
			// On IOException, the last name tried is returned even though no file was created.
			DM_LOGGER.warn("Could not create transaction file " + localFileName + ": " + ExceptionCauseFinder.describeThrowable(ioe));
		}
		return localFileName;
	}
}
