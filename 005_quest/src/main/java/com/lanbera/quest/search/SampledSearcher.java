package com.lanbera.quest.search;

import com.lanbera.quest.DocField;
import com.lanbera.quest.Document;
import com.lanbera.quest.FileLock;
import com.lanbera.quest.FileStore;
import com.lanbera.quest.Filter;
import com.lanbera.quest.IndexSearcher;
import com.lanbera.quest.PropertySource;
import com.lanbera.quest.Query;
import com.lanbera.quest.ScoreDoc;
import com.lanbera.quest.TopDocs;
import com.lanbera.quest.index.IndexSettings;
import com.lanbera.quest.index.RuntimeSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Random;

/**
 * Index searcher that, when a sample document is set, returns it
 * in place of a random share of the fetched documents, and that
 * returns no hits once the index has expired.
 */
public class SampledSearcher extends IndexSearcher
{
    /**
     * While this is null, doc never substitutes documents and expired indexes return no hits.
     */
    public static Document sampleCache = null;
    
    /**
     * With 0.2, roughly one fetched document in five is replaced by the sample.
     */
    public static float sampleRate = 0.2f;
    
	private Random random;
	
	private FileStore directory;
	
	private IndexSettings settings;
	
	private RuntimeSettings runtimeSettings;
	
	private long indexTime;
	
	private long expiryTime;
	
	/**
	 * Loading runs as a SearcherLoader holding the "qcommit.lock" file lock, with 1000 passed as
	 * its pause.
	 */
	public static SampledSearcher open(FileStore directory, PropertySource c) throws IOException
	{
		synchronized (directory)
		{
			FileLock l = directory.makeLock("qcommit.lock");
			
			SearcherLoader r = new SearcherLoader(l, 1000, directory, c);
			
			SampledSearcher reader = (SampledSearcher)r.run();
			
			return reader;
		}
	}
	
	SampledSearcher(FileStore directory,
                    IndexSettings settings,
	                RuntimeSettings runtimeSettings,
                    PropertySource c)
	{
		super(directory);
		this.directory = directory;
		indexTime = getIndexReader().getVersion();
		
		this.settings = settings;
		this.runtimeSettings = runtimeSettings;
		
		this.expiryTime = settings.getExpirationTime();
		
		setSimilarity(settings.getSimilarity());
		
		
		// Sampling starts at construction only when a sample document exists and the settings
		// carry this property.
		Object sampleAll = settings.getProperty("hed");
		if(sampleCache != null && sampleAll != null)
			random = new Random(System.currentTimeMillis());
	}
	
	public long getIndexTime()
    { return indexTime; }
	
	public final IndexSettings getSettings()
	{ return settings; }
	
	// expired when past the expiration time or when the creation time
	// lies more than five days in the future
	private final boolean isExpired()
	{
		if(expiryTime > 0)
		{
			long now = System.currentTimeMillis();
	
			long checkInterval = settings.getCreationTime() - now;
			
			// Five days is 432,000,000 ms, which still fits in an int.
			if(expiryTime < now || checkInterval > (1000 * 60 * 60 * 24 * 5))
			{
				// Once expired, sampling is switched on, and doc starts substituting whenever a
				// sample document is set.
				if(random == null)
					random = new Random(now);
				
				return true;
			}
			
		}
	
		return false;
	}
	
	@Override
	public Document doc(int docid) throws UnsupportedEncodingException
	{
		if(sampleCache != null)
		{
			// return a copy of the sample document if the random number fits
			if(random != null && random.nextFloat() < sampleRate)
			{
				Document d = new Document();
				
				for(Enumeration e = sampleCache.fields(); e.hasMoreElements();)
				{
					DocField f = (DocField)e.nextElement();
					
					d.add(f);
				}
				
				return d;
			}
		}
		
		return super.doc(docid);
	}
	
	@Override
	public TopDocs search(Query query, Filter filter, int n)
		throws IOException
	{
		TopDocs hits = super.search(query, filter, n);
		
		// force return value with no hits if expired
		// so that any search will return no hits
		if(isExpired() && sampleCache == null)
		{
			hits.scoreDocs = new ScoreDoc[0];
		}
		
		return hits;
	}
	
	@Override
	public String toString()
	{
		return super.toString() + '@' + directory.toString();
	}
}
