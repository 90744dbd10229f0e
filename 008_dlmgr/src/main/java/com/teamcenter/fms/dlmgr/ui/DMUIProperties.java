package com.teamcenter.fms.dlmgr.ui;

import com.teamcenter.fms.dlmgr.Constants;
import com.teamcenter.fms.dlmgr.engine.DMEngine;
import com.teamcenter.fms.util.RuntimeChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

/**
 * Application parameters, such as the current directory.
 * 
 */

public class DMUIProperties
{
    private static final long serialVersionUID = -2635586996123692533L;
    /**
     * Minimum number of concurrent transactions allowed.
     */
    public final static int MIN_TRANSACTIONS = 1;
    /**
     * Maximum number of concurrent transactions allowed. This value can be
     * limited by the Engine's maxTransactions setting.  If the Engine's maxTransaction
     * setting is not defined, then DMUIProperties.getMaxTransactions is used.
     */
    public final static int MAX_TRANSACTIONS = 100;
    /**
     * Minimum number of concurrent sockets allowed per transaction.
     */
    public final static int MIN_SOCKETS = 1;
    /**
     * Maximum number of concurrent sockets allowed per transaction.
     */
    public final static int MAX_SOCKETS = 32;
    /**
     * Maximum total number of concurrent online sockets allowed.  This value does 
     * not need to be changed on a per-site or per-file basis. It should not need
     * to be changed at all.  This value is not user-settable.
     */
    private static final int MAX_TOTAL_SOCKETS = 1024;
    
    /**
     * Default number of concurrent transactions allowed.
     */
    private static final int DEFAULT_TRANSACTIONS = 10;
    /**
     * Default number of concurrent sockets allowed per transaction.
     */
    private static final int DEFAULT_SOCKETS = 2;
    /**
     * Default number of milliseconds of history (saved completed downloads) to retain.
     */
    private static final long DEFAULT_HISTORY = 60 * 60 * 1000;
    /**
     * Value to use when uninitialized.
     */
    private static final int UNSET = -1;
    
    /**
     * These defaults are still subject to the screen-based clamps when they are read.
     */
    private static final double DEFAULT_VIEW_WIDTH = 700;
    private static final double DEFAULT_VIEW_HEIGHT = 700;
    private static final double DEFAULT_X_ORIGIN = 100;
    private static final double DEFAULT_Y_ORIGIN = 100;
    private static final boolean DEFAULT_SHOW_UPLOAD_FAILURE = false;
    private static final boolean DEFAULT_SHOW_PENDING_UPLOAD = false;
    private static final boolean DEFAULT_SHOW_PAUSED_UPLOAD = false;
    private static final boolean DEFAULT_SHOW_FILE_NAME = true;
    private static final boolean DEFAULT_SHOW_FILE_SIZE = true;
    private static final boolean DEFAULT_SHOW_PERCENT_COMPLETE = true;
    private static final boolean DEFAULT_SHOW_TRANSFER_RATE = true;
    private static final boolean DEFAULT_SHOW_TIME_REMAINING = true;
    private static final boolean DEFAULT_SHOW_FILE_PATH = true;
    private static final boolean DEFAULT_IS_TABLE_VIEW = true;
    
    /**
     * These paths are built per instance from the user's home directory, the user name and
     * Constants.MACHINE_NAME, so each user on each machine gets separate staging and settings
     * folders.
     */
    private final String ROOT_DOWNLOAD_DIRECTORY = RuntimeChecker.getUserHome() + File.separator + "Siemens" + File.separator + "dm";    
    private final String DEFAULT_DOWNLOAD_DIRECTORY = ROOT_DOWNLOAD_DIRECTORY + File.separator + "Staging" + File.separator + System.getProperty("user.name") + File.separator + Constants.MACHINE_NAME;
    private final String DMUI_PROPERTIES_DIRECTORY_NAME = ROOT_DOWNLOAD_DIRECTORY + File.separator + "Settings" + File.separator + System.getProperty("user.name") + File.separator + Constants.MACHINE_NAME;
    /**
     * The settings file lives at <home>/…/dm/Settings/<user>/<machine>/DMUI.properties and holds
     * XML despite its extension.
     */
    private final String DMUI_PROPERTIES_FILE_NAME = DMUI_PROPERTIES_DIRECTORY_NAME + File.separator + "DMUI.properties";
    
    /**
     * Property name for download directory location.
     */
    private final static String DOWNLOAD_DIR_PROPERTY = "DMUI.stagingDir";
    /**
     * Property name for the number of milliseconds keep in the history of completed transactions.
     */
    private final static String SAVE_HISTORY_NAME = "DMUI.saveHistory";
    /**
     * Property name for the number of concurrent transactions.
     */
    private final static String MAX_TRANSACTIONS_NAME = "DMUI.maxTransactions";
    /**
     * Property name for the number of concurrent sockets per transaction.
     */
    private final static String MAX_SOCKETS_NAME = "DMUI.maxSockets";
    /**
     * Property name to show or hide the File Name column.
     */
    private final static String SHOW_FILE_NAME_NAME = "DMUI.showFileName";
    /**
     * Property name to show or hide the File Size column.
     */
    private final static String SHOW_FILE_SIZE_NAME = "DMUI.showFileSize";
    /**
     * Property name to show or hide the Percent Complete column.
     */
    private final static String SHOW_PERCENT_COMPLETE_NAME = "DMUI.showPercentComplete";
    /**
     * Property name to show or hide the Transfer Rate column.
     */
    private final static String SHOW_TRANSFER_RATE_NAME = "DMUI.showTransferRate";
    /**
     * Property name to show or hide the Time Remaining column.
     */
    private final static String SHOW_TIME_REMAINING_NAME = "DMUI.showTimeRemaining";
    /**
     * Property name to show or hide the File Path column.
     */
    private final static String SHOW_FILE_PATH_NAME = "DMUI.showFilePath";
    /**
     * Property name to use Type View or Table View for display.
     */
    private final static String IS_TABLE_VIEW = "DMUI.isTableView";
    /**
     * Property name for the width of the View window.
     */
    private final static String VIEW_WIDTH_NAME = "DMUI.viewWidth";
    /**
     * Property name for the height of the View window.
     */
    private final static String VIEW_HEIGHT_NAME = "DMUI.viewHeight";
    /**
     * Property name for the horizontal position of the View window.
     */
    private final static String X_ORIGIN = "DMUI.xOrigin";
    /**
     * Property name for the vertical position of the View window.
     */
    private final static String Y_ORIGIN = "DMUI.yOrigin";
    
    /**
     * The maximum allowable view height in pixels.  Determined by the screen 
     * resolution.  Used for error checking.
     */
    private final static double MAX_VIEW_HEIGHT;
    /**
     * The maximum allowable view width in pixels.  Determined by the screen 
     * resolution.  Used for error checking.
     */
    private final static double MAX_VIEW_WIDTH;
    /**
     * The maximum allowable origin horizontal location in pixels.  Determined by the screen 
     * resolution.  Used for error checking.
     */
    private final static double MAX_X_ORIGIN;
    /**
     * The maximum allowable origin vertical location in pixels.  Determined by the screen 
     * resolution.  Used for error checking.
     */
    private final static double MAX_Y_ORIGIN;
    
    // determine screen resolution, falling back to 640x480 if it is unavailable.
    static {
        // Visual bounds exclude areas such as taskbars, so the limits come from the usable desktop
        // area rather than the full screen size.
        Rectangle2D visualBounds = null;
        try {
            // Only these two errors fall back to 640x480. Any other failure escapes the static
            // initializer and the class cannot be used.
            visualBounds = Screen.getPrimary().getVisualBounds();
        } catch (ExceptionInInitializerError | NullPointerException e) {
            DownloadManagerUI.DMUI_LOGGER.warn("Cannot determine screen size.  Assuming default screen dimensions (640x480).");
            visualBounds = new Rectangle2D(0, 0, 640, 480);
        }
        double screenWidth = visualBounds.getWidth();
        double screenHeight = visualBounds.getHeight();
        
        // accounts for Scene borders dropshadow
        MAX_VIEW_WIDTH = screenWidth - 18;
        // accounts for Scene borders, dropshadow, and menu bar
        MAX_VIEW_HEIGHT = screenHeight - 160;
        
        // accounts for methods that doesn't allow larger or smaller than 0
        MAX_X_ORIGIN = screenWidth - 10;
        MAX_Y_ORIGIN = screenHeight - 10;
    }
    
    /**
     * Singleton. Only instance of DMUIProperties.
     */
    private static DMUIProperties instance = null;
    /**
     * Get (singleton) the instance of DMUIProperties.
     * @return The instance.
     */
    public static synchronized DMUIProperties getInstance()
    {
        // The singleton is created lazily under the class lock, and the settings file is read only
        // once, in the constructor. Later edits to the file are not reread.
        if (instance == null)
        {
            instance = new DMUIProperties();
        }
        return instance;
    }
    
    /**
     * A Properties instance to work with.
     */
    private Properties properties = null;
    
    /**
     * Constructor. Singleton, so is private.
     */
    private DMUIProperties()
    {
        properties = new Properties();
        // The directory must exist before commit() can create the file inside it.
        File rootDownloadDir = new File(DMUI_PROPERTIES_DIRECTORY_NAME);
        if (!rootDownloadDir.exists())
        {
            try 
            {
                // A false return from mkdirs is not checked. A missing directory shows up later as
                // FileNotFoundException here and in commit().
                rootDownloadDir.mkdirs();
            }
            catch (SecurityException se) 
            {
                DownloadManagerUI.DMUI_LOGGER.error("Exception during mkdirs():  " + se.getMessage());
                // When the settings directory cannot be created, loading is skipped and every
                // setting keeps its default. The lazily created properties supply those defaults
                // on first access.
                return;
            }
        }

        InputStream dmuiProperties = null;
        try 
        {            
            File propertyFile = new File(DMUI_PROPERTIES_FILE_NAME);
            dmuiProperties = new FileInputStream(propertyFile);
            // A file that is not in the XML properties format throws
            // InvalidPropertiesFormatException. All settings then stay at their defaults, and the
            // next commit overwrites the file in XML.
            properties.loadFromXML(dmuiProperties);
        }
        catch (FileNotFoundException fnfe) {
            // OK to not have properties file, just need to create.  Once we set
            // the parameters, we'll write the file.
            return;
        }
        catch (InvalidPropertiesFormatException ipfe) {
            // indicates that the file is a legacy properties file
            // we'll just write over it later
            return;
        }
        catch (IOException ioe) {
            // Read errors are printed but do not fail construction. The settings keep their
            // defaults.
            ioe.printStackTrace();
            return;
        }
        finally {
            if (dmuiProperties != null) {
                try {
                    // Close errors are ignored, because the settings have already been read or
                    // abandoned.
                    dmuiProperties.close();
                } catch (Exception e) {}
            }
        }

        // For each property, if the value is not present, then the default value will be used.
        String property = properties.getProperty(DOWNLOAD_DIR_PROPERTY);
        if (property != null)
        {
            // The stored staging directory replaces the default only when the key is present.
            setDownloadDir(property);
        }
        
        // Boolean.parseBoolean never throws. Any value other than "true" (in any case) reads as
        // false, so these reads sit outside the NumberFormatException guard.
        property = properties.getProperty(SHOW_FILE_NAME_NAME);
        if (property != null)
        {
            setShowFileName(Boolean.parseBoolean(property));
        }
        
        property = properties.getProperty(SHOW_FILE_SIZE_NAME);
        if (property != null)
        {
            setShowFileSize(Boolean.parseBoolean(property));
        }
        
        property = properties.getProperty(SHOW_PERCENT_COMPLETE_NAME);
        if (property != null)
        {
            setShowPercentComplete(Boolean.parseBoolean(property));
        }
        
        property = properties.getProperty(SHOW_TRANSFER_RATE_NAME);
        if (property != null)
        {
            setShowTransferRate(Boolean.parseBoolean(property));
        }
        
        property = properties.getProperty(SHOW_TIME_REMAINING_NAME);
        if (property != null)
        {
            setShowTimeRemaining(Boolean.parseBoolean(property));
        }
        
        property = properties.getProperty(SHOW_FILE_PATH_NAME);
        if (property != null)
        {
            setShowFilePath(Boolean.parseBoolean(property));
        }

        property = properties.getProperty(IS_TABLE_VIEW);
        if (property != null)
        {
            setIsTableView(Boolean.parseBoolean(property));
        }
        
        // A single NumberFormatException stops the remaining numeric reads. For example, an
        // unparsable maxTransactions leaves maxSockets, the view size and the origin at their
        // defaults even when those entries are valid. Reordering these reads changes which
        // settings survive a bad entry.
        try // ignore exceptions if properties are formatted improperly
        {
            property = properties.getProperty(SAVE_HISTORY_NAME);
            if (property != null)
            {
                setSaveHistory(Long.parseLong(property));
            }
            
            property = properties.getProperty(MAX_TRANSACTIONS_NAME);
            if (property != null)
            {
                // Out-of-range stored values are clamped rather than rejected. For example, 0
                // becomes 1 and 500 becomes 100.
                setMaxTransactions(Integer.parseInt(property));
            }
        
            property = properties.getProperty(MAX_SOCKETS_NAME);
            if (property != null)
            {
                setMaxSockets(Integer.parseInt(property));
            }
            
            property = properties.getProperty(VIEW_WIDTH_NAME);
            if (property != null)
            {
                // Stored sizes and positions go through the clamping setters, so they are limited
                // to the current screen.
                setViewWidth(Double.parseDouble(property));
            }
            
            property = properties.getProperty(VIEW_HEIGHT_NAME);
            if (property != null)
            {
                setViewHeight(Double.parseDouble(property));
            }
            
            property = properties.getProperty(X_ORIGIN);
            if (property != null)
            {
                setXOrigin(Double.parseDouble(property));
            }
            
            property = properties.getProperty(Y_ORIGIN);
            if (property != null)
            {
                setYOrigin(Double.parseDouble(property));
            }
        }
        catch (NumberFormatException e) { }  
    }
    
    /**
     * Value for the download directory.
     */
    private StringProperty downloadDir = null;
    /**
     * Get the download directory StringProperty.
     * @return The download directory StringProperty.
     */
    public synchronized StringProperty downloadDirProperty()
    {
    	// Every property follows this pattern: it is created with its default on first access,
    	// under the instance lock. The constructor's setters therefore act on a
    	// default-initialized property, and any setting missing from the file keeps its default.
    	if (downloadDir == null)
    	{
    		downloadDir = new SimpleStringProperty(DEFAULT_DOWNLOAD_DIRECTORY);
    	}
    	return downloadDir;
	}
    /**
     * Set the download directory.
     * @param value
     *   The value of the download directory.
     */
    public final void setDownloadDir(String value)
    {
    	// The path is stored as given. It is not checked or created here.
    	downloadDirProperty().setValue(value);
    }
    /**
     * Get the download directory.
     * @return The value of the download directory.
     */
    public final String getDownloadDir()
    {
    	return downloadDirProperty().get();
    }
    /**
     * Get the default download directory.
     * @return The default value of the download directory.
     */
    public final String getDefaultDownloadDir()
    {
    	return DEFAULT_DOWNLOAD_DIRECTORY;
    }
    
    /**
     * The showUploadFailure property of DMUIProperties.
     */
    private BooleanProperty showUploadFailure = null;
    /**
     * Get the showUploadFailure property.
     * @return The showUploadFailure property.
     */
    public synchronized BooleanProperty showUploadFailureProperty()
    {
    	if (showUploadFailure == null)
    	{
    		showUploadFailure = new SimpleBooleanProperty(DEFAULT_SHOW_UPLOAD_FAILURE);
    	}
    	return showUploadFailure;
	}
    /**
     * Set the showUploadFailure flag.
     * @param value The value of the showUploadFailure flag.
     */
    public final void setShowUploadFailure(boolean value)
    {
        showUploadFailureProperty().setValue(value);
    }
    /**
     * Get the showUploadFailure flag.
     * @return The value of the showUploadFailure flag.
     */
    public final boolean getShowUploadFailure()
    {
    	return showUploadFailureProperty().get();
    }
    /**
     * Get the Default showUploadFailure flag.
     * @return The default value of the showUploadFailure flag.
     */
    public final boolean getDefaultShowUploadFailure()
    {
    	return DEFAULT_SHOW_UPLOAD_FAILURE;
    }
        
    /**
     * The showPendingUpload property of DMUIProperties.
     */
    private BooleanProperty showPendingUpload = null;
    /**
     * Get the showPendingUpload property.
     * @return The showPendingUpload property.
     */
    public synchronized BooleanProperty showPendingUploadProperty()
    {
    	if (showPendingUpload == null)
    	{
    		showPendingUpload = new SimpleBooleanProperty(DEFAULT_SHOW_PENDING_UPLOAD);
    	}
    	return showPendingUpload;
	}
    /**
     * Set the showPendingUpload flag.
     * @param value The value of the showPendingUpload flag.
     */
    public final void setShowPendingUpload(boolean value)
    {
        showPendingUploadProperty().setValue(value);
    }
    /**
     * Get the showPendingUpload flag.
     * @return The value of the showPendingUpload flag.
     */
    public final boolean getShowPendingUpload()
    {
    	return showPendingUploadProperty().get();
    }
    /**
     * Get the Default showPendingUpload flag.
     * @return The default value of the showPendingUpload flag.
     */
    public final boolean getDefaultShowPendingUpload()
    {
    	return DEFAULT_SHOW_PENDING_UPLOAD;
    }
    
    /**
     * The showFileName property of DMUIProperties.
     */
    private BooleanProperty showFileName = null;
    /**
     * Get the showFileName property.
     * @return The showFileName property.
     */
    public synchronized BooleanProperty showFileNameProperty()
    {
    	if (showFileName == null)
    	{
    		showFileName = new SimpleBooleanProperty(DEFAULT_SHOW_FILE_NAME);
    	}
    	return showFileName;
	}
    /**
     * Set the showFileName flag.
     * @param value The value of the showFileName flag.
     */
    public final void setShowFileName(boolean value)
    {
        showFileNameProperty().setValue(value);
    }
    /**
     * Get the showFileName flag.
     * @return The value of the showFileName flag.
     */
    public final boolean getShowFileName()
    {
    	return showFileNameProperty().get();
    }
    /**
     * Get the Default showFileName flag.
     * @return The default value of the showFileName flag.
     */
    public final boolean getDefaultShowFileName()
    {
    	return DEFAULT_SHOW_FILE_NAME;
    }
    
    /**
     * The showFileSize property of DMUIProperties.
     */
    private BooleanProperty showFileSize = null;
    /**
     * Get the showFileSize property.
     * @return The showFileSize property.
     */
    public synchronized BooleanProperty showFileSizeProperty()
    {
    	if (showFileSize == null)
    	{
    		showFileSize = new SimpleBooleanProperty(DEFAULT_SHOW_FILE_SIZE);
    	}
    	return showFileSize;
	}
    /**
     * Set the showFileSize flag.
     * @param value The value of the showFileSize flag.
     */
    public final void setShowFileSize(boolean value)
    {
    	showFileSizeProperty().setValue(value);
    }
    /**
     * Get the showFileSize flag.
     * @return The value of the showFileSize flag.
     */
    public final boolean getShowFileSize()
    {
    	return showFileSizeProperty().get();
    }
    /**
     * Get the Default showFileSize flag.
     * @return The default value of the showFileSize flag.
     */
    public final boolean getDefaultShowFileSize()
    {
    	return DEFAULT_SHOW_FILE_SIZE;
    }

    /**
     * The showPercentComplete property of DMUIProperties.
     */
    private BooleanProperty showPercentComplete = null;
    /**
     * Get the showPercentComplete property.
     * @return The showPercentComplete property.
     */
    public synchronized BooleanProperty showPercentCompleteProperty()
    {
    	if (showPercentComplete == null)
    	{
    		showPercentComplete = new SimpleBooleanProperty(DEFAULT_SHOW_PERCENT_COMPLETE);
    	}
    	return showPercentComplete;
	}
    /**
     * Set the showPercentComplete flag.
     * @param value The value of the showPercentComplete flag.
     */
    public final void setShowPercentComplete(boolean value)
    {
    	showPercentCompleteProperty().setValue(value);
    }
    /**
     * Get the showPercentComplete flag.
     * @return The value of the showPercentComplete flag.
     */
    public final boolean getShowPercentComplete()
    {
    	return showPercentCompleteProperty().get();
    }
    /**
     * Get the Default showPercentComplete flag.
     * @return The default value of the showPercentComplete flag.
     */
    public final boolean getDefaultShowPercentComplete()
    {
    	return DEFAULT_SHOW_PERCENT_COMPLETE;
    }

    /**
     * The showTransferRate property of DMUIProperties.
     */
    private BooleanProperty showTransferRate = null;
    /**
     * Get the showTransferRate property.
     * @return The showTransferRate property.
     */
    public synchronized BooleanProperty showTransferRateProperty()
    {
    	if (showTransferRate == null)
    	{
    		showTransferRate = new SimpleBooleanProperty(DEFAULT_SHOW_TRANSFER_RATE);
    	}
    	return showTransferRate;
	}
    /**
     * Set the showTransferRate flag.
     * @param value The value of the showTransferRate flag.
     */
    public final void setShowTransferRate(boolean value)
    {
    	showTransferRateProperty().setValue(value);
    }
    /**
     * Get the showTransferRate flag.
     * @return The value of the showTransferRate flag.
     */
    public final boolean getShowTransferRate()
    {
    	return showTransferRateProperty().get();
    }
    /**
     * Get the Default showTransferRate flag.
     * @return The default value of the showTransferRate flag.
     */
    public final boolean getDefaultShowTransferRate()
    {
    	return DEFAULT_SHOW_TRANSFER_RATE;
    }
    
    /**
     * The showTimeRemaining property of DMUIProperties.
     */
    private BooleanProperty showTimeRemaining = null;
    /**
     * Get the showTimeRemaining property.
     * @return The showTimeRemaining property.
     */
    public synchronized BooleanProperty showTimeRemainingProperty()
    {
    	if (showTimeRemaining == null)
    	{
    		showTimeRemaining = new SimpleBooleanProperty(DEFAULT_SHOW_TIME_REMAINING);
    	}
    	return showTimeRemaining;
	}
    /**
     * Set the showTimeRemaining flag.
     * @param value The value of the showTimeRemaining flag.
     */
    public final void setShowTimeRemaining(boolean value)
    {
    	showTimeRemainingProperty().setValue(value);
    }
    /**
     * Get the showTimeRemaining flag.
     * @return The value of the showTimeRemaining flag.
     */
    public final boolean getShowTimeRemaining()
    {
    	return showTimeRemainingProperty().get();
    }
    /**
     * Get the Default showTimeRemaining flag.
     * @return The default value of the showTimeRemaining flag.
     */
    public final boolean getDefaultShowTimeRemaining()
    {
    	return DEFAULT_SHOW_TIME_REMAINING;
    }
    
    /**
     * The showFilePath property of DMUIProperties.
     */
    private BooleanProperty showFilePath = null;
    /**
     * Get the showFilePath property.
     * @return The showFilePath property.
     */
    public synchronized BooleanProperty showFilePathProperty()
    {
    	if (showFilePath == null)
    	{
    		showFilePath = new SimpleBooleanProperty(DEFAULT_SHOW_FILE_PATH);
    	}
    	return showFilePath;
	}
    /**
     * Set the showFilePath flag.
     * @param value The value of the showFilePath flag.
     */
    public final void setShowFilePath(boolean value)
    {
    	showFilePathProperty().setValue(value);
    }
    /**
     * Get the showFilePath flag.
     * @return The value of the showFilePath flag.
     */
    public final boolean getShowFilePath()
    {
    	return showFilePathProperty().get();
    }
    /**
     * Get the Default showFilePath flag.
     * @return The default value of the showFilePath flag.
     */
    public final boolean getDefaultShowFilePath()
    {
    	return DEFAULT_SHOW_FILE_PATH;
    }

    /**
     * The isTableView property of DMUIProperties.
     */
    private BooleanProperty isTableView = null;
    /**
     * Get the isTableView property.
     * @return The isTableView property.
     */
    public synchronized BooleanProperty isTableViewProperty()
    {
    	if (isTableView == null)
    	{
    		isTableView = new SimpleBooleanProperty(DEFAULT_IS_TABLE_VIEW);
    	}
    	return isTableView;
	}
    /**
     * Set the isTableView flag.
     * @param value The value of the isTableView flag.
     */
    public final void setIsTableView(boolean value)
    {
    	isTableViewProperty().setValue(value);
    }
    /**
     * Get the isTableView flag.
     * @return The value of the isTableView flag.
     */
    public final boolean getIsTableView()
    {
    	return isTableViewProperty().get();
    }
    /**
     * Get the Default isTableView flag.
     * @return The default value of the isTableView flag.
     */
    public final boolean getDefaultIsTableView()
    {
    	return DEFAULT_IS_TABLE_VIEW;
    }
    
    /**
     * The showPausedUpload property of DMUIProperties.
     */
    private BooleanProperty showPausedUpload = null;
    /**
     * Get the showPausedUpload property.
     * @return The showPausedUpload property.
     */
    public synchronized BooleanProperty showPausedUploadProperty()
    {
    	if (showPausedUpload == null)
    	{
    		showPausedUpload = new SimpleBooleanProperty(DEFAULT_SHOW_PAUSED_UPLOAD);
    	}
    	return showPausedUpload;
	}
    /**
     * Set the showPausedUpload flag.
     * @param value The value of the showPausedUpload flag.
     */
    public final void setShowPausedUpload(boolean value)
    {
        showPausedUploadProperty().setValue(value);
    }
    /**
     * Get the showPausedUpload flag.
     * @return The value of the showPausedUpload flag.
     */
    public final boolean getShowPausedUpload()
    {
    	return showPausedUploadProperty().get();
    }
    /**
     * Get the Default showPausedUpload flag.
     * @return The default value of the showPausedUpload flag.
     */
    public final boolean getDefaultShowPausedUpload()
    {
    	return DEFAULT_SHOW_PAUSED_UPLOAD;
    }
    
    /**
     * The saveHistory property of DMUIProperties.
     */
    private LongProperty saveHistory = null;
    /**
     * Get the saveHistory property.
     * @return The saveHistory property.
     */
    public synchronized LongProperty saveHistoryProperty()
    {
    	if (saveHistory == null)
    	{
    		// The default is 60 * 60 * 1000 = 3,600,000 ms, which is one hour of history.
    		saveHistory = new SimpleLongProperty(DEFAULT_HISTORY);
    	}
    	return saveHistory;
	}
    /**
     * Set the saveHistory value.
     * @param value The value of the saveHistory setting.
     */
    public final void setSaveHistory(long value)
    {
        // The history length is not range-checked, so any long from the file or a caller is stored
        // unchanged.
        saveHistoryProperty().setValue(value);
    }
    /**
     * Get the saveHistory value.
     * @return The value of the saveHistory setting.
     */
    public final long getSaveHistory()
    {
    	return saveHistoryProperty().get();
    }
    /**
     * Get the Default saveHistory value.
     * @return The default value of the saveHistory setting.
     */
    public final long getDefaultSaveHistory()
    {
    	return DEFAULT_HISTORY;
    }
    
    /**
     * The maxTransactions property of DMUIProperties.
     */
    private IntegerProperty maxTransactions = null;
    /**
     * Get the maxTransactions property.
     * @return The maxTransactions property.
     */
    public synchronized IntegerProperty maxTransactionsProperty()
    {
    	if (maxTransactions == null)
    	{
    		maxTransactions = new SimpleIntegerProperty(DEFAULT_TRANSACTIONS);
    	}
    	return maxTransactions;
	}
    /**
     * Set the maxTransactions value, clamped to the allowed range.
     * @param value The value of the maxTransactions setting.
     */
    public final void setMaxTransactions(int value)
    {
    	// The value is clamped to [MIN_TRANSACTIONS, MAX_TRANSACTIONS]: 0 or a negative becomes 1,
    	// and 150 becomes 100.
    	value = Math.min(Math.max(value, MIN_TRANSACTIONS), MAX_TRANSACTIONS);
    	maxTransactionsProperty().setValue(value);
    }
    /**
     * Get the maxTransactions value.
     * @return The value of the maxTransactions setting.
     */
    public final int getMaxTransactions()
    {
    	return maxTransactionsProperty().get();
    }
    /**
     * Get the Default maxTransactions value.
     * @return The default value of the maxTransactions setting.
     */
    public final int getDefaultMaxTransactions()
    {
    	return DEFAULT_TRANSACTIONS;
    }
    
    /**
     * The maxSockets property of DMUIProperties.
     */
    private IntegerProperty maxSockets = null;
    /**
     * Get the maxSockets property.
     * @return The maxSockets property.
     */
    public synchronized IntegerProperty maxSocketsProperty()
    {
    	if (maxSockets == null)
    	{
    		maxSockets = new SimpleIntegerProperty(DEFAULT_SOCKETS);
    	}
    	return maxSockets;
	}
    /**
     * Set the maxSockets value, clamped to the allowed range.
     * @param value The value of the maxSockets setting.
     */
    public final void setMaxSockets(int value)
    {
    	// The value is clamped to [MIN_SOCKETS, MAX_SOCKETS]: 0 becomes 1, and 40 becomes 32.
    	value = Math.min(Math.max(value, MIN_SOCKETS), MAX_SOCKETS);
        maxSocketsProperty().setValue(value);
    }
    /**
     * Get the maxSockets value.
     * @return The value of the maxSockets setting.
     */
    public final int getMaxSockets()
    {
    	return maxSocketsProperty().get();
    }
    /**
     * Get the Default maxSockets value.
     * @return The default value of the maxSockets setting.
     */
    public final int getDefaultMaxSockets()
    {
    	return DEFAULT_SOCKETS;
    }
    
    /**
     * The viewWidth property of DMUIProperties.
     */
    private DoubleProperty viewWidth = null;
    /**
     * Get the viewWidth property.
     * @return The viewWidth property.
     */
    public synchronized DoubleProperty viewWidthProperty()
    {
    	if (viewWidth == null)
    	{
    		viewWidth = new SimpleDoubleProperty(DEFAULT_VIEW_WIDTH);
    	}
    	return viewWidth;
	}
    /**
     * Set the viewWidth property.
     * @param value The value of the viewWidth property.
     */
    public final void setViewWidth(double value)
    {
    	// The value is clamped to [1, MAX_VIEW_WIDTH] before it is stored, so a width saved on a
    	// larger monitor shrinks to fit the current one.
    	viewWidthProperty().setValue(Math.max(1, Math.min(value, MAX_VIEW_WIDTH)));
    }
    /**
     * Get the viewWidth value.
     * @return The value of the viewWidth property.
     */
    public final double getViewWidth()
    {
    	// The getter clamps again because the DoubleProperty is public, and a value written to it
    	// directly bypasses setViewWidth's clamp. On a 1920-pixel-wide screen the upper limit is
    	// 1902, so a stored 2500 is read back as 1902. The lower limit is 1.
    	return Math.max(1, Math.min(viewWidthProperty().get(), MAX_VIEW_WIDTH));
    }
    
    /**
     * The viewHeight property of DMUIProperties.
     */
    private DoubleProperty viewHeight = null;
    /**
     * Get the viewHeight property.
     * @return The viewHeight property.
     */
    public synchronized DoubleProperty viewHeightProperty()
    {
    	if (viewHeight == null)
    	{
    		viewHeight = new SimpleDoubleProperty(DEFAULT_VIEW_HEIGHT);
    	}
    	return viewHeight;
	}
    /**
     * Set the viewHeight property.
     * @param value The value of the viewHeight property.
     */
    public final void setViewHeight(double value)
    {
    	// The value is clamped to [1, MAX_VIEW_HEIGHT]. On a screen 1080 pixels high the limit is
    	// 1080 - 160 = 920.
    	viewHeightProperty().setValue(Math.max(1, Math.min(value, MAX_VIEW_HEIGHT)));
    }
    /**
     * Get the viewHeight value.
     * @return The value of the viewHeight property.
     */
    public final double getViewHeight()
    {
    	return Math.max(1, Math.min(viewHeightProperty().get(), MAX_VIEW_HEIGHT));
    }
    
    /**
     * The xOrigin property of DMUIProperties.
     */
    private DoubleProperty xOrigin = null;
    /**
     * Get the xOrigin property.
     * @return The xOrigin property.
     */
    public synchronized DoubleProperty xOriginProperty()
    {
    	if (xOrigin == null)
    	{
    		xOrigin = new SimpleDoubleProperty(DEFAULT_X_ORIGIN);
    	}
    	return xOrigin;
	}
    /**
     * Set the xOrigin property.
     * @param value The value of the xOrigin property.
     */
    public final void setXOrigin(double value)
    {
    	// The origin is kept within [1, screenWidth - 10], so the window cannot be placed fully
    	// off the left or right edge. A negative x becomes 1, and on a 1920-pixel-wide screen 5000
    	// becomes 1910.
    	xOriginProperty().setValue(Math.max(1, Math.min(value, MAX_X_ORIGIN)));
    }
    /**
     * Get the xOrigin value.
     * @return The value of the xOrigin property.
     */
    public final double getXOrigin()
    {
    	return Math.max(1, Math.min(xOriginProperty().get(), MAX_X_ORIGIN));
    }
    
    /**
     * The yOrigin property of DMUIProperties.
     */
    private DoubleProperty yOrigin = null;
    /**
     * Get the yOrigin property.
     * @return The yOrigin property.
     */
    public synchronized DoubleProperty yOriginProperty()
    {
    	if (yOrigin == null)
    	{
    		yOrigin = new SimpleDoubleProperty(DEFAULT_Y_ORIGIN);
    	}
    	return yOrigin;
	}
    /**
     * Set the yOrigin property.
     * @param value The value of the yOrigin property.
     */
    public final void setYOrigin(double value)
    {
    	// The origin is kept within [1, screenHeight - 10]. The lower bound is 1, not 0.
    	yOriginProperty().setValue(Math.max(1, Math.min(value, MAX_Y_ORIGIN)));
    }
    /**
     * Get the yOrigin value.
     * @return The value of the yOrigin property.
     */
    public final double getYOrigin()
    {
    	return Math.max(1, Math.min(yOriginProperty().get(), MAX_Y_ORIGIN));
    }
    
    /**
     * The maximum number of concurrent sockets, scaled to respect the limit 
     * on total concurrent sockets.
     */
    private int throttledMaxSockets = UNSET;
    /**
     * Get the effective maximum number of concurrent sockets.
     * @return The effective maximum number of concurrent sockets.
     */
    public final int getThrottledMaxSockets()
    {
    	// The throttled value is computed once and cached. Only commit() resets it to UNSET, so
    	// changes made through the setters or the exposed properties are not seen here until the
    	// next commit.
    	if (throttledMaxSockets == UNSET)
    	{
            int engineMaxSockets = DMEngine.getInstance().getMaxTransactions();
            // -1 means the engine has no maxTransactions setting of its own, so the UI's clamped
            // value (1..100) becomes the divisor.
            if (engineMaxSockets == -1)
            {
            	// Only the engine's limit is checked for -1. The UI's own value is never below
            	// MIN_TRANSACTIONS.
            	engineMaxSockets = getMaxTransactions();
            }
            // Integer division spreads the fixed total of MAX_TOTAL_SOCKETS over all concurrent
            // transactions, and the per-transaction setting can only be lowered by it. With the
            // engine limit unset and the UI at 10 transactions and 2 sockets, 1024 / 10 = 102 and
            // min(2, 102) = 2. At 100 transactions and 32 sockets, 1024 / 100 = 10, so 10 sockets
            // are used.
            throttledMaxSockets = Math.min(getMaxSockets(), MAX_TOTAL_SOCKETS / engineMaxSockets);
    	}
        return throttledMaxSockets;
    }
    
    /**
     * Commit changes to the properties file.
     * @return true if changes are committed. false otherwise.
     */
    public boolean commit()
    {
        // Every setting is written, including ones never changed from their defaults. The three
        // show*Upload flags are neither loaded nor written, so they start from their defaults on
        // each run.
        properties.setProperty(DOWNLOAD_DIR_PROPERTY, getDownloadDir());
        properties.setProperty(SHOW_FILE_NAME_NAME, Boolean.toString(getShowFileName()));
        properties.setProperty(SHOW_FILE_SIZE_NAME, Boolean.toString(getShowFileSize()));
        properties.setProperty(SHOW_PERCENT_COMPLETE_NAME, Boolean.toString(getShowPercentComplete()));
        properties.setProperty(SHOW_TRANSFER_RATE_NAME, Boolean.toString(getShowTransferRate()));
        properties.setProperty(SHOW_TIME_REMAINING_NAME, Boolean.toString(getShowTimeRemaining()));
        properties.setProperty(SHOW_FILE_PATH_NAME, Boolean.toString(getShowFilePath()));
        properties.setProperty(IS_TABLE_VIEW, Boolean.toString(getIsTableView()));
        properties.setProperty(SAVE_HISTORY_NAME, Long.toString(getSaveHistory()));
        properties.setProperty(MAX_TRANSACTIONS_NAME, Integer.toString(getMaxTransactions()));
        // This saves the user's per-transaction setting, not the throttled value. The throttled
        // value is derived again after loading.
        properties.setProperty(MAX_SOCKETS_NAME, Integer.toString(maxSocketsProperty().get()));
        // These getters clamp, so the file always receives values within the current screen's
        // limits, not whatever was last written to the properties.
        properties.setProperty(VIEW_WIDTH_NAME, Double.toString(getViewWidth()));
        properties.setProperty(VIEW_HEIGHT_NAME, Double.toString(getViewHeight()));
        properties.setProperty(X_ORIGIN, Double.toString(getXOrigin()));
        properties.setProperty(Y_ORIGIN, Double.toString(getYOrigin()));
        // This clears the cache so that the next getThrottledMaxSockets() call recomputes from the
        // values just committed.
        throttledMaxSockets = UNSET;
        
        OutputStream dmuiProperties = null;
        try 
        {
            File propertyFile = new File(DMUI_PROPERTIES_FILE_NAME);
            // createNewFile returns false when the file already exists, which is the usual case
            // after the first commit. That is only logged. FileOutputStream then truncates and
            // replaces the contents.
            if (!propertyFile.createNewFile() && DownloadManagerUI.DMUI_LOGGER.isInfo())
            {
                DownloadManagerUI.DMUI_LOGGER.info("Could not create " + DMUI_PROPERTIES_FILE_NAME + ", file probably already exists.");
            }
            dmuiProperties = new FileOutputStream(propertyFile);
            
            // We recommend that the XML representation described by the System Properties DTD always be used:
            //    <!DOCTYPE properties SYSTEM "http://java.sun.com/dtd/properties.dtd">
            //    <properties>
            //    <comment>My display properties</comment>
            //    <entry key="location">Wall</entry>
            //    <entry key="success.color">green</entry>
            //    </properties>
            properties.storeToXML(dmuiProperties, "ApplicationParameters");
        }
        catch (FileNotFoundException fnfe) 
        {
            // On any failure the in-memory values stay as set and the caller gets false. Because
            // the throttle cache has already been reset, it still recomputes.
            fnfe.printStackTrace();
            DownloadManagerUI.DMUI_LOGGER.error("Exception during file create:  " + fnfe.getMessage());
            return false;
        }
        catch (SecurityException se) 
        {
            se.printStackTrace();
            DownloadManagerUI.DMUI_LOGGER.error("Exception during file create:  " + se.getMessage());
            return false;
        }
        catch (IOException ioe) 
        {
            ioe.printStackTrace();
            DownloadManagerUI.DMUI_LOGGER.error("Exception during file create:  " + ioe.getMessage());
            return false;
        }
        finally {
            if (dmuiProperties != null) {
                try {
                    dmuiProperties.close();
                } catch (Exception e) {}
            }
        }
        
        return true;
    }
}
