package com.lanbera.quest.agent;

import com.lanbera.quest.digest.DataSource;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Event;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import netscape.javascript.JSObject;

/**
 * Base applet. It reads settings from applet parameters and an optional properties file, probes
 * LiveConnect, then creates the search panel the subclass supplies.
 */
public abstract class GenericSearchApplet
                        extends Applet
                            implements DataSource, AppletHost {
	protected static final String appTitle = "Samplesoft QuestAgent";

	protected String basePath = "";

    static int debugLevel;

    protected GenericSearchApplet() {
        AppletSetup.setup(this);
    }

    /**
     * Called once, at the end of init, after settings and jsWindow are in place.
     */
    protected abstract SearchPanel createEngine();

    /**
     * Settings must be loaded before any getProperty lookup below and before createEngine, which
     * may read them.
     */
    public void init() {
		printAppletInfo();
		setLayout(new BorderLayout());

		String browser = "<unknown>";

		// Read properties from the specified file
		String paramFile = getParameter("ParamFile");
		if (paramFile != null) {
			Properties origList = new Properties();
			try {
				// If the file cannot be read, the stack trace is printed and settings stay empty,
				// so only applet parameters apply. A failure other than a missing file also puts
				// the applet into the error state through onDataLoadingProblem.
				InputStream paramStream = createStream(paramFile);
				try {
					origList.load(paramStream);
				} finally {
					paramStream.close();
				}
			} catch(IOException e) {
				// Lets hope that there was no problem opening file.
				// It was not intended to be used for anything else.
				e.printStackTrace();
			}

			// Transform user's file so that keys are always lower case.
			settings = new Properties();
			for (Enumeration en = origList.keys(); en.hasMoreElements();) {
				String key = (String)en.nextElement();
			    if (debugLevel != 0) {
			        browser = key;
			        break;
			    }
				// Keys are lowercased so getProperty can match names regardless of case. Values
				// keep their case.
				settings.put(key.toLowerCase(), origList.get(key));
			}
		}

		// Print browser name
		try {
		    // A restricted applet may be denied system properties. A denial or a null result falls
		    // back to "<unknown>".
		    browser = System.getProperty("browser");
		} catch (SecurityException e) {
		    // ignore
		}
		if (browser == null)
		    browser = "<unknown>";
		System.out.println("Detected browser: " + browser);
		// set JavaScript callbacks usage according to the detected type of browser
		if ((browser.indexOf("Netscape") == -1) && // works with Netscape
                            ((browser.indexOf("ActiveX") != -1) || (browser.indexOf("Microsoft") != -1)
                              || (browser.indexOf("Explorer") != -1) )) // probably Explorer
		    callbacksEnabled = false;

		// Each failure below leaves jsWindow null, after which callScript returns null without
		// calling anything.
		try {
		    jsWindow = netscape.javascript.JSObject.getWindow(this);
		}
		catch (NoClassDefFoundError e) {
		    System.out.println("Error: Code JS01");
		}
		catch (LinkageError e) {
		    System.out.println("Error: Code JS02");
		}
		catch (SecurityException e) {
		    // ignore it and assume no LiveConnect
		}
		catch (RuntimeException e) {
		}
	    finally {
		    if (jsWindow != null)
		        System.out.println("LiveConnect is available.");
		    if ((jsWindow == null) || (debugLevel != 0)) {
		        System.out.println("LiveConnect is not available.");
		        // without LiveConnect show help page if desired
		        String jsPage = getProperty("js.OnNoLCPage");
		        if(jsPage != null) {
		            // The help page frame defaults to "_self".
		            String frameName = getProperty("js.OnNoLCFrame","_self");
		            showDocument(jsPage, frameName);
		        }
		    }
		}

		// Until this line engine is null, which is why the public API methods check it first.
		engine = createEngine();
		add("Center", engine);
		engine.show(true);
	}

	/**
	 * Subclasses call this after init. The startup script runs with no arguments, and only when a
	 * LiveConnect window exists.
	 */
	protected void loadInitialCollection() {
		if (getProperty("loadCollectionOnInit") != null) {
		    loadCollection(1);
	    }
	    String refreshScript = getProperty("js.OnAppletInitialized");
		if (refreshScript != null) callScript(refreshScript, new Object[0]);
	}

    /**
    * Internal method to handle retrieval of custom properties.
    */
    public String getProperty(String propName, String defValue) {
        // Applet parameters win over the properties file, and only the file lookup ignores case.
        // defValue is returned when neither source has the name.
        String s = getParameter(propName);
        if (s == null && settings != null) {
            s = settings.getProperty(propName.toLowerCase());
        }
        return s == null ? defValue : s;
    }

    public String getProperty(String propName) {
        return getProperty(propName,null);
    }

    /**
     * Unlike getProperty, this ignores the properties file.
     */
    public String getParameter(String propName, String defValue) {
        return (getParameter(propName) != null) ?
            getParameter(propName) : defValue;
	}

	/**
	 * Always returns false so the event continues to be handled elsewhere.
	 */
	public boolean handleEvent(Event e) {
		@SuppressWarnings("unused")
        Object arg = e.arg;
		@SuppressWarnings("unused")
        int hitCount = 0;
		showStatus(statusText);
		return false;
	}

    /**
     * s must not be null. Once errorMessage is set, this method shows nothing further.
     */
    public void showStatus(String s) {
	    // Cannot override old message if error occurred.
        if (errorMessage != null) return;
        // Do not re-print identical message
        if (s.equals(statusText)) return;
        statusText = s;
        super.showStatus(s);
    }

	/**
	 * Prints the banner to the console. The status-line banner is skipped when the "stl" value
	 * passes the check below.
	 */
	public void printAppletInfo() {
        String className = appTitle;
        String appletInfo1 = className;
		System.out.println();
		System.out.println(appletInfo1);
		String appletInfo2 = "Copyright (c) 1997-2000, Samplesoft. All rights reserved.";
		System.out.println(appletInfo2);
		String appletInfo3 = "http://www.samplesoft.example";
		System.out.println(appletInfo3);

		// try to read license key
		String keyInfo = getProperty("stl");
		if (keyInfo != null) {
			byte[] buf = new byte[12];
			// The value must be at least 12 characters long, or this copy throws.
			keyInfo.getBytes(0, 12, buf, 0);
			if (buf[0] == 'r' && buf[6] == 'P' && buf[3] == 'X' && buf[10] == '2')
				return;
		}

		String appletInfo = appTitle + " (http://www.samplesoft.example)";
		showStatus(appletInfo);
	}

	/**
	 * synchronized because basePath is shared between calls. "data/site.que" sets basePath to
	 * "data/", so a later "words" resolves to codeBase + "data/words". A name starting with "/"
	 * resolves from the code base and leaves basePath alone.
	 */
	public synchronized InputStream createStream(String sourcePage)
            throws IOException {
		URL dataSource;
		boolean readFailed = false;

		try {
		    // with debugLevel set, later branches may replace the resolved URL
		    resolve: {
                if (sourcePage.startsWith("/")) {
                    dataSource = new URL(getCodeBase(), sourcePage.substring(1));
                    if (debugLevel == 0) break resolve;
                }
                if(sourcePage.endsWith(".que") || sourcePage.endsWith(".quest")) {
                    // load new collection
	                int i = sourcePage.lastIndexOf("/");
	                if (i == -1) {
	                    basePath = "";
	                    if(debugLevel != 0) { // DEBUG
                            basePath = sourcePage.substring(0, i + 1);
    	                }
    	            }
    	            else {
                        basePath = sourcePage.substring(0, i + 1);
                    }

                    dataSource = new URL(getCodeBase(), sourcePage);
                    if (debugLevel == 0) break resolve;
                }
                // Once an engine exists, plain page reads are allowed only from the search thread
                // or its thread group. Other threads get an IOException.
                if (     (engine != null) &&
                        ((Thread.currentThread() != engine.getSearchThread()) &&
                         (Thread.currentThread().getThreadGroup() != engine.getSearchThread().getThreadGroup())))
                    readFailed = true;
                if (readFailed)
                    throw new IOException("Search thread has been terminated.");

                dataSource = new URL(getCodeBase(), basePath + sourcePage);
		    }
		}
		catch(MalformedURLException e) {
			// Converted so callers deal with a single exception type.
			throw new IOException(e.getMessage());
		}

        InputStream pageInStream = null;
        try {
            pageInStream = dataSource.openStream();
		    if (pageInStream == null)
                throw new IOException("Input stream for " + sourcePage + " is null.");
        }
		// Netscape browsers throw this exceptions if there is security environment
		// violation. Currently - using class path with JDK installed in PATH.
		catch (SecurityException e) {
	        // give degenerate message in case of page missing
	        e.printStackTrace();
	        readFailed = true;
		    onDataLoadingProblem();
	        throw new IOException(e.getMessage());
		}
		catch (RuntimeException e) {
	        // give degenerate message in case of page missing
	        e.printStackTrace();
	        readFailed = true;
		    onDataLoadingProblem();
	        throw new IOException(e.getMessage());
		}
	    catch (IOException e) {
	        // A missing file goes to the caller without the user-facing error, so absent pages can
	        // be handled quietly.
	        if (!readFailed && !(e instanceof FileNotFoundException))
	            onDataLoadingProblem();
	        throw e;
	    }

		return pageInStream;
	}

	// Current search engine
	protected SearchPanel engine;
	protected String statusText = "";
	// If fatal error occurs, the message to provide to the user
	protected String errorMessage = null;

	// Applet's params
	private Properties settings = null;

	protected int activeCollection = 1;


//*******************
// LIVE CONNECT
//*******************
    private Object jsWindow;
	private boolean callbacksEnabled = true;

	/**
	 * Needs both the browser check from init and a LiveConnect window.
	 */
	public boolean useJSCallbacks() {
		return callbacksEnabled && (jsWindow != null);
	}

	public Object getJSObjectWindow() {
		return jsWindow;
	}

	public void setUseCallbacks(boolean use) {
		callbacksEnabled = use;
	}

    public Object callScript(String function, Object[] arguments) {
        if (getJSObjectWindow() != null)	{
		    return ((netscape.javascript.JSObject)getJSObjectWindow()).call(function, arguments);
		}
		return null;
    }

	/**
	 * Resolved against the document base, not the code base used for data files. Without an applet
	 * context nothing happens.
	 */
	public void showDocument(String url, String frameName) {
		try {
			URL addr = new URL(getDocumentBase(), url);
			AppletContext context = getAppletContext();
			if (context != null) {
				context.showDocument(addr, frameName);
			}
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

    /**
     * After this, showStatus ignores every later message.
     */
    public void onDataLoadingProblem() {
        String errorText = "Problem occurred. Check Java console or log file for details.";

        String msg = "\nProblem in QuestAgent occurred:\n" +
                "1) Index database or one of its components is missing.\n" +
                "   Check file names and directory paths.\n" +
                "or\n" +
                "2) Security exception was thrown by Netscape Communicator.\n" +
                "   This is a well known bug in Netscape Communicator 4.x which\n" +
                "   occurs on systems with JDK installed. Workaround is to unset\n" +
                "   CLASSPATH environment variable and remove JDK (or JRE) from the\n" +
                "   system PATH.\n" +
                "If problem persists please contact support@samplesoft.example\n";
        System.out.println(msg);

        showStatus(errorText);
        errorMessage = errorText;
    }

//======================================================
//   PUBLIC API
//======================================================

    /**
    * Start search in this applet. Results can be retrieved later with
    * getHitCount(), getHitTitle(), getHitLocation(), etc.
    * @param query search expression
    * @return result of the search engine, or -1 if there is no search engine.
    */
    public int startSearch(String query) {
        if (engine == null) return -1;
        return engine.search(query);
    }

    /**
    * Get number of hits retrieved with last query sent to this applet.
    */
    public int getHitCount() {
        if (engine == null)
            return 0;
	    return engine.getResultCount();
    }

    /**
    * Get one field defined in the index for one of the search results.
    * @param hitNumber number of the search result (or html page) which field
    *        to retrieve.
    * @param fieldName name of the field to retrieve.
    */
    public String getHitField(int hitNumber, String fieldName) {
        if (engine == null) return null;
        return engine.getHitField(hitNumber, fieldName);
    }

    /**
    * Get title of retrieved document.
    */
    public String getHitTitle(int hitNumber) {
        return getHitField(hitNumber, "title");
    }

    /**
    * Get href (file path or URL) of retrieved document.
    */
    public String getHitLocation(int hitNumber) {
        return getHitField(hitNumber, "location");
    }

    /**
    * Loads the collection with the given serial number (numbered from 1).
    */
    public void loadCollection(int serial) {
        // serial counts from 1. The engine takes a 0-based index.
        if (engine == null) return;
        engine.openCollection(serial - 1);
        activeCollection = engine.getCurrentCollection();
    }

    /**
    * Get number of loaded collections of documents.
    */
    public int getCollectionCount() {
        if (engine == null) return 0;
        return engine.getCollectionCount();
    }

    /**
    * Get name of the collection with the given serial number (numbered from 1).
    */
    public String getCollectionName(int serial) {
        if (engine == null) return null;
        IndexEntry entry = engine.getCollection(serial - 1);
        if (entry == null) return null;
        return entry.description;
    }

    /**
    * Get last message from the search engine.
    */
    public String getLastMessage() {
        if (engine == null) return null;
        return engine.getStatus();
    }


    public String getLastQueryKeywords(String searchType) {
        if (engine == null) return null;
        return engine.getQueryTerms(searchType);
    }

    /**
    * Set maximum number of search results to return.
    */
    public void setMaxHits(int newMaxHits) {
        if (engine == null) return;
        engine.setMaxResults(newMaxHits);
    }

}
