package com.teamcenter.fms.dlmgr;

/**
 * Provides version and build date information of the
 * code.
 */
public final class DownloadManagerInfo
{
	private DownloadManagerInfo()
	{
		// Prevent instantiation.
	}
		
	
	private static final String VERSION = "12.2";
	private static final String BUILD_DATE = "20190515";
	/**
	 * Same text as the banner DownloadManager prints, so main can report the version without
	 * starting the manager.
	 */
	private static final String JAR_VERSION_STRING = "FMS Data Share Manager version: " + VERSION + ", build date: " + BUILD_DATE;

	/**
	 * Prints the version string.
	 * @param ignored unused
	 */
	public static void main(String ignored[])
	{
		System.out.println(JAR_VERSION_STRING);
	}
	
    /**
     * @return Returns the Download Manager version
     */
    public static String getVersion()
    {
        return VERSION;
    }
    
    /**
     * @return Returns the Download Manager build date 
     */
    public static String getBuildDate()
    {
        return BUILD_DATE;
    }
}
