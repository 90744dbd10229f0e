package com.lanbera.quest.agent;

import java.applet.Applet;
import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;

import netscape.javascript.JSObject;

/**
 * Auxiliary applet for browser environment detection.
 */
public class BrowserDetectApplet extends Applet {

    /**
     * Each name is read and logged during init; names that yield null are left out of the listing.
     */
    static final String[] systemPropertyNames = {
            "java.version",                      // |   Java Runtime Environment version
            "java.vendor",                       // |   Java Runtime Environment vendor
            "java.vendor.url",                   // |   Java vendor URL
            "java.home",                         // |   Java installation directory
            "java.vm.specification.version",     // |   Java Virtual Machine specification version
            "java.vm.specification.vendor",      // |   Java Virtual Machine specification vendor
            "java.vm.specification.name",        // |   Java Virtual Machine specification name
            "java.vm.version",                   // |   Java Virtual Machine implementation version
            "java.vm.vendor",                    // |   Java Virtual Machine implementation vendor
            "java.vm.name",                      // |   Java Virtual Machine implementation name
            "java.specification.version",        // |   Java Runtime Environment specification version
            "java.specification.vendor",         // |   Java Runtime Environment specification vendor
            "java.specification.name",           // |   Java Runtime Environment specification name
            "java.class.version",                // |   Java class format version number
            "java.class.path",                   // |   Java class path
            "java.ext.dirs",                     // |   Path of extension directory or directories
            "os.name",                           // |   Operating system name
            "os.arch",                           // |   Operating system architecture
            "os.version",                        // |   Operating system version
            "file.separator",                    // |   File separator ("/" on UNIX)
            "path.separator",                    // |   Path separator (":" on UNIX)
            "line.separator",                    // |   Line separator ("\n" on UNIX)
            "user.name",                         // |   User's account name
            "user.home",                         // |   User's home directory
            "user.dir",                          // |   User's current working directory
            "browser",
            "version"
    };

    /**
     * Paired by index with javaVersions, in ascending order. The class at index n implies the
     * version at index n, so both arrays must keep the same length and order.
     */
    private static String[] detectionClassNames = {
            "java.net.PasswordAuthentication",
            "java.awt.event.HierarchyEvent",
            "java.nio.Buffer"
    };

    private static double[] javaVersions = {
            1.2,
            1.3,
            1.4
    };

    JSObject browserWindow; // browser window object (for callbacks)


    public void init() {
        super.init();
        System.out.println("LanbeRa BrowserDetectApplet 1.1");
        log("* Checking common system properties...");
        for (int i = 0; i < systemPropertyNames.length; i++) {
            String s = getSystemProperty(systemPropertyNames[i]);
            if (s != null) log(systemPropertyNames[i] + " = " + s);
        }
    }

    public void destroy() {
        super.destroy();
    }

    public void start() {
        super.start();
        runStartActions();
    }

    /** Perform the actions configured by applet parameters according to environment detection.
     */
    protected void runStartActions()
    {
        // Steps run in a fixed order. The onInit callback and page always run first. A missing
        // LiveConnect can then divert to a fallback page, and after that a version-specific page
        // can be shown. Only if neither page was shown does finally.callback run, or else
        // finally.load. Showing any page here ends the sequence. Any Throwable is printed, and the
        // closing log line is written in every case.
        try {
            String callback;
            callback = getParameter("onInit.callback");
            // Any value, even an empty one, triggers the call with no arguments. The page below,
            // by contrast, needs a non-empty value.
            if (callback != null)callScriptFunction(callback,new Object[0]);

            String loadDocument;
            loadDocument = getParameter("onInit.load");
            if (loadDocument!=null && loadDocument.length()>0) {
                showDocument(loadDocument,getParameter("onInit.loadFrame"));
            }

            if (!canCallback()) {
                log("LiveConnect is not available.");
                // A version-specific page such as "js.OnNoLCPage1.3" takes precedence over the
                // generic one. With neither set, the sequence continues without LiveConnect.
                loadDocument = getParameter("js.OnNoLCPage"+getJavaVersionAsString());
                if (loadDocument==null) loadDocument = getParameter("js.OnNoLCPage");
                if (loadDocument!=null) {
                    showDocument(loadDocument,getParameter("js.OnNoLCFrame"));
                    return;
                }
            }

            // The parameter name carries the abbreviated version, e.g. "onJava1.4.load". The frame
            // comes from "onJava.loadFrame", which all versions share.
            loadDocument = getParameter("onJava"+getJavaVersionAsString()+".load");
            if (loadDocument!=null) {
                showDocument(loadDocument,getParameter("onJava.loadFrame"));
                return;
            }

            // Only one of finally.callback and finally.load runs; the callback wins when both are
            // set.
            callback = getParameter("finally.callback");
            if (callback != null) {
                callScriptFunction(callback,new Object[0]);
                return;
            }

            loadDocument = getParameter("finally.load");
            if (loadDocument==null) return;
            showDocument(loadDocument,getParameter("finally.loadFrame"));
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            log("Environment testing done.");
        }
    }
    public void stop() {
        super.stop();
    }

    public String getParameter( String name ) {
        log("Testing applet parameter '"+name+"'.");
        return super.getParameter( name );
    }

    /**
     * Any Throwable, such as a SecurityException in a sandboxed applet, is logged and turned into
     * null.
     */
    public String getSystemProperty( String key ) {
        try {
            return System.getProperty( key );
        } catch( Throwable e ) {
            log( "Failed to get property '"+key+"'.");
            log( "  due to "+e.getClass().getName()+": "+e.getMessage());
            return null;
        }
    }

    /**
     * Only major.minor is parsed. "1.4.2_05" is cut at the second dot to "1.4" and gives 1.4,
     * while "1.4" and "9" are parsed as they are. A null, unreadable or unparseable value gives
     * 0.0.
     */
    public double getSystemPropertyAsDouble( String key ) {
        try {
            String javaVersion = System.getProperty(key);
            if (javaVersion==null) return 0.0;
            int firstDot = javaVersion.indexOf('.');
            try {
                if (firstDot!=-1) {
                    int secondDot = javaVersion.indexOf('.',firstDot+1);
                    if (secondDot!=-1) javaVersion = javaVersion.substring(0,secondDot);
                }
                return Double.valueOf( javaVersion ).doubleValue();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } catch( Throwable e ) {
            log( "Failed to get property '"+key+"'.");
            log( "  due to "+e.getClass().getName()+": "+e.getMessage());
        }
        return 0.0;
    }

    protected void log( String message ) {
        System.out.println( message );
    }

    /** Open document loaded by the applet in appletcontext.
     * @param url -- string specifying relative URL form document base.
     * @param targetFrame -- string specifying target frame.
     */
    public void showDocument(String url, String targetFrame)
    {
        try {
            // Resolved against the document base, so relative paths work and absolute URLs are
            // used as given.
            URL documentURL = new URL(getDocumentBase(),url);
            AppletContext context = getAppletContext();
            if (context!=null) {
                // An empty frame name is treated like none, and the document replaces the current
                // page.
                if (targetFrame!=null && targetFrame.length()>0) {
                    log("Show "+documentURL+" in frame "+targetFrame);
                    context.showDocument(documentURL, targetFrame);
                } else {
                    log("Show "+documentURL+" in current frame.");
                    context.showDocument(documentURL);
                }
            } else {
                log("ERROR: Applet context is not available.");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /** \return true iff callbacks are available.
     */
    public boolean canCallback()
    {
        // Each check fetches the window again and overwrites browserWindow.
        return getBrowserWindow()!=null;
    }

    /** \return Browser's window object or null if LiveConnect is not available.
     */
    protected Object getBrowserWindow()
    {
        try {
            log("Calling  JSObject.getWindow( this )");
            // getWindow fails when LiveConnect is unavailable; every Throwable is caught and
            // reported as null.
            browserWindow = (JSObject) JSObject.getWindow( this );
            log( "Got window!" );
            return browserWindow;
        } catch( Throwable e ) {
            log( "Failed obtaining reference to browser window."+e );
        }
        return null;
    }

    /** Call a JavaScript function.
     * @param _functionName name of the function.
     * @param _params function parameters.
     * @return call result (Boolean, Double, String, JSObject, null)
     */
    private Object callScriptFunction(String _functionName, Object _params[])
    {
        log("Call script function: "+_functionName);
        if (canCallback()) {
            Object result = ((JSObject)getBrowserWindow()).call(_functionName, _params);
            log("Script returned: " + result);
            return result;
        } else {
            log("Can't callback!");
        }
        return null;
    }

    /** Get abbreviated java version.
     * @return java version as major.minor string (e.g. 1.2).
     */
    public String getJavaVersionAsString()
    {
        // Keeps one digit after the dot, e.g. 1.4 becomes "1.4". runStartActions appends this
        // string to parameter names.
        String javaVersion = String.valueOf(getJavaVersion());
        int firstDot = javaVersion.indexOf('.');
        if (firstDot!=-1 && javaVersion.length()>firstDot+1) {
            javaVersion = javaVersion.substring(0,firstDot+2);
        }
        return javaVersion;
    }

    /** Get java version.
     * @return java version as major.minor double (e.g. 1.2).
     */
    public double getJavaVersion()
    {
        // 1.0 is kept only when neither property can be read and no detection class is found. A
        // property that is present but unparseable yields 0.0 instead.
        double version = 1.0;
        if (getSystemProperty("java.specification.version")!=null) {
            version = getSystemPropertyAsDouble("java.specification.version");
        } else if (getSystemProperty("java.version")!=null) {
            version = getSystemPropertyAsDouble("java.version");
        } else {
            try {
                log("Detect Java version relying on specific classes...");
                for (int n=0; n<detectionClassNames.length; ++n) {
                    // Stops at the first missing class. The result is the version of the last
                    // class in an unbroken run from index 0; if the first class is missing, 1.0
                    // stays.
                    if (!isClassAvailable(detectionClassNames[n])) break;
                    version = javaVersions[n];
                    log("Found: "+version);
                }
            }
            catch (Throwable e) { /* Do nothing */ }
        }
        return version;
    }

    /** Test class availability.
     * @param _className class name
     * @return false if class isn't available
     */
    private boolean isClassAvailable(String _className)
    {
        log("Look up class: "+_className);
        try {
            // Class.forName also initializes the class. Only Exception is caught here, so an Error
            // propagates to getJavaVersion, which swallows it.
            Class.forName(_className);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
