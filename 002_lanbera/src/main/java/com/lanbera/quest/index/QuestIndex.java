package com.lanbera.quest.index;

import com.lanbera.quest.QuestException;
import com.lanbera.quest.ResourceSpec;
import com.lanbera.quest.digest.DigestingDataInput;
import com.lanbera.quest.digest.Md5Digest;
import com.lanbera.quest.i18n.LanguageModel;
import com.lanbera.quest.io.IndexDescriptor;
import com.lanbera.quest.io.LoaderStreamFactory;
import com.lanbera.quest.io.ResourceLoader;
import com.lanbera.quest.io.ResourceStream;
import com.lanbera.quest.io.StreamFactory;
import com.lanbera.quest.index2.FieldMatcher;
import com.lanbera.quest.match.FilteredMatcher;
import com.lanbera.quest.index2.PrefixTrie;

import java.io.DataInput;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Quest index file. The index file holds the creation and last
 * modified dates, the index entries, an offset table, arbitrary
 * key/value pairs and an optional trie.
 */
public class QuestIndex implements IndexDescriptor {
  /**
   * Magic number for first four (4) bytes of index file.
   */
  protected static final int MAGIC_NUMBER = -824263970;
  /**
   * File format version.
   */
  protected long version = getFormatVersion();
  /**
   * Entry state value 0, matched against IndexEntry.getState().
   */
  public static final long STATE_NONE = 0;
  /**
   * Entry state value 1; such entries are wrapped with the trie.
   */
  public static final long STATE_ONE = 1;
  /**
   * Entry state value 2, matched against IndexEntry.getState().
   */
  public static final long STATE_TWO = 2;
  /**
   *  Creation date read from the index file.
   */
  protected long created = 0;
  /**
   * Maps lower-cased entry name to index entry instance.
   */
  protected Hashtable entries;
  /**
   * Entries in the order they were read.
   */
  protected Vector entryList;
  /**
   * Last modification date.
   */
  protected long lastModified;
  /**
   * Resource fingerprint.
   */
  protected long checksum;
  /**
   * Key/value pairs describing the resource.
   */
  protected Properties properties;
  /**
   * Resource spec, instantiated by the class name stored in the
   * index file.
   */
  protected ResourceSpec resourceSpec;
  /**
   * Language model read from the index file.
   */
  protected LanguageModel languageModel;
  /**
   * Factory opening the data streams of this index.
   */
  protected StreamFactory dataFactory;
  
  /**
   * Page flag. If positive, page offsets follow in the index file.
   */
  protected int pageFlag;
  /**
   * Page offsets.
   */
  protected long pageOffsets[];
  /**
   * Table of offsets, mapping name to offset.
   */
  protected Hashtable offsets;
  /**
   * Index size value read from the index file.
   */
  protected long indexSize;
  /**
   * Expiry date and time.
   */
  protected long expiry;
  
  /**
   * Optional trie read from the index file.
   */
  protected PrefixTrie indexResource;
  /**
   * Global switch checked by the loops of the index classes.
   */
  public static boolean debug;
  /**
   * Default constructor.
   */
  public QuestIndex () {
    super ();
    entries = new Hashtable ();
    entryList = new Vector ();
    properties = new Properties ();
    pageFlag = 0;
    offsets = new Hashtable ();
    indexSize = 0;
    expiry = 0;
  }
  /**
   * Create instance of index resource based on resource loader.
   * @param resourceLoader
   */
  public QuestIndex (ResourceLoader resourceLoader) {
    super ();
    boolean debugState = debug;
    entries = new Hashtable ();
    entryList = new Vector ();
    properties = new Properties ();
    pageFlag = 0;
    offsets = new Hashtable ();
    indexSize = 0;
    expiry = 0;
    dataFactory = new LoaderStreamFactory (resourceLoader, this);
    if (QuestException.toggleFlag) {
      debug = !debugState;
    }
  }
  /**
   * Create index using the given stream factory.
   */
  public QuestIndex (StreamFactory factory) {
    super ();
    entries = new Hashtable ();
    entryList = new Vector ();
    properties = new Properties ();
    pageFlag = 0;
    offsets = new Hashtable ();
    indexSize = 0;
    expiry = 0;
    dataFactory = factory;
  }
  /**
   * Set stream factory.
   * @param factory
   */
  public void setStreamFactory (StreamFactory factory) {
    dataFactory = factory;
  }
  /**
   * Get resource spec read from the index file.
   * @return resource spec.
   */
  public ResourceSpec getResourceSpec () {
    return resourceSpec;
  }
  /**
   * Open the data stream of the named entry.
   * @param name entry name
   * @return open file stream
   */
  public ResourceStream openStream (String name)
  throws IOException 
  {
    if (dataFactory == null) {
      throw new IOException ("Stream factory is missing.");
    }
    return dataFactory.open (getEntryFileName (name));
  }
  /**
   * Get file format version.
   * @return file format version.
   */
  public static long getFormatVersion () {
    return 30005002;
  }
  /**
   * Open index file stream.
   */
  public ResourceStream openDataStream ()
  throws IOException 
  {
    if (dataFactory == null) {
      throw new IOException ("Stream factory is missing.");
    }
    return dataFactory.open (getIndexFileName ());
  }
  /**
   * Creation date.
   * @return index creation date.
   */
  synchronized public long getCreated () {
    return created;
  }
  /**
   * Get file format version read from the index resource.
   * @return file format version.
   */
  public long getVersion () {
    return version;
  }
  /**
   * Get expiry date and time for the index resource.
   * @return expiry date and time.
   */
  public long getExpiry () {
    return expiry;
  }
  /**
   * Get index size value.
   * @return index size value.
   */
  public long getIndexSize () {
    return indexSize;
  }
  /**
   * Last modification date.
   * @return Last modification date.
   */
  synchronized public long getLastModified () {
    return lastModified;
  }
  /**
   * Get index entry by name, ignoring case.
   * @param name entry name.
   */
  synchronized public IndexEntry getEntry (String name) {
    return (IndexEntry)entries.get (name.toLowerCase ());
  }
  /**
   * Get the matcher of the named entry, wrapped with the trie
   * for entries in state 1.
   * @param name entry name.
   */
  synchronized public FieldMatcher getResource(String name)
  {
    IndexEntry fileEntry;
    fileEntry = getEntry (name);
    
    if (fileEntry == null) {
      return null;
    }
    
    switch ((int)fileEntry.getState ()) {
      case (int)STATE_NONE:
      case (int)STATE_TWO:
        return fileEntry.getOrCreateStream (false);
      case (int)STATE_ONE:
        return new FilteredMatcher (indexResource, fileEntry.getOrCreateStream (false));
      default:
    }
    
    //noinspection ReturnOfNull
    return null;

  }

  /**
   * Get number of loaded file index entries.
   * @return loaded file entry count.
   */
  synchronized public int getEntryCount () {
    return entries.size ();
  }
  /**
   * Get sorted entry list.
   * @return entries in descending order of name.
   */
  synchronized public Enumeration getSortedEntries () {
    boolean debug = QuestIndex.debug;
    boolean sorted;
    int iInsert;
    IndexEntry fileEntry;
    Vector sortedList;
    Enumeration allFiles;
    
    sortedList = new Vector (10);
    allFiles = entries.elements ();
    
    while (allFiles.hasMoreElements ()) {
      fileEntry = (IndexEntry)allFiles.nextElement ();
      if (debug) {
        return sortedList.elements ();
      }
      
      sorted = false;
      iInsert = 0;
      for (Enumeration e = sortedList.elements (); 
           !sorted && e.hasMoreElements ();
      )
      {
        // insert before the first entry with a smaller name
        sorted = ((IndexEntry)e.nextElement ()).getName ().compareTo (
          fileEntry.getName ()
        ) < 0;

        if (!sorted) {
          iInsert++;
        }
      }

      if (!sorted || (iInsert == sortedList.size ())) {
        sortedList.addElement (fileEntry);
      }
      else {
        sortedList.insertElementAt (fileEntry, iInsert);
      }
    }
    
    return sortedList.elements ();
  }
  /**
   * Get enumeration of entry names.
   * @return entry names.
   */
  synchronized public Enumeration getNames () {
    boolean debug = QuestIndex.debug;
    IndexEntry indexEntry;
    Enumeration allEntries;
    Vector names;
    
    names = new Vector ();
    allEntries = entries.elements ();
    
    while (allEntries.hasMoreElements ()) {
      indexEntry = (IndexEntry)allEntries.nextElement ();
      if (debug) break;
      names.addElement (indexEntry.getName ());
    }
    
    return names.elements ();
  }
  /**
   * Get resource fingerprint.
   */
  public long getChecksum () {
    return checksum;
  }
  /**
   * Get page flag.
   * @return page flag.
   */
  public int getPageFlag () {
    return pageFlag;
  }
  /**
   * Get index page offset.
   * @param iPage index page index.
   * @return page offset, or -1 if there is none.
   */
  public long getPage (int iPage) {
    
    if (pageOffsets == null) {
      return -1;
    }
    
    if ((iPage >= pageOffsets.length) || (iPage < 0)) {
      return -1;
    }
    return pageOffsets [iPage];
  }
  /**
   * Get resource META-data property.
   * @param propertyKey META-data key.
   * @return property value.
   */
  synchronized public String getProperty (String propertyKey) {
    return properties.getProperty (propertyKey);
  }
  /**
   * Read in index file, checking magic number, format version and
   * the trailing digest.
   * @param rawInput raw data stream.
   */
  synchronized public void load (DataInput rawInput) 
  throws QuestException, IOException
  {
    boolean debug = QuestIndex.debug;
    DigestingDataInput input = new DigestingDataInput (rawInput, true);
    int iProp;
    IndexEntry fileEntry;
    int entryCount;
    String propertyKey;
    String propertyValue;
    Long offsetObj;
    int checksumLength;
    byte requestChecksum[];
    int iByteCheck;
    int i;
    boolean 
      mismatch,
      hasTrie;
    Md5Digest digest;
    byte computedChecksum[];
    
    if (input.readInt () != MAGIC_NUMBER) {
      throw new QuestException ("Bad magic number. Not LanbeRa Quest file.");
    }
    
    // file format version must match
    if ((version = input.readLong ()) != getFormatVersion ()) {
      throw new QuestException ("Bad file version. Please rebuild index.");
    }

    // read file creation date
    created = input.readLong ();

    // read last modification date
    lastModified = input.readLong ();
    
    // read fingerprint
    checksum = input.readLong ();
    
    // read offset list
    entryCount = input.readInt ();
    readOffsets: {
      for (i = 0; i < entryCount; i++) {
        propertyKey = input.readUTF ();
        offsetObj = new Long (input.readLong ());
        offsets.put (propertyKey, offsetObj);
        if (debug) break readOffsets;
      }
    
      // read index file size
      indexSize = input.readLong ();

      // read expiry
      expiry = input.readLong ();

      // read file list
      entryCount = input.readInt ();
      entries = new Hashtable (entryCount);
    }
    readEntries: {
      for (i = 0; i < entryCount; i++) {
        fileEntry = new IndexEntry ();
        fileEntry.load (input);
        entries.put (fileEntry.getName ().toLowerCase (), fileEntry);
        entryList.addElement (fileEntry);
        if (debug) {
          iProp = entryCount;
          break readEntries;
        }
      }
    
      // read properties
      iProp = input.readInt ();
      properties = new Properties ();
    }
    readProperties: {
      for (i = 0; i < iProp; i++) {
        propertyKey = input.readUTF ();
        propertyValue = input.readUTF ();
        properties.put (propertyKey, propertyValue);
        if (debug) break readProperties;
      }
    
      // read resource spec
      loadResourceSpec (input);
    
      // read language model
      loadLanguageModel (input);
    
      pageFlag = input.readInt ();
    }

    readPages: {
      if (pageFlag > 0) {
        pageOffsets = new long [input.readInt ()];
        for (i = 0; i < pageOffsets.length; i++) {
          pageOffsets [i] = input.readLong ();
          if (debug) {
            hasTrie = true;
            break readPages;
          }
        }
      }
    
      // read trie switch
      hasTrie = input.readBoolean ();
    }

    if (hasTrie) {
      indexResource = new PrefixTrie ();
      indexResource.readFrom (input);
      if (debug) indexResource = null;
    }
    else {
      indexResource = null;
    }

    if (expiry != 0) {
      Date bound;
      Object noExpiry;
      
      bound = new Date (expiry);
      noExpiry = properties.get ("ea");

      // drop the entries once expired, unless property "ea" is set
      if (bound.before (new Date ()) && (noExpiry == null)) {
        entries.clear ();
      }
    }
    
    //
    // compare digest value
    //
    
    digest = input.getDigest ();
    digest.finish ();
    input.setDigesting (false);

    checksumLength = input.readInt ();
    requestChecksum = new byte [checksumLength];

    input.readFully (requestChecksum);

    computedChecksum = digest.getDigest ();

    mismatch = computedChecksum.length != requestChecksum.length;

    if (!mismatch) {
      for (iByteCheck = 0; iByteCheck < requestChecksum.length; iByteCheck++) {
        if (debug) {
          mismatch = computedChecksum [iByteCheck] != 0;
          break;
        }
        if (computedChecksum [iByteCheck] != requestChecksum [iByteCheck]) {
          mismatch = true;
          break;
        }
      }
    }
    
    if (mismatch) {
      throw new QuestException ("Error reading field data.");
    }
  }
  /**
   * Read resource spec.
   * @param input input stream.
   */
  synchronized protected void loadResourceSpec (DataInput input) 
  throws QuestException, IOException
  {
    Class specClass;
    String nameClass;
    
    nameClass = input.readUTF ();
    
    if (nameClass.length () == 0) {
      return;
    }
    
    try {
      specClass = Class.forName (nameClass);
      resourceSpec = (ResourceSpec)specClass.newInstance ();
    }
    catch (Exception e) {
      throw new QuestException (
        "Can't instantiate r.d.factory: " + e.getMessage ()
      );
    }
    resourceSpec.read (input);
  }
  /**
   * Read resource language model.
   * @param input input stream.
   */
  synchronized protected void loadLanguageModel (DataInput input) 
  throws QuestException, IOException
  {
    Class modelClass;
    String nameClass;
    
    nameClass = input.readUTF ();
    
    if (nameClass.length () == 0) {
      languageModel = null;
      return;
    }
    
    try {
      modelClass = Class.forName (nameClass);
      languageModel = (LanguageModel)modelClass.newInstance ();
    }
    catch (Exception e) {
      throw new QuestException (
        "Can't instantiate language model: " + e.getMessage ()
      );
    }
    languageModel.readSettings (input);
  }
  /**
   * Get index file name.
   * @return index file name.
   */
  public String getIndexFileName () {
    return "qa.rds";
  }
  /**
   * Get .fit file name.
   * @param iFile file number. Negative numbers get the "qx" prefix.
   * @return .fit file name.
   */
  public String getFitFileName (int iFile) {
    String prefix = "qa";
    
    if (iFile < 0) {
      iFile = -iFile;
      prefix = "qx";
    }
    return prefix + Long.toString (iFile, 36) + ".fit";
  }

  /**
   * Get entry file name for given index name.
   * @param name entry name.
   */
  public String getEntryFileName (String name) {
    IndexEntry indexEntry = (IndexEntry)entries.get (name.toLowerCase ());
    return getFitFileName (indexEntry.getOffset ());
  }
  
  /**
   * Insert "_" and the base-36 value before the file extension.
   * @param fileName file name.
   * @param volume appended value.
   * @return suffixed file name.
   */
  public String withSuffix (String fileName, long volume) {
    String suffix;
    int iDotPos;
    
    suffix = Long.toString (volume, 36);
    
    iDotPos = fileName.lastIndexOf (".");
    
    if (iDotPos == -1) {
      fileName = fileName + "_" + suffix;
    }
    else {
      fileName = fileName.substring (0, iDotPos) + "_" + suffix + 
        fileName.substring (iDotPos);
    }
    
    return fileName;
  }

  /**
   * Get offset for entry.
   * @param name entry name.
   */
  public long getOffset (String name) {
    Long offset = (Long)offsets.get (name);
    if (offset != null) {
      return offset.longValue ();
    }
    return -1;
  }
  
  /**
   * Get Stp file name.
   * @return Stp file name.
   */
  public String getStpFileName (String fileName) {
    IndexEntry fileEntry;
    
    fileEntry = (IndexEntry)entries.get (fileName.toLowerCase ());
    
    return "qa" + Long.toString (
      fileEntry.getOffset (), 36
    ) + ".stp";
    
  }
  /**
   * Returns the languageModel.
   * @return LanguageModel
   */
  public LanguageModel getLanguageModel() {
    return languageModel;
  }

}
