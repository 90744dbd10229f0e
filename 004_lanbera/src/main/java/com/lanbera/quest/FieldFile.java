package com.lanbera.quest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Raw (unoptimized) file of one index field. Words are kept in binary trees of IndexEntry
 * records, one tree per first character, whose roots are listed in the field's term directory
 * (WordIndex). An entry's startOffset and endOffset lead to the smaller and greater words, 0
 * meaning none. Each entry heads a chain of StoredRecordHeader postings: offset = document
 * number, version = number of additions merged, count = weighted count in the document,
 * timestamp = offset of the next posting (0 ends the chain). In the entry, firstValue and
 * secondValue point at the first and last posting; count and flags are the number of documents
 * holding the word (the optimizer reads count for the ignore limit and flags for ranking). The
 * file starts with a 4-byte header so that no record lies at offset 0.
 */
public class FieldFile implements FieldIndex
{
	protected String name ;
	protected int options ;
	protected File file ;
	protected StorageEngine store ;
	protected WordIndex index ;
	protected RandomAccessFile raf ;

	public FieldFile (String name, int options, File file, StorageEngine store)
		throws IOException
	{
		this.name = name ;
		this.options = options ;
		this.file = file ;
		this.store = store ;
		raf = new RandomAccessFile (file, "rw") ;
		raf.setLength (0) ;
		raf.writeInt (0) ;
	}

	public String getName ()
	{
		return this.name ;
	}

	public int getOptions ()
	{
		return this.options ;
	}

	public File getFile ()
	{
		return this.file ;
	}

	/**
	 * The term directory the tree roots are recorded in; set by IndexFile.setFieldFile.
	 */
	void setIndex (WordIndex index)
	{
		this.index = index ;
	}

	public synchronized void addTerm (IndexTerm term, long document, int count)
		throws IOException, IndexException
	{
		String text = term.getText () ;
		if (text == null || text.length () == 0)
		{
			return ;
		}
		IndexTerm root = new IndexTerm (text.substring (0, 1)) ;
		long offset = index.getOffset (root) ;
		if (offset < 0)
		{
			index.setOffset (root, appendEntry (term, document, count)) ;
			return ;
		}
		while (true)
		{
			IndexEntry entry = readEntry (offset) ;
			int c = text.compareTo (entry.item.getText ()) ;
			if (c == 0)
			{
				addPosting (entry, offset, document, count) ;
				return ;
			}
			long next = (c < 0) ? entry.startOffset : entry.endOffset ;
			if (next == 0)
			{
				long created = appendEntry (term, document, count) ;
				if (c < 0)
				{
					entry.startOffset = created ;
				}
				else
				{
					entry.endOffset = created ;
				}
				writeEntry (offset, entry) ;
				return ;
			}
			offset = next ;
		}
	}

	protected IndexEntry readEntry (long offset) throws IOException
	{
		raf.seek (offset) ;
		IndexEntry entry = new IndexEntry (1) ;
		entry.read (raf) ;
		return entry ;
	}

	protected void writeEntry (long offset, IndexEntry entry) throws IOException
	{
		raf.seek (offset) ;
		entry.write (raf) ;
	}

	/**
	 * Writes a first posting and a new entry pointing at it at the end of the file and returns
	 * the entry's offset.
	 */
	protected long appendEntry (IndexTerm term, long document, int count) throws IOException
	{
		long postingOffset = raf.length () ;
		raf.seek (postingOffset) ;
		new StoredRecordHeader (document, count).write (raf) ;
		IndexEntry entry = new IndexEntry (term) ;
		entry.firstValue = postingOffset ;
		entry.secondValue = postingOffset ;
		entry.count = 1 ;
		entry.flags = 1 ;
		long entryOffset = raf.length () ;
		writeEntry (entryOffset, entry) ;
		return entryOffset ;
	}

	/**
	 * A document already at the end of the chain gets the count added; another document gets a
	 * new posting linked after the last one.
	 */
	protected void addPosting (IndexEntry entry, long offset, long document, int count)
		throws IOException
	{
		StoredRecordHeader last = new StoredRecordHeader () ;
		raf.seek (entry.secondValue) ;
		last.read (raf) ;
		if (last.offset == document)
		{
			last.version ++ ;
			last.count += count ;
			raf.seek (entry.secondValue) ;
			last.write (raf) ;
		}
		else
		{
			long postingOffset = raf.length () ;
			raf.seek (postingOffset) ;
			new StoredRecordHeader (document, count).write (raf) ;
			last.timestamp = postingOffset ;
			raf.seek (entry.secondValue) ;
			last.write (raf) ;
			entry.secondValue = postingOffset ;
			entry.count ++ ;
			entry.flags ++ ;
			writeEntry (offset, entry) ;
		}
	}

	public synchronized void close () throws IOException
	{
		raf.close () ;
	}
}
