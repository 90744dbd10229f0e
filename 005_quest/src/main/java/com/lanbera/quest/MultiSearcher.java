package com.lanbera.quest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Searches several searchers as one. Document numbers run on from one searcher to the next.
 */
public class MultiSearcher extends Searcher
{
	private final Searchable[] searchables;
	private final int[] starts;

	public MultiSearcher(Searchable[] searchables)
	{
		this.searchables = searchables;
		starts = new int[searchables.length + 1];
		for(int i = 0; i < searchables.length; i++)
			starts[i + 1] = starts[i] + ((Searcher)searchables[i]).maxDoc();
	}

	public Searchable[] getSearchables()
	{
		return searchables;
	}

	/** The index of the searcher holding the document. */
	public int subSearcher(int docId)
	{
		for(int i = searchables.length - 1; i > 0; i--)
		{
			if(docId >= starts[i])
				return i;
		}
		return 0;
	}

	/** The document's number within its searcher. */
	public int subDoc(int docId)
	{
		return docId - starts[subSearcher(docId)];
	}

	/**
	 * Rewrites the query against each searcher and joins the results.
	 */
	public Query rewrite(Query query) throws IOException
	{
		Query[] queries = new Query[searchables.length];
		for(int i = 0; i < searchables.length; i++)
			queries[i] = searchables[i].rewrite(query);
		return queries[0].combine(queries);
	}

	/**
	 * Runs the rewritten query on every searcher and merges the hits by score.
	 */
	public TopDocs search(Query query, Filter filter, int n) throws IOException
	{
		Query q = rewrite(query);
		ArrayList all = new ArrayList();
		int total = 0;
		for(int i = 0; i < searchables.length; i++)
		{
			TopDocs docs = ((Searcher)searchables[i]).search(q, filter, n);
			total += docs.totalHits;
			for(int j = 0; j < docs.scoreDocs.length; j++)
				all.add(new ScoreDoc(docs.scoreDocs[j].doc + starts[i], docs.scoreDocs[j].score));
		}
		Collections.sort(all, new Comparator()
		{
			public int compare(Object a, Object b)
			{
				return Float.compare(((ScoreDoc)b).score, ((ScoreDoc)a).score);
			}
		});
		int count = Math.min(n, all.size());
		return new TopDocs(total, (ScoreDoc[])all.subList(0, count).toArray(new ScoreDoc[count]));
	}

	public Document doc(int docId) throws IOException
	{
		return ((Searcher)searchables[subSearcher(docId)]).doc(subDoc(docId));
	}

	public int maxDoc()
	{
		return starts[searchables.length];
	}

	public Object explain(Query query, int docId) throws IOException
	{
		return ((Searcher)searchables[subSearcher(docId)]).explain(rewrite(query), subDoc(docId));
	}

	public void setSimilarity(Similarity similarity)
	{
		for(int i = 0; i < searchables.length; i++)
			((Searcher)searchables[i]).setSimilarity(similarity);
	}

	/** The searchers belong to their collections, which close them. */
	public void close()
	{
	}
}
