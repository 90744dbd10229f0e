/*
 * Manages search collections listed in host applet properties and runs queries against them. The
 * constructor only registers indexfile1, indexfile2 and so on; an index is loaded by
 * setCollection, which runSearch and runQuery call for collection 0 when none is selected. Each
 * query runs on its own SearchTask thread, and the caller waits on this object until handleResults
 * stores the hits, clears searchThread and notifies. In callback mode the caller returns at once
 * and the hit count goes to a JavaScript function instead. The static mode switches several
 * branches.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.QuestException;
import com.lanbera.quest.ResourceDescription;
import com.lanbera.quest.io.ResourceLoader;
import com.lanbera.quest.index.QueryException;
import com.lanbera.quest.index.QuestIndex;
import com.lanbera.quest.query.QueryEngine;
import com.lanbera.quest.query.QueryParser;
import com.lanbera.quest.query.SearchException;
import com.lanbera.quest.query.SearchQuery;

import java.awt.Panel;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import netscape.javascript.JSObject;

public class SearchPanel extends Panel {
  /**
   * Shared by every instance and by HighlightFetcher; with mode 0 the usual paths run, and
   * loadCollection raises it whenever QuestException.toggleFlag is set.
   */
  public static int mode;
  protected HostApplet applet;
  protected ResourceLoader resourceLoader;
  private boolean verbose;
  private long queryStartTime;
  protected Vector collections;
  /**
   * Stays -1 until setCollection finishes a load, so getCollection returns null for it before
   * then.
   */
  private int collectionIndex;
  private Thread searchThread;
  private Vector hits;
  protected String statusMessage;
  protected int hitsPerPage;
  /**
   * Holds the hit count after a finished search, 0 for an empty query, -1 on failure and -2 when
   * results go to the JavaScript callback.
   */
  protected int resultCode;
  protected SearchQuery lastQuery;
  protected boolean jsCallbackPending;
  protected String onShowResourceCallback;
  protected String onSearchResultsCallback;

  public SearchPanel(ResourceLoader res, HostApplet fr) {
    verbose = false;
    collections = new Vector();
    collectionIndex = -1;
    searchThread = null;
    hits = new Vector();
    hitsPerPage = 100;
    jsCallbackPending = false;
    onShowResourceCallback = null;
    onSearchResultsCallback = null;
    int emMode = mode;
    resourceLoader = res;
    applet = fr;
    // applet must already be assigned here, because every parameter lookup goes through
    // applet.getProperty; a missing indexfile1 makes the constructor throw.
    loadIndexes();
    if (getParameter("clock") != null)
      verbose = true;
    onShowResourceCallback = getParameter("js.OnShowResource");
    onSearchResultsCallback = getParameter("js.OnSearchResults");
    if (emMode != 0)
      QuestException.toggleFlag = !QuestException.toggleFlag;
  }

  /**
   * With mode 0, numbers are read upward from 1 and stop at the first gap. With indexfile1 and
   * indexfile2 set and indexfile3 unset, there are two collections, described as "Collection 1"
   * and "Collection 2" unless indexdescriptionN is given. With only indexfile1 and indexfile3, the
   * third is never seen.
   */
  protected void loadIndexes() {
    int emMode = mode;
    int index = 1;
    do {
      String s = getParameter("indexfile" + String.valueOf(index));
      if (s != null || emMode != 0) {
        SearchCollection searchcollection = new SearchCollection(s);
        searchcollection.prefix = getParameter("prefix" + String.valueOf(index));
        searchcollection.description = getParameter("indexdescription" + String.valueOf(index));
        if (searchcollection.description == null)
          searchcollection.description = "Collection " + String.valueOf(index);
        collections.addElement(searchcollection);
        index++;
      } else {
        break;
      }
    } while (emMode == 0);
    if (collections.size() == 0) {
      throw new IllegalArgumentException("Property 'IndexFile1' is missing.");
    } else {
      return;
    }
  }

  protected String getParameter(String s) {
    return getParameterOr(s, null);
  }

  /**
   * Replaces only the first match: replaceOnce("a-b-c", "-", "+") gives "a+b-c", and without a
   * match s comes back unchanged.
   */
  protected String replaceOnce(String s, String s1, String s2) {
    int i = s.indexOf(s1);
    if (i == -1)
      return s;
    StringBuffer stringbuffer = new StringBuffer();
    stringbuffer.append(s.substring(0, i));
    stringbuffer.append(s2);
    stringbuffer.append(s.substring(i + s1.length()));
    return stringbuffer.toString();
  }

  protected String getParameterOr(String s, String s1) {
    return applet.getProperty(s, s1);
  }

  /**
   * Returns false only when an stl parameter is present and six of its first twelve bytes equal
   * fixed values; otherwise returns true.
   */
  protected boolean checkLicense() {
    String s = getParameter("stl");
    if (s != null) {
      byte abyte0[] = new byte[12];
      s.getBytes(0, 12, abyte0, 0);
      if (abyte0[2] == 49 && abyte0[6] == 78 && abyte0[9] == 48 && abyte0[10] == 50 && abyte0[8] == 97 && abyte0[5] == 118)
        return false;
    }
    return true;
  }

  protected int getCollectionCount() {
    return collections.size();
  }

  protected SearchCollection getCollection(int i) {
    if (i >= 0 && i < collections.size())
      return (SearchCollection)collections.elementAt(i);
    return null;
  }

  /**
   * With prefix "docs/", the path "a.html" becomes "docs/a.html"; a missing collection or prefix
   * returns s as given.
   */
  protected String withPrefix(String s, int i) {
    SearchCollection searchcollection = getCollection(i);
    if (searchcollection == null || searchcollection.prefix == null)
      return s;
    else
      return searchcollection.prefix + String.valueOf(s);
  }

  protected String withCurrentPrefix(String s) {
    return withPrefix(s, collectionIndex);
  }

  protected synchronized Thread getSearchThread() {
    return searchThread;
  }

  protected int getHitCount() {
    return hits.size();
  }

  /**
   * The stream is closed even when loading fails, and the index is stored only after a successful
   * load. An index carrying the HW property is refused with a QuestException unless the code base
   * URL starts with "http:"; in that case parser and engine stay unset.
   */
  protected synchronized void loadCollection(SearchCollection searchcollection)
    throws Exception
  {
    int emMode = mode;
    DataInputStream datainputstream = new DataInputStream(resourceLoader.createStream(searchcollection.indexFile));
    QuestIndex qmindex = new QuestIndex(resourceLoader);
    try {
      qmindex.load(datainputstream);
    } finally {
      datainputstream.close();
    }
    searchcollection.index = qmindex;
    System.out.print("Loaded collection \"" + String.valueOf(searchcollection.description)
                     + "\"");
    String s = qmindex.getProperty("ee");
    if (s != null) {
      System.out.println(" (Author ID: " + s + ")");
      if (emMode != 0)
        System.out.println();
    } else {
      System.out.println();
    }
    if (qmindex.getProperty("HW") != null
        && !applet.getCodeBase().toString().startsWith("http:"))
      throw new QuestException("This index can be used from web site only.");
    searchcollection.parser = new QueryParser(qmindex);
    searchcollection.engine = new QueryEngine(qmindex);
    // Because mode is static, this increment changes branches in all instances and in
    // HighlightFetcher from then on.
    if (QuestException.toggleFlag) {
      emMode++;
      mode = emMode;
    }
  }

  protected int getCurrentCollection() {
    return collectionIndex;
  }

  /**
   * Returns the index that is current afterwards, which is unchanged for a repeat, an out-of-range
   * index or a failed load. The collection is not ready while loading, so runQuery refuses it.
   * Property names use the 1-based number, so setCollection(0) reads collection1.query.AndWord.
   * onCollectionChanged runs before collectionIndex is updated, so an override still sees the old
   * index. A SecurityException is reported to the applet and swallowed; other failures set the
   * status and are rethrown as a RuntimeException carrying only the message.
   */
  protected synchronized int setCollection(int i) {
    int emMode = mode;
    if (i == collectionIndex)
      return collectionIndex;
    if (i < 0 || i >= collections.size())
      return collectionIndex;
    SearchCollection searchcollection = getCollection(i);
    if (searchcollection == null)
      return collectionIndex;
    try {
      searchcollection.ready = false;
      loadCollection(searchcollection);
      QueryParser qmparser = (QueryParser)searchcollection.parser;
      QueryEngine qmqueryengine = searchcollection.engine;
      String s = "collection" + String.valueOf(i + 1) + ".query";
      String s1 = getParameter(s + ".MemSavingsStartLevel");
      if (s1 != null) {
        long l = 0L;
        try {
          l = Long.parseLong(s1);
        } catch (NumberFormatException _ex) { }
        // An unparseable value leaves 0, which is still passed to setSlowThreshold.
        qmqueryengine.setSlowThreshold(l);
      }
      String s2 = getParameter(s + ".AndWord");
      if (s2 != null)
        qmparser.setAndWord(s2);
      s2 = getParameter(s + ".OrWord");
      if (s2 != null)
        qmparser.setOrWord(s2);
      s2 = getParameter(s + ".NotWord");
      if (s2 != null)
        qmparser.setNotWord(s2);
      s2 = getParameter(s + ".NearWord");
      if (s2 != null)
        qmparser.setNearWord(s2);
      s2 = getParameter(s + ".NearOperator");
      if (s2 != null)
        qmparser.setWithinWord(s2);
      // Only "false", in any case, turns an option off; any other value, such as "no", turns it
      // on. With a nonzero mode the option ends up on either way.
      s2 = getParameter(s + ".AllowFieldPatching");
      if (s2 != null) {
        if (s2.equalsIgnoreCase("false")) {
          qmparser.setSplitOnEquals(false);
          if (emMode != 0)
            qmparser.setSplitOnEquals(true);
        } else {
          qmparser.setSplitOnEquals(true);
        }
      }
      s2 = getParameter(s + ".IgnoreTrailingDot");
      if (s2 != null) {
        if (s2.equalsIgnoreCase("false")) {
          qmparser.setTrimTrailingDot(false);
          if (emMode != 0)
            qmparser.setTrimTrailingDot(true);
        } else {
          qmparser.setTrimTrailingDot(true);
        }
      }
      s2 = getParameter(s + ".AllowSpacesInWord");
      if (s2 != null) {
        if (s2.equalsIgnoreCase("false")) {
          qmparser.setIgnoreWhitespace(false);
          if (emMode != 0)
            qmparser.setIgnoreWhitespace(true);
        } else {
          qmparser.setIgnoreWhitespace(true);
        }
      }
      s2 = getParameter(s + ".AllowParenthesis");
      if (s2 != null) {
        if (s2.equalsIgnoreCase("false")) {
          qmparser.setParenthesesEnabled(false);
          if (emMode != 0)
            qmparser.setParenthesesEnabled(true);
        } else {
          qmparser.setParenthesesEnabled(true);
        }
      }
      searchcollection.ready = true;
      onCollectionChanged(i);
      collectionIndex = i;
    } catch (SecurityException securityexception)
    {
      securityexception.printStackTrace();
      applet.onDataLoadingProblem();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      setStatus("Failed to open collection: " + String.valueOf(searchcollection.indexFile));
      throw new RuntimeException(exception.getMessage());
    }
    return collectionIndex;
  }

  protected void onCollectionChanged(int i) {
  }

  protected void setHitsPerPage(int i) {
    hitsPerPage = i;
  }

  /**
   * Reads collectionN.query.SortBy using the 1-based number. "weight" and "relevance" are passed
   * as null, and with no property the query's sort is left as it is.
   */
  protected void applySort(SearchQuery searchquery) {
    String s = "collection" + String.valueOf(collectionIndex + 1) + ".query";
    String s1 = getParameter(s + ".SortBy");
    if (s1 != null) {
      if (s1.equals("weight") || s1.equals("relevance"))
        s1 = null;
      searchquery.setSortBy(s1);
    }
  }

  protected void setStatus(String s) {
    statusMessage = s;
    applet.showStatus(s);
  }

  protected String getStatus() {
    return statusMessage;
  }

  /**
   * Callback mode needs both the applet's permission and a js.OnSearchResults name.
   */
  protected synchronized int search(String s) {
    boolean flag = applet.useJSCallbacks() && onSearchResultsCallback != null;
    return runSearch(s, flag);
  }

  /**
   * A null or empty query gives 0 without touching a collection. An index whose expiry is positive
   * and already past gives -1, with a status shown on the applet. Plain words are searched in the
   * body field. A parse error only sets statusMessage, so nothing appears on the applet. A
   * RuntimeException from setCollection(0) is not caught here.
   */
  protected synchronized int runSearch(String s, boolean flag) {
    System.out.println();
    System.out.println("Query: " + String.valueOf(s));
    if (s == null || s.length() == 0) {
      resultCode = 0;
      return 0;
    }
    if (collectionIndex < 0) {
      setCollection(0);
    }
    SearchCollection searchcollection = getCollection(collectionIndex);
    if (searchcollection == null)
      return 0;
    if (searchcollection.index != null && searchcollection.index.getExpiry() > 0L && System.currentTimeMillis() > searchcollection.index.getExpiry())
    {
      setStatus("YOUR LICENSE HAS EXPIRED");
      resultCode = -1;
      return resultCode;
    }
    SearchQuery searchquery = null;
    try {
      searchquery = searchcollection.parser.parseWithField(s, "body");
      applySort(searchquery);
      searchquery.setMaxResults(hitsPerPage);
    }
    catch (QuestException ce)
    {
      ce.printStackTrace();
      statusMessage = ce.getMessage();
      resultCode = -1;
      return resultCode;
    }
    return runQuery(searchquery, flag);
  }

  protected synchronized int executeQuery(SearchQuery searchquery) {
    boolean flag = applet.useJSCallbacks() && onSearchResultsCallback != null;
    return runQuery(searchquery, flag);
  }

  /**
   * The caller holds this object's lock, and wait() releases it so the search thread can enter the
   * synchronized handleResults, which clears searchThread and notifies to end the loop. Only one
   * search may run at a time. Callback mode returns -2 at once, even when no thread started;
   * otherwise a thread that failed to start gives -1.
   */
  protected synchronized int runQuery(SearchQuery searchquery, boolean flag) {
    int emMode = mode;

    if (collectionIndex < 0)
      if (setCollection(0) < 0)
        return -1;
    SearchCollection searchcollection = getCollection(collectionIndex);
    if (searchcollection == null)
      return -1;
    try {
      if (!searchcollection.ready) {
        statusMessage = "Not initialized.";
        resultCode = -1;
        return resultCode;
      }
      if (getSearchThread() != null) {
        statusMessage = "One search thread is already active.";
        resultCode = -1;
        return resultCode;
      }
      statusMessage = null;
      Thread thread = startSearchThread(searchquery);
      if (flag) {
        jsCallbackPending = true;
        resultCode = -2;
        return resultCode;
      }
      jsCallbackPending = false;
      if (thread == null) {
        resultCode = -1;
        return resultCode;
      }
      // Block until the search thread has delivered its results.
      while (getSearchThread() == thread) {
        try {
          wait();
        } catch (InterruptedException _ex) {
          continue;
        }
        if (emMode != 0)
          return resultCode;
      }

      // After a failed search, hits is still the empty vector that startSearchThread created, so
      // the result is 0 while statusMessage carries the error.
      resultCode = hits.size();
    } catch (Exception exception)
    {
      exception.printStackTrace();
      jsCallbackPending = false;
      resultCode = -1;
      return resultCode;
    }
    return resultCode;
  }

  /**
   * hits is emptied and searchThread is recorded before start(), so the new thread passes the
   * identity check in handleResults. A null query or a missing collection gives null; an exception
   * while starting goes to onResults with no hits.
   */
  protected synchronized Thread startSearchThread(SearchQuery searchquery) {
    if (searchquery == null)
      return null;
    System.gc();
    queryStartTime = System.currentTimeMillis();
    if (verbose)
      System.out.println("Running query: " + String.valueOf(searchquery));
    SearchCollection searchcollection = getCollection(collectionIndex);
    if (searchcollection == null)
      return null;
    try {
      hits = new Vector();
      onSearchStarted();
      Thread thread = new Thread(new SearchTask(this, searchquery, searchcollection.engine));
      searchThread = thread;
      lastQuery = searchquery;
      searchThread.start();
      return thread;
    } catch (Exception exception) {
      onResults(null, exception);
    }
    return null;
  }

  protected void onSearchStarted() {
  }

  /**
   * Forgets the running search thread so a new search can start, then calls the onSearchDone hook.
   */
  protected synchronized void clearSearchThread() {
    searchThread = null;
    onSearchDone();
  }

  protected void onSearchDone() {
  }

  /**
   * Calls from any thread other than searchThread are ignored. An exception passed in is rethrown
   * inside the try so the catches turn it into a status: a QueryException gives the error and
   * expired texts, a SearchException gives bad_query plus its message, and anything else gives
   * error. A null enumeration leaves zero hits.
   */
  protected synchronized void handleResults(Enumeration enumeration, Exception exception) {
    if (Thread.currentThread() != searchThread) {
      System.out.println("Not the same search thread!");
      return;
    }
    if (verbose) {
      long l = System.currentTimeMillis();
      System.out.println("Time: " + (l - queryStartTime) + "ms");
    }
    try {
      if (exception != null) {
        exception.printStackTrace();
        throw exception;
      }
      if (hits.size() > 0)
        hits = new Vector();
      if (enumeration == null)
        return;
      int i = 0;
      for (; enumeration.hasMoreElements(); i++)
        hits.addElement(enumeration.nextElement());
    }
    catch (QueryException qe)
    {
      statusMessage = Messages.get("error") + " " + Messages.get("expired");
    }
    catch (SearchException se)
    {
      statusMessage = Messages.get("bad_query") + " " + se.getMessage();
    }
    catch (Exception exception1)
    {
      exception1.printStackTrace();
      statusMessage = Messages.get("error");
    }
    finally
    {
      // Results are always reported, also after an error.
      searchThread = null;
      notifyAll();
      if (verbose) {
        System.out.println("Hits: " + String.valueOf(hits.size()));
        System.out.println();
      }
      onResults(hits.elements(), exception);
      // The window function named by js.OnSearchResults gets one argument: -1 after an error,
      // otherwise the hit count.
      if (jsCallbackPending) {
        Integer integer = null;
        if (exception != null)
          integer = new Integer(-1);
        else
          integer = new Integer(hits.size());
        JSObject jsobject = (JSObject)applet.getJSObjectWindow();
        Integer ainteger[] = new Integer[1];
        ainteger[0] = integer;
        Integer ainteger1[] = ainteger;
        jsobject.call(onSearchResultsCallback, ainteger1);
        jsCallbackPending = false;
      }
    }
    notifyAll();
  }

  protected void onResults(Enumeration enumeration, Exception exception) {
  }

  protected int getResultCount() {
    return hits.size();
  }

  protected ResourceDescription getResult(int i) {
    if (i >= 0 && i < hits.size())
      return (ResourceDescription)hits.elementAt(i);
    else
      return null;
  }

  /**
   * Field names match case-insensitively. location gets the collection prefix, relevance is the
   * weight converted by the last query's toPercent, weight is the raw value, and other names are
   * read from the result. Out-of-range indexes or a null name give null.
   */
  protected String getResultField(int i, String s) {
    if (s == null)
      return null;
    if (i >= 0 && i < hits.size()) {
      ResourceDescription resourcedescription = (ResourceDescription)hits.elementAt(i);
      if (s.equalsIgnoreCase("location"))
        return withPrefix(resourcedescription.getString("location"), collectionIndex);
      if (s.equalsIgnoreCase("relevance"))
        return String.valueOf(lastQuery.toPercent(resourcedescription.getWeight()));
      if (s.equalsIgnoreCase("weight"))
      {
        System.out.println("**********");
        return String.valueOf(resourcedescription.getWeight());
      } else
      {
        return resourcedescription.getString(s);
      }
    } else
    {
      return null;
    }
  }

  protected int indexOfResult(ResourceDescription resourcedescription) {
    if (resourcedescription == null)
      return -1;
    else
      return hits.indexOf(resourcedescription);
  }

  /**
   * The link target comes from the target parameter, with _self as the default, or is _blank when
   * flag is set. With js.OnShowResource set and a script window available, that function receives
   * location, index and flag; with mode 0 the document is then not opened directly.
   */
  protected void showResult(int i, boolean flag) {
    int emMode = mode;
    if (i >= 0 && i < hits.size()) {
      String s = getResultField(i, "location");
      String s1 = getParameterOr("target", "_self");
      if (flag)
        s1 = "_blank";
      if (onShowResourceCallback != null && applet.getJSObjectWindow() != null) {
        Object aobj[] = new Object[3];
        aobj[0] = s;
        aobj[1] = new Integer(i);
        aobj[2] = new Boolean(flag);
        Object aobj1[] = aobj;
        applet.callScript(onShowResourceCallback, aobj1);
        if (emMode == 0)
          return;
      }
      applet.showDocument(s, s1);
      return;
    } else
    {
      return;
    }
  }

  /**
   * Null before the first query has been started.
   */
  protected String getAttribute(String s) {
    if (lastQuery == null)
      return null;
    else
      return lastQuery.describeClause(s);
  }

}
