/*
 * Presents one or more named sub-collections stored in a merged MasterCollection as a single
 * collection. Searching and query parsing go through the master. buildFilter limits hits to
 * documents whose collection field matches the chosen names. The name list is either given by the
 * caller or expanded from a MultiCollection through the registry; without a list, the collection's
 * own name decides the filter.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.BooleanClause;
import com.lanbera.quest.BooleanQuery;
import com.lanbera.quest.FieldKeys;
import com.lanbera.quest.Filter;
import com.lanbera.quest.Occur;
import com.lanbera.quest.PropertySource;
import com.lanbera.quest.Query;
import com.lanbera.quest.QueryFilter;
import com.lanbera.quest.Searcher;
import com.lanbera.quest.Term;
import com.lanbera.quest.TermQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a virtual collection maintained in
 * a merged index
 */
public class VirtualCollection extends SearchCollection
{
	private MasterCollection searcher;
	
	/**
	 * Sub-collection names used for the filter; null means the filter is derived from getName.
	 */
	private String []collections;
	
	public VirtualCollection(String name, String description, PropertySource config, 
		MasterCollection searcher)
	{
		super(name, description, config);
		this.searcher = searcher;
	}

	public VirtualCollection(String name, String description, PropertySource config, 
		MasterCollection searcher, String []collections)
	{
		super(name, description, config);
		this.searcher = searcher;
		this.collections = collections;
	}

	/**
	 * Flattens the multi-collection into virtual collection names at construction, so later
	 * filters need no registry lookup.
	 */
	public VirtualCollection(String name, String description, PropertySource propertySource, 
		MasterCollection searcher, CollectionSearcher collectionSearcher, MultiCollection multi)
	{
		this(name, description, propertySource, searcher);
		List tmp = new ArrayList();
		expandCollections(collectionSearcher, tmp, multi);
		collections = (String [])tmp.toArray(new String[tmp.size()]);
	}

	/**
	 * De-composes multiCollection into a virtual list if
	 * it presents multiCollections as members
	 * @param collectionSearcher
	 * @param names
	 * @param mc
	 */
	private void expandCollections(CollectionSearcher collectionSearcher, List names, MultiCollection mc)
	{
		// Recurses into nested multi-collections; a virtual member adds its own list if set,
		// otherwise its name. Members of any other type, and names the registry does not resolve,
		// are dropped.
		String []sources = mc.getCollectionNames();
		for(int i = 0; i < sources.length; i++)
		{
			SearchCollection sc = collectionSearcher.getCollection(sources[i]);
			if(sc instanceof MultiCollection)
			{
				// expand nested folder names
				expandCollections(collectionSearcher, names, (MultiCollection)sc);
			}
			else if(sc instanceof VirtualCollection)
			{
				VirtualCollection vc = (VirtualCollection)sc;
				if(vc.collections != null)
				{
					for(int j = 0; j < vc.collections.length; j++)
					{
						names.add(vc.collections[j]);
					}
				}
				else
				{
					names.add(vc.getName());
				}
			}
		}
	}
	
	public MasterCollection getSearcher()
	{ return searcher; }
	
	@Override
	protected Searcher createQuery(SearchRegistry collectionRegistry, SearchLogSink logSink) throws SearchException
	{ return searcher.createQuery(collectionRegistry, logSink); }

	@Override
	protected long getCost()
	{ return searcher.getCost(); }
	
      public Query search(String defaultField, QueryRequest q)
		throws SearchException
      { return searcher.parseQuery(defaultField, q); }
      
      public Filter buildFilter(SearchRegistry collectionRegistry, SearchLogSink logSink)
      {
         Query q = null;
      	
      	// Names combine as SHOULD clauses, so a document in any listed collection passes; "all"
      	// and "allDefined" entries are skipped, so [a, all, b] gives a or b.
      	if(collections != null && collections.length > 0)
      	{
      		BooleanQuery bq = new BooleanQuery(true);
      		for(int i = 0; i < collections.length; i++)
      		{
      			String colName = collections[i];
      			if("all".equalsIgnoreCase(colName) || "allDefined".equalsIgnoreCase(colName))
      				continue;

      			bq.add(new BooleanClause(collectionQuery(colName), Occur.SHOULD));
      		}
      		q = bq;
      	}
      	else if(!"all".equalsIgnoreCase(getName()))
      	{
      		// allDefined expands to every collection the registry lists with a null filter, minus
      		// the all and allDefined entries; a collection named all gets no filter and searches
      		// the whole merged index.
      		if("allDefined".equalsIgnoreCase(getName()))
      		{
               List colList = collectionRegistry.listCollections((com.lanbera.quest.search.CollectionFilter)null);
               BooleanQuery bq = new BooleanQuery(true);
               for(Iterator it = colList.iterator(); it.hasNext();)
               {
                  CollectionEntry entry = (CollectionEntry)it.next();
                  String colName = entry.getName();
                  if("all".equalsIgnoreCase(colName) || "allDefined".equalsIgnoreCase(colName))
                  	continue;
               	  bq.add(new BooleanClause(collectionQuery(colName), Occur.SHOULD));
               }
               q = bq;
      		}
      		else
      		{
             q = collectionQuery(getName());
      		}
      	}

         // A null filter means an unrestricted search.
         if(q != null)
            return new QueryFilter(q);
         return null;
      }
      
	  /**
	   * Matches documents whose collection key field holds exactly this name.
	   */
	  private Query collectionQuery(String collectionName)
	  {
		return new TermQuery(new Term(FieldKeys.COLLECTION, collectionName));
      }



}
