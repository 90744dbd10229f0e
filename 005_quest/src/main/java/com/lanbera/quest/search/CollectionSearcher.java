/*
 * Keeps a registry of named search collections and answers queries against one collection, a
 * composite of several, or a merged master index. Collections are registered under the instance
 * lock into a name map. Visible ones also go into a list whose sorted view and descriptor set are
 * cached until the next registration. A search resolves the collection and query from the request
 * and ANDs the request's filter with named date and file-type filters. It fetches enough top hits
 * to cover the requested window, then builds one descriptor per collection holding the queries
 * used for highlighting. Each hit in the window gets its collection name and rank stored on the
 * document, optional snippets while time allows, and a score relative to the top hit; failures
 * inside the search step are logged into the returned results.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.analysis.QuestAnalyzer;
import com.lanbera.quest.FieldNames;
import com.lanbera.quest.FieldKeys;
import com.lanbera.quest.AnalyzerConfigException;
import com.lanbera.quest.HighlightExtractor;
import com.lanbera.quest.HighlightRequest;
import com.lanbera.quest.PropertySource;
import com.lanbera.quest.LayeredProperties;
import com.lanbera.quest.LogFormat;
import com.lanbera.quest.StringUtils;
import com.lanbera.quest.Document;
import com.lanbera.quest.DocField;
import com.lanbera.quest.FieldIndexMode;
import com.lanbera.quest.FieldStorage;
import com.lanbera.quest.Term;
import com.lanbera.quest.TooManyClausesException;
import com.lanbera.quest.Filter;
import com.lanbera.quest.Query;
import com.lanbera.quest.QueryFilter;
import com.lanbera.quest.Searchable;
import com.lanbera.quest.Searcher;
import com.lanbera.quest.TermQuery;
import com.lanbera.quest.TopDocs;
import com.lanbera.quest.DefaultEncoder;
import com.lanbera.quest.Highlighter;
import com.lanbera.quest.QueryScorer;
import com.lanbera.quest.SimpleFragmenter;
import com.lanbera.quest.SimpleHTMLFormatter;
import com.lanbera.quest.TermVectorHighlighter;
import com.lanbera.quest.FileStore;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Searches both single and multiple collections.
 */
public class CollectionSearcher extends SearchRegistry
{
	private static Logger log = Logger.getLogger(CollectionSearcher.class);
	/**
	 * When this logger has debug enabled, the score explanation of each returned hit is computed
	 * and printed to standard error.
	 */
	private static Logger explainLog = Logger.getLogger("com.lanbera.quest.search.explain");
	/**
	 * Maps a collection name to its SearchCollection; addCollection keys by getName() while
	 * addMultiCollection keys by the given id.
	 */
	protected Hashtable collections = new Hashtable();
	/**
	 * Entries shown by listCollections; this Vector is also the lock that guards the cached
	 * visibleList and cachedResults.
	 */
	protected Vector visibleCollections = new Vector();
	/**
	 * When false, search never extracts snippets, whatever the request asks for.
	 */
	protected boolean contextEnabled = true;
	/**
	 * Time budget in milliseconds for the snippet phase; 0 sets no limit of its own (see how
	 * search picks the timeout).
	 */
	protected int timeLimitMillis = 0;

	/**
	 * Filters looked up by key, such as 'date_' plus a query name or 'filetype_' plus a lowercased
	 * type; every access synchronizes on the map itself.
	 */
	private HashMap filters = new HashMap();
	/**
	 * Fields handed to each search's HighlightExtractor, so they must be set before searching.
	 */
	private String[] searchFields;

	/**
	 * Passed to each CollectionSearcher2 built by addSearcher; changing it affects only
	 * collections added afterwards.
	 */
	protected boolean masterEnabled = true;
	/**
	 * Fallback for any collection id missing from the map; when it is set, search gives one
	 * descriptor per visible collection.
	 */
	private MasterCollection masterCollection = null;

	public CollectionSearcher()
	{
		initialize();
	}

	public synchronized void setMasterCollection(MasterCollection master)
	{
		this.masterCollection = master;
	}

	protected MasterCollection getMasterCollection()
	{
		return this.masterCollection;
	}

	/**
	 * Registers coll under its name and, when visible, removes any entry with the same name before
	 * appending, so each name is listed once. The visible cache is then reset so the next listing
	 * is rebuilt.
	 */
	public synchronized void addCollection(final SearchCollection coll, final boolean visible)
	{
		SearchCollection prev = ((SearchCollection) collections.put(coll.getName(), coll));
		// The identity test stops re-adding the same instance from closing it; a close failure is
		// only logged, and the new collection stays registered.
		if (prev != null && prev != coll)
		{ // replaced another collection
			try
			{
				if (false)
				{
					throw (IOException) null;
				}
				prev.close();
			}
			catch (IOException ex)
			{
				log.warn("Error closing old collection " + coll.getName(), ex);
			}
		}
		if (visible)
		{
			synchronized (visibleCollections)
			{
				for (Iterator it = visibleCollections.iterator(); it.hasNext();)
				{
					if (((CollectionEntry) it.next()).getName().equals(coll.getName()))
						it.remove();
				}
				visibleCollections.addElement(new CollectionEntry(coll.getName(), coll.getDescription()));
			}
		}
		clearVisibleCache();
		log.debug("Added collection " + coll.getName() + " (visible=" + visible + ")");

		initialize();
	}

	/**
	 * Wraps an index store as a CollectionSearcher2 whose display name is the 'name' property, or
	 * the id when that property is absent. A null property source becomes an empty one.
	 */
	public synchronized void addSearcher(final String id, final FileStore dir, PropertySource prop, final boolean visible) throws SearchException
	{
		if (id == null)
			throw new IllegalArgumentException("Searcher ID must be defined.");

		if (prop == null)
		{
			prop = new LayeredProperties(new Properties());
		}

		final String name = prop.getProperty("name", id);
		addCollection(new CollectionSearcher2(id, name, dir, prop, this.masterEnabled), visible);
	}

	/**
	 * Add collection composed of other collections.
	 */
	public synchronized void addMultiCollection(String id, final String[] coll, String name, final boolean visible)
	{
		if (id == null)
			throw new IllegalArgumentException("Searcher ID must be defined.");

		if (name == null)
			name = id;

		// Unlike addCollection, a collection already under this id is replaced without being
		// closed. The sub-collection names are only stored here and are resolved when the
		// collection creates its searcher.
		MultiCollection mc = new MultiCollection(id, name, coll);
		this.collections.put(id, mc);

		if (visible)
		{
			synchronized (visibleCollections)
			{
				for (Iterator it = visibleCollections.iterator(); it.hasNext();)
				{
					if (((CollectionEntry) it.next()).getName().equals(id))
						it.remove();
				}
				visibleCollections.addElement(new CollectionEntry(id, name));
			}
		}
		clearVisibleCache();
		log.debug("Added multi collection " + id + " (visible=" + visible + ")");
	}

	@Override
	public synchronized SearchCollection getCollection(final String id)
	{
		// Unknown ids resolve to the master collection, so with a master set this never returns
		// null.
		SearchCollection coll = (SearchCollection) collections.get(id);
		if (coll == null)
		{
			coll = this.masterCollection;
		}
		return coll;
	}

	private List visibleList = null;
	private SearchResults cachedResults = null;

	/**
	 * Rebuilds the sorted listing only when the cache was cleared. The TreeMap sorts by lowercased
	 * description, so entries whose descriptions match ignoring case collapse to the last one
	 * seen: 'News' then 'news' leaves only the second.
	 */
	private void buildVisibleList()
	{
		if (visibleList != null && cachedResults != null)
			return;

		synchronized (this.visibleCollections)
		{
			Map mapping = new TreeMap();
			Enumeration ven = this.visibleCollections.elements();
			while (ven.hasMoreElements())
			{
				CollectionEntry collEntry = (CollectionEntry) ven.nextElement();
				mapping.put(collEntry.getDescription().toLowerCase(), collEntry);
			}
			ArrayList list = new ArrayList();
			SearchResults results = new SearchResults();
			Set coll = mapping.entrySet();
			Iterator it = coll.iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry) it.next();
				final CollectionEntry collEntry = (CollectionEntry) entry.getValue();
				list.add(collEntry);
				// Each listed collection also gets a descriptor in cachedResults through
				// getCollection, so a name missing from the map takes the master's description and
				// cost.
				results.addCollection(createDescriptor(collEntry.getName()));
			}
			this.visibleList = Collections.unmodifiableList(list);
			this.cachedResults = results;
		}
	}

	/**
	 * Called after every registration; nulling both fields makes the next buildVisibleList
	 * rebuild.
	 */
	private void clearVisibleCache()
	{
		synchronized (visibleCollections)
		{
			this.visibleList = null;
			this.cachedResults = null;
		}
	}

	/**
	 * Returns the cached, unmodifiable list of visible entries sorted by description, rebuilding
	 * it first if a registration cleared it.
	 */
	@Override
	public synchronized List listCollections(final CollectionFilter filter)
	{
		buildVisibleList();
		return this.visibleList;
	}

	/**
	 * Not synchronized as a whole; collection lookups go through the synchronized getCollection,
	 * and each call builds its own SearchResults.
	 */
	public SearchResults search(final SearchQuery query, final CollectionFilter filter)
	{
		long timer = System.currentTimeMillis();
		// Snippets are wanted only when both this searcher and the request enable them; the time
		// check below can later switch the flag off.
		boolean withContextRequested = this.contextEnabled && query.isHighlight();

		// The request's getOffset value serves as its time budget in milliseconds. It is replaced
		// by timeLimitMillis when it is zero or above a positive limit: with a limit of 500, both
		// 2000 and 0 become 500. With a limit of 0, the request value stands.
		long reqTimeoutMillis = query.getOffset();
		if (reqTimeoutMillis == 0 || (this.timeLimitMillis > 0 && reqTimeoutMillis > this.timeLimitMillis))
		{ // timeout limits are defined and greater or no timeout defined
			reqTimeoutMillis = this.timeLimitMillis;
		}

		SearchResults results = new SearchResults(query.queryString());
		boolean debug = log.isDebugEnabled();
		if (debug)
		{
			log.debug("Search request: " + LogFormat.sanitize(query.toString()));
		}

		try
		{
			SearchCollection masterSearchCollection;
			// The request chooses the collection and may log into results; a null collection ends
			// the search with SearchException 301, which is reported through the catch below.
			masterSearchCollection = query.getCollection(this, results);
			if (masterSearchCollection == null)
			{
				throw new SearchException(301);
			}
			else
			{ // master collection defined - fetch result
				Searcher sq = masterSearchCollection.createQuery(this, results);
				Filter searchFilter = null;

				// The query is built for the chosen collection; for a composite collection, the
				// per-collection loop below casts it to MultiQuery.
				Query masterQuery = query.getQuery(masterSearchCollection, this, results);
				if (masterQuery == null)
				{
					throw new SearchException(307);
				}
				if (debug)
				{
					log.debug("Query: " + masterQuery);
				}
				System.out.println("Query: " + masterQuery);
				// Filters are ANDed in turn: the request's own filter, then the cached 'date_'
				// filter for the query name, then the file-type filter. A missing date filter is
				// logged as an error, and the search continues without it.
				final Filter dateFilter = query.getFilter(masterSearchCollection, this, results);
				searchFilter = dateFilter;

				if (query.getQueryName() != null)
				{
					// adds date filter
					String datefilterAdd = "date_" + query.getQueryName();
					Filter prohibit = getFilter(datefilterAdd);
					if (prohibit == null)
					{
						results.log(SearchLogSink.ERROR, "Unknown date filter: " + query.getQueryName(), null);
					}
					else
					{
						searchFilter = FilterCombiner.combine(searchFilter, prohibit);
					}
				}

				final String filetype = query.getDefaultCollection();
				if (filetype != null)
				{
					searchFilter = FilterCombiner.combine(searchFilter, getFiletypeFilter(filetype));
				}

				if (debug && searchFilter != null)
				{
					log.debug("Filter: " + searchFilter);
				}

				// Asks for page + pageSize - 1 hits, which reaches the last hit of the window when
				// page is the 1-based start hit: page 11 with pageSize 10 requests 20 hits.
				TopDocs topDocs = sq.search(masterQuery, searchFilter, query.getPage() + query.getPageSize() - 1);
				boolean multiSearchQuery = false;
				MultiSearchQuery msq = null;
				String[] coll = null;
				// One extractor per search; it uses the configured searchFields to pick highlight
				// terms out of each query.
				HighlightExtractor highLights = new HighlightExtractor(this.searchFields);

				// Each descriptor stores the query whose terms drive snippets for that
				// collection's hits. A composite gets a rewrite per sub-searcher, a master set
				// shares the master query across every visible collection, and otherwise the
				// single collection gets its query.
				if (sq instanceof MultiSearchQuery)
				{
					multiSearchQuery = true;
					msq = (MultiSearchQuery) sq;
					coll = msq.getCollectionNames();
					Searchable[] subQueries = msq.getSearchables();
					// Index i matches across coll and subQueries because MultiSearchQuery keeps
					// names and searchers in the same order.
					for (int i = 0; i < coll.length; i++)
					{
						CollectionResult cd = createDescriptor(coll[i]);
						Query subQuery = ((MultiQuery) masterQuery).getRewritten((Searcher) subQueries[i]);
						cd.query = subQuery;
						cd.highlightRequests = highLights.extract(subQuery);
						results.addCollection(cd);
					}
				}
				else
				{ // collection
					if (masterCollection != null)
					{ // master collection merges all documents
						HighlightRequest[] requests = highLights.extract(masterQuery);
						for (Iterator it = new ArrayList(this.visibleCollections).iterator(); it.hasNext();)
						{
							CollectionEntry e = (CollectionEntry) it.next();
							CollectionResult cd = createDescriptor(e.getName());
							cd.query = masterQuery;
							cd.highlightRequests = requests;
							results.addCollection(cd);
						}
					}
					else
					{ // collection only
						CollectionResult cd = createDescriptor(masterSearchCollection.getName());
						cd.query = masterQuery;
						cd.highlightRequests = highLights.extract(masterQuery);
						results.addCollection(cd);
					}
				}
				int start = query.getPage();
				// start is checked only after the hits are fetched; a value below 1 is reported
				// through the catch as an error.
				if (start < 1)
				{
					throw new AnalyzerConfigException("Requested start hit is not in available range: " + start);
				}

				/*
				 * Build documents and set values:
				 */
				Document[] docs = new Document[Math.max(topDocs.scoreDocs.length - start + 1, 0)];

				// docs holds hits start through the last one fetched and is empty when there are
				// fewer hits than start: with 20 hits and start 11, docs has 10 slots and i runs
				// from 10 to 19.
				for (int i = (start - 1); i < topDocs.scoreDocs.length; i++)
				{
					int docId = topDocs.scoreDocs[i].doc;
					Document doc = sq.doc(docId);
					docs[i - start + 1] = doc;

					String collName = null;
					// A stored collection name wins. Otherwise the name comes from the
					// sub-searcher that owns the global doc id, or from the searched collection,
					// and is stored on the document so the snippet lookup below and callers can
					// read it.
					DocField fld = doc.getField(FieldKeys.COLLECTION);
					if (fld == null)
					{
						if (multiSearchQuery)
						{
							collName = coll[msq.subSearcher(docId)];
						}
						else
						{
							collName = masterSearchCollection.getName();
						}
						doc.add(new DocField(FieldKeys.COLLECTION, collName, FieldStorage.STORED, FieldIndexMode.NOT_INDEXED));
					}
					else
					{
						collName = fld.stringValue();
					}

					// Add document RANK within the result set
					fld = new DocField(FieldKeys.RANK, String.valueOf(i + 1), FieldStorage.STORED, FieldIndexMode.NOT_INDEXED);
					// RANK is the 1-based position in the whole result set, not within the page: i
					// = 10 gives rank 11.
					doc.add(fld);

					/*
					 * Extract keywords in context if required:
					 */
					if (withContextRequested)
					{
						log.debug("Extracting keywords in context for document #" + docId);
						// The budget covers all time since the search began and is checked before
						// each document. Once it is exceeded, snippets stay off for the rest of
						// the window; a budget of 0 skips the check.
						if (reqTimeoutMillis != 0 && System.currentTimeMillis() - timer > reqTimeoutMillis)
						{
							withContextRequested = false;
							results.log(SearchLogSink.WARNING, "Query exceeded allowed time. Disabling 'keywords in context' search.", null);
							log.info("Query exceeded allowed time. Disabling 'keywords in context' search.");
						}
						else
						{
							// The descriptor is looked up by the document's collection name; a
							// name with no descriptor gets only a warning and no snippet.
							final CollectionResult colres = results.getCollection(collName);
							if (colres != null)
							{
								Query highQuery = highLights.buildQuery(colres.highlightRequests);
								// Term vectors are read from the sub-searcher's own index, by its own document number.
								addSnippet(doc, multiSearchQuery ? msq.subDoc(docId) : docId, collName, highQuery, query.getPreTag(), query.getPostTag());
							}
							else
							{
								log.warn("Not found collection data for: " + collName);
							}
						}
					}
				}

				// start2 is 0 only when the window is empty, and then the loop below does not run.
				int start2 = docs.length > 0 ? start : 0;
				Hit[] resHits = new Hit[docs.length];
				for (int i = 0; i < resHits.length; i++)
				{
					// Hit i maps back to scoreDocs[i + start - 1], the same index that filled
					// docs[i].
					int id = topDocs.scoreDocs[i + start2 - 1].doc;

					if (explainLog.isDebugEnabled())
					{
						try
						{
							// The explanation uses the global id, before it is turned into a
							// sub-searcher number below; failures are only printed.
							Object expl = sq.explain(masterQuery, id);
							String msg = expl.toString();
							System.err.println("Explanation for " + (i + 1) + ": " + msg);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

					if (multiSearchQuery)
					{ // disambiguate global doc IDs
						id = msq.subDoc(id);
					}
					// Each hit carries the raw score and, from computeScore, a percentage of the
					// top hit's score, using the 1-based hit number i + start2.
					resHits[i] = new Hit(id, docs[i], topDocs.scoreDocs[i + start2 - 1].score, computeScore(i + start2, topDocs));
				}
				// The total comes from the search and can exceed the number of hits fetched; the
				// window is set from the start hit and the built hits.
				results.setTotalHits(topDocs.totalHits);
				results.setWindow(0, start2, resHits);
				if (log.isDebugEnabled())
				{
					log.debug("Found " + topDocs.totalHits);
				}
			}
		}
		catch (TooManyClausesException tmc)
		{
			// A query that expands into too many clauses is reported as a fatal message asking for
			// a narrower query, and the exception itself is not logged.
			results.log(SearchLogSink.FATAL, "Your query is too broad. Please try to be more precise.", null);
		}
		catch (Throwable ex)
		{
			// Any other failure, including the SearchException codes above, becomes a fatal entry
			// in results, with the class name used when the message is empty.
			String msg = ex.getMessage();
			if (msg == null || msg.length() == 0)
			{
				msg = ex.getClass().getName();
			}
			results.log(SearchLogSink.FATAL, "Error handling query: " + msg, ex);
			log.error("Error handling search request.", ex);
		}
		finally
		{
			final long elapsed = System.currentTimeMillis() - timer;
			// Elapsed time is recorded even after a failure and is clamped to fit an int.
			results.setSearchTime((int) (elapsed > Integer.MAX_VALUE ? Integer.MAX_VALUE : elapsed));
		}
		return results;
	}

	/**
	 * Relies on getCollection finding a collection, either by name or through the master fallback.
	 */
	private CollectionResult createDescriptor(final String name)
	{
		log.debug("createCollectionDescriptor for " + name);
		final SearchCollection coll = getCollection(name);
		return new CollectionResult(name, coll.getDescription(), coll.getCost());
	}

	/**
	 * Scales a hit's score to a percentage of the first hit's score: hit 1 is always 100, and with
	 * a top score of 2.0, a hit scoring 0.5 gives 25. Results that round below 1 are raised to 1,
	 * so no hit shows 0.
	 */
	private static int computeScore(final int hitNo, final TopDocs topDocs)
	{
		if (hitNo == 1)
			return 100;
		int score = Math.round(100.0f * topDocs.scoreDocs[hitNo - 1].score / topDocs.scoreDocs[0].score);
		if (score < 1)
			score = 1;
		return score;
	}

	/**
	 * Closes every registered collection and then nulls the map, the filters and the visible list,
	 * so the instance can't be used afterwards.
	 */
	public void close()
	{
		Enumeration it = collections.elements();
		while (it.hasMoreElements())
		{
			SearchCollection coll = (SearchCollection) it.nextElement();
			coll.close();
		}
		collections = null;
		filters = null;
		synchronized (visibleCollections)
		{
			visibleCollections = null;
		}
	}

	/**
	 * Has no master fallback, unlike getCollection; returns null for a null or unregistered name
	 * and for a collection without config.
	 */
	public String getCollectionProperty(String coll, String name)
	{
		if (coll != null)
		{
			SearchCollection cs = (SearchCollection) collections.get(coll);
			if (cs != null && cs.getConfig() != null)
			{
				return cs.getConfig().getProperty(name);
			}
		}
		return null;
	}

	/**
	 * When a master collection exists, its analyzer is returned for any non-null name; otherwise
	 * the named entry is cast to CollectionSearcher2.
	 */
	public QuestAnalyzer getAnalyzer(String coll)
	{
		if (coll != null)
		{
			CollectionSearcher2 cs = masterCollection != null ? masterCollection : (CollectionSearcher2) collections.get(coll);
			if (cs != null && cs.getIndexSettings() != null)
			{
				return cs.getIndexSettings().getAnalyzer();
			}
		}
		return null;
	}

	/**
	 * Calls isAvailable(false) on each CollectionSearcher2 that reports it is not open; other
	 * collection types are left alone.
	 */
	public synchronized void reload() throws SearchException
	{
		Iterator collit = collections.values().iterator();
		while (collit.hasNext())
		{
			Object coll = collit.next();
			if (coll instanceof CollectionSearcher2)
			{
				CollectionSearcher2 cs = (CollectionSearcher2) coll;
				if (!cs.isOpen())
				{
					cs.isAvailable(false);
				}
			}
		}
		initialize();
	}

	public void setMasterEnabled(final boolean enabled)
	{
		this.masterEnabled = enabled;
	}

	/**
	 * Adds snippet to the document
	 */
	private void addSnippet(final Document doc, final int docId, final String collName, Query hquery, final String pre, final String post)
	{
		// Adds a body snippet and a title highlight to doc; any exception is logged as a warning,
		// so one document's failure doesn't fail the search.
		try
		{
			SearchCollection searchable = getCollection(collName);
			if (searchable == null)
				return; // not in local collection

			// The collection's searcher must be a SampledSearcher, since its settings supply the
			// analyzer and its reader supplies the term vectors.
			SampledSearcher searcher = (SampledSearcher) searchable.createQuery(this, null);

			QuestAnalyzer an = searcher.getSettings().getAnalyzer();
			SimpleHTMLFormatter formatter = new SimpleHTMLFormatter(pre, post);
			DefaultEncoder scorer = new DefaultEncoder();
			{ // highlight extract BODY
				final String FLD = "body";
				final String buffer = doc.get(FLD);
				if (buffer != null)
				{
					TermVectorHighlighter hight = new TermVectorHighlighter(true, false);
					// Body fragments come from stored term vectors, so docId must be a document
					// number within this searcher's own reader.
					String[] highlight = hight.getBestFragments(hight.prepare(hquery), searcher.getIndexReader(), docId, FLD, 130, 3);
					try
					{
						// Trimming errors are printed, and the fragments are then used as they
						// are.
						trimFragments(highlight);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					// Fragments are joined with '... '; an empty join adds no SNIPPET field.
					String joined = StringUtils.join(highlight, "... ");
					if (joined != null && joined.length() > 0)
					{
						doc.add(new DocField(FieldKeys.SNIPPET, joined, FieldStorage.STORED, FieldIndexMode.NOT_INDEXED));
					}
					else
					{
						if (log.isDebugEnabled())
						{
							log.debug("No highlighted fragments in buffer of " + buffer.length() + " of " + doc.get(FieldKeys.ID));
						}
					}
				}
				else
				{
					if (log.isDebugEnabled())
					{
						log.debug("Excerpt field is not available in " + doc.get(FieldKeys.ID));
					}
				}
			}
			{ // highlight extract TITLE
				final String FLD = "title";
				final String buffer = doc.get(FLD);
				if (buffer != null)
				{
					Highlighter highlighter = new Highlighter(formatter, scorer, new QueryScorer(hquery));
					highlighter.setTextFragmenter(new SimpleFragmenter(1000));
					// The title text is re-analyzed with the analyzer's 'body' settings and scored
					// against the same highlight query; a non-empty best fragment is stored as
					// TITLE_HIGHLIGHT.
					String s = highlighter.getBestFragment(an.createTokenStream("body", new StringReader(buffer), "hl"), buffer);
					if (s != null && s.length() > 0)
					{
						doc.add(new DocField(FieldKeys.TITLE_HIGHLIGHT, s, FieldStorage.STORED, FieldIndexMode.NOT_INDEXED));
					}
				}
			}
		}
		catch (Exception ex)
		{
			log.warn("Failed to create snippet", ex);
		}
	}

	/**
	 * Chews content for display.
	 */
	private void trimFragments(String[] frag)
	{
		// Strips leading and trailing runs of trimmable characters, then whitespace, so partial
		// words at the edges are dropped: 'ello big world fo' becomes 'big world'. A fragment that
		// trims to nothing is left unchanged.
		for (int i = 0; i < frag.length; i++)
		{
			final String s = frag[i];
			int first = 0;
			while (first < s.length() && isTrimmable(s.charAt(first)))
			{
				first++;
			}
			int last = s.length();
			while (last > first && isTrimmable(s.charAt(last - 1)))
			{
				last--;
			}
			final String s1 = s.substring(first, last).trim();
			if (s1.length() == 0)
				continue;
			frag[i] = s1;
		}
	}

	private static boolean isTrimmable(final char ch)
	{
		// Whitespace, digits and angle brackets are kept, so trimming stops at word gaps, numbers
		// and tag brackets. Any other character below 255 is trimmable, and characters from 255 up
		// are kept.
		if (Character.isWhitespace(ch) || Character.isDigit(ch) || ch == '<' || ch == '>')
			return false;
		if (ch < 255)
			return true;
		return false;
	}

	private void initialize()
	{
	}

	/**
	 * Registers a filter under the given key, replacing a different one.
	 */
	private void addFilter(final String key, final Filter value)
	{
		synchronized (filters)
		{
			final Object obj = filters.get(key);
			if (obj != null)
			{
				// An existing filter is replaced only when its toString differs, so an
				// equal-looking filter leaves the cached instance in place.
				if (!obj.toString().equals(value.toString()))
				{
					log.debug("Replacing filter: " + key + " -> " + obj + " with " + value);
					filters.put(key, value);
				}
			}
			else
			{
				filters.put(key, value);
				log.debug("Added filter: " + key + " -> " + value);
			}
		}
	}

	/**
	 * Get filter by key.
	 */
	private Filter getFilter(final String key)
	{
		synchronized (filters)
		{
			final Object obj = filters.get(key);
			if (obj != null)
				return (Filter) obj;
			return null;
		}
	}

	private Filter getFiletypeFilter(final String value)
	{
		// The type is lowercased for both key and term, so 'PDF' and 'pdf' share the key
		// 'filetype_pdf' and match the FILE_TYPE term 'pdf'. The filter is built once and then
		// reused.
		final String lowerVal = value.toLowerCase();
		final String key = "filetype_" + lowerVal;
		Filter set;
		synchronized (filters)
		{
			set = (Filter) filters.get(key);
			if (set == null)
			{
				set = new QueryFilter(new TermQuery(new Term(FieldNames.FILE_TYPE, lowerVal)));
				// addFilter locks the same map again, which Java monitors allow for the thread
				// that already holds them.
				addFilter(key, set);
			}
		}
		return set;
	}

	public void setSearchFields(String[] fields)
	{
		this.searchFields = fields;
	}
}
