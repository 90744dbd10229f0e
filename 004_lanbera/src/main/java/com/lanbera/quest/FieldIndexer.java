/*
 * Per-document parse context that gathers the terms a parser reports for each field and passes
 * them to the storage engine in batches. addField checks the field, counts the call, lowercases
 * the word and filters it, optionally stems it, and adds its count to a per-field table. When a
 * table already holds maxEntries distinct terms and a new term arrives, the table goes to an
 * IndexLoader running on its own thread in writerGroup, and a fresh table takes its place. finish
 * must be called last: it flushes the remaining tables, joins the writer threads and then closes
 * the store for this context.
 */
package com.lanbera.quest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Field parse context.
 *
 */
class FieldIndexer implements ParseContext {
	protected StorageEngine store;
  protected long size;
  protected Document type;
  protected String name;
  protected String path;
	/**
	 * Counts addField calls per field that pass validation and have a non-empty word. Ignored
	 * terms are still counted; getLongValue reads this table.
	 */
	private Hashtable fieldCounts = new Hashtable();
	/**
	 * Distinct-term capacity of one per-field table before it is flushed.
	 */
	private int maxEntries = 2000;
	private ThreadGroup writerGroup = new ThreadGroup("Queue Writers");
  /**
   * Maps each field name to a table from term to summed Integer count.
   */
  private Hashtable wordTables = new Hashtable(10);
	private boolean stemming = false;

  protected FieldIndexer(StorageEngine engine, Document context, long size, String name, String path, boolean stemming) {
	this.store = engine;
    this.type = context;
    this.size = size;
    this.name = name;
    this.path = path;
    this.stemming = stemming;
  }

  public int getFieldCount(String name) throws IndexException {
		return store.indexOf(name);
	}

  public void addFieldById(int field_id, String word, int newCount)
      throws java.io.IOException, IndexException {}

  public synchronized void addField(String field_name, String word, int newCount)
      throws java.io.IOException, IndexException {
		if (store.getIndexByName(field_name) == null) {
      throw new IndexException("Field " + field_name + " not supported.");
    }
		// Empty or null words are dropped before counting.
		if (word == null || word.length() == 0) {
      return;
    }

		Long counter = (Long)fieldCounts.get(field_name);
		if (counter == null) {
			fieldCounts.put(field_name, new Long(1));
		}
		else {
			fieldCounts.put(field_name, new Long(counter.longValue()+1));
		}

		String term = word.toLowerCase();
    if (store.isIgnoredTerm(field_name, new IndexTerm(term))) {
      return;
    }
    // Stemming runs after the ignore check, so the ignore test sees the lowercased, unstemmed
    // term.
    if (stemming) term = IndexOptimizer.stem(term);

    Hashtable currentTable = (Hashtable)wordTables.get(field_name);
    if (currentTable == null) {
      currentTable = new Hashtable(maxEntries);
      wordTables.put(field_name, currentTable);
    }
    Integer entryCount = (Integer)currentTable.get(term);
		if (entryCount != null) {
      currentTable.put(term, new Integer(entryCount.intValue() + newCount));
    }
    else {
      // An existing term keeps adding to the current table. A new term arriving when the table is
      // full starts a flush: with 2000 stored terms, the 2001st distinct term goes into a fresh
      // table. The same term may therefore reach the store in several batches.
      if (currentTable.size() >= maxEntries) {
        flushField(field_name);
        currentTable = new Hashtable(maxEntries);
        wordTables.put(field_name, currentTable);
      }
      currentTable.put(term, new Integer(newCount));
    }
  }

  private synchronized void flushField(String field) throws IOException, IndexException {
    Hashtable splittedTables = (Hashtable)wordTables.get(field);
    if (splittedTables == null || splittedTables.size() == 0) {
      return;
    }
    // Each flush gets its own writer thread, which finish later waits for.
    new Thread(writerGroup, new IndexLoader(this, field, splittedTables)).start();
  }

	public synchronized void finish() throws IOException, IndexException {
		for (Enumeration i=wordTables.keys(); i.hasMoreElements();) {
			flushField((String)i.nextElement());
		}

		// activeCount is only an estimate, so unfilled slots stay null and are skipped below.
		Thread threads[] = new Thread[writerGroup.activeCount()];
		writerGroup.enumerate(threads);
		for (int i=0; i<threads.length; i++) {
			try {
        // An interrupt only stops the wait for that thread; the loop moves on to the next one.
        if (threads[i] != null) threads[i].join();
      } catch (InterruptedException ex) {
      }
		}
		// The store is closed only after the writer threads have been joined.
		store.close(this);
	}

  public long getLongValue(String string) {
		Long ret = (Long)fieldCounts.get(string);
		// Fields never counted report 0.
		if (ret == null) return 0;
		return ret.longValue();
	}

  public Object getAttribute(String name) {
    return store.getProperty(name);
  }

  public Document getSink() {
    return type;
  }

  public String getUrl() {
    return name;
  }

  /**
   * Fetches original binary stream.
   *
   * @return opened stream.
   * @exception IOException if the file cannot be opened.
   */
  public InputStream openStream() throws IOException {
    return new FileInputStream( getFile());
  }

  /**
   * Fetches file object associated with the parsed file.
   *
   * Method returns null if no path is set.
   *
   * @return File object or <tt>null</tt>.
   */
  public File getFile() {
    if ( path != null)
      return new File( path);
    return null;
  }
}
