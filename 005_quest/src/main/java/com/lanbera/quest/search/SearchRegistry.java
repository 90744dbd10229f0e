/*
 * Builds a CollectionSearcher registry from configuration and declares the lookup methods that
 * concrete registries supply. create reads the highlight field list and, if configured, opens a
 * merged master index. It then walks the "collections" list and registers each name as a
 * multi-collection of sources, a virtual collection in the merged index, or a single-index
 * searcher. Names that declare a handler get no entry. Per-collection settings are read through
 * PrefixedPropertySource under "collection" plus the collection name.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.FileStore;
import com.lanbera.quest.PrefixedPropertySource;
import com.lanbera.quest.PropertySource;
import com.lanbera.quest.store.DirectoryFactory;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public abstract class SearchRegistry
{
	private static Logger log = Logger.getLogger(SearchRegistry.class);
	
	
	/**
	 * Creates a registry based on the properties held in c
	 * 
	 * @param c configuration properties
	 * @param factory factory for the index directories
	 * @throws SearchException
	 * @return the registry
	 */
	public static SearchRegistry create(com.lanbera.quest.PropertySource c, DirectoryFactory factory, boolean defaultMasterEnabled) throws SearchException
	{
		log.debug("Using Directory factory: " + factory);
		
		// Create collection registry
		CollectionSearcher mgr = new CollectionSearcher();
		mgr.setMasterEnabled(defaultMasterEnabled);
		
		// A missing value or "*" gives an empty field array; otherwise the list is split on commas
		// and whitespace, so "title, body" gives [title, body].
		String hlFields = c.getProperty("hlFields");
		if(hlFields != null && !"*".equals(hlFields.trim()))
		{
			StringTokenizer st = tokenize(hlFields);
			String []searchFields = new String[st.countTokens()];
			for(int i = 0; i < searchFields.length && st.hasMoreTokens(); i++)
			{
				searchFields[i] = st.nextToken();
				log.debug("HL field: " + searchFields[i]);
			}
			mgr.setSearchFields(searchFields);
		}
		else
		{
			mgr.setSearchFields(new String[0]);
		}
		
		String owc = c.getProperty("collections");

		
		// Create merged directory searcher if required
		
		String mergedindex = c.getProperty("collections.index");
		
		// When set, every collection without sources becomes a virtual view of this merged index
		// instead of getting its own directory.
		MasterCollection mergedCollection = null;
		
		if(mergedindex != null)
		{
			log.debug("Merged index: " + mergedindex);
			
			// get directory implementation
			FileStore d = factory.getDirectory(mergedindex, false);
			
			log.debug("Created directory instance: " + d);
			
			log.debug("Creating searcher for merged index: " + mergedindex);
			mergedCollection = new MasterCollection(d, c, defaultMasterEnabled);
		
			mgr.setMasterCollection(mergedCollection);
		}
		
		// Create the individual collections/searchers
		log.debug("Loading resource collection list: " + owc);
		
		PrefixedPropertySource cfgCollections = new PrefixedPropertySource(c, "collection");
		
		StringTokenizer st = tokenize(owc);
		// An empty or missing list only logs a warning and returns a registry with no collections.
		if(!st.hasMoreTokens())
		{
			log.warn("No searchable collections defined!");
		}
		
		while (st.hasMoreTokens())
		{
			String colName = st.nextToken();
			PropertySource colConfig = new PrefixedPropertySource(cfgCollections, colName);
			boolean visible = true;
			
			String hidden = (String) colConfig.getProperty("hidden");
			if(hidden != null)
			{
				// hidden accepts true, yes or on in any case; any other value keeps the collection
				// visible.
				visible = !isTrue(hidden);
			}
				
			String sources = colConfig.getProperty("sources");
			if(sources != null)
			{
				String collName = colConfig.getProperty("name", colName);
				
				StringTokenizer sourceTokenizer = tokenize(sources);
				String []srcNames = new String[sourceTokenizer.countTokens()];
				for(int i = 0; i < srcNames.length; i++)
				{
					srcNames[i] = sourceTokenizer.nextToken();
				}
				
				mgr.addMultiCollection(colName, srcNames, collName, visible);
			}
			else if(mergedCollection != null)
			{
				// Find appropriate sub-collection
				String collName = (String) colConfig.getProperty("name", colName);
				
				// Construct sub-collection
				log.debug("Creating sub-collection: " + colName);
				mgr.addCollection(new VirtualCollection(colName, collName, colConfig, mergedCollection), visible);
				continue;
			}
			else if(colConfig.getProperty("handler") != null)
			{
				// Collections that declare a handler are skipped here and are not registered.
				continue;
			}
			else
			{
				// create single index collection
				String index = (String) colConfig.getProperty("index");
				
				// A plain collection must name an index; without one, creation stops with
				// SearchException 302 carrying the collection name.
				if (index == null)
				{
					throw new SearchException(302, colName);
				}
				
				// get directory implementation
				FileStore d = factory.getDirectory(index, false);
				
				log.debug("Created directory instance: " + d);
				
				log.debug("Creating searcher for collection " + colName + "...");
				mgr.addSearcher(colName, d, colConfig, visible);
				log.debug("Created searcher for collection " + colName);
			}
		}
		
		return mgr;
	}
	
	/**
	 * Null yields an empty tokenizer so callers can loop without a null check; newlines, tabs,
	 * spaces and commas all separate tokens.
	 */
	private static StringTokenizer tokenize(String s)
	{
		if(s == null)
			s = "";
		
		StringTokenizer st = new StringTokenizer(s, "\n\r\t ,", false);
		
		return st;
	}
	
	private static boolean isTrue(String v)
	{
		return (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on"));
	}
	
     public abstract SearchCollection getCollection(String key);
     		     
     public abstract List listCollections(CollectionFilter filter);
}
