package com.lanbera.quest.search;

import com.lanbera.quest.Filter;
import com.lanbera.quest.Query;

import java.io.IOException;

/**
 * A query describes a search to be performed against
 * one or more collections.
 * This is an abstract base class.
 */
public abstract class SearchQuery
{
	/**
	 * Get the query for execution
	 * 
	 * @param c Collection needed for execution
	 * @param logSink Query logger
	 * @return query
	 */
	public abstract Query getQuery(SearchCollection c, SearchRegistry reg, SearchLogSink logSink)
		throws SearchException, IOException;

	/**
	 * Get the filter for execution
	 * 
	 * @param c Collection needed for execution
	 * @param logSink Query logger
	 * @return filter
	 */
	public Filter getFilter(SearchCollection c, SearchRegistry reg, SearchLogSink logSink)
	{
		// Only virtual collections restrict results by a filter; null means no filter.
		if (c instanceof VirtualCollection)
		{
			VirtualCollection vc = (VirtualCollection) c;
			return vc.buildFilter(reg, logSink);
		}
		else
		{
			return null;
		}

	}
    
    /**
     * Get the name of the collection if the query uses a single collection
     * 
     * @return String null if not based on a single collection
     */
     public abstract String collectionName();
     
     /**
      * Get name(s) of the collection(s) used by this query
      * 
      * @return String [] null if not set
      */
      public String[] collectionNames()
      { return null; }

    /**
     * Get the query string of this query
     * 
     * @return String the query string
     */
      public String queryString()
      { return null; }
      
    /**
     * Get descriptive name of the query if available
     * 
     * @return String descriptive name of the query
     */
     public String getQueryName()
     { return null; }
     
     /**
      * Get the name of the default collection expected 
      * to be used for this query
      * 
      * @return name
      */
      public String getDefaultCollection()
      { return null; }

	/**
	 * Builds the appropriate query object for the specified query
	 */
	protected Query buildQuery(String defaultField, QueryRequest q, SearchCollection c, SearchRegistry reg, SearchLogSink logSink) throws SearchException, IOException
	{
		// Each collection type needs a different query: one per searcher for multi collections,
		// the master's for virtual ones.
		if (c instanceof MultiCollection)
		{
			MultiCollection mc = (MultiCollection) c;
			MultiQuery mq = new MultiQuery();

			collectQueries(defaultField, q, mq, mc.getCollectionNames(), reg, logSink);
			return mq;
		}
		else if (c instanceof VirtualCollection)
		{
			VirtualCollection vc = (VirtualCollection) c;
			
			// The parsed query is rewritten against the master index's reader, so wildcard terms
			// expand to terms that exist there.
			return vc.search(defaultField, q).rewrite(
					((SampledSearcher)vc.createQuery(reg, logSink)).getIndexReader());
		}
		else
		{
			// Any collection that is neither multi nor virtual must be a CollectionSearcher2, or
			// this cast throws.
			CollectionSearcher2 cc = (CollectionSearcher2) c;
			
			return cc.parseQuery(defaultField, q).rewrite(
					((SampledSearcher)cc.createQuery(reg, logSink)).getIndexReader());
		}
	}

	/**
	 * Nested multi collections are walked depth first, and names the registry does not know are
	 * skipped.
	 */
	private static void collectQueries(String defaultField, QueryRequest q, MultiQuery mq, String[] names, SearchRegistry reg, SearchLogSink logSink) throws SearchException, IOException
	{

		for (int i = 0; i < names.length; i++)
		{
			SearchCollection c = reg.getCollection(names[i]);
			if (c != null)
			{
				if (c instanceof MultiCollection)
				{
					MultiCollection mc = (MultiCollection) c;
					collectQueries(defaultField, q, mq, mc.getCollectionNames(), reg, logSink);
				}
				else
				{
					SampledSearcher s = (SampledSearcher) c.createQuery(reg, logSink);
					// A searcher shared by several collections gets only the query parsed for the
					// first of them.
					if (mq.getRewritten(s) == null)
					{
						mq.addRewrite(s, ((CollectionSearcher2) c).parseQuery(defaultField, q));
					}
				}
			}
		}

	}
     
     /**
      * Get the collection using the specified registry implementation
      * for the query source
      * 
      * @param reg registry implementation 
      * @return SearchCollection
      */
      public SearchCollection getCollection(SearchRegistry reg, SearchLogSink logSink)
      {
         String[] cnames = collectionNames();
         // The array must hold at least one name; only the first decides between a virtual and a
         // multi collection.
         if(cnames != null)
         {
            // special handling for virtual collections
            SearchCollection c = reg.getCollection(cnames[0]);
            if(c instanceof VirtualCollection)
            {
               // If the first name is virtual, all names run as one runtime virtual collection
               // over that collection's master index.
               return new VirtualCollection("[runtime]", "[runtime]", null, ((VirtualCollection)c).getSearcher(), cnames);
            }
            else
            {
               return new MultiCollection("[runtime]", "[runtime]", cnames);
            }
         }
         // Returns null when neither names nor a single name are set.
         String reqName = collectionName();
         if(reqName == null)
            return null;
         
         // special handling for virtual collections
         SearchCollection c = reg.getCollection(reqName);
         if(reg instanceof CollectionSearcher)
         {
        	 CollectionSearcher collectionSearcher = (CollectionSearcher)reg;
        	 // With a merged index, a multi collection is searched there once, filtered to its
        	 // member collections.
        	 if(collectionSearcher.getMasterCollection() != null)
        	 {
        		if (c instanceof MultiCollection)
                {
                	 c = new VirtualCollection("[runtime]", "[runtime]", null, collectionSearcher.getMasterCollection(), collectionSearcher, (MultiCollection)c);
                }
        	 }
         }
         
         // May be null when the registry does not know the name.
         return c;   
      }

      /**
       * The maximum number of results that will be
       * returned for this query.
       */
      protected int pageSize = 100;

      /**
       * The results page to return.
       */
      protected int page = 1;

      /**
       * The offset of hits to start with.
       */
      protected int offset = 0;
      
      /**
       * Perform highlighting 
       */
       protected boolean higlight = true;
       
       
      /** 
       * Tag for start of highlighter output
       */
      protected String preTag = "<b>";
      
      /** 
       * Tag for end of highlighter output
       */
      protected String postTag = "</b>";

      /**
       * Get the maximum number of results required
       * for this query.
       *
       * @returns the maximum number of documents to return
       */
      public int getPageSize()
      {
          return pageSize;
      }


      /**
       * Set the maximum number of results required
       * for this query.
       *
       * @param pageSize the maximum number of documents to return
       */
      public void setPageSize(int pageSize)
      {
          this.pageSize = pageSize;
      }

      /**
       * Get the page number of results to return
       *
       * @return int
       */
      public int getPage()
      {
         return page;
      }

      /**
        * Set the page number of results to return.
        *
        * @param page the page number
        */
       public void setPage(int page)
       {
           this.page = page;
       }
       
       /**
        * Get the starting document offset for results
        *
        * @return int
        */
       public int getOffset()
       {
	          return offset;
	       }

	       /**
	        * Set the starting offset for returned results
	        *
	        * @param offset the offset of hits to start with
	        */
	       public void setOffset(int offset)
	       {
	           this.offset = offset;
	       }

       /**
        * Get if search will return highlights
        * 
        * @return boolean
        */
        public boolean isHighlight()
       { return higlight; }
        
       /**
        * Set if the returned documents include highlight data
        * 
        * @param higlight
        */
       public void setHighlight(boolean higlight)
       { this.higlight = higlight; }


       /**
        * Gets the tag for end of highlighter output
        * 
        * @return String
        */
        public String getPostTag()
       { return postTag; }

       /**
        * Gets the tag for start of highlighter output
        * 
        * @return String
        */
       public String getPreTag()
       { return preTag; }

}
