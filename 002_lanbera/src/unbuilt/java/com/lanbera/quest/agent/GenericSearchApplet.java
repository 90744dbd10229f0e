/*
 * Abstract applet base that hosts a SearchPanel made by the subclass and exposes search, hit and
 * collection accessors that answer -1, 0 or null while no panel exists. init loads an optional
 * ParamFile into a table with lowercased keys that getProperty checks after applet parameters. It
 * then decides from the browser property whether JavaScript callbacks are used, tries to get the
 * LiveConnect window, and only then creates and shows the panel. createStream resolves file names
 * against the code base and keeps the directory of the last .que or .quest file as basePath for
 * later relative loads from the search thread. Load failures go through onDataLoadingProblem,
 * which sets errorMessage and so freezes the status line.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.tools.ResourceLoader;
import com.lanbera.util.StringUtil;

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
 * HTML based applet.
 *
 *<pre>
 * <applet code=\"qt.QuestAgent\" codebase=\"/\" width=300 height=140>
 *   <param name=\"param_name\" value=\"param_value\">
 *   <param name=\"js.OnAppletInitialized\" value=\"function_name\">
 *   <param name=\"js.OnNoLCPage\" value=\"URL fo no LiveConnect page\">
 *   <param name=\"js.OnNoLCFrame\" value=\"target\">
 *   <param name=\"ParamFile\" value=\"url\">
 * </applet>
 *</pre>         
 *
 * If LiveConnect is not available, opens document given by 'js.OnNoLCPage'
 * using 'js.OnNoLCFrame' as target. Default target value is "_self".
 *
 * @param js.OnNoLCPage required
 * @param js.OnNoLCFrame optional
 */

public abstract class GenericSearchApplet
extends Applet
implements ResourceLoader, HostApplet{

    protected static final String APPLET_NAME = "Examplesoft QuestAgent";

    /**
     * Set by createStream each time a .que or .quest file is opened, including its trailing slash,
     * and put in front of relative names loaded from the search thread.
     */
    protected String basePath = ""; // parent location of openned XML base
    protected SearchPanel search;
    protected String status = "";
    /**
     * Once non-null, showStatus ignores every later message, so the first loading problem stays on
     * the status line.
     */
    protected String errorMessage = null;
    /**
     * Refreshed from the panel's current collection after each loadCollection call.
     */
    protected int currentCollection = 1;

    /**
     * Null unless ParamFile is given; keys are stored lowercased, so getProperty looks them up by
     * the lowercased name.
     */
    private Properties params = null; // alternate params list
    /**
     * Kept as Object and cast to JSObject only in callScript; it stays null when LiveConnect could
     * not be reached.
     */
    private Object jsWindow;

    // internal flag useCallbacks :
    // If it is true Search is using JavaScript methods for
    // displaying/browsing search results. setUseCallbacks
    // method switches this value.
    private boolean useCallbacks = true;

    protected GenericSearchApplet(){
        Messages.register( this );
    }

    protected abstract SearchPanel createSearch();

    /** Builds search.
     */
    public void init(){
        printAppletInfo();
        setLayout( new BorderLayout() );

        // alternate params list
        String paramFile = getParameter( "ParamFile" );
        if( paramFile != null ){
            Properties lParams = new Properties();
            InputStream pin = null;
            try{
                // search is still null here, so a name with no leading slash that does not end in
                // .que or .quest resolves straight against the code base.
                pin = createStream( paramFile );
                lParams.load( pin );
            }catch( IOException ioe ){
                ioe.printStackTrace();
            }finally{
                if( pin != null ){
                    try{ pin.close(); }catch( IOException ce ){}
                }
            }
            // If loading failed, the table is still built, possibly empty, and init goes on with
            // applet parameters alone.
            params = new Properties();
		    Enumeration e = lParams.keys();
		    while( e.hasMoreElements() ){
			    String s = (String)e.nextElement();
			    // For example, a file key LoadCollectionOnInit is stored as loadcollectiononinit
			    // and found by getProperty("loadCollectionOnInit").
			    params.put( s.toLowerCase(), lParams.get( s ) );
		    }
        }

        String browser = "<unknown>";
		try{
			// A SecurityException or a null result leaves the value as <unknown>, which keeps
			// callbacks on.
			browser = System.getProperty( "browser" );
		}catch( SecurityException e ){
		}
		if( browser == null )
			browser = "<unknown>";
		System.out.println( "Detected browser: " + browser );

		// Internet Explorer / ActiveX hosts do not use callbacks.
		if( browser.indexOf( "Netscape" ) == -1 &&
		(
			browser.indexOf( "ActiveX" ) != -1 ||
			browser.indexOf( "Microsoft" ) != -1 || 
			browser.indexOf( "Explorer" ) != -1
		)
		){
			// A name containing Netscape keeps callbacks even if it also mentions Explorer; one
			// containing Microsoft but not Netscape turns them off.
			useCallbacks = false;
		}

        // - get LiveConnect window -
        try{
            // Errors from a missing or unlinkable JSObject class print a code, while security and
            // runtime failures are silent; in each case jsWindow stays null.
            jsWindow = JSObject.getWindow( this );
        }
        catch( java.lang.NoClassDefFoundError e ){
			System.out.println( "Error: Code JS01" );
        }
		catch( java.lang.LinkageError e ){
			System.out.println( "Error: Code JS02" );
		}
		catch( java.lang.SecurityException e ){
		}
		catch( java.lang.RuntimeException e ){
		}
		finally{
			if( jsWindow != null )
				System.out.println( "LiveConnect is available." );
			else{
				System.out.println( "LiveConnect is not available." );
				// Without LiveConnect the browser is sent to the fallback page, in _self unless
				// js.OnNoLCFrame says otherwise, and the panel is still built below.
				String jsOnNoLC = getProperty( "js.OnNoLCPage" );
				if( jsOnNoLC != null )
					showDocument(
						jsOnNoLC,
						getProperty( "js.OnNoLCFrame", "_self" )
					);
			}
		}

        // The panel is made last, so createStream calls made while loading the ParamFile see
        // search as null.
        search = createSearch();
        add( "Center", search );
        search.show( true );
    }

    /**
     * Loads first collection if applet parameter "loadCollectionOnInit"
     * is set and calls JavaScript function given by
     * "js.OnAppletInitialized" if defined.
     */
    protected void loadOnInit(){
        // Any value of loadCollectionOnInit, even an empty one, loads collection 1, which
        // loadCollection maps to panel index 0.
        if(
            getProperty( "loadCollectionOnInit" ) != null
        )
            loadCollection( 1 );
        // callScript does nothing and returns null when no LiveConnect window was obtained.
        String jsOnInitialized = getProperty( "js.OnAppletInitialized" );
        if( jsOnInitialized != null )
            callScript(
                jsOnInitialized,
                new Object[]{ }
            );
    }

    // --- reads applet parameter, then params file if one is defined ---
    public String getProperty( String name, String defaultValue ){
        // Applet parameters take precedence over file entries, and only the file lookup lowercases
        // the name.
        String value = getParameter( name );
        if( value == null && params != null )
            value = params.getProperty( name.toLowerCase() );
        if( value == null )
            return defaultValue;
        else
            return value;
    }

    // --- reads applet parameter, then params file if one is defined ---
    public String getProperty( String name ){
        return getProperty( name, null );
    }

    /** Reads applet parameter. Returns alternate value if parameter is not
     * defined.
     * @param name parameter name
     * @param alternate alternate parameter value
     * @return reulting value
     */ 
    public String getParameter( String name, String alternate ){
        return getParameter( name ) != null ? getParameter( name ) : alternate;
    }

    public boolean handleEvent( Event evt ){
        Object arg = evt.arg;
        int c = 0;
        // Each AWT event pushes the cached status text again; returning false leaves the event
        // marked as unhandled.
        showStatus( status );
        return false;
    }

    public void showStatus( String message ){
        if( errorMessage != null )
            return;
        // An identical message is skipped, so the status bar is not rewritten on every event; a
        // null message throws NullPointerException here.
        if( message.equals( status ) )
            return;
        this.status = message;
        super.showStatus( message );
    }

    public void printAppletInfo(){

        System.out.println();
        System.out.println( APPLET_NAME );
        System.out.println( "Copyright (c) 1997-2000, Examplesoft. All rights reserved." );
        System.out.println( "http://www.examplesoft.example" );

        // Check watermark string
        String stl = getProperty( "stl" );
        if( stl != null ){
            byte[] vstlBuf = new byte[12];
            // stl must have at least twelve characters, or getBytes throws
            // StringIndexOutOfBoundsException.
            stl.getBytes( 0, 12, vstlBuf, 0 );

            // Four of the first twelve bytes are compared with fixed values; a match returns
            // before the name is shown on the status line.
            if(
                vstlBuf[0] == 114 &&
                vstlBuf[6] == 80  &&
                vstlBuf[3] == 88  &&
                vstlBuf[10] == 50
            )
                return;
        }
        showStatus( APPLET_NAME + " (http://www.examplesoft.example)" );
    }

    // ResourceLoader impl
	public synchronized InputStream createStream( String fileName )
	throws IOException{
		URL url = null;
		boolean externalResource = false;
		try{
			if( fileName.startsWith( "/" ) ){ // codebase relative path
				// The leading slash is dropped so the name resolves under the code base rather
				// than at the host root.
				url = new URL( getCodeBase(), fileName.substring( 1 ) );
			}
			else if(
				fileName.endsWith( ".que" ) ||
				fileName.endsWith( ".quest" )
			){
				// For example, data/site.quest sets basePath to data/, and a bare site.quest
				// leaves it empty.
				int indexOfSlash = fileName.lastIndexOf( "/" );
				if( indexOfSlash == -1 ){
					// general index name
					basePath = "";
					if( SearchPanel.mode != 0 )
						basePath = fileName.substring( 0, indexOfSlash + 1 );
				}
				else
					basePath = fileName.substring( 0, indexOfSlash + 1 );
				url = new URL( getCodeBase(), fileName );
			}
			else if( search != null ){
				// While a search thread exists, only that thread or its thread group gets
				// basePath-relative names, and any other thread gets an IOException.
				if( search.getSearchThread() != null ){
					// forward context
					if(
						Thread.currentThread() == search.getSearchThread() ||
						Thread.currentThread().getThreadGroup() == 
						search.getSearchThread().getThreadGroup()
					)
						url = new URL(
							getCodeBase(),
							basePath + fileName
						);
					else{

						// search thread has been terminated
						throw new IOException(
							"Search thread has been terminated."
						);
					}
				}
				else // general location
					url = new URL( getCodeBase(), fileName );
			}
		}catch( MalformedURLException mue ){
			throw new IOException( mue.getMessage() );
		}
		// Reached when search is null or no branch set url; the name then resolves directly
		// against the code base.
		if( url == null ) // prefix is missing, left default
			url = new URL( getCodeBase(), fileName );
		InputStream in = null;
		try{
            in = url.openStream();
			if( in == null )
				throw new IOException(
					"Input stream for " + fileName + " is null."
				);
			return in;
		}catch( SecurityException se ){
			se.printStackTrace();
			// Security and runtime failures are flagged and rethrown as IOException, so callers
			// need to handle only IOException.
			onDataLoadingProblem();
            throw new IOException( se.getMessage() );
		}catch( RuntimeException re ){
			re.printStackTrace();
			onDataLoadingProblem();
            throw new IOException( re.getMessage() );
		}catch( IOException ioe ){
			// A FileNotFoundException is rethrown without setting errorMessage, while other I/O
			// errors flag the problem first.
			if(
                !externalResource &&
                !( ioe instanceof FileNotFoundException )
            )
				onDataLoadingProblem();
            throw ioe;
		}
	}
		
    /**
     * True if callbacks are enabled and LiveConnect window
     * is available.
     */ 
    public boolean useJSCallbacks(){
        if( !useCallbacks ) return false;
        if( jsWindow == null ) return false;
        return true;
    }

    /**
     * Returns LiveConnect window (netscape.javascript.JSObject) or null.
     */ 
    public Object getJSObjectWindow(){
        return jsWindow;
    }

    public void setUseCallbacks( boolean value ){
        useCallbacks = value;
    }

    public void showDocument( String name, String target ){
        try{
            URL url = new URL( getDocumentBase(), name );
            AppletContext ctx = getAppletContext();
            // With no applet context the request is silently dropped.
            if( ctx != null )
                ctx.showDocument( url, target );
        }catch( java.net.MalformedURLException mue ){ mue.printStackTrace(); }
    }

    /**
     * displays application messages informing of common problems with
     * getting the data from the collection.
     * errorMessage variable is set. 
     */ 
    public void onDataLoadingProblem(){
        String message = (
            "Problem occurred. Check Java console or log file for details."
        );
        System.out.println(
            "\n" +
            "Problem in QuestAgent occurred:\n" +
            "1) Index database or one of its components is missing.\n"+
            "   Check file names and directory paths.\n" +
            "or\n" +
            "2) Security exception was thrown by Netscape Communicator.\n" +
            "   This is a well known bug in Netscape Communicator 4.x which\n" +
            "   occurs on systems with JDK installed. Workaround is to unset\n" +
            "   CLASSPATH environment variable and remove JDK (or JRE) from the\n" +
            "   system PATH.\n" +
            "If problem persists please contact support@examplesoft.example\n"
        );
        showStatus( message );
        // Set after showStatus, so this message still reaches the status bar before later messages
        // are blocked.
        errorMessage = message;
    }

    public int startSearch( String keywords ){
        if( search == null )
            return -1;
        // Returns -1 when no panel exists; otherwise whatever the panel's search returns.
        return search.search( keywords );
    }

    public int getHitCount(){
        if( search == null ) return 0;
        return search.getResultCount();
    }

    public String getHitField( int numOfItem, String field ){
        if( search == null ) return null;
        return search.getResultField( numOfItem, field );
    }

    public String getHitTitle( int numOfItem ){
        return getHitField( numOfItem, "title" );
    }

    public String getHitLocation( int numOfItem ){
        return getHitField( numOfItem, "location" ); 
    }

    public void loadCollection( int num ){
        if( search == null )
            return;
        // Callers number collections from 1 while the panel counts from 0, so loadCollection(1)
        // selects panel collection 0.
        search.setCollection( num - 1 );
        currentCollection = search.getCurrentCollection();
    }

    public int getCollectionCount(){
        if( search == null ) return 0;
        return search.getCollectionCount();
    }

    public String getCollectionName( int collectionId ){
        if( search == null ) return null;
        // Same one-based to zero-based shift as loadCollection, so getCollectionName(1) names
        // panel collection 0.
        SearchCollection col = search.getCollection( collectionId - 1 );
        if( col == null ) return null;
        return col.name;
    }

    public String getLastMessage(){
        if( search == null ) return null;
        return search.getStatus();
    }

    public String getLastQueryKeywords( String fieldName ){
        if( search == null ) return null;
        return search.getAttribute( fieldName );
    }

    public void setMaxHits( int count ){
        if( search == null ) return;
        search.setMaxHits( count );
    }

    public Object callScript( String function, Object[] argument ){
        // Returns null without calling anything when LiveConnect is unavailable; otherwise it
        // returns the JavaScript function's result.
        if( getJSObjectWindow() == null ) return null;
        return ((JSObject)getJSObjectWindow()).call(
            function, argument
        );
    }

    public String replace( String original, String replace, String replaceWith ){
        return StringUtil.replace(
            original, replace, replaceWith
        );
    }

}
