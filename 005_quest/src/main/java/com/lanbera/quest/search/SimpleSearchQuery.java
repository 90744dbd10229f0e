package com.lanbera.quest.search;

import com.lanbera.quest.Occur;
import com.lanbera.quest.Query;

import java.io.IOException;
import java.io.Serializable;

/**
 * Search query given as a single query string against
 * one or more collections.
 */
public class SimpleSearchQuery extends SearchQuery implements QueryRequest, Serializable
{
  protected String collectionName;                     // name of the collection servicing the query
  protected String []collectionNames;                  // names of the collections servicing the query
  protected String queryString;
  protected Query result;					// query returned in place of the parsed query string, if set
  protected String title;
  
  protected boolean isDone = false;
  
  protected Occur queryType = Occur.SHOULD;
  
  public SimpleSearchQuery(String [] collectionNames, String queryString, String title, Occur type)
  {
  	  // One name goes to collectionName and leaves collectionNames null; any other count,
  	  // including zero, keeps the array. A null array throws.
  	  if(collectionNames.length == 1)
  	  {
  	  	  this.collectionName = collectionNames[0];
  	  }
  	  else
  	  {
  	  	  this.collectionNames = collectionNames;
  	  }
	  this.queryString = queryString;
	  this.title = title;
      // A null type keeps the default SHOULD.
      if(type != null)
      {
         this.queryType = type;
      }
  }
    /**
     * Get the query.  If a result query is set it is returned.
     * Otherwise the query string is parsed for the collection.
     *
     * @returns a query object describing the query
     */
    @Override
    public Query getQuery(SearchCollection c, SearchRegistry reg, SearchLogSink logSink) throws SearchException, IOException
    {
        // A preset query takes precedence and skips parsing entirely.
        if (result != null) {
            return result;
        }
        return buildQuery(queryString, this, c, reg, logSink);
    }

    /**
     * Get the query string of this query
     *
     * @returns the query string
     */
    @Override
    public String queryString()
    {
        return queryString;
    }

    /**
     * Get the name of the collection if the query uses a single collection
     * 
     * @return String null if not based on a single collection
     */
     @Override
     public String collectionName()
     { return collectionName; }

     /**
      * Get name(s) of the collection(s) used by this query
      * 
      * @return String [] null if based on a single collection
      */
      @Override
      public String[] collectionNames()
      { return collectionNames; }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("{ coll='");
        
        // Names are comma separated, e.g. "{ coll='a,b', ... }".
        if(collectionNames != null)
        {
        	for(int i = 0; i < collectionNames.length; i++)
        	{
        		buf.append(i > 0 ? "," : "");
        		buf.append(collectionNames[i]);
        	}
        }
        else
        {
        	buf.append(collectionName);
        }

        buf.append("', queryString='").append(queryString);
        buf.append("', query='").append(result).append("' }");

        return buf.toString();
    }

	/* (non-Javadoc)
	 * @see com.lanbera.quest.search.QueryRequest#isDone()
	 */
	public boolean isDone()
	{ return isDone; }
	
	public void setDone(boolean b)
	{
		isDone = b;
	}

	/* (non-Javadoc)
	 * @see com.lanbera.quest.search.QueryRequest#getOccur()
	 */
	public Occur getOccur()
	{ return queryType; }

	/* (non-Javadoc)
	 * @see com.lanbera.quest.search.QueryRequest#getTitle()
	 */
	public String getTitle()
	{ return title; }
    
}
