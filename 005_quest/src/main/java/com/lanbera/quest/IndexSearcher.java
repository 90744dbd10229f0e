package com.lanbera.quest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.lucene.document.Fieldable;

/**
 * Searches the Lucene index of a FileStore. I/O failures other than those of search are thrown as
 * RuntimeException.
 */
public class IndexSearcher extends Searcher
{
	private final IndexReader reader;
	private final org.apache.lucene.search.IndexSearcher searcher;

	public IndexSearcher(FileStore store)
	{
		try
		{
			reader = new IndexReader(org.apache.lucene.index.IndexReader.open(store.getDirectory(), true));
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
		searcher = new org.apache.lucene.search.IndexSearcher(reader.reader);
	}

	public IndexReader getIndexReader()
	{
		return reader;
	}

	/**
	 * Rewrites until the query no longer changes.
	 */
	public Query rewrite(Query query) throws IOException
	{
		Query rewritten = query.rewrite(reader);
		while(rewritten != query)
		{
			query = rewritten;
			rewritten = query.rewrite(reader);
		}
		return query;
	}

	public TopDocs search(Query query, Filter filter, int n) throws IOException
	{
		org.apache.lucene.search.Query q = query.weight(this).getQuery().toLucene();
		org.apache.lucene.search.TopDocs found = searcher.search(q, filter == null ? null : filter.toLucene(), Math.max(n, 1));
		ScoreDoc[] docs = new ScoreDoc[found.scoreDocs.length];
		for(int i = 0; i < docs.length; i++)
			docs[i] = new ScoreDoc(found.scoreDocs[i].doc, found.scoreDocs[i].score);
		return new TopDocs(found.totalHits, docs);
	}

	/**
	 * The stored fields of the document. The copy returned is not indexed.
	 */
	public Document doc(int docId) throws UnsupportedEncodingException
	{
		org.apache.lucene.document.Document stored;
		try
		{
			stored = reader.reader.document(docId);
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
		Document doc = new Document();
		for(Iterator it = stored.getFields().iterator(); it.hasNext();)
		{
			Fieldable f = (Fieldable)it.next();
			if(f.isBinary())
				doc.add(new DocField(f.name(), f.getBinaryValue(), FieldStorage.STORED));
			else
				doc.add(new DocField(f.name(), f.stringValue(), FieldStorage.STORED, FieldIndexMode.NOT_INDEXED));
		}
		return doc;
	}

	public int maxDoc()
	{
		return reader.maxDoc();
	}

	public Object explain(Query query, int docId) throws IOException
	{
		return searcher.explain(query.weight(this).getQuery().toLucene(), docId);
	}

	public void setSimilarity(Similarity similarity)
	{
		searcher.setSimilarity(similarity);
	}

	public void close()
	{
		reader.close();
	}
}
