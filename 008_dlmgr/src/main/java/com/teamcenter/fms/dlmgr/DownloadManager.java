package com.teamcenter.fms.dlmgr;

import com.teamcenter.fms.dlmgr.api.DMAPI;
import com.teamcenter.fms.dlmgr.engine.DMEngine;
import com.teamcenter.fms.dlmgr.ui.InterfaceDownloadManagerUI;
import com.teamcenter.fms.servercache.proxy.ssl.SSLStoreFactory;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The Download Manager delivers files between a Client and the Server.
 * 
 */
public class DownloadManager 
{
    /**
     * Must stay above instance: the constructor logs, and statics initialize in textual order.
     */
    private static final Log DM_LOGGER = new Log(DownloadManager.class);
	/**
	 * Eager singleton. Loading this class reads dm.properties relative to the working directory.
	 */
	private static final DownloadManager instance = new DownloadManager();
	private static final DMEngine engine = DMEngine.getInstance();
	private boolean initialized = false;
	/**
	 * Every init call with a non-null UI appends to this list. Only the first entry is ever handed
	 * to DMAPI.
	 */
	private static List<InterfaceDownloadManagerUI> userInterfaces = Collections.synchronizedList(new ArrayList<InterfaceDownloadManagerUI>());

    /**
	 * Default file name of the System Properties file.
	 */
	public static final String DM_PROPERTY_FILE_NAME = "dm.properties";

	private DownloadManager()
	{
	    DM_LOGGER.info("FMS Data Share Manager version: " + DownloadManagerInfo.getVersion() + ", build date: " + DownloadManagerInfo.getBuildDate());
	    
		loadSystemProperties(DM_PROPERTY_FILE_NAME);
	}

	/**
	 * Initialize the Download Manager. Must be done before the execution of any methods.
	 * @param myUI - Implementation of InterfaceDownloadManagerUI interface.
	 * @return the Download Manager instance
	 */
	public static final DownloadManager init(InterfaceDownloadManagerUI myUI)
	{
		if (null != myUI)
			userInterfaces.add(myUI);

		Thread.currentThread().setName("Data Share Manager");

		DMEngine.init();
		// At least one non-null UI must have been registered, or get(0) throws. The engine, API
		// and SSL setup above run on every init call. Only the banner below is once-only.
		DMAPI.init(engine, userInterfaces.get(0));
		SSLStoreFactory.getInstance();
		return instance.initInternal();
	}

	private final synchronized DownloadManager initInternal()
	{
		if (!initialized)
		{
			// The flag is set under the lock, so concurrent init calls print the banner once.
			initialized = true;
			
			DM_LOGGER.info("FMS Data Share Manager version: " + DownloadManagerInfo.getVersion() + ", build date: " + DownloadManagerInfo.getBuildDate());
			System.out.println("FMS Data Share Manager version: " + DownloadManagerInfo.getVersion()
					+ ", build date: " + DownloadManagerInfo.getBuildDate());
			// In the event that the logger hasn't been initialized, want to see the version info also on standard output.
		}
		return this;
	}
	
	/**
	 * Read the properties file, if it exists, into the System property list.
	 * 
	 * @param propertyFilePath pathname of file
	 */
	public static void loadSystemProperties(String propertyFilePath) 
	{
		FileInputStream in = null;
		File file = new File(propertyFilePath);
		String absolutePath = file.getAbsolutePath();

		if (!file.isFile()) {
			DM_LOGGER.info("Cannot load properties from nonexistent file: "
					+ absolutePath);
			return;
		}

		try {
			in = new FileInputStream(file);
			DM_LOGGER.info("Loading properties from: " + absolutePath + "...");
			Properties fileprops = new Properties();
			fileprops.load(in);
			// An empty file leaves the system properties untouched.
			if (!fileprops.isEmpty()) {
				if (DM_LOGGER.isDebug()) {
					for (Map.Entry<Object, Object> entry : fileprops.entrySet()) {
						// Properties.load produces only String keys and values, so these casts
						// hold.
						String name = (String) entry.getKey();
						String value = (String) entry.getValue();

						DM_LOGGER.debug("* From " + propertyFilePath + ": " + name + "=" + value);
					}
				}

				// Put the system properties into a new Properties object
				// first, then the ones from the property file (which
				// override same-named system properties), then replace
				// the system properties with the merged properties.
				Properties merged = new Properties();
				merged.putAll(System.getProperties());
				merged.putAll(fileprops);
				// Replaces the whole global property set. Values that other classes copied from
				// properties earlier, such as static constants, keep their old values.
				System.setProperties(merged);

				DM_LOGGER.info("Properties load complete.");
			}
		} catch (FileNotFoundException fnfe) {
			// Failures are logged rather than thrown. System properties stay unchanged because the
			// merge happens only after a successful load.
			DM_LOGGER.info("Unexpected FileNotFoundException reading "
					+ absolutePath + ": " + ExceptionCauseFinder.getStackTraceAsString(fnfe));
		} catch (IOException ioe) {
			DM_LOGGER.info("Unexpected IOException reading " + absolutePath
					+ ": " + ExceptionCauseFinder.getStackTraceAsString(ioe));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					/* Swallow */
				}
			}
		}
	}
	
	/**
	 * Return DownloadManager instance.
	 * @return DownloadManager
	 */
	public static synchronized DownloadManager getInstance()
	{
		return instance;
	}
	
}
