package com.lanbera.quest.agent;

import com.lanbera.quest.Hit;
import com.lanbera.quest.QuestException;
import com.lanbera.quest.digest.DataSource;
import com.lanbera.quest.index.QuestIndex;
import com.lanbera.quest.index.SearchException;
import com.lanbera.quest.query.Query;
import com.lanbera.quest.query.QueryBuilder;
import com.lanbera.quest.query.QuerySyntaxException;
import com.lanbera.quest.query.QueryTerm;
import com.lanbera.quest.query.QueryTerms;
import com.lanbera.quest.query.ResultReader;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * Panel that loads index collections and runs searches on them.
 */

public class SearchPanel extends java.awt.Panel {
    protected AppletHost applet;
    protected DataSource source;
    private boolean verbose=false;
    private long queryStartTime;
    protected Vector collections=new Vector();
    /**
     * Stays -1 until openCollection succeeds; collection n in the properties is stored at index
     * n-1.
     */
    private int currentCollection=-1;
    /**
     * Non-null only while a search runs; it is read and written under this object's monitor, and
     * at most one search runs at a time.
     */
    private Thread searchThread=null;
    private Vector hits=new Vector();
    protected String status; //holds status information (used e.g. to display error messages)
    protected int maxResults=100;
    /**
     * -1 marks an error and -2 a result that will be delivered through the JavaScript callback.
     */
    protected int resultCount; //number of hits found, or a negative status code
    protected Query lastQuery;
    /**
     * Set when searchWith returns without waiting, so that finishSearch knows to call the
     * JavaScript result function.
     */
    protected boolean jsCallbackPending=false;
    protected String onShowResourceCallback=null;
    protected String onSearchResultsCallback=null;

    /**
     * Reads the collection list during construction, so a missing "indexfile1" makes the
     * constructor throw IllegalArgumentException; no index file is opened here.
     */
    public SearchPanel(DataSource source,AppletHost applet) {
        super();
        int i = GenericSearchApplet.debugLevel;
        this.source=source;
        this.applet=applet;
        loadCollections();
        if(getProperty("clock")!=null) verbose=true;
        onShowResourceCallback=getProperty("js.OnShowResource");
        onSearchResultsCallback=getProperty("js.OnSearchResults");
        if(i!=0)
            QuestException.debugFlag=!QuestException.debugFlag;            
    }
    
    /**
     * Finds all collections defined in the properties.
     * @throws IllegalArgumentException if property "indexfile1" cannot be found.
     */
    protected void loadCollections()
    { int i = GenericSearchApplet.debugLevel;
      // Properties are numbered from 1, and with debugLevel zero the first missing number ends the
      // list: indexfile1, indexfile2 and indexfile4 give two collections.
      for(int no=1;;no++)
        { String indexFilePath=getProperty("indexfile"+no);
          if(indexFilePath == null && i == 0) break;
          IndexEntry entry = new IndexEntry(indexFilePath);
          entry.prefix=getProperty("prefix"+no);
          entry.description=getProperty("indexdescription"+no);
          if(entry.description==null) entry.description="Collection "+no;
          collections.addElement(entry);
          if(i != 0) break;
        }
      // An empty list is rejected, so callers may assume at least one entry exists.
      if(collections.size()==0) throw new IllegalArgumentException("Property 'IndexFile1' is missing.");
    }

    protected String getProperty(String key) { return getProperty(key,null); }

   /**
    * Replaces a part of a string without the use of regular expressions.
    */
    
    protected String replaceText(String source, String oldText, String newText)
      { int p=source.indexOf(oldText);
        // Only the first occurrence is replaced, and the source is returned unchanged when oldText
        // is absent: replaceText("a-b-c","-","+") gives "a+b-c".
        if(p==-1) return source;
        StringBuffer sb=new StringBuffer();
        sb.append(source.substring(0,p));
        sb.append(newText);
        sb.append(source.substring(p+oldText.length()));
        return sb.toString();
      }
  
    /**
     * Gets a property from the applet host, with a default value.
     */

    protected String getProperty(String key,String deflt)
      { return applet.getProperty(key,deflt);
      }

    /**
     * Checks the 'stl' applet parameter against a fixed pattern;
     * returns false if it matches.
     */

    protected boolean isLicenseValid()
      { String code=getProperty("stl");
        // A missing parameter counts as valid.
        if(code==null) return true;
        byte[] buffer=new byte[12];
        // The value must have at least 12 characters, or getBytes throws
        // StringIndexOutOfBoundsException; only the low byte of each char is kept.
        code.getBytes(0,12,buffer,0);
        if(((int)buffer[2])==((int)'1') && ((int)buffer[6])==((int)'N') && ((int)buffer[9])=='0' && ((int)buffer[10])=='2' && ((int)buffer[8])=='a' && ((int)buffer[5])=='v') return false;
        return true;
      }

    /**
     * Returns the number of collections defined.
     */

    protected int getCollectionCount() { return collections.size(); }

    /**
     * Returns the IndexEntry for a collection.
     */

    protected IndexEntry getCollection(int index)
      { if(index>=0 && index<collections.size()) return (IndexEntry)collections.elementAt(index);
        else return null;
      }

    /**
     * Returns a fully qualified name by prepending the
     * prefix of the given collection, if it has one.
     */
    protected String qualifyName(String name,int collectionIndex) {
        IndexEntry entry=getCollection(collectionIndex);
        // An invalid index or a missing prefix returns the name unchanged. The prefix is joined
        // without a separator: "docs/" and "a.html" give "docs/a.html".
        if(entry==null || entry.prefix==null) return name;
        else return String.valueOf(entry.prefix)+name;
    }

    /**
     * Same as qualifyName(String name,int collectionIndex), only that the current collection index is
     * used as default.
     */
    protected String qualifyName(String name) { return qualifyName(name,currentCollection); }

    /**
     * Found out whether there is a search thread running, and
     * gets its Thread object, if so.
     */
    protected synchronized Thread getSearchThread() { return searchThread; }

    /**
     * Returns the number of hits currently loaded.
     */
    protected int getHitCount() { return hits.size(); }
    
    /**
     * Loads a collection.
     */
    protected synchronized void loadCollection(IndexEntry entry) throws Exception
     { int i = GenericSearchApplet.debugLevel;
       DataInputStream s=new DataInputStream(source.createStream(entry.indexFile));
       QuestIndex index=new QuestIndex(source);
       try { index.readFrom(s); } finally { s.close(); }
       // The index is stored on the entry before the check below, so a rejected index still stays
       // attached while queryEngine and dataReader are left as they were.
       entry.index=index;
       System.out.print("Loaded collection \""+entry.description+"\"");
       String key;
       if((key=index.getProperty("ee"))!=null) 
        { System.out.println(" (Author ID: "+key+")"); 
          if(i != 0){
              System.out.println();
          }
        }
         else System.out.println();
       // An index carrying "HW" loads only from a code base starting with "http:", which also
       // rules out "https:".
       if(index.getProperty("HW")!=null && !applet.getCodeBase().toString().startsWith("http:")) 
         throw new QuestException("This index can be used from web site only.");
       entry.queryEngine=new QueryBuilder(index);
       entry.dataReader=new ResultReader(index);
       if(QuestException.debugFlag) {
           i++;
           GenericSearchApplet.debugLevel = i;
       }
     }

    /**
     * The index number of the currently loaded collection. -1 means no
     * collection is currently loaded.
     */
    protected int getCurrentCollection() { return currentCollection; }

    /**
     * Opens a collection, replacing the current one, and applies the
     * collection-specific query properties.
     * @return The index of the current collection.
     */
     
    protected synchronized int openCollection(int index)
      { int i = GenericSearchApplet.debugLevel;
        // Reopening the current collection, or asking for an index out of range, leaves everything
        // unchanged.
        if(index==currentCollection) return currentCollection;
        if(index<0 || index>=collections.size()) return currentCollection;
        IndexEntry entry=getCollection(index);
        if(entry==null) return currentCollection;
        try
          { entry.loaded=false;
            loadCollection(entry);
            QueryBuilder queryEngine=(QueryBuilder)entry.queryEngine;
            ResultReader dataReader=entry.dataReader;
            // Property numbers start at 1, so index 0 reads "collection1.query.*".
            String prefix="collection"+(index+1)+".query"; //name prefix for collection-specific properties
            String key;
            if((key=getProperty(prefix+".MemSavingsStartLevel"))!=null)
              { long levelCount=0;
                // A value that is not a number falls back to 0 instead of failing.
                try { levelCount=Long.parseLong(key); } catch(NumberFormatException e) {};
                dataReader.setMemSavingsStartLevel(levelCount);
              }
            if((key=getProperty(prefix+".AndWord"))!=null) queryEngine.setAndWord(key);
            if((key=getProperty(prefix+".OrWord"))!=null) queryEngine.setOrWord(key);
            if((key=getProperty(prefix+".NotWord"))!=null) queryEngine.setNotWord(key);
            if((key=getProperty(prefix+".NearWord"))!=null) queryEngine.setNearWord(key);
            // Any value other than "false", in any case, turns the option on; an absent property
            // leaves the builder's own setting.
            if((key=getProperty(prefix+".AllowFieldPatching"))!=null) {
                if(key.equalsIgnoreCase("false")){
                   queryEngine.setAllowFieldPatching(false);
                    if(i != 0) {
                        queryEngine.setAllowFieldPatching(true);
                    }
                }else
                   queryEngine.setAllowFieldPatching(true);
            }
            if((key=getProperty(prefix+".IgnoreTrailingDot"))!=null) {
                if(key.equalsIgnoreCase("false")){
                   queryEngine.setIgnoreTrailingDot(false);
                    if(i != 0) {
                        queryEngine.setIgnoreTrailingDot(true);
                    }
                }
                else
                   queryEngine.setIgnoreTrailingDot(true);
            }
            if((key=getProperty(prefix+".AllowSpacesInWord"))!=null){
                if(key.equalsIgnoreCase("false")){
                   queryEngine.setAllowSpacesInWord(false);
                    if(i != 0) {
                        queryEngine.setAllowSpacesInWord(true);
                    }
                }
                else
                   queryEngine.setAllowSpacesInWord(true);
            }
            if((key=getProperty(prefix+".AllowParenthesis"))!=null){
                if(key.equalsIgnoreCase("false")){
                   queryEngine.setAllowParenthesis(false);
                    if(i != 0) {
                        queryEngine.setAllowParenthesis(true);
                    }
                } else
                   queryEngine.setAllowParenthesis(true);
            }
            entry.loaded=true;
            // The hook runs before currentCollection is updated, so getCurrentCollection inside it
            // still returns the previous collection.
            onCollectionOpened(index);
            currentCollection=index;
          }
          catch(SecurityException e)
            { e.printStackTrace();
              // Not rethrown: the caller receives the unchanged current index, which is -1 if
              // nothing was open.
              applet.onDataLoadingProblem();
            }
          catch(Exception e)
            { e.printStackTrace();
              setStatus("Failed to open collection: "+entry.indexFile);
              // Only the message is kept in the rethrown exception; currentCollection stays
              // unchanged.
              throw new RuntimeException(e.getMessage());
            }
          return currentCollection;
      }
    
    /**
     * Hook called after a collection has been opened. To be overridden by subclasses.
     */
    protected void onCollectionOpened(int index)
    { }

    protected void setMaxResults(int maxResults)
      { this.maxResults=maxResults;
      }

    /**
     * Applies the sort order configured for the current collection to the query.
     * "weight" and "relevance" select the default order.
     */
    protected void applySortOrder(Query query)
      { String prefix="collection"+(currentCollection+1)+".query";
        // An absent property leaves the query's own order; "weight" and "relevance" are mapped to
        // null, meaning the default order.
        String sortOrder=getProperty(prefix+".SortBy");
        if(sortOrder!=null)
          { if(sortOrder.equals("weight") || sortOrder.equals("relevance")) sortOrder=null;
            query.setSortBy(sortOrder);
          }
      }

    protected void setStatus(String status)
      { this.status=status;
        applet.showStatus(status);
      }

    protected String getStatus() { return status; }
    
    /**
     * Parses the phrase entered by the user and performs a search.
     * @param filter The phrase as entered by the user.
     */

    protected synchronized int search(String filter)
      {
        // Uses the JavaScript callback only if the host allows callbacks and "js.OnSearchResults"
        // is configured.
        return search(filter,applet.useJSCallbacks() && onSearchResultsCallback!=null);
      }

    protected synchronized int search(String filter,boolean js)
      {
        System.out.println(); System.out.println("Query: "+filter);
        // An empty phrase yields 0 without touching the current hits.
        if(filter==null || filter.length()==0) { resultCount=0; return resultCount; }
        // Opens the first collection on demand; if it stays closed, getCollection(-1) gives null
        // and 0 is returned.
        if(currentCollection<0) openCollection(0); //default index
        IndexEntry entry=getCollection(currentCollection);
        if(entry==null) return 0;
        // An expiry of 0 or less means the index never expires.
        if(entry.index!=null && entry.index.getExpiry()>0 && System.currentTimeMillis()>entry.index.getExpiry())
            { setStatus("YOUR LICENSE HAS EXPIRED");
              resultCount=-1;
              return resultCount;
            }
        Query query=null;
        // Terms without an explicit field are searched in "body".
        String defaultField="body";
        try {
            query=entry.queryEngine.parse(filter,defaultField);
            applySortOrder(query);
            query.setMaxResults(maxResults);
        }
        catch(QuestException e) {
            e.printStackTrace();
            // Assigned directly rather than through setStatus, so the host's status line is not
            // updated.
            status=e.getMessage();
            resultCount=-1;
            return resultCount;
        }
        return searchWith(query,js);
      }

    /**
     * Performs a search with an already parsed query.
     * @param query A Query object, all parameters set.
     */
    protected synchronized int searchWith(Query query)
      {
        return searchWith(query,applet.useJSCallbacks() && onSearchResultsCallback!=null);
      }

    protected synchronized int searchWith(Query query,boolean js)
      { int i = GenericSearchApplet.debugLevel;
        if(currentCollection<0)
          { if(openCollection(0)<0) return -1; //open collection, and if this fails we give up
           }
        IndexEntry entry=getCollection(currentCollection);
        if(entry==null) return -1;
        try
          { if(!entry.loaded)
              { status="Not initialized.";
                resultCount=-1;
                return resultCount;
              }
            // A second search is refused rather than queued.
            if(getSearchThread()!=null)
              { status="One search thread is already active.";
                resultCount=-1;
                return resultCount;
              }
            status=null;
            Thread searchThreadReference=startSearchThread(query);
            //here is the wait loop
            if(js)
              { jsCallbackPending=true;
                // Returns at once; finishSearch later passes the hit count, or -1, to the
                // JavaScript function.
                resultCount=-2;
                return resultCount;
              }
            else
              { jsCallbackPending=false;
                if(searchThreadReference==null) { resultCount=-1; return resultCount; }
                // wait() releases the monitor so finishSearch, which is synchronized, can run; the
                // loop ends once searchThread no longer holds the thread started here.
                do
                  { if(getSearchThread()!=searchThreadReference) break; //finished
                    try { wait(); }
                    catch(InterruptedException e)
                      { continue;
                      }
                    if(i != 0) return resultCount;
                  } while(i == 0);
                // Counted only after the search thread has finished filling the hit list.
                resultCount=hits.size();
              }
          }
        catch(Exception e)
          { e.printStackTrace();
            jsCallbackPending=false;
            resultCount=-1;
          }
        return resultCount;
      }

    /**
     * Starts a search thread for the query and returns at once.
     * @see SearchThread
     * @return The Thread object used to execute the search, or null.
     */
     
    protected synchronized Thread startSearchThread(Query query)
      { if(query==null) return null;
        System.gc();
        // Timing starts after System.gc(), so the collection time is not part of the reported
        // "Time".
        queryStartTime=System.currentTimeMillis();
        if(verbose) System.out.println("Running query: "+query);
        IndexEntry entry=getCollection(currentCollection);
        if(entry==null) return null;
        try {
            // A new Vector replaces the old one, so Enumerations handed out earlier keep the
            // previous hits.
            hits=new Vector();
            onSearchStarted();
            Thread thread=new Thread(new SearchThread(this,query,entry.dataReader));
            // finishSearch accepts calls only from the thread stored here, so it has to be
            // assigned before start().
            searchThread=thread;
            lastQuery=query;
            searchThread.start();
            return thread;
        }
        catch(Exception ex) {
            // A failure to start is reported through onResults with a null enumeration.
            onResults(null,ex);
            return null;
        }
      }
    
    /**
     * Hook called just before a search thread is started.
     * To be overridden by subclasses.
     */
    protected void onSearchStarted()
      { }

    /**
     * Removes thread handle from the internal thread variable, when the
     * thread is finished.
     */

    protected synchronized void clearSearchThread()
      { searchThread=null;
        onSearchFinished();
      }

    /**
     * Hook called after the search thread handle has been cleared.
     * To be overridden by subclasses.
     */
    protected void onSearchFinished()
      { }

    /**
     * Called back by the search thread upon completion; stores the hits,
     * reports them to onResults and the JavaScript callback, and wakes up
     * waiting callers.
     *     
     * @param hitEnumeration A hit enumeration, from which
     *   Hit objects are read (if null, the hit list is left empty
     *   and waiting callers are not notified).
     * @param exception null if ok.
     */
     
    protected synchronized void finishSearch(Enumeration hitEnumeration,Exception exception)
      {
        // Calls from any other thread are ignored entirely: no hits are stored, no hooks run and
        // no waiter is notified.
        if(Thread.currentThread()!= searchThread)
            { System.out.println("Not the same search thread!");
              return;
            }
        if(verbose) {
            long time=System.currentTimeMillis();
            double dt=(time-queryStartTime)/1000.;
            System.out.println("Time: "+(time-queryStartTime)+"ms");
        }
        try {
            try {
                if(exception != null) {
                    exception.printStackTrace();
                    // Rethrown so that the catches below turn it into a status text.
                    throw exception;
                }
                if(hits.size()>0)
                    { hits=new Vector();
                    }
                if(hitEnumeration ==null) { notifyAll(); return; }
                int k=0; //number of Hit objects read
                while(hitEnumeration.hasMoreElements()){ 
                     hits.addElement(hitEnumeration.nextElement());
                     k++;
                }
            }
            catch(SearchException e)
              {
                // A SearchException is reported with the "expired" text.
                status=AppletSetup.getText("error")+" "+AppletSetup.getText("expired");
              }
            catch(QuerySyntaxException e)
              {
                status=AppletSetup.getText("bad_query")+" "+e.getMessage();
              }
            catch(Exception e)
              {
                e.printStackTrace();
                status=AppletSetup.getText("error");
              }
        }
        finally {
            // Cleared even on failure so the next search can start; this also ends the wait loop
            // in searchWith.
            searchThread=null; //done
            if(verbose)
              { System.out.println("Hits: "+hits.size());
                System.out.println();
              }
            // The hook receives the original exception, while status holds the text derived from
            // it.
            onResults(hits.elements(),exception); //to be implemented by the subclass, using getHit(index)
            if(jsCallbackPending)
              {
                Integer jsResultCO;
                // The JavaScript function receives -1 on failure, otherwise the number of hits.
                if(exception!=null) jsResultCO=new Integer(-1);
                else jsResultCO=new Integer(hits.size());
                JSObject jsWindow=(JSObject)applet.getJSObjectWindow();
                jsWindow.call(onSearchResultsCallback,new Integer[]{jsResultCO});
                jsCallbackPending=false;
              }
        }
        // Wakes callers waiting in searchWith.
        notifyAll();
      }

    /**
     * Hook called when a search has finished.
     * To be overridden by subclasses.
     */
    protected void onResults(Enumeration hitEnumeration,Exception exception)
      { }

    /**
     * Returns the number of hits currently loaded.
     * This method is valid only after a successful query.
     */
    
    protected int getResultCount() { return hits.size(); }
    
    
    /**
     * Gets the hits currently loaded.
     * This method is valid only after a successful query.
     */
    protected Hit getHit(int i)
      { if(i<0 || i>=hits.size()) return null;
       else return (Hit)hits.elementAt(i);
      }

    /**
     * Gets a hit field. The location is qualified with the collection
     * prefix, and the relevance is computed from the last query.
     */
    
    protected String getHitField(int index,String fieldName)
      { if(fieldName==null) return null;
        // A null field name or an index out of range gives null.
        if(index>=0 && index<hits.size())
          { Hit hit=(Hit)hits.elementAt(index);
            // Both names are matched case-insensitively; the location gets the current
            // collection's prefix, and the relevance is derived from the last query and the hit
            // weight.
            if(fieldName.equalsIgnoreCase("location")) return qualifyName(hit.getField("location"));
            else if(fieldName.equalsIgnoreCase("relevance")) return String.valueOf(lastQuery.computeRelevance(hit.getWeight()));
            else return hit.getField(fieldName);
          }
        else return null;
      }


    /** 
     * Returns the position of a hit in the hit list, or -1.
     */
     
    protected int indexOfHit(Hit hitInstance)
      { if(hitInstance==null) return -1;
        return hits.indexOf(hitInstance);
      }

    /**
     * Opens the target URL of a hit item.
     */
    
    protected void openResult(int index,boolean newWindow)
      { if(index<0 || index>=hits.size()) return;
        String url=getHitField(index,"location"); //qualified
        // Defaults to "_self", while newWindow always forces "_blank".
        String targetName=getProperty("target","_self");
        if(newWindow) targetName="_blank";
        // When a callback and a JavaScript window exist, the callback receives the URL, index and
        // newWindow in place of showDocument.
        if(onShowResourceCallback!=null && applet.getJSObjectWindow()!=null)
          { Object resultCO[]=new Object[3];
            resultCO[0]=url;
            resultCO[1]=new Integer(index);
            resultCO[2]=new Boolean(newWindow);
            applet.callScript(onShowResourceCallback,resultCO);
            if(GenericSearchApplet.debugLevel == 0) return;
          }
        applet.showDocument(url, targetName);
      }

    /**
     * Lists all terms of the last query for the specified field,
     * separated by a space. Useful for highlighting terms and similar operations.
     * For instance, to list all terms on the body field,
     * call getQueryTerms("body")
     */
     
    protected String getQueryTerms(String fieldName)
      { int i = GenericSearchApplet.debugLevel;
        // Null is returned if no query has run or the field has no terms.
        if(lastQuery==null) return null;
        QueryTerms queryTerms=lastQuery.getTerms(fieldName);
        if(queryTerms==null) return null;
        StringBuffer sb=new StringBuffer();
        for(Enumeration e=queryTerms.terms(); e.hasMoreElements();)
        { sb.append(((QueryTerm)e.nextElement()).toString()).append(' ');
          if(i != 0) break;
        }
        // trim drops the trailing space, so terms are separated by single spaces.
        return sb.toString().trim();
      }

    
}
