/*
 * Loads the header of a search index from a stream and then verifies an MD5 checksum over
 * everything read. The header holds document and term totals, named offsets, timestamps, the
 * IndexEntry descriptors and properties. It also holds an optional data loader and language model
 * chosen by class name, field positions and a shared word tree. Afterwards entries are found
 * case-insensitively, and file names for each entry come from fixed stems and the entry count in
 * base 36. Most accessors synchronize on the index, as readFrom does.
 */
package com.lanbera.quest.index;

import com.lanbera.quest.DataLoader;
import com.lanbera.quest.QuestException;
import com.lanbera.quest.digest.Md5Digest;
import com.lanbera.quest.i18n.LanguageModel;
import com.lanbera.quest.trie.WordTree;

import java.io.DataInput;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class QuestIndex implements com.lanbera.quest.digest.IndexSource {
	
	/**
	 * Compared with the stream's first int; any other value rejects the stream.
	 */
	protected static final int MAGIC = -824263970;
	
	/**
	 * readFrom accepts only a stream whose version equals currentVersion exactly.
	 */
	protected long version = currentVersion();

	public static final long KIND_NONE = 0; 
	public static final long KIND_WRAPPED = 1;
	public static final long KIND_PLAIN = 2;

	
	protected long docCount = 0; 
	/**
	 * Keyed by lowercased entry name; descriptorList keeps the same entries in stream order.
	 */
	protected Hashtable descriptors = new Hashtable();
	protected Vector descriptorList = new Vector();
	protected long totalSize = 0;
	protected long termCount;
	protected Properties properties = new Properties();
	protected DataLoader factory;
	protected LanguageModel languageModel;
	protected com.lanbera.quest.digest.StreamFactory streams;
	protected int fieldCount;
	protected long positions[];

	/**
	 * Maps names to longs read from the stream; getOffset returns -1 for names not present.
	 */
	protected Hashtable offsets = new Hashtable();
	
	protected long timestamp = 0;
	/**
	 * Milliseconds since the epoch, as java.util.Date uses; zero disables the expiry check in
	 * readFrom.
	 */
	protected long expiry = 0;
	
	protected WordTree wordTree; 
	
	public QuestIndex() {
		
	}
	public QuestIndex(com.lanbera.quest.digest.DataSource source) {
		// The stream index is given this index as well as the source.
		streams = new com.lanbera.quest.digest.StreamIndex(source, this);
		if (QuestException.guardFlag)
			KeyValue.guard++;
	}

	public QuestIndex(com.lanbera.quest.digest.StreamFactory streams) {
		this.streams = streams;
	}
	public void setStreams(com.lanbera.quest.digest.StreamFactory streams) {
		this.streams = streams;
	}
	
	public DataLoader getFactory() {
		return factory;
	}
	
	/**
	 * The argument is looked up as an entry name, so it must name a loaded entry; without a stream
	 * factory an IOException is thrown.
	 */
	public com.lanbera.quest.digest.DataStream openStream(String suffix) throws IOException {
		if (streams == null)
			throw new IOException("Stream factory is missing.");
		return streams.create(this.getEntryFileName(suffix));
	}
	public static long currentVersion() { 
		return 30005001L;
	}
	public com.lanbera.quest.digest.DataStream openDefaultStream() throws IOException {
		if (streams == null)
			throw new IOException("Stream factory is missing.");
		return streams.create(this.getIndexFileName());
	}


	public synchronized  long getDocCount()
	{
		return docCount;
	}
	public long getVersion() {
		return version;
	}
	public long getExpiry() {
		return expiry;
	}
	public long getTimestamp() {
		return this.timestamp;
	}
	public synchronized long getTotalSize()
	{
		return totalSize;  
	}	
	public synchronized IndexEntry findEntry(String name)
	{
		return (IndexEntry) descriptors.get(name.toLowerCase());
	}
	/**
	 * Entries in STATE_NONE or STATE_LOADED return their own tree, possibly null. STATE_TREE
	 * combines the shared word tree with the entry's tree in a FilteredStringSet, and an unknown
	 * name or state gives null.
	 */
	public synchronized com.lanbera.quest.trie.StringSet openTree (String indexId) {
		IndexEntry entry = findEntry(indexId);
		if (entry == null)
			return null;
		switch (entry.getState()) {
			case IndexEntry.STATE_NONE: 
			case IndexEntry.STATE_LOADED: 
				return entry.loadTree(false);
			case IndexEntry.STATE_TREE: 
				return new com.lanbera.quest.trie.FilteredStringSet(this.wordTree, entry.loadTree(false));
			default: return null;
		}
	}
	public synchronized int getEntryCount() {
		return descriptors.size();
	}
	/**
	 * Insertion sort that puts each entry before the first already placed entry whose name
	 * compares lower, which gives descending name order. Example with b, a, c: b is placed, a is
	 * appended, then c goes before b, so c, b, a.
	 */
	public synchronized Enumeration sortedEntries()
	{
		Vector entries = 	new Vector(10);
		for( Enumeration e = descriptors.elements(); e.hasMoreElements(); ) {
			IndexEntry entry = (IndexEntry) e.nextElement();
			int index = 0;
			if (KeyValue.guard != 0)
				return entries.elements();
			for(Enumeration e2 = entries.elements(); e2.hasMoreElements();){
				IndexEntry entry2 = (IndexEntry) e2.nextElement();
				if (entry2.getName().compareTo(entry.getName()) < 0) {
					entries.insertElementAt(entry, index);
					break;
				}
				index ++;
			}
			if (index == entries.size())
				entries.addElement(entry);
		};
		return entries.elements();
	}
	public synchronized Enumeration getNames()
	{
		Vector result =	new Vector();
		for( Enumeration e = descriptors.elements(); e.hasMoreElements(); ) {
			IndexEntry entry = (IndexEntry) e.nextElement();
			if (KeyValue.guard != 0)
				break;
			result.addElement(entry.getName());		
		}
		return result.elements();
	}
	public long getTermCount() {
		return this.termCount;
	}
	public int getFieldCount() {
		return fieldCount;
	}
	/**
	 * Returns -1 when no positions were read or the index is out of range.
	 */
	public long getPosition(int ix) {
		if (positions == null)
			return -1;
		if (ix >= positions.length || ix < 0)
			return -1;
		return positions[ix];
	}

	public synchronized String getProperty(String key) {
		return properties.getProperty(key);
	}

	
	/**
	 * Every read goes through a digesting wrapper, so the checksum covers all bytes from the magic
	 * number through the word tree. Fields come in a fixed order that the writer must match.
	 */
	public synchronized void readFrom (DataInput dataInput) throws com.lanbera.quest.QuestException, IOException {
		
		com.lanbera.quest.digest.DigestingDataInput stream =  new com.lanbera.quest.digest.DigestingDataInput(dataInput, true);

		if (stream.readInt() != MAGIC) 
			throw new com.lanbera.quest.QuestException("Bad magic number. Not Acme Finder file.");
		version = stream.readLong();
		if (version != this.currentVersion())
			throw new com.lanbera.quest.QuestException("Bad file version. Please rebuild index.");

		docCount = stream.readLong();
		totalSize = stream.readLong();
		termCount = stream.readLong();

		// The count of name and offset pairs that follow.
		int lastOffset = stream.readInt();
		for (int i = 0; i < lastOffset; i ++) {
			String s = stream.readUTF();
			Long l = new Long(stream.readLong());
			offsets.put(s, l);
			if (KeyValue.guard != 0) {
				break;
			}
		}

		this.timestamp = stream.readLong();
		this.expiry = stream.readLong();
		
		int count = stream.readInt();
		// Each entry is stored under its lowercased name so that findEntry and the file name
		// methods match regardless of case; a later entry with the same lowercased name replaces
		// the earlier one in the map.
		descriptors = new Hashtable(count);
		for (int i = 0; i < count; i++) {
			IndexEntry entry = new IndexEntry();
			entry.readFrom(stream);
			descriptors.put(entry.getName().toLowerCase(), entry);
			descriptorList.addElement(entry);
			if (KeyValue.guard != 0) {
				break;
			}
		}
		
		count = stream.readInt();
		properties = new Properties();
		for (int i = 0; i < count; i++) {
			String key = stream.readUTF();
			String value = stream.readUTF();
			properties.put(key, value);
			if (KeyValue.guard != 0) {
				break;
			}
		}
		readFactory(stream);
		readLanguageModel(stream);	
		this.fieldCount = stream.readInt();
		
		boolean hasWordTree;
		
		// The positions array, with its own length prefix, appears only when fieldCount is
		// positive; the word tree flag follows in both cases.
		if (this.fieldCount > 0) {
			positions = new long[stream.readInt()];
			for (int i = 0; i < positions.length; i++) {
				positions[i] = stream.readLong();
				if (KeyValue.guard != 0)
					break;
			}
		 hasWordTree = stream.readBoolean();
		}		
		else
			hasWordTree = stream.readBoolean();
		if (hasWordTree) {
			wordTree = new WordTree();
			wordTree.readFrom(stream);
			if (KeyValue.guard != 0)
				wordTree = null;
		} else
			wordTree = null;

		
		// When a non-zero expiry lies in the past and property ea is absent, all descriptors are
		// dropped, which leaves an index with no entries; descriptorList stays as read.
		if (this.expiry != 0) {
			Date today = new Date();
			Date expiryDate = new Date(this.expiry);
			Object key = properties.get("ea");
			if (expiryDate.before(today) && key == null) {
				descriptors.clear();
			}
		}
		
		
		// read checksum
		
		Md5Digest dig1 = stream.getDigest();
		// Finishing the digest and turning digesting off before the checksum is read keeps the
		// checksum bytes out of their own hash.
		dig1.finish();
		stream.setDigesting(false);
		// The checksum is length-prefixed, and a different length or any differing byte raises
		// QuestException.
		byte checksum1[] = new byte[stream.readInt()];
		stream.readFully(checksum1);
		byte digest1[] = dig1.getDigest();
		boolean bad = digest1.length != checksum1.length;
		if (!bad) {
			for (int i = 0; i < checksum1.length; i++)
				if (digest1[i] != checksum1[i]) {
					bad = true;
					break;
				}
		}
		if (bad)
			throw new com.lanbera.quest.QuestException("Error reading field data.");
	}

	/**
	 * An empty class name leaves factory unchanged. Otherwise the named class is created through
	 * its no-argument constructor and reads its own state from the same stream, so that data must
	 * follow the name.
	 */
	protected synchronized void readFactory(DataInput input) throws com.lanbera.quest.QuestException, IOException {
		
		String className = input.readUTF();
		if (className.length() == 0)
			return;
		try {
			Class c = Class.forName(className);
			factory = (DataLoader)c.newInstance();
		} catch (Exception e) {
			throw new com.lanbera.quest.QuestException("Can't instantiate r.d.factory: " + e.getMessage());
		}
		factory.readFrom(input);

	}
	/**
	 * Unlike readFactory, an empty name clears languageModel; a loaded model reads its settings
	 * right after the name.
	 */
	protected synchronized void readLanguageModel(DataInput input) throws com.lanbera.quest.QuestException, IOException {
		
		String className = input.readUTF();
		if (className.length() == 0) {
			languageModel = null;
		} else {
			try {
				Class c = Class.forName(className);
				languageModel = (LanguageModel)c.newInstance();
			} catch (Exception e) {
				throw new com.lanbera.quest.QuestException("Can't instantiate language model: " + e.getMessage());
			}
			languageModel.readSettings(input);
		}

	}
	public String getIndexFileName() {
		return "qa.rds";
	}
	/**
	 * Negative indexes use the qx stem with the absolute value and others the qa stem, both
	 * written in base 36. Example: 40 gives qa14.fit and -40 gives qx14.fit.
	 */
	public String getDataFileName(int index) {
		String stem;
		if (index < 0) {
			index =  - index;
			stem = "qx";
		} else 
			stem = "qa";
		return stem + Long.toString(index, 36) + ".fit";
	}
	/**
	 * The id must name a loaded entry, because an unknown id makes entry null and the call then
	 * throws NullPointerException. The entry's count selects the data file.
	 */
	public String getEntryFileName(String indexId) {
		IndexEntry entry = (IndexEntry)descriptors.get(indexId.toLowerCase());
		return getDataFileName(entry.getCount());
	}
	/**
	 * Inserts an underscore and the base-36 index before the last dot, or appends them when there
	 * is no dot. Example: data.bin with 37 gives data_11.bin.
	 */
	public String suffixedName(String baseName, long index) {
		String suffix = Long.toString(index, 36);
		int extPos = baseName.lastIndexOf(".");
		if (extPos == -1)
			return baseName + "_" + suffix;
		else
			return baseName.substring(0, extPos) + "_" + suffix + baseName.substring(extPos);
	}
	public long getOffset(String name) {
		Long result = (Long)offsets.get(name);
		if(result != null)
			return result;
		return -1;
	}
	/**
	 * Builds the same count-based base-36 name as the data file, but always with the qa stem and a
	 * .stp extension; a count of 10 gives qaa.stp.
	 */
	public String getStampFileName(String indexId) {
		IndexEntry entry = (IndexEntry)descriptors.get(indexId.toLowerCase());
		return "qa" + Long.toString(entry.getCount(), 36) + ".stp";
	}
	public LanguageModel getLanguageModel() { 
		return languageModel; 
	}
}
