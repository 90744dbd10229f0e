package com.teamcenter.fms.dlmgr;

import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Wraps a ResourceBundle for the default locale so that a bundle that couldn't get
 * loaded, for any reason, doesn't destabilize the DM GUI. If the bundle is missing
 * or an error arises while looking up a value, the key itself is returned.
 *
 */
public class SafeResourceBundle
{
	private final ResourceBundle myBundle;
	
	public SafeResourceBundle(String packageName)
	{
		ResourceBundle aBundle = null;
		try {
			aBundle = ResourceBundle.getBundle(packageName, Locale.getDefault());
		}
		catch (Throwable t) {
		    final Log DM_LOGGER = new Log(DownloadManager.class);
			DM_LOGGER.error(ExceptionCauseFinder.describeCause(t) + "\n" + ExceptionCauseFinder.getStackTraceAsString(t));
		}
		myBundle = aBundle;
	}
	
	/**
	 * Return value for key from resource bundle; returns key if an error occurs
	 * or value isn't found for a particular key.
	 * @param key
	 * @return String
	 */
	public String getString(String key)
	{
		try {
			return myBundle.getString(key);
		}
		catch (Throwable t) {
			return key;
		}
	}
}
