package com.lanbera.quest.index;

import com.lanbera.quest.Block;
import com.lanbera.quest.DataFactory;
import com.lanbera.quest.index2.FieldMatcher;
import com.lanbera.quest.index2.PrefixTrie;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Index entry structure.
 */
public class IndexEntry {
    /**
   * Name.
   */
  protected String name;
  /**
   * Entry ID.
   */
  protected int id;
  /**
   * Number used to build the entry's file names.
   */
  protected int offset;
  /**
   * Format block created by DataFactory for the entry id.
   */
  protected Block format;
  
  /**
   * Entry timestamp.
   */
  protected long timestamp = 0;
  /**
   * Entry state.
   */
  protected byte state = TYPE_NONE;
  /**
   * State value 0, the initial state.
   */
  public final static byte TYPE_NONE = 0;
  /**
   * State value 1; the owning index wraps such an entry's matcher
   * with its trie.
   */
  public final static byte TYPE_DIRECT = 1;
  /**
   * State value 2; set when the matcher is created on demand.
   */
  public final static byte TYPE_WRAPPED = 2;

  /**
   * Entry matcher.
   */
  protected FieldMatcher stream;
  /**
   * Default constructor.
   */
  public IndexEntry () {
    super ();
  }
  /**
   * Constructor with values.
   * @param name
   * @param id
   * @param offset
   * @param format
   */
  public IndexEntry (String name, int id, int offset, Block format) {
    super ();
    this.name = name;
    this.id = id;
    this.offset = offset;
    this.format = format;
  }
  /**
   * Getter for index name.
   * @return index name.
   */
  public String getName () {
    return name;
  }
  /**
   * Gets the id.
   * @return int
   */
  public int getId () {
    return id;
  }
  /**
   * Gets the offset.
   * @return int
   */
  public int getOffset () {
    return offset;
  }
  /**
   * Gets the format block.
   * @return format block.
   */
  public Block getFormat () {
    return format;
  }
  /**
   * Timestamp.
   * @return timestamp.
   */
  public long getTimestamp () {
    return timestamp;
  }
  /**
   * Get entry state.
   * @return entry state.
   */
  public byte getState () {
    return state;
  }
  /**
   * Setter for state.
   * @param newState new entry state.
   */
  public void setState (byte newState) {
    state = newState;
  }
  /**
   * Get the matcher, creating a trie if asked to for an entry of id 1.
   * @param doLoad create flag
   */
  protected FieldMatcher getOrCreateStream (boolean doLoad) {
    if (
          (stream == null) &&
          doLoad &&
          (id == 1)
    ) {
      stream = new PrefixTrie ();
      if (state == TYPE_NONE) {
        state = TYPE_WRAPPED;
      }
    }

    return stream;
  }


    /**
   * Load entry from index file.
   * @param input index file.
   */
  synchronized public void load (DataInput input) 
  throws IOException 
  {
    name = input.readUTF ();
    id = input.readInt ();
    offset = input.readInt ();
    timestamp = input.readLong ();
    
    format = DataFactory.createReader (id);
    format.readFrom (input);
    
    state = input.readByte ();
    
    
    if (input.readBoolean ()) {
      stream = new PrefixTrie ();
      stream.readFrom (input);
      if (QuestIndex.debug) stream = null;
    }
    else {
      stream = null;
    }
  }
  /**
   * Save entry in index file.
   * @param output index output file.
   */
  synchronized public void save (DataOutput output) 
  throws IOException 
  {
    output.writeUTF (name);
    output.writeInt (id);
    output.writeInt (offset);
    output.writeLong (timestamp);
    format.writeTo (output);
    output.writeByte (state);
    
    if (stream != null) {
      output.writeBoolean (true);
      stream.writeTo (output);
      return;
    }

    output.writeBoolean (false);
  }
}
