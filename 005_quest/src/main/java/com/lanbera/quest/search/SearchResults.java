/*
 * Holds the outcome of one query: the query text, a window of hits addressed by absolute positions
 * beginning at start (0 meaning no window), the total hit count, the search time, a note, and
 * collection results keyed by name, plus the log messages inherited from SearchLogSink. The search
 * code fills it through the protected setters and addCollection. Readers address hits by position
 * through getHit and render everything with dump or asText. Serialization writes the inherited log
 * state first, then the query, time, start, total and hits.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Search results: the query, a window of hits, the log messages
 * and the referenced collections.
 */
public final class SearchResults
	extends
		SearchLogSink
	implements
		QSerializable,
		Serializable
{
	private String query;
	private int searchTime;
	private int start;
	private Hit[] hits;
	private int totalHits;
	private String note;

	private HashMap collections = new HashMap(5);

	public SearchResults(String query)
	{
		super();
		this.query = query;
	}

	/**
	 * Empty QSerializable constructor.
	 */
	public SearchResults()
	{}

	// QSerializable interface implementation.

	@Override
	public void deserialize(QuestDeserializer in) throws IOException
	{
		super.deserialize(in);
		this.query = (String)in.readObject();
		this.searchTime = in.readInt();
		this.start = in.readInt();
		this.totalHits = in.readInt();
		this.hits = (Hit[])in.readObject();
	}

	@Override
	public void serialize(QuestSerializer out) throws IOException
	{
		super.serialize(out);
		out.writeObject((Object) this.query);
		out.writeInt(this.searchTime);
		out.writeInt(this.start);
		out.writeInt(this.totalHits);
		out.writeObject(this.hits);
	}

	//

	protected void setWindow(
		int searchTime,
		int start,
		Hit[] hits)
	{
		this.searchTime = searchTime;
		this.start = start;
		this.hits = hits;
	}

	protected void addCollection(CollectionResult cr)
	{
		// A collection added under a name already present replaces the earlier entry.
		this.collections.put(cr.name, cr);
	}

	protected CollectionResult getCollection(String name)
	{
		return (CollectionResult)this.collections.get(name);
	}


	//


	public String getQuery()
	{
		return this.query;
	}

	public int getStart()
	{
		return this.start;
	}

	public int getEnd()
	{
		// A start of 0 or no hits array means no window, reported as 0; otherwise this is the last
		// position, e.g. start 11 with 10 hits gives 20.
		if(this.hits == null || this.start == 0)
			return 0;
		return this.start + this.hits.length - 1;
	}

	public int getCount()
	{
		// Derives the window size from positions, e.g. 11 through 20 gives 10; an empty window
		// gives 0.
		if(this.getEnd() == 0)
			return 0;
		return this.getEnd() - this.getStart() + 1;
	}

	public int getSearchTime()
	{
		return this.searchTime;
	}

	public Hit getHit(int id)
	{
		// Converts an absolute position to an array index: with start 11, position 13 maps to
		// hits[2]; positions outside the window give null.
		int inRange = id - this.start;
		if(inRange >= 0 && inRange < this.hits.length)
			return this.hits[inRange];
		return null;
	}

	public CollectionResult getCollectionForHit(int id)
	{
		Hit hit = getHit(id);
		if(hit == null)
			return null;
		// Looks up the collection whose name equals the hit's link value, so the link field must
		// hold a name as passed to addCollection.
		return (CollectionResult)this.collections.get(hit.getLink());
	}

	public Iterator getCollections()
	{
		return this.collections.values().iterator();
	}

	public int getTotalHits()
	{
		return this.totalHits;
	}

	protected void setTotalHits(int totalHits)
	{
		this.totalHits = totalHits;
	}

	protected void setSearchTime(int searchTime)
	{
		this.searchTime = searchTime;
	}

	/**
	 * Prints a readable summary of the results to the writer.
	 */
	public void dump(PrintWriter writer)
	{
		writer.println("-----------------");
		writer.println("Query: " + this.getQuery());
		writer.println("Hits found: " + this.getStart() + "-" + this.getEnd() + " of " + this.getTotalHits());
		writer.flush();

		// Lists hits only when a window exists and the total is positive, walking positions from
		// start through getEnd.
		for(int ii = this.getStart(); this.getStart() > 0 && this.getTotalHits() > 0 && ii <= this.getEnd(); ii++)
		{
			Hit hit = getHit(ii);

			writer.print(" " + ii + ". ");
			writer.print("id=" + hit.docId);
			if(ii >= this.start && ii <= this.getEnd())
				writer.print(", " + this.getHit(ii).getDescription());
			writer.print(", relevance=" + hit.relevance);
			writer.print(", score=" + hit.score);
			writer.println();
		}

		writer.println("Log size: " + this.getMessageCount());
		for(Enumeration e = this.getMessages(); e.hasMoreElements(); )
		{
			SearchLogSink.LogMessage m = (SearchLogSink.LogMessage)e.nextElement();
			writer.println(" " + m.getLevel() + ": " + m.getText());
			if(m.getCause() != null)
			{
				writer.print("  ");
				m.getCause().printStackTrace(writer);
			}
		}

		writer.println("Search time: " + this.getSearchTime() + "ms");

		writer.println("Referenced collections: ");
		for(Iterator ii = this.collections.values().iterator(); ii.hasNext(); )
		{
			CollectionResult cr = (CollectionResult)ii.next();
			writer.println("- " + cr.name + ": " + cr.location);

			// Highlight requests are optional per collection and are printed only when present.
			if(cr.highlightRequests != null)
			{
				writer.println("  Highlighting requests:");
				for(int jj = 0; jj < cr.highlightRequests.length; jj++)
					writer.println("    " + cr.highlightRequests[jj]);
			}
		}

		writer.println("-----------------");
		writer.flush();
	}

	public String asText()
	{
		StringWriter s = new StringWriter();
		// Collects dump's output in memory and returns it as one string.
		PrintWriter w = new PrintWriter(s);
		this.dump(w);
		w.close();
		return s.toString();
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}
}
