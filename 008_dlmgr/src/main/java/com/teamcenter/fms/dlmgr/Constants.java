/*
 * Holds the Download Manager's fixed names (file extensions, property keys, XML element names) and
 * several paths that are computed once, when the class loads, from the user home, system
 * properties and the classpath. resolveInstallPath sets DM_INSTALL_DIR by trying three sources in
 * order: the dm.install.dir property, then a classpath entry ending in jar/fmsdownloadmanager.jar,
 * then the working directory. populateHelpDir is called on demand and builds a help path from the
 * property or user.dir, with no classpath search.
 */
package com.teamcenter.fms.dlmgr;

import com.teamcenter.fms.files.FmsStat;
import com.teamcenter.fms.util.RuntimeChecker;
import com.teamcenter.mld.logging.Log;

import java.io.File;

/**
 * The Constants class provides static constant string
 * values for use by the Download Manager.
 *
 */
public final class Constants
{
    /**
     * Declared before DM_INSTALL_DIR because that field's initializer runs resolveInstallPath,
     * which logs through this logger; declared after it, the logger would still be null at that
     * point.
     */
    private static final Log DM_LOGGER = new Log(DownloadManager.class);
    
	public static final String TASK_FILE_EXTENSION = ".plmd";
	public static final String BROWSE_TASK_FILE_EXTENSION = ".plmui";
	public static final String TRANSACTION_FILE_EXTENSION = ".plmt";
	public static final String ERROR_FILE_EXTENSION = ".plmerr";
	public static final String COMPLETE_TRANSACTION_FILE_EXTENSION = "plmdone";
	public static final String TRANSACTION_TYPE_DOWNLOAD = "download";
	public static final String TRANSACTION_TYPE_UPLOAD = "upload";
	public static final String TRANSACTION_TYPE_UNKNOWN = "unknown";
	public static final String DTD_DIR_PROPERTY = "dm.dtd.dir";
    public static final String INSTALL_DIR_PROPERTY = "dm.install.dir";
	public static final String DTD_FILENAME = "plmdInfo.dtd";
	public static final String DM_JAR_FILENAME = "fmsdownloadmanager.jar";
	public static final String DM_JAR_REL_PATH = "jar";
	public static final String FORWARD_SLASH = "/";
	public static final String DM_TASK_DIR_PROPERTY = "task.dir";
	/**
	 * Computed once at class load; for example, a home of /home/u on a system using '/' gives
	 * /home/u/Siemens/dm/Tasks.
	 */
	public static final String DM_DEFAULT_TASK_DIR = RuntimeChecker.getUserHome()
			+ File.separator + "Siemens" + File.separator + "dm"
			+ File.separator + "Tasks";
	public static final String DM_DEFAULT_STAGING_DIR = RuntimeChecker
			.getUserHome()
			+ File.separator
			+ "Siemens"
			+ File.separator
			+ "dm"
			+ File.separator + "Staging";
    public static final String DM_INSTALL_DIR = resolveInstallPath();
    /**
     * This is a relative, package-style path; populateHelpDir appends it to an install directory.
     */
    public static final String DM_DEFAULT_HELP_DIR = "com" + File.separator + "teamcenter"
    + File.separator + "fms" + File.separator + "dlmgr"
    + File.separator + "ui";

	public static final String ROOT_ELEMENT_NAME = "plmdInfo";
	public static final String UPLOAD_ELEMENT_NAME = "uploadInfo";
	public static final String DOWNLOAD_ELEMENT_NAME = "downloadInfo";
	public static final String FSCURL_ELEMENT_NAME = "bootstrapInfo";
	public static final String PROPERTY_ELEMENT_NAME = "property";
	public static final String PROPERTY_NAME = "name";
	public static final String PROPERTY_VALUE = "value";
	
	/**
	 * Read once at class load, so it does not track later changes during the run.
	 */
	public static final String MACHINE_NAME = getMachineName();
	public static final String OS_NAME = System.getProperty("os.name");
    
    private static String getMachineName() {
    	return FmsStat.getMachineName();
    }
	

    private static String resolveInstallPath() 
    {
    	// The working directory is the fallback result. It becomes "." when user.dir is unset,
    	// empty, or not an existing directory.
    	String localDirPath = System.getProperty("user.dir");
    	
    	if (localDirPath == null || localDirPath.length() == 0)
    	{
    		localDirPath = ".";
    	} else {
            File localDir = new File(localDirPath);
            if ((!localDir.exists()) || (!localDir.isDirectory())) {
                localDirPath = ".";
            }
    	}
    	
    	String localInstallPath = System.getProperty(INSTALL_DIR_PROPERTY);
		// The property wins only when it names an existing directory; otherwise the search falls
		// through to the classpath.
		if (localInstallPath != null && localInstallPath.length() != 0) {
			File localInstallDir = new File(localInstallPath);
			if (localInstallDir.exists() && localInstallDir.isDirectory()) {
				if (DM_LOGGER.isDebug()) {
					DM_LOGGER.debug("Install Path resolved by "
							+ INSTALL_DIR_PROPERTY + " property.\n Value='"
							+ localInstallDir.getAbsolutePath() + "'.");
				}
				return localInstallPath;
			}
		}
		
		// Each of the three property names is read only when the previous one gave null or an
		// empty string.
		localInstallPath = System.getProperty("java.class.path");
		if (localInstallPath == null || localInstallPath.length() == 0) {
			localInstallPath = System.getProperty("classpath");
			if (localInstallPath == null || localInstallPath.length() == 0) {
				// Check for shortened variable too.
				localInstallPath = System.getProperty("cp");
			}
		}
		
		if (localInstallPath != null && localInstallPath.length() != 0) {
			String candidateSuffix = DM_JAR_REL_PATH + File.separator + DM_JAR_FILENAME;
			// Example: the entry /opt/dm/jar/fmsdownloadmanager.jar loses the suffix
			// jar/fmsdownloadmanager.jar to leave /opt/dm/, and the trailing separator is then
			// removed to give /opt/dm.
			String[] classpathElements = localInstallPath.split(File.pathSeparator);
			for (String classpathElement : classpathElements) {
				if (classpathElement != null && classpathElement.length() != 0) {
					if (classpathElement.endsWith(candidateSuffix)) {
						localInstallPath = classpathElement.substring(0, classpathElement.length() - candidateSuffix.length());
						if (localInstallPath.endsWith(File.separator)) {
							localInstallPath = localInstallPath.substring(0, localInstallPath.length() - 1);
						}
						// An entry that is exactly jar/fmsdownloadmanager.jar leaves nothing after
						// stripping, so the working directory is returned without an existence
						// check.
						if (localInstallPath.length() == 0) {
							localInstallPath = localDirPath;
							if (DM_LOGGER.isDebug()) {
								DM_LOGGER.debug("fmsdownloadmanager.jar classpath is relative, using current working directory.");
							}
							return localInstallPath;
						}
						File localInstallDir = new File(localInstallPath);
						// A match whose directory does not exist does not end the loop; later
						// classpath entries are still tried.
						if (localInstallDir.exists() && localInstallDir.isDirectory()) {
							if (DM_LOGGER.isDebug()) {
								DM_LOGGER.debug("Install Path resolved by " + DM_JAR_FILENAME + " classpath.\n Value='"
										+ localInstallDir.getAbsolutePath() + "'.");
							}
							return localInstallPath;
						}
					}
				}
			}
		}
		
		if (DM_LOGGER.isDebug()) {
			DM_LOGGER.debug("Install Path undetermined.\n Using current working directory.");
		}
		// This is reached when no property or classpath entry gave an existing directory.
		localInstallPath = localDirPath;
    	return localInstallPath;
    }
    
    /**
     * Unlike resolveInstallPath, the property value is used even if it is not an existing
     * directory; the existence checks here only decide whether the debug message is written.
     */
    public static String populateHelpDir() {
		String localInstallPath = System.getProperty(INSTALL_DIR_PROPERTY);
		if (localInstallPath != null && localInstallPath.length() != 0) {
			File localInstallDir = new File(localInstallPath);
			if (localInstallDir.exists() && localInstallDir.isDirectory()
					&& DM_LOGGER.isDebug()) {
				DM_LOGGER.debug("Install Path resolved by "
						+ INSTALL_DIR_PROPERTY + " property.\n Value='"
						+ localInstallDir.getAbsolutePath() + "'.");
			}
		} else {
			localInstallPath = System.getProperty("user.dir");
			if (localInstallPath != null && localInstallPath.length() != 0) {
				File localInstallDir = new File(localInstallPath);
				if (localInstallDir.exists() && localInstallDir.isDirectory()
						&& DM_LOGGER.isDebug()) {
					DM_LOGGER
							.debug("Install Path is (default path) "
									+ INSTALL_DIR_PROPERTY
									+ " property.\n Value='"
									+ localInstallDir.getAbsolutePath() + "'.");
				}
			}
		}
		// Example: with dm.install.dir=/opt/dm on a system using '/', the result is
		// /opt/dm/com/teamcenter/fms/dlmgr/ui.
		String helpInstallPath = localInstallPath + File.separator
				+ DM_DEFAULT_HELP_DIR;
		return helpInstallPath;
	}
    
}
