package com.lanbera.quest.index;

import com.lanbera.storage.RecordCodec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Sort key holding a long key and an int rank.
 */
public class SortKey {
  private long key;
  private int rank;
  
  /**
   * Default constructor.
   */
  public SortKey () {
    super ();
  }
  
  /**
   * Complete constructor.
   * @param key sort key.
   * @param rank rank value.
   */
  public SortKey (long key, int rank) {
    super ();
    this.key = key;
    this.rank = rank;
  }
  
  /**
   * @return long
   */
  public long getKey () {
    return key;
  }
  
  /**
   * @return int
   */
  public int getRank () {
    return rank;
  }

  /**
   * Equals by key value.
   * @param object compared object.
   * @return true, if objects equal.
   */
  public boolean equals (Object object) {
    return (object instanceof SortKey && (((SortKey)object).getKey () == getKey ()));
  }

  /**
   * Hash code by key value.
   * @return hash code.
   */
  public int hashCode () {
    return (int)(key ^ (key >>> 32));
  }

  /**
   * Load from input.
   * @param input input stream.
   */
  public void load (DataInput input) throws IOException {
    key = RecordCodec.readVarLong (input);
    rank = (int)RecordCodec.readVarLong (input);
  }
  
  /**
   * Save to output stream.
   * @param output output stream.
   */
  public void save (DataOutput output) throws IOException {
    RecordCodec.writeVarLong (output, key);
    RecordCodec.writeVarLong (output, rank);
  }

  /**
   * Sort vector by increasing keys.
   * @param vector vector of <code>SortKey</code> objects.
   * @return sorted vector.
   */
  public static Vector sortByKey (Vector vector) {
    Vector sorted;
    long maxKey;
    boolean debug = QuestIndex.debug;

    sorted = new Vector ();
    maxKey = 0;

    int i = 0;
    for (Enumeration vals = vector.elements (); vals.hasMoreElements (); i++) {
      SortKey sortKey = (SortKey)vals.nextElement ();

      if (sorted.isEmpty () || sortKey.getKey () > maxKey) {
        maxKey = sortKey.getKey ();
        sorted.addElement (sortKey);
      }
      else {
        insertSorted (sorted, sortKey, 0, i - 1);
      }
    }

    return sorted;
  }

  /**
   * Binary insertion of a key into the sorted list.
   * @param sorted intermediary sorted list.
   * @param sortKey inserted value
   * @param low current sorted bottom bound.
   * @param high sorted bound.
   */
  private static void insertSorted (Vector sorted,
    SortKey sortKey,
    int low,
    int high
  ) {
    boolean debug = QuestIndex.debug;
    int middle = (low + high) / 2;
    boolean 
      clear = low == high;

    SortKey 
      sortKeyMiddle = (SortKey)sorted.elementAt (middle);

    if ((sortKey.getKey () - sortKeyMiddle.getKey ()) < 0) {
      if (clear || (low == middle)) {
        sorted.insertElementAt (sortKey, middle);
        return;
      }
      insertSorted (sorted, sortKey, low, middle - 1);
      return;
    }

    if (clear) {
      if (sorted.size () == middle) {
        sorted.addElement (sortKey);
        return;
      }
      sorted.insertElementAt (sortKey, middle + 1);
      return;
    }

    insertSorted (sorted, sortKey, middle + 1, high);
  }

}
