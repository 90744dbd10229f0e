/*
 * Wraps one index directory as a search collection that opens lazily. isAvailable checks for the
 * settings file and the index, then opens a SampledSearcher under the directory's commit lock. It
 * also builds a QueryParser from the index analyzer, adjusted by "query." properties, and caches
 * the index time and the expiry. createQuery and parseQuery open on demand through
 * isAvailable(false), so callers need not open first. close drops the searcher and clears the
 * opened flag, so the next call reopens the index. isAvailable, close and createQuery synchronize
 * on the instance.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.FileStore;
import com.lanbera.quest.IndexReader;
import com.lanbera.quest.PropertySource;
import com.lanbera.quest.Query;
import com.lanbera.quest.QueryBuilder;
import com.lanbera.quest.QueryParser;
import com.lanbera.quest.Searcher;
import com.lanbera.quest.index.IndexSettings;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Search collection backed by a single index directory.
 */
public class CollectionSearcher2 extends SearchCollection
{
	private static Logger log = Logger.getLogger(CollectionSearcher2.class);
	
	/**
	 * Directory holding the index of this collection.
	 */
	private transient FileStore directoryRef;

	/**
	 * Searcher for the index.
	 */
	transient SampledSearcher searcher;

	/**
	 * Index version, reported as the cost of this collection.
	 */
	long docCount;

	/**
	 * Parser for query strings
	 */
	transient QueryBuilder analyzer;

	/**
	 * Milliseconds of the last successful open; it is set only in isAvailable.
	 */
	long lastAccess;

	/**
	 * Lets isAvailable open the index once; close resets it so a later call reopens.
	 */
	boolean opened = false;
	
	/**
	 * Expiration time taken from the index settings; any value above zero makes createQuery log an
	 * evaluation notice.
	 */
	private long expiry;

	/**
	 * Needs both the settings file and an existing index; a null store counts as absent instead of
	 * failing.
	 */
	public static boolean isIndexPresent(FileStore d)
	{
		if(d == null)
			return false;
		return d.fileExists("settings.jqf") && IndexReader.indexExists(d);
	}
	
	/**
	 * With forceOpen the index opens leniently during construction, so a missing index leaves the
	 * collection unopened instead of throwing; I/O failures still raise SearchException 305.
	 */
	public CollectionSearcher2(String name, String description, FileStore d, PropertySource config, boolean forceOpen) throws SearchException
	{
		super(name, description, config);
		this.directoryRef = d;
		if (forceOpen)
		{
			isAvailable(true);
		}
	}

	/**
	 * Releases the searcher if the object is collected while still open.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if (searcher != null)
		{
			close();
		}
		super.finalize();
	}

	/**
	 * When lenient, an absent index returns false; otherwise it throws SearchException 304
	 * carrying the directory. opened is set last, so a failure at any earlier step leaves the
	 * collection closed and the next call retries the whole open.
	 */
	@Override
	synchronized boolean isAvailable(boolean lenient) throws SearchException
	{
		if (opened)
			return true;

		try
		{
			if (!isIndexPresent(directoryRef))
			{
				if(lenient)
				{
					return false;
				}
				else
				{
					throw new SearchException(304, String.valueOf(this.directoryRef));
				}
			}

			searcher = SampledSearcher.open(this.directoryRef, config);

			// incorporate configuration of the analyzer
			QueryParser qp = new QueryParser(searcher.getSettings().getAnalyzer());
			analyzer = qp;
			// Parser words and boosts come from the collection config and are applied on top of
			// the analyzer from the index settings.
			configureParser(qp, config);
			
			docCount = searcher.getIndexTime();
			expiry = searcher.getSettings().getExpirationTime();
		
			lastAccess = System.currentTimeMillis();
			opened = true;

			return true;
		}
		catch (IOException e)
		{
			throw new SearchException(305, e);
		}
	}
	
	/**
	 * searcher is null before the first open and after close, so this needs an opened collection.
	 */
	public synchronized IndexSettings getIndexSettings()
	{
		return searcher.getSettings();
	}

	/**
	 * Set default properties applicable for the analyzer
	 * 
	 * @param qp
	 * @param c
	 */
	private static void configureParser(QueryParser qp, com.lanbera.quest.PropertySource c)
	{
		// Reads keys under "query.". A boost that is not a number is logged and skipped, leaving
		// the parser's value unchanged. NonTokenizedFields is a comma list: "title, id" gives the
		// set {title, id} after trimming, which is passed to setStopWords.
		final String prefix = "query.";
		
		String p;
		if ((p = (String) c.getProperty(prefix + "AndWord")) != null)
		{
			qp.setAndWord(p);
		}
		if ((p = (String) c.getProperty(prefix + "OrWord")) != null)
		{
			qp.setOrWord(p);
		}
		if ((p = (String) c.getProperty(prefix + "NotWord")) != null)
		{
			qp.setNotWord(p);
		}
		if ((p = (String) c.getProperty(prefix + "AutoPhraseBoost")) != null)
		{
			try
			{
				qp.setAutoPhraseBoost(Float.valueOf(p).floatValue());
			}
			catch(NumberFormatException nfe)
			{
				log.error("Error setting autoPhraseBoost", nfe);
			}
		}
		if ((p = (String) c.getProperty(prefix + "AutoTitleBoost")) != null)
		{
			try
			{
				qp.setAutoTitleBoost(Float.valueOf(p).floatValue());
			}
			catch(NumberFormatException nfe)
			{
				log.error("Error setting autoTitleBoost", nfe);
			}
		}
		if ((p = (String) c.getProperty(prefix + "NonTokenizedFields")) != null)
		{
			try
			{
				Set stopWords = new HashSet();
				String []fields = p.split(",");
				for(int i = 0; i < fields.length; i++)
				{
					stopWords.add(fields[i].trim());	
				}
				qp.setStopWords(stopWords);
			}
			catch(NumberFormatException nfe)
			{
				log.error("Error setting NonTokenizedFields", nfe);
			}
		}
		
	}
	
	@Override
	public synchronized void close()
	{
		super.close();
		if (searcher != null)
		{
			// Nulling the searcher after closing lets a second close, or finalize, skip it.
			searcher.close();
			searcher = null;
		}
		opened = false;
	}

	synchronized boolean isOpen()
	{
		return opened;
	}

	/**
	 * With a positive expiry and a sink, this logs a type 2 notice, or a type 4 notice once the
	 * expiry time has passed; otherwise it logs any index_msg text from the settings as type 2. It
	 * returns the shared searcher, not a new one.
	 */
	@Override
	protected synchronized Searcher createQuery(SearchRegistry collectionRegistry, SearchLogSink logSink) throws SearchException
	  {
	  	if(!isOpen())
	  	{
	  		isAvailable(false);
	  	}

	  	if(expiry > 0 && logSink != null)
	  	{
	  		String text = "Index for collection '" + getDescription() + "' has been created with an EVALUATION license key and will expire. Do not use it in production!";
	  		int type = 2;
	  		
	  		if(expiry < System.currentTimeMillis())
	  		{
	  			text = "Index for collection '" + getDescription() + "' has been created with an EVALUATION license key and has expired.";
	  			type = 4;	
	  		}
	  		logSink.log(type, text, null);
	  	}
	  	else
	  	{
	  		String text = (String) searcher.getSettings().getProperty("index_msg");
	  		if(text != null && logSink != null)
	  		{
	  			logSink.log(2, text, null);
	  		}
	  	}
	  	return searcher;
	  }

	  /**
	   * Builds the appropriate query object for the specified query
	   */
	  public Query parseQuery(String defaultField, QueryRequest q)
	  	throws SearchException
	  {
	  	if(!isOpen())
	  		isAvailable(false);
	  	
	  	// SearchExceptions from the parser pass through unchanged; any other exception is wrapped
	  	// with code 402.
	  	try
	  	{
	  		return analyzer.parse(defaultField, q);
		}
	  	catch(SearchException se)
	  	{
	  		throw se;
	  	}
	  	catch(Exception e)
	  	{
	  		throw new SearchException(402, e);
		}
	  	
	}

	@Override
	protected long getCost()
	{
		return docCount;
	}

	/**
	 * Equality and hashCode use only the collection name, so two instances over different
	 * directories with the same name are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof CollectionSearcher2))
		{
			return false;
		}
		
		return getName() == null ? ((CollectionSearcher2)obj).getName() == null : getName().equals(((CollectionSearcher2)obj).getName());
	}

	@Override
	public int hashCode()
	{
		return getName() == null ? 0 : getName().hashCode();
	}
	  
	@Override
	public String toString()
	{
		return this.getDescription();
	}

}
