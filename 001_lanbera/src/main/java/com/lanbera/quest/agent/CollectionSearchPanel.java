package com.lanbera.quest.agent;

import com.lanbera.quest.QuestException;
import com.lanbera.quest.ResourceDescription;
import com.lanbera.quest.index.QueryException;
import com.lanbera.quest.index.QuestIndex;
import com.lanbera.quest.io.ResourceLoader;
import com.lanbera.quest.query.QueryEngine;
import com.lanbera.quest.query.QueryParser;
import com.lanbera.quest.query.SearchException;
import com.lanbera.quest.query.SearchQuery;

import java.awt.Panel;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * CollectionSearchPanel.
 *
 * Searches one or more index collections; each query runs in its own
 * thread and the results are passed to notifyResults.
 */
public class CollectionSearchPanel extends Panel {
    /** Search host. */
    protected SearchHost host;

    /** Data source. */
    protected ResourceLoader source;

    /** Enable/disable the clock. */
    private boolean clockEnabled = false;

    /** The search start time. */
    private long searchStartTime;

    /** The collections. */
    protected Vector collections = new Vector();

    /** The current collection. */
    private int currentCollection = -1;

    /** The search thread. */
    private Thread searchThread = null;

    /** The hits. */
    private Vector hits = new Vector();

    /** The status message. */
    protected String statusMessage;

    /** The number of results. */
    protected int resultsPerPage = 100;

    /** The last result code. */
    protected int resultCode;

    /** The last query. */
    protected SearchQuery lastQuery;

    /** Flag set if a Javascript call is pending. */
    protected boolean jsCallbackPending = false;

    /** The onShowResource script. */
    protected String onShowResourceScript = null;

    /** The onSearchResults script. */
    protected String onSearchResultsScript = null;

/**
 * Static, so every panel shares it. Each construction while QuestException.debug is set raises it,
 * and any nonzero value changes control flow in several methods below.
 */
public static int verbose;


/** Create a new instance of CollectionSearchPanel. */
public CollectionSearchPanel (ResourceLoader source, SearchHost host) {
        super();
        this.source = source;
        this.host = host;

        // Runs before the script properties are read. It throws IllegalArgumentException when no
        // collection is configured, so no panel is built without one.
        loadCollections();

        if (getProperty("clock")!=null) {
                clockEnabled=true;
        }

        onShowResourceScript = getProperty("js.OnShowResource");
        onSearchResultsScript = getProperty("js.OnSearchResults");

if (QuestException.debug) verbose++;

}




/** Read information about each collection. */
protected void loadCollections () {
int i;
String s;
CollectionEntry coll;

// Property keys are numbered from 1 (indexfile1, prefix1, indexdescription1) while the vector is
// 0-based, so key N ends up at index N-1. The scan stops at the first missing indexfileN, so a gap
// hides every later collection.
for (i=1;;i++) {

        s = getProperty("indexfile"+String.valueOf(i));
        if (s==null && verbose==0) break;

        coll = new CollectionEntry(s);

        coll.location = getProperty("prefix"+String.valueOf(i));

        coll.label = getProperty("indexdescription"+String.valueOf(i));
        if (coll.label==null)
                coll.label="Collection "+String.valueOf(i);

        collections.addElement(coll);

        if (verbose!=0) break;

}

if (collections.size()==0)
        throw new IllegalArgumentException(
          "Property 'IndexFile1' is missing."
        );

}


/** Get property. */
protected String getProperty(String prop) {
        return getPropertyOrDefault(prop,null);
}

/** Replace one occurence of pattern by other in string. */
protected String replaceSubstring(String orgString, String oldStr, String newStr) {
        // Replaces only the first match. An empty oldStr matches at 0, so newStr is prepended.
        // Example: ("a-b-c","-","+") gives "a+b-c".
        int idx = orgString.indexOf(oldStr);
        if (idx==-1) return orgString;
        StringBuffer buf = new StringBuffer();
        buf.append(orgString.substring(0,idx));
        buf.append(newStr);
        buf.append(orgString.substring(idx+oldStr.length()));
        return buf.toString();
}


/** Get a property. */
protected String getPropertyOrDefault(String prop, String def) {
    return host.getProperty(prop,def);

}


/** Check if Crippled Demo. */
protected boolean checkStl() {
String stl = getProperty("stl");
if (stl==null) return true;
// Compares the low byte of characters at fixed positions against expected values. Returns true
// when the property is absent or any position differs. The value needs at least 12 characters or
// getBytes throws.
byte b[] = new byte[12];
stl.getBytes(0,12,b,0);
        if (b[2]!='1'||b[6]!='N'||b[9]!='0'||b[10]!='2'
                ||b[8]!='a'||b[5]!='v') return true;
        else return false;
}

/** Get number of collections. */
protected int getCollectionCount() {
                return collections.size();
}

/** Get the collection */
protected CollectionEntry getCollection(int i) {
        // Returns null rather than throwing for any out-of-range index, including the -1 used
        // while no collection is open.
        if (i>=0 && i<collections.size())
                return (CollectionEntry)collections.elementAt(i);
        return null;
}


/** Get a prefixed filename */
protected String withCollectionPrefix (String loc, int colIdx) {
CollectionEntry coll = getCollection(colIdx);
if (coll==null||coll.location==null) return loc;
// Plain concatenation with no separator: prefix "docs/" with "a.html" gives "docs/a.html", while
// prefix "docs" gives "docsa.html". With no prefix or no open collection the location comes back
// unchanged.
return coll.location+loc;
}


/** Get a prefixed filename with the current collection */
protected String withCurrentPrefix (String loc) {
return withCollectionPrefix(loc,currentCollection);
}


// =================================================================
// ****** Handle Search Thread
// =================================================================


/** Get the active search thread. */
protected synchronized Thread getSearchThread () {
        return searchThread;
}

/** Get the number of results. */
protected int getHitCount () {
        return hits.size();
}


/** Load a collection of this index. */
protected synchronized void loadIndex (CollectionEntry coll) throws Exception {
        DataInputStream s =
                new DataInputStream(source.createStream(coll.name));
        QuestIndex idx = new QuestIndex(source);
        try {
                idx.load(s);
        } finally {
                s.close();
        }
        coll.source=idx;
        System.out.print("Loaded collection \""+coll.label+"\"");

        String auth = idx.getProperty("ee");

        if (auth!=null) {
                System.out.println(" (Author ID: "+auth+")");
if (verbose!=0) System.out.println();
        } else System.out.println();

        // reject index if only for web site
String webSiteOnly=idx.getProperty("HW");
// When the index carries the "HW" attribute, the codebase must start with exactly "http:". An
// "https:" or "file:" codebase is refused with a QuestException.
if (webSiteOnly!=null) {
  if (!host.getCodeBase().toString().startsWith("http:"))
  throw new QuestException("This index can be used from web site only.");
}

        /* Open index */
        coll.parser = new QueryParser(idx);

        // Parser and engine share the same loaded Index.
        coll.engine = new QueryEngine(idx);

}

/** Get the current collection number. */
protected int getCurrentCollection () {
return currentCollection;
}


/**
 * Open collection.
 * @param colIdx new collection number.
 * @return the current collection number.
 */
protected synchronized int openCollection (int colIdx) {
// Returns the collection current after the call. It stays unchanged when colIdx is already
// current, out of range, or when loading fails with a SecurityException.
String str, prefix;

        /* Check if already the same */
        if (colIdx==currentCollection)
                return currentCollection;

        /* Check for valid indices */
        if (colIdx<0 || colIdx>=collections.size())
                return currentCollection;

        CollectionEntry coll = getCollection(colIdx);
        if (coll==null) return currentCollection;

        /* Initialize the query */
        try {

                // Cleared first so a collection whose load or option setup throws stays
                // incomplete, and executeQueryAndWait then refuses to search it.
                coll.complete = false;

                loadIndex(coll);

                QueryParser parser = coll.parser;
                // Option keys use the 1-based number: collection index 0 reads
                // collection1.query.*.
                QueryEngine engine = coll.engine;

/* Initialize options */
prefix = "collection"+(colIdx+1)+".query";

        /* Options */

        /* Memory savings level */
        if ((str=getProperty(prefix+".MemSavingsStartLevel"))!=null) {
                // An unparseable value is not rejected; 0 is passed instead.
                long val = 0;
                try {
                        val = Long.parseLong(str);
                } catch (NumberFormatException ignore) { }
                engine.setSlowThreshold(val);
        }

        /* Operators */

        /* And */
        if ((str=getProperty(prefix+".AndWord"))!=null)
                parser.setAndWord(str);

        /* Or */
        if ((str=getProperty(prefix+".OrWord"))!=null)
                parser.setOrWord(str);

        /* Not */
        if ((str=getProperty(prefix+".NotWord"))!=null)
                parser.setNotWord(str);

        /* Near */
        if ((str=getProperty(prefix+".NearWord"))!=null)
                parser.setNearWord(str);
        if ((str=getProperty(prefix+".NearOperator"))!=null)
                parser.setWithinWord(str);

        /* Field patching */
        if ((str=getProperty(prefix+".AllowFieldPatching"))!=null) {
                // Only "false", in any case, turns the option off. Any other value turns it on,
                // and an absent key leaves the parser's own setting. The three options below
                // follow the same rule.
                if (str.equalsIgnoreCase("false")) {
                        parser.setSplitOnEquals(false);
if (verbose != 0)
        parser.setSplitOnEquals(true);
                } else parser.setSplitOnEquals(true);
        }

        /* Ignore trailing dot */
        if ((str=getProperty(prefix+".IgnoreTrailingDot"))!=null) {
                if (str.equalsIgnoreCase("false")) {
                        parser.setTrimTrailingDot(false);
if (verbose != 0)
        parser.setTrimTrailingDot(true);
                } else parser.setTrimTrailingDot(true);
        }

        /* Allow spaces in word */
        if ((str=getProperty(prefix+".AllowSpacesInWord"))!=null) {
                if (str.equalsIgnoreCase("false")) {
                        parser.setIgnoreWhitespace(false);
if (verbose != 0)
        parser.setIgnoreWhitespace(true);
                } else parser.setIgnoreWhitespace(true);
        }

        /* Allow parenthesis */
        if ((str=getProperty(prefix+".AllowParenthesis"))!=null) {
                if (str.equalsIgnoreCase("false")) {
                        parser.setParenthesesEnabled(false);
if (verbose != 0)
        parser.setParenthesesEnabled(true);
                } else parser.setParenthesesEnabled(true);
        }

                // Set only after every option is applied. currentCollection changes only after
                // onCollectionOpened returns, so the hook still sees the previous index through
                // getCurrentCollection.
                coll.complete = true;

                onCollectionOpened(colIdx);

                currentCollection = colIdx;

        } catch (SecurityException sex) {
                // On a SecurityException the host is told and currentCollection keeps its old
                // value. Other failures are rethrown as a RuntimeException carrying only the
                // message.
                sex.printStackTrace();
                host.onDataLoadingProblem();

        } catch (Exception ex) {
                        ex.printStackTrace();
                        setStatus("Failed to open collection: "+coll.name);
                throw new RuntimeException(ex.getMessage());
        }

        return currentCollection;

}


/** Collection opened. */
protected void onCollectionOpened (int colIdx) { }


/**
 * Set results per page.
 * @param n results per page.
 */
protected void setResultsPerPage (int n) {
        resultsPerPage = n;
}


/**
 * Define the sort order according to collection options.
 * @param q query.
 */
protected void applySortOrder (SearchQuery q) {
        // Keys are 1-based: current collection 0 reads collection1.query.SortBy.
        String s = getProperty("collection"+(currentCollection+1)+
                               ".query.SortBy");
        if (s!=null) {
                // "weight" and "relevance" both become null before reaching setSortBy. Without the
                // property, setSortBy is not called at all.
                if (s.equals("weight")||s.equals("relevance"))
                        s = null;
                q.setSortBy(s);
        }
}


/**
 * Set status.
 * @param status the status.
 */
protected void setStatus (String status) {
        statusMessage = status;
        host.showStatus(status);
}


/**
 * Get status.
 * @return the status.
 */
protected String getStatus () {
                return statusMessage;
}


// =================================================================
// ****** Handle Search
// =================================================================
/**
 * Run query.
 * @param queryStr query.
 * @return the number of results.
 */
protected synchronized int search (String queryStr) {

        // The search runs asynchronously only when the host allows script callbacks and an
        // OnSearchResults script was configured. Otherwise the caller blocks until the search
        // ends.
        return runQuery(queryStr,host.useJSCallbacks()&&
                                 (onSearchResultsScript!=null)
              );
}

/**
 * Run query.
 * @param queryStr query.
 * @param async flag that indicates asynchronous callback.
 */
protected synchronized int runQuery (String queryStr, boolean async) {

// Result codes: 0 for a null or empty query, -1 for expiry or a parse error, -2 for a pending
// asynchronous search, otherwise the hit count.
System.out.println();
System.out.println("Query: "+queryStr);

        // If no query returned, exit:
        if (queryStr==null) { resultCode=0; return 0; }
        if (queryStr.length()==0) { resultCode=0; return 0; }

        // Ensure a collection is opened:
        if (currentCollection<0)
                openCollection(0);
        CollectionEntry coll;
        // If opening collection 0 left none current, currentCollection is still -1, getCollection
        // returns null and 0 is returned.
        coll = getCollection(currentCollection);
        if (coll==null) return 0;

        // If license expired, exit:
        if (coll!=null&&coll.source!=null)
        if (coll.source.getExpiry()>0&&
            System.currentTimeMillis()>coll.source.getExpiry())
        {
                // An expiration time of 0 or less means the index never expires.
                setStatus("YOUR LICENSE HAS EXPIRED");
                resultCode=-1; return resultCode;
        }

        // Get the query.

SearchQuery q = null;

        try {
q=coll.parser.parseWithField(queryStr,"body");

/* set options: for example "sort by location" */
applySortOrder(q);

q.setMaxResults(resultsPerPage);

        } catch (QuestException ex) {
                ex.printStackTrace();
                // The parse message goes to statusMessage without setStatus, so the host's status
                // line is not updated.
                statusMessage=ex.getMessage();
                resultCode=-1; return resultCode;
        }

        return executeQueryAndWait(q,async);
}

/**
 * Run query.
 * @param q query.
 * @return the number of results.
 */
protected synchronized int executeQuery (SearchQuery q) {
        return executeQueryAndWait(q,host.useJSCallbacks()&&
                                   (onSearchResultsScript!=null)
               );
}


/**
 * Start a new search thread and wait for it to end or return immediately.
 * @param q query.
 * @param async if true return immediately.
 * @return the number of results.
 */
protected synchronized int executeQueryAndWait (SearchQuery q, boolean async) {

Thread st = null;

if (currentCollection<0)
  if (openCollection(0)<0) return -1;
CollectionEntry coll = getCollection(currentCollection);
if (coll==null) return -1;

    try {

        // Check if enabled.
        if (!coll.complete) {
            // complete is false when the last openCollection failed part way.
            statusMessage="Not initialized."; resultCode=-1; return -1;
        }

        // Check for another thread.
        if (getSearchThread()!=null) {
            // Only one search runs at a time; a second request fails with -1 instead of queuing.
            statusMessage="One search thread is already active.";
            resultCode=-1; return -1;
        }

        // Here are ready for a query:

        statusMessage=null;

        st = startSearchThread(q);

        if (async==true) {
                /* Asynchronous call */

                jsCallbackPending = true;

                // -2 tells the caller that the count will arrive through the OnSearchResults
                // script.
                resultCode=-2; return resultCode;

        } else {
                /* Synchronous call */

                jsCallbackPending = false;

                if (st==null) { resultCode=-1; return resultCode; }

                // The following loop returns control to the repaint.
                while (getSearchThread()==st) {
                    try {
                        // wait() releases this monitor so the search thread can enter the
                        // synchronized onSearchComplete. That method clears searchThread and calls
                        // notifyAll, which ends this loop. Holding the monitor here would deadlock
                        // both threads.
                        wait();
                    } catch (InterruptedException ignore) { continue; }
                    // In verbose mode, return the previous result code after one wait.
                    if (verbose != 0) return resultCode;
                }
            // Read after the loop, so it counts the hits that onSearchComplete collected.
            resultCode = getHitCount();

                return resultCode;
        }


    } catch (Exception ex) { ex.printStackTrace();
        jsCallbackPending = false;
    }

        resultCode = -1; return resultCode;

} // executeQueryAndWait


/**
 * Start a new search thread and returns it.
 * @param q query.
 * @return the new search thread.
 */
protected synchronized Thread startSearchThread (SearchQuery q) {

if (q==null) return null;

// Run garbage collector
System.gc();

// Start the clock:
searchStartTime = System.currentTimeMillis();

if (clockEnabled) System.out.println("Running query: "+q);

// Open query:

CollectionEntry coll = getCollection(currentCollection);
if (coll==null) return null;

try {

    Thread st;

        // A fresh vector before the thread starts, so getHitCount reports 0 while the search runs
        // and earlier results are dropped.
        hits = new Vector();

        // Indicate the search is starting.
        onSearchStarting();

        // Creates a new thread and runs the query
        st=new Thread(new SearchWorker(this,q,coll.engine));
        // searchThread is set before start(), so the identity check at the top of onSearchComplete
        // always sees the new thread.
        searchThread = st; lastQuery = q;
        searchThread.start();

        return st;

} catch (Exception ex) {
        // Failures go to notifyResults with a null result, and null is returned instead of
        // throwing.
        notifyResults(null,ex); return null;
}

} // startSearchThread


/** Override this to get search events. */
protected void onSearchStarting () {
}


/**
 * Clear the Search thread.
 */
protected synchronized void clearSearchThread () {
        // Clears without notifyAll, so a synchronous caller waiting in executeQueryAndWait is not
        // woken by this call.
        searchThread = null;
        onSearchDone();
}


/** Override this to get search events. */
protected void onSearchDone () {

}


/**
 * Handle search complete event.
 *  from another thread.
 * @param results enumeration of results.
 * @param exc the exception.
 */
protected synchronized void onSearchComplete (Enumeration results, Exception exc) {

    // Only the thread started by startSearchThread may deliver results. Any other caller returns
    // here without touching hits or waking waiters.
    if (Thread.currentThread()!=searchThread) {
        // Error: there must be one search thread running
        System.out.println("Not the same search thread!");
        return;
    }

    // Stop and reset the clock
    if (clockEnabled) {
        long t2 = System.currentTimeMillis();
        System.out.println("Time: " + (t2-searchStartTime)+"ms");
    }

    try {
        // Rethrowing sends the exception to the matching catch below, which sets a localized
        // statusMessage.
        if (exc!=null) { exc.printStackTrace(); throw exc; }

        // Collect results

        if (hits.size()>0) hits = new Vector();

        // Without results, waiting threads are notified before returning.
        if (results==null) { notifyAll(); return; }

                int n = 0;
                while (results.hasMoreElements()) {
                        hits.addElement(results.nextElement());
                        n++;
                }

    } catch (QueryException ex) {
        statusMessage = Messages.get("error") + " "+
                             Messages.get("expired");
    } catch (SearchException ex) {
        statusMessage = Messages.get("bad_query") + " "+
                             ex.getMessage();
    } catch (Exception ex) {
        ex.printStackTrace();
        statusMessage = Messages.get("error");
    } finally {
        // Stop the thread
        searchThread = null;

    if (clockEnabled) {
        System.out.println("Hits: "+hits.size());
        System.out.println();
}

    // Notify the search results.
    notifyResults(hits.elements(),exc);

    /* Execute JS callback */
    if (jsCallbackPending) {
    // The script receives -1 when the search failed, otherwise the hit count. Clearing the flag
    // afterwards gives one callback per asynchronous search.
    Integer i;

        if (exc!=null)
                i = new Integer(-1);
        else i = new Integer(hits.size());

    JSObject js = (JSObject)host.getJSObjectWindow();
    Integer a[] = {i};
        js.call(onSearchResultsScript,a);
        jsCallbackPending = false;
    }
    }

    // Wake the threads waiting for the search to end.
    notifyAll();

} // onSearchComplete


/**
 * Override this to receive asynchronous notifications.
 * @param results enumeration of results.
 * @param exc the exception.
 */
protected void notifyResults (Enumeration results, Exception exc) {

}


/** Get the number of results. */
protected int getResultCount () {
        return hits.size();
}


/** Get result description. */
protected ResourceDescription getResult (int idx) {

        if (idx<0 || idx>=hits.size()) return null;

        return (ResourceDescription)hits.elementAt(idx);

}


/**
 * Get result field.
 * @param idx element number.
 * @param fieldname the name of the field.
 * @return the value of the field.
 */
protected String getResultField (int idx, String fieldname) {
        String res;

        if (fieldname==null) return null;

        if (idx<0 || idx>=hits.size()) return null;

        ResourceDescription desc =
                (ResourceDescription)hits.elementAt(idx);

        // "location", "relevance" and "weight" are matched ignoring case; any other name goes to
        // getString as given. "location" gets the current collection's prefix, and "relevance"
        // uses lastQuery from the last started search.
        if (fieldname.equalsIgnoreCase("location"))
                res = withCollectionPrefix(
                        desc.getString("location"),
                        currentCollection);
        else if (fieldname.equalsIgnoreCase("relevance"))
                res = String.valueOf(lastQuery.toPercent(desc.getWeight()));
        else if (fieldname.equalsIgnoreCase("weight")) {
System.out.println("**********");
                res = String.valueOf(
                        desc.getWeight());

        } else
                res = desc.getString(fieldname);

        return res;
}


/** Get the result index of a resource. */
protected int indexOfResult (ResourceDescription description) {
        if (description==null) return -1;
        // Matches by equals; returns -1 when the description is not among the current hits.
        return hits.indexOf(description);
}


/** Visualize result on the Browser. */
protected void showResult (int idx, boolean newWindow) {
String s,tgt;

if (idx<0 || idx>=hits.size()) return;

s = getResultField(idx,"location");

// The target defaults to "_self", and newWindow forces "_blank" whatever the property says.
tgt = getPropertyOrDefault("target","_self");

if (newWindow) tgt = "_blank";

/* Script? */
if (onShowResourceScript!=null && host.getJSObjectWindow()!=null) {
        // The script receives the location, the result index and the newWindow flag, and handles
        // the display in place of showDocument.
        Object o[] = {s,new Integer(idx),new Boolean(newWindow)};
        host.callScript(onShowResourceScript,o);
        if (verbose==0) return;
}

        /* Show resource */
        host.showDocument(s,tgt);

}


/** Get the last query field. */
protected String getQueryField (String fieldname) {
        if (lastQuery==null) return null;
        return lastQuery.describeClause(fieldname);
}


} // End of CollectionSearchPanel
