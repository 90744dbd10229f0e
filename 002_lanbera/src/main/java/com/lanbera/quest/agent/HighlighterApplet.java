package com.lanbera.quest.agent;

import com.lanbera.quest.tools.HtmlHighlighter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * HTML based applet with document highlighting support.
 *
 *<pre>
 * <applet code=\"com.lanbera.quest.agent.HighlighterApplet\" codebase=\"/\" width=300 height=140>
 *   <param name=\"param_name\" value=\"param_value\">
 *   <param name=\"js.OnAppletInitialized\" value=\"function_name\">
 *   <param name=\"js.OnNoLCPage\" value=\"URL fo no LiveConnect page\">
 *   <param name=\"js.OnNoLCFrame\" value=\"target\">
 *   <param name=\"highlight.tag_before\" value=\"html\">
 *   <param name=\"highlight.tag_after\" value=\"html\">
 *   <param name=\"highlight.tag_navBefore\" value=\"html\">
 *   <param name=\"highlight.tag_navNext\" value=\"html\">
 *   <param name=\"ParamFile\" value=\"url\">
 * </applet>
 *</pre>         
 *
 * @param js.OnNoLCPage required
 * @param js.OnNoLCFrame optional
 */

public abstract class HighlighterApplet
extends GenericSearchApplet{

    // hilighter settings
    private String highlightAfter;
    private String highlightBefore;
    private String navBefore;
    private String navNext;

    // highlighter objects
    private HighlightFetcher highlighter;
    /**
     * Guarded by the applet monitor: highlightDocument sets it and waitForRequest clears it.
     */
    private boolean requestReady = false; // set when a new request is waiting
    /**
     * Only the latest request is kept. A new one replaces a request that has not been picked up
     * yet.
     */
    private HighlightRequest request;
    private Vector pages; // pages used in search.
    /**
     * Pages already returned by getNextPage, kept so resetPageCounter can replay them.
     */
    private Vector pageHistory = new Vector(); // already visited pages,

    protected boolean hasNavigationAnchor = false;
    protected String anchorHref;
    protected String anchorTitle;
    protected String anchorText;

    private String pendingScript = null;
    private String activeScript = null; // script of the request taken by waitForRequest

    protected HighlighterApplet(){
    }

    /** Builds search.
     */
    public void init(){

        // Must run first, because it loads the param file that getProperty reads below.
        super.init();

        // read settings
	    highlightBefore = getProperty( "highlight.tag_before" , "<font color=red><b>" );
        highlightAfter = getProperty( "highlight.tag_after" , "</b></font>" );

        navBefore = getProperty( "highlight.tag_navBefore" , "<font size=1>&lt;</font>" );
        navNext = getProperty( "highlight.tag_navNext" , "<font size=1>&gt;</font>" );

        // build core highlight objects.

        // Pre-load highlighter classes.
        HtmlHighlighter h = new HtmlHighlighter(
            System.out,
            new String[]{ "a" }
        );
        // This local hides the request field and is discarded, as is f.
        HighlightRequest request = new HighlightRequest();
        HighlightFetcher f = new HighlightFetcher( null );

        highlighter = new HighlightFetcher( this );
    }

    /**
     * A null argument keeps the current tag.
     */
    public void setHighlightingTags( String before, String after ){
        if( before != null )
            this.highlightBefore = before;
        if( after != null )
            this.highlightAfter = after;
    }

    public void setNavigationTags( String before, String after ){
        if( before != null )
            this.navBefore = before;
        if( after != null )
            this.navNext = after;
    }

    public void setNavigationAnchor( String href, String title, String text ){
        hasNavigationAnchor = true;
        anchorHref = href;
        anchorTitle = title;
        anchorText = text;
    }

    /**
     * Builds new highlight request and wakes up the waiting thread.
     */
    public synchronized String highlightDocument(
    String data, String encoding, boolean addNavigation, String onRefresh
    ){
	    // Tag settings are copied in now, so later setter calls do not change a pending request.
	    HighlightRequest hr = new HighlightRequest();
	    hr.data = data; // html content
	    hr.encoding = encoding;

	    // settings
	    hr.tagBefore = highlightBefore;
	    hr.tagAfter = highlightAfter;
	    hr.addNavigation = addNavigation;
	    hr.navBefore = navBefore;
	    hr.navNext = navNext;
        // Needs search, which init creates.
        SearchCollection col = search.getCollection( search.getCurrentCollection() );
	    if( col != null && col.collection != null )
            hr.highlightInfo = col.collection.getHighlightInfo();
	
	    request = hr;
        pendingScript = onRefresh;
	    requestReady = true;
	    notifyAll(); // notify waiting thread.

	    // Always returns null. Results arrive through setPages and the onRefresh script.
	    return null;
    }

    /**
     * resolves html address against applet code base.
     * if resolution is not possible returned null.
     */ 
    protected String resolveUrl( String href ){
        if( href == null )
            return null;
        // Directory entries are returned unresolved.
        if( href.endsWith( "/" ) ) // dir entry form is not url form of resource
            return href;
        String url = null;
        try{
            URL hrefURL = new URL( getCodeBase(), href );
            return hrefURL.toString();
        }catch( MalformedURLException mue ){
            return null;
        }
    }

    /** Resolve java.lang.String to byte[].
     */ 
    protected byte[] toBytes( String s ){
        // One byte per char, keeping only the low 8 bits, so characters above 255 are altered.
        byte[] buf = new byte[s.length()];
        s.getBytes( 0, buf.length, buf, 0 );
        return buf;
    }

    // support for pages fetches requested by
    // HTML Client or Filter by "next" command.

    /** Resets page counter to beginning.
     */ 
    public void resetPageCounter(){
        // Drains the remaining pages into history first, so the replayed list holds every page in
        // its original order.
        if( pageHistory != null && pageHistory.size() > 0 ){
            while( getNextPage() != null ){
            }
            pages = pageHistory; // move history to forward list
            pageHistory = new Vector(); // clear history
        }
    }

    public String getNextPage(){
        // An exhausted list is dropped, so pages stays null until setPages or resetPageCounter.
        if( pages == null || pages.size() == 0 ){
            pages = null; // release
            return null;
        }
        String result = (String)pages.firstElement();
        pages.removeElementAt( 0 );
        pageHistory.addElement( result ); // used in resetPageCounter;
        return result;
    }

    // support for highlight requests :
    // used form another Thread.

    /**
     * Wait for next highlight request.
     */
    protected synchronized HighlightRequest waitForRequest(){
	int mode = SearchPanel.mode;
	while( true ){
		if( requestReady ){
			if( mode != 0 ) continue;
		}
		else{
			try{
				wait(); // wait for next page fetch request.
				continue;
			}catch( InterruptedException ie ){
				if( mode == 0 ) continue;
			}
		}
		break;
	}
	// Clearing the flag under the lock marks the request as taken. The next highlightDocument sets
	// it again.
	requestReady = false;
	activeScript = pendingScript;
	pendingScript = null;
	return request;
    }

    /**
     * Sets pages of the highlighted document, clears page history and
     * calls pending script if any.
     */ 
    protected void setPages( Vector pages ){
        this.pages = pages;
        // The history is cleared for the new document.
        pageHistory.setSize( 0 );
        String js;
        synchronized( this ){
            js = activeScript;
            // Cleared before the call, so the pending script runs at most once.
            activeScript = null;
        }
        if( js != null ){
            callScript( js, new Object[]{ } );
        }
    }

}
