package com.lanbera.quest.agent;

import com.lanbera.quest.digest.HtmlHighlighter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Passes highlight requests to a PageLoader thread through a single slot guarded by this object's
 * monitor.
 */
public abstract class HighlighterApplet
			extends GenericSearchApplet {

    private String tagAfter;
	private String tagBefore;
	private String navTagBefore;
	private String navTagNext;

	private PageLoader highlighter;
	private boolean requestPending = false;
	private HighlightRequest pendingRequest;

	// Current collection of highlighted html pages
	private Vector pageQueue;
	private Vector history = new Vector();

	// JS Functions
	private String completionScript = null;
	private String activeScript = null; // script of the request taken by awaitRequest

	protected HighlighterApplet() {
	}

    /**
     * Defaults apply when neither a parameter nor the properties file sets a tag.
     */
    public void init() {
		super.init();

		tagBefore = getProperty("highlight.tag_before","<font color=red><b>");
		tagAfter = getProperty("highlight.tag_after","</b></font>");
		navTagBefore = getProperty("highlight.tag_navBefore","<font size=1>&lt;</font>");
		navTagNext = getProperty("highlight.tag_navNext","<font size=1>&gt;</font>");

		new HtmlHighlighter(System.out, new String[]{"a"});
		new HighlightRequest();

		// Create auxiliary thread(s) for highlighting html files.
        PageLoader temp = new PageLoader(null);
		highlighter = new PageLoader(this);
    }

	/**
	 * Sets tags for emphasizing query terms
	 */
	public void setHighlightingTags(String before, String after) {
		// A null argument leaves the current tag unchanged.
		if (before != null) {
			tagBefore = before;
		}
		if (after != null) {
			tagAfter = after;
		}
	}

	/**
	 * Sets tags for navigation arrows
	 */
	public void setNavigationTags(String before, String next) {
		if (before != null) {
			navTagBefore = before;
		}
		if (next != null) {
			navTagNext = next;
		}
	}

    /**
     * This method hands code provided in the source string to the highlighter
     * thread, which highlights words searched with given query. Additionally,
     * navigation code may be added, which allows viewing other restrieved pages as well.
     * @param source Source html code that will be highlighted.
     * @param pageURL currently displayed page's URL
     * @param isQueryHook whether to highlight terms related to pageURL
     * @param jsReturnFunction script function called when highlighting is done
     * @return null
     */
    public synchronized String highlightDocument(String source, String pageURL,
                                        boolean isQueryHook, String jsReturnFunction) {
        HighlightRequest req = new HighlightRequest();
        req.source = source;
        req.baseUrl = pageURL;
        // The current tags are copied into the request, so later setHighlightingTags calls do not
        // change a request already posted.
        req.tagBefore = tagBefore;
        req.tagAfter = tagAfter;
        req.enabled = isQueryHook;
        req.navTagBefore = navTagBefore;
        req.navTagNext = navTagNext;
	    // Requires engine, so this must not be called before init has finished.
	    IndexEntry entry = engine.getCollection(engine.getCurrentCollection());
        if (entry != null && entry.index != null) {
            req.pageText = entry.index.contents();
        }

        // Only one request is held. One not yet taken by awaitRequest is replaced, and notifyAll
        // wakes the waiting thread.
        pendingRequest = req;
        completionScript = jsReturnFunction;
        requestPending = true;
        notifyAll();

        return null;
    }

    protected String resolveUrl(String link) {
        if (link == null)
	        return null;
	    if (link.endsWith("/"))
	        return link;

		URL url = null;
		try {
			url = new URL(getCodeBase(), link);
		}
		catch (MalformedURLException e) {
		    return null;
		}
		return url.toString();
	}

    protected byte[] toBytes(String s) {
	    int len = s.length();
	    byte[] buf = new byte[len];
	    s.getBytes(0, len, buf, 0);
	    return buf;
    }

    /**
    * Go to the first document in the linked list.
    * Determine next and previous page addresses for the current document.
    */
    public void resetPageCounter() {
        // Drains the rest of the queue into history, then makes history the queue. Navigation
        // restarts from the first page in the original order. With nothing viewed yet, the queue
        // is already at its start.
        if (history == null || history.size() <= 0) return;
        for (String temp = getNextPage(); temp != null; ) {
            temp = getNextPage();
        }
        pageQueue = history;
        history = new Vector();
    }

    /**
    * Get URL of the next page in the navigation series.
    */
    public String getNextPage() {
        if (pageQueue == null || pageQueue.size() == 0) {
            // An empty queue becomes null, so further calls return null until setPageQueue or
            // resetPageCounter.
            pageQueue = null;
            return null;
        }

        String url = (String)pageQueue.firstElement();
        pageQueue.removeElementAt(0);
        // Recorded so resetPageCounter can rebuild the full series.
        history.addElement(url);
        return url;
    }

    /**
     * Runs on the highlighter thread. The loop waits again after spurious wakeups or interrupts.
     * Clearing the flag hands each request out once.
     */
    protected synchronized HighlightRequest awaitRequest() {
        int debugFlag = GenericSearchApplet.debugLevel;
        for ( ;; ) {
            // Enter WAIT state
            if (requestPending == false) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                }
            }

            // Is DEBUG - resume execution
            if (debugFlag != 0) break;

            // Get work
            if (requestPending == true) break;
        }
        requestPending = false;
        activeScript = completionScript;
        completionScript = null;
        return pendingRequest;
    }

    protected void setPageQueue(Vector newQueue) {
        pageQueue = newQueue;
        // A new series starts with an empty history.
        history.setSize(0);

        String script;
        synchronized (this) {
            script = activeScript;
            // Cleared before the call, so the script runs once and not again for a later queue.
            activeScript = null;
        }
	    if (script != null) {
            callScript(script, new Object[0]);
	    }
    }
}
