package com.lanbera.quest;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class adds RAM stored index entries to a field index.
 */
class IndexLoader implements Runnable {
  final FieldIndexer owner;
  String indexName;
  Hashtable entries;

  /**
     * Constructs this object.
     *
     * @param o the owning FieldIndexer
     * @param indexName the index file name
     * @param entries RAM stored index entries
     */
  IndexLoader(FieldIndexer o, String indexName, Hashtable entries) {
    owner = o;
    this.indexName = indexName;
    this.entries = entries;
  }

  /**
     * Runs this object.
     */
  public void run() {
    try {
      // keys() and elements() of an unchanged Hashtable enumerate in the same order, so the two
      // are walked in step. The table must not change while this runs.
      Enumeration ek = entries.keys();
      Enumeration ev = entries.elements();
      String t;
      IndexTerm it;
      Integer val;
      int v;
      FieldIndex e = owner.store.getIndex(indexName);
      while (ek.hasMoreElements()) {
        t = (String)ek.nextElement();
        val = (Integer)ev.nextElement();
        it = new IndexTerm(t);
        v = val.intValue();
        // Each term is added with the owner's current size and the Integer stored for it in
        // entries.
        e.addTerm(it, owner.size, v);
      }
    }
    catch (Exception ex) {
      // Any failure, such as a value that is not an Integer, ends the loop. Terms already added
      // stay in the index.
      ex.printStackTrace();
    }
  }
}
