/*
 * Exposes a search service to browser JavaScript. Script calls the public methods to pick
 * collections, set paging, run a query, read hits and log messages, and request highlighted copies
 * of documents. Searches and highlighting go through a LiveConnectCallThread that is created and
 * started in the constructor. When a js.OnSearchResults callback is configured, search instead
 * hands the query to a ResultDeliveryTask on a new thread and returns at once. performSearch
 * builds the query from settings and the selected collections and stores the outcome in results,
 * which the hit and log accessors read; they return 0 or null until a search has stored results.
 * Script functions are called through the browser window obtained with JSObject.getWindow.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.FieldNames;
import com.lanbera.quest.HighlightRequest;
import com.lanbera.quest.HighlightWriter;
import com.lanbera.quest.HtmlParser;
import com.lanbera.quest.Occur;
import com.lanbera.quest.search.CollectionEntry;
import com.lanbera.quest.search.CollectionFilter;
import com.lanbera.quest.search.CollectionResult;
import com.lanbera.quest.search.Hit;
import com.lanbera.quest.search.SearchLogSink;
import com.lanbera.quest.search.SearchLogSink.LogMessage;
import com.lanbera.quest.search.SimpleSearchQuery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

import netscape.javascript.JSObject;

public class LiveConnectApplet extends GenericSearchApplet
{
	public static final String ClientFamily = "java";

	/**
	 * Ids of the collections the next search runs over, kept free of duplicates by
	 * selectCollection and turned into an array in performSearch.
	 */
	private ArrayList selectedCollections = new ArrayList();
	/**
	 * Log messages of the latest performSearch, cleared and refilled on each search; the getters
	 * expose them only once results is set.
	 */
	private ArrayList logMessages = new ArrayList();
	/**
	 * Name of the script function that receives the status when results are ready; while it is
	 * non-null, search runs on its own thread and returns -2.
	 */
	private String onSearchResultsCallback = null;
	protected String onShowResourceCallback = null;

	/**
	 * Highlight and navigation markup comes from the hl.* settings in init and can be replaced by
	 * the setters; highlightHit applies each pair only when both halves are non-null.
	 */
	private String tagBefore = null;
	private String tagAfter = null;
	String navPrev = null;
	String navNext = null;
	String navLinkOpenStart = null;
	String navLinkOpenEnd = null;
	String navLinkClose = null;
	/**
	 * Null means script never set it, so performSearch falls back to the UseStemmingForQuotedTerms
	 * setting.
	 */
	private Boolean useStemmingForQuotedTerms;

	/**
	 * Browser window from the most recent getWindow call; every lookup overwrites it.
	 */
	private Object window;
	/**
	 * When true, start probes for LiveConnect and may show the js.OnNoLCPage page.
	 */
	private boolean checkLiveConnect = true;

	protected LiveConnectCallThread 	callThread = null;

	/**
	 * The call thread is created and started here, before init, so it is running when script first
	 * calls search or a highlight method; createCallThread may return null to skip starting it.
	 */
	public LiveConnectApplet ()
	{
		callThread = createCallThread ();

		if (callThread != null)
			callThread.start();
	}

	protected LiveConnectCallThread createCallThread( )
	{
		return new LiveConnectCallThread (this );
	}

	@Override
	public void init ()
	{
		super.init();

		onSearchResultsCallback = settings.getProperty("js.OnSearchResults");
		onShowResourceCallback = settings.getProperty("js.OnShowResource");

		tagBefore = settings.getProperty("hl.tagBefore");
		tagAfter = settings.getProperty("hl.tagAfter");
		navPrev = settings.getProperty("hl.navPrev");
		navNext = settings.getProperty("hl.navNext");
		navLinkOpenStart = settings.getProperty("hl.navLinkOpenStart");
		navLinkOpenEnd = settings.getProperty("hl.navLinkOpenEnd");
		navLinkClose = settings.getProperty("hl.navLinkClose");

		// Installs an empty panel as the content pane; subclasses can set their own after calling
		// super.init.
		setContentPane(new JPanel());
	}

	@Override
	public void start ()
	{
		super.start();

		// If no window can be obtained and js.OnNoLCPage is set, that page is shown in the frame
		// named by js.OnNoLCFrame, which defaults to _self.
		if (checkLiveConnect)
		{
			log.debug ("Checking for availability of LiveConnect.");

			if (isLiveConnectAvailable())
				log.info ("LiveConnect is available.");
			else
			{
				log.info ("LiveConnect is not available.");

				String onNoLive = settings.getProperty("js.OnNoLCPage");
				if (onNoLive != null)
					showDocument (onNoLive, settings.getProperty("js.OnNoLCFrame", "_self"));
			}
		}

		String callback = settings.getProperty ("js.onAppletStart");
		if (callback != null)
		{
			log.debug ("Invoking js.onAppletStart callback: "+callback);
			// The start callback is invoked with no arguments.
			callScript (callback, new Object[0]);
		}

		log.debug ("Search applet started.");
	}

	/**
	 * Returns the script function's result, or null when no window can be obtained or the call
	 * throws; failures are logged and never rethrown.
	 */
	protected Object callScript( String method, Object[] args )
	{
		try
		{
			Object result = null;
			// This check and the getWindow call below each perform a fresh JSObject.getWindow
			// lookup.
			if (!isLiveConnectAvailable())
				return null;

			JSObject win = (JSObject) getWindow();
			result = win.call ( method, args );
			return result;
		}
		catch (Throwable t)
		{
			log.error ("Error invoking script function: "+method, t);
			return null;
		}
	}

	/**
	 * Available means a window reference can be obtained at this moment; nothing is cached between
	 * calls.
	 */
	protected boolean isLiveConnectAvailable()
	{
		return getWindow () != null;
	}

	protected Object getWindow ()
	{
		try
		{
			log.debug ("Calling  JSObject.getWindow( this )");
			// Any Throwable, errors included, is caught and turned into a null result.
			window = JSObject.getWindow( this );
			log.debug ("Got window!");
			return window;
		}
		catch (Throwable t)
		{
			log.debug ("Failed obtaining reference to browser window.",t);
			return null;
		}
	}
	
	/**
	 * Passes the status to the js.OnSearchResults function as a single Integer argument; when
	 * there is no window it logs an error and returns without calling.
	 */
	void notifyResultsCallback ( int status )
	{
		Object[] params = new Object[1];
		Integer si = new Integer (status);
		params[0] = si;

		JSObject win = (JSObject) getWindow ();
		if (win == null)
		{
			log.error ("LiveConnect object is not available. Can't callback!");
			return;
		}
		log.debug ("Invoking script method: "+onSearchResultsCallback);
		win.call (onSearchResultsCallback, params);
	}

	/**
	 * Each collection accessor lists all collections again on every call; indexes run from 0 to
	 * getCollectionCount() - 1, in the order listCollections returns.
	 */
	public int getCollectionCount ()
	{
		if (searchService == null)
			return 0;
		List results = searchService.listCollections((CollectionFilter) null);
		return results.size();
	}

	public String getCollectionName (int i)
	{
		if (searchService == null)
			return null;
		List results = searchService.listCollections((CollectionFilter) null);
		CollectionEntry entry = (CollectionEntry) results.get (i);
		return entry.getName();
	}

	public String getCollectionId (int i)
	{
		if (searchService == null)
			return null;
		List results = searchService.listCollections((CollectionFilter) null);
		CollectionEntry entry = (CollectionEntry) results.get (i);
		return entry.getId();
	}

	/**
	 * Stored as startPage and passed to setPage on the next search; cached results are not
	 * affected.
	 */
	public void setStartHit (int page)
	{
		startPage = page;
	}

	public void setMaxHits (int max)
	{
		maxHits = max;
	}

	public boolean hasCachedResults()
	{
		return results != null;
	}

	public int getFirstHit ()
	{
		if (results == null)
			return 0;
		return results.getStart();
	}

	public int getLastHit ()
	{
		if (results == null)
			return 0;
		return results.getEnd();
	}

	public int getHitCount ()
	{
		if (results == null)
			return 0;
		return results.getCount();
	}

	public int getTotalHitCount ()
	{
		if (results == null)
			return 0;
		return results.getTotalHits();
	}

	public String getHitTitle (int number)
	{
		if (results == null)
			return null;
		Hit hit = results.getHit(number);
		return hit.getDisplayName();
	}

	/**
	 * When both exist, the hit collection's locationPrefix property, looked up by the hit's link,
	 * is prepended to the URI field; for example, prefix docs/ and URI a.html give docs/a.html.
	 */
	public String getHitLocation (int number)
	{
		if (results == null)
			return null;
		Hit hit = results.getHit(number);
		String result = hit.getValue(FieldNames.URI);
		String prefix = searchService.getCollectionProperty (hit.getLink(), "locationPrefix");
		if (prefix != null && result != null)
			result = prefix + result;
		return result;
	}

	public String getHitField (int number, String fieldName)
	{
		if (results == null)
			return null;
		Hit hit = results.getHit(number);
		return hit.getValue( fieldName );
	}

	public String getHitFieldValue (int number, String fieldName, int index)
	{
		if (results == null)
			return null;
		Hit hit = results.getHit(number);
		// index must be below getHitFieldValuesCount for the same hit and field; a field without
		// values has no array to index.
		return hit.getValues( fieldName )[index];
	}

	public int getHitFieldValuesCount (int number, String fieldName)
	{
		if (results == null)
			return 0;
		Hit hit = results.getHit(number);
		String[] values = hit.getValues( fieldName );
		// A field with no values array counts as zero values.
		return values == null ? 0 : values.length;
	}

	public int getHitRelevance (int number)
	{
		if (results == null)
			return 0;
		return results.getHit(number).getRelevance();
	}

	public String getHitOrigin (int number)
	{
		if (results == null)
			return null;
		Hit hit = results.getHit(number);
		return hit.getLink();
	}

	public void selectCollection (String id)
	{
		// Duplicates are ignored, so each id appears at most once in the selection.
		if (!selectedCollections.contains(id))
			selectedCollections.add(id);
	}

	public void selectAllCollections()
	{
		selectedCollections.clear();
		// Replaces the selection with the id of every collection the service lists.
		Iterator it = searchService.listCollections((CollectionFilter) null).iterator();
		while (it.hasNext())
			selectedCollections.add(((CollectionEntry) it.next()).getId());
	}

	public void unselectCollection (String id)
	{
		selectedCollections.remove(id);
	}

	public void unselectAllCollections()
	{
		selectedCollections.clear();
	}

	public int getLogMessagesCount()
	{
		// The log accessors are gated on results, so they report nothing before a search; valid
		// indexes run from 0 to this count - 1.
		if (results == null)
			return 0;
		else
			return logMessages.size();
	}

	public String getLogMessage (int i)
	{
		if (results == null)
			return null;
		LogMessage message = (LogMessage) logMessages.get(i);
		return message.getText();
	}

	public int getLogMessageType (int i)
	{
		if (results == null)
			return 0;
		LogMessage message = (LogMessage) logMessages.get(i);
		return message.getLevel();
	}

	/**
	 * Returns -2 when the search is handed to a ResultDeliveryTask thread and reported through the
	 * results callback. Otherwise it returns the hit count from the call thread, or 0 on any
	 * error. The method is synchronized, so concurrent script calls start searches one at a time.
	 */
	public synchronized int search (String query)
	{
		try
		{
			if (this.onSearchResultsCallback != null)
			{
				log.debug ("Starting search in a separate thread.");
				Thread t = new Thread (new ResultDeliveryTask(this, query));
				t.start();
				return -2;
			}
			else
			{
				log.debug ("Starting search in the current thread.");
				return callThread.invokeIntMethod( query );
			}
		}
		catch (Throwable t)
		{
			log.error ("Error triggering search", t);
			return 0;
		}
	}

	/**
	 * Builds a SimpleSearchQuery from the selected collections, the body field and settings, runs
	 * it, stores results and messages, and returns the number of hits on the current page.
	 */
	protected int performSearch( String query )
	{
		Occur defaultOccur = null;
		// Only the exact value must switches the default occurrence to Occur.MUST; any other value
		// leaves it null.
		if ("must".equals( settings.getProperty("DefaultTermOccur", "should") ) )
			defaultOccur = Occur.MUST;

		String[] collections = (String[]) selectedCollections.toArray( new String[ selectedCollections.size() ] );
		SimpleSearchQuery sq = new SimpleSearchQuery( collections, query, bodyField, defaultOccur );

		sq.setPage( startPage );
		sq.setPageSize( maxHits );
		// Highlighting is requested only when KeywordsInContext is exactly yes.
		sq.setHighlight( "yes".equals( settings.getProperty("KeywordsInContext", "no") ) );
		// A value set by script through setUseStemmingForQuotedTerms takes precedence over the
		// UseStemmingForQuotedTerms setting; the setting counts only when it is exactly yes.
		if (useStemmingForQuotedTerms != null)
			sq.setDone( useStemmingForQuotedTerms.booleanValue() );
		else
			sq.setDone( "yes".equals( settings.getProperty("UseStemmingForQuotedTerms", "no") ) );

		// maxSearchTime is read as an applet parameter rather than a settings entry; a non-numeric
		// value makes parseInt throw NumberFormatException.
		String timeout = getParameter ("maxSearchTime");
		if (timeout != null)
			sq.setOffset( Integer.parseInt(timeout) );

		results = searchService.search ( sq, null );

		// Messages are rebuilt from the new results, and those at ERROR level or above are also
		// printed to standard output.
		logMessages.clear();
		Enumeration e = results.getMessages();
		while (e.hasMoreElements())
		{
			LogMessage msg = (LogMessage) e.nextElement();
			if (msg.getLevel() >= SearchLogSink.ERROR)
				System.out.println (msg.getText());
			logMessages.add(msg);
		}

		System.out.println ("Search done in " + results.getSearchTime() + "ms");

		// The number of hits on the page is end - start + 1; for example, start 11 and end 20 give
		// 10. An end of 0 means nothing was found.
		if (results.getEnd() == 0)
			return 0;
		else
			return results.getEnd() - results.getStart() + 1;
	}

	public void setHighlightingTags (String t1, String t2)
	{
		tagBefore = t1;
		tagAfter = t2;
	}

	public void setNavigationButtons (String prev, String next)
	{
		navPrev = prev;
		navNext = next;
	}

	public void setNavigationLinkScheme (String openStart, String openEnd, String close)
	{
		navLinkOpenStart = openStart;
		navLinkOpenEnd = openEnd;
		navLinkClose = close;
	}

	/**
	 * Resolves s against the code base, not the document base. Names ending in / are returned
	 * unchanged, and a malformed URL gives null; for example, a code base ending in app/ and s
	 * help.html give a URL ending in app/help.html.
	 */
	public String getDocumentBase (String s)
	{
		if (s == null) return null;
		// if it is a directory, return it directly
		if (s.endsWith("/")) return s;

		Object documentBase = null;
		try
		{
			return new URL (this.getCodeBase(), s)+"";
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	/**
	 * All four highlight entry points go through the call thread. The CB variants pass a script
	 * callback name and return nothing; the Direct variants pass an explicit URL with hit number
	 * 0.
	 */
	public String highlightDocument (int hitNumber, boolean anchors)
	{
		return callThread.invokeStringMethod( hitNumber, anchors, null, null);
	}

	public void highlightDocumentCB (int hitNumber, boolean anchors, String callback)
	{
		callThread.invokeStringMethod( hitNumber, anchors, null, callback);
	}

	public String highlightDocDirect (String url, boolean anchors)
	{
		return callThread.invokeStringMethod( 0, anchors, url, null);
	}

	public void highlightDocDirectCB (String url, boolean anchors, String callback)
	{
		callThread.invokeStringMethod( 0, anchors, url, callback);
	}

	/**
	 * Returns the highlighted HTML, or a string starting with qagent_hl_msg: that describes why it
	 * could not be produced; exceptions are never thrown to the caller.
	 */
	protected String highlightHit( int hitNumber, boolean anchors,  String url)
	{
		try
		{
			// allow hitNumber to equal 0 if there is url parameter.
			if (hitNumber == 0 && url != null) hitNumber = 1;
			// With an explicit url and hit 0, hit 1 supplies the collection's highlight requests
			// and analyzer.
			CollectionResult cr = results.getCollectionForHit (hitNumber);

			if (cr == null)
				return "qagent_hl_msg:Can't find collection info for the specified hit.";

			HighlightRequest[] requests = cr.getHighlightRequests();

			if (requests == null)
				return "qagent_hl_msg:Can't find highlighting info for the specified hit.";

			String docUrl = url;

			// without an explicit url, fall back to the hit's location.
			if (docUrl == null)  docUrl = getHitLocation (hitNumber);
			if (docUrl == null)
				return "qagent_hl_msg:Hit location is not available.";

			StringWriter sw;

			Hit hit = results.getHit(hitNumber);

			// The hit's ENCODING field selects the charset, and defaultEncoding from settings is
			// the fallback; an unsupported name makes the reader constructor throw
			// UnsupportedEncodingException, which gets its own message below.
			String encoding = hit.getValue (FieldNames.ENCODING);
			if (encoding == null)
				encoding = settings.getProperty("defaultEncoding", "Default");
			InputStreamReader inputs = new InputStreamReader (openStream (docUrl), encoding);
			BufferedReader reader = new BufferedReader (inputs);
			// The reader is closed in finally even if parsing fails, and the buffered output is
			// returned only after a parse that does not throw.
			try
			{
			sw = new StringWriter();
			HighlightWriter writer = new LiveConnectResultWriter(this, requests, sw);
			writer.setUseAnchors (anchors);
			if (navPrev != null && navNext != null)
				writer.setEllipsisTags(navPrev, navNext);
			if (tagBefore != null && tagAfter != null)
				writer.setHighlightTags(tagBefore, tagAfter);

			// Uses the analyzer of the collection the hit came from.
			writer.setAnalyzer( searchService.getAnalyzer( cr.getCollectionId() ) );
			HtmlParser hp = new HtmlParser(writer);
			hp.parse (reader);
			}
			finally
			{
				reader.close();
			}
			sw.close();
			return sw.getBuffer().toString();
		}
		catch (Throwable t)
		{
			log.error ("Highlighting error.", t);
			// An InvocationTargetException is unwrapped so that its target's message is reported.
			if (t instanceof InvocationTargetException)
				t = ((InvocationTargetException) t).getTargetException();
			else if (t instanceof UnsupportedEncodingException)
				return "qagent_hl_msg:Unable to open document with required encoding.\nPlease install internationalized version of Java.\n"+t.getMessage();

			return "qagent_hl_msg:"+t.getMessage();
		}
	}

	/**
	 * Sets the useStemmingForQuotedTerms.
	 * @param useStemmingForQuotedTerms The useStemmingForQuotedTerms to set
	 */
	public void setUseStemmingForQuotedTerms(boolean useStemmingForQuotedTerms)
	{
		this.useStemmingForQuotedTerms = Boolean.valueOf( useStemmingForQuotedTerms );
	}

}
