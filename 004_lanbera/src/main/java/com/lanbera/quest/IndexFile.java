package com.lanbera.quest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The index file: fields with their term directories, document count, file sizes, sampled
 * document offsets and properties. The indexer writes it as version 0 (raw index, in WorkingDir)
 * and the optimizer as version 2 (final index, in OutputDir). The data files beside it are
 * named here: "qa.rds" for the documents, "qa" + the field number in base 36 + ".fit" for each
 * field, and "_" + the part number in base 36 before the extension for the parts of a split
 * file ("qa1_1.fit", "qa_2.rds").
 */
public class IndexFile
{
	public static final int MAGIC = 0x51494458 ;

	protected String name ;
	protected long version = 0 ;
	protected long timestamp = 0 ;
	protected long documentCount = 0 ;
	protected long chunkSize = -1 ;
	protected long usageLimit = 0 ;
	protected boolean removeAccents = false ;
	protected Vector fieldList = new Vector () ;
	protected Hashtable fieldsByName = new Hashtable () ;
	protected Vector fileNames = new Vector () ;
	protected Hashtable fileSizes = new Hashtable () ;
	protected int offsetFrequency = 1 ;
	protected long[] documentOffsets = new long [0] ;
	protected Properties properties = new Properties () ;

	public IndexFile ()
	{
	}

	/**
	 * @param name file name of this index
	 */
	public IndexFile (String name)
	{
		this.name = name ;
	}

	public String getName ()
	{
		return this.name ;
	}

	/**
	 * Fields (FieldEntry) in the order they were added.
	 */
	public Enumeration fields ()
	{
		return fieldList.elements () ;
	}

	public int getFieldCount ()
	{
		return fieldList.size () ;
	}

	public FieldEntry getField (String fieldName)
	{
		return (FieldEntry) fieldsByName.get (fieldName) ;
	}

	public FieldEntry addField (String fieldName, int id, int options)
	{
		FieldEntry entry = new FieldEntry (fieldName, id, options) ;
		fieldList.addElement (entry) ;
		fieldsByName.put (fieldName, entry) ;
		return entry ;
	}

	/**
	 * Adds the field of a raw field file under the given number; the file records its word tree
	 * roots in the new field's term directory.
	 */
	public void setFieldFile (FieldFile file, int id)
	{
		FieldEntry entry = addField (file.getName (), id, file.getOptions ()) ;
		file.setIndex (entry.getIndex ()) ;
	}

	public String getFieldFileName (int id)
	{
		return "qa" + Long.toString (id, 36) + ".fit" ;
	}

	/**
	 * File name of the named field, or null when there is no such field.
	 */
	public String getFieldFileName (String fieldName)
	{
		FieldEntry entry = getField (fieldName) ;
		if (entry == null)
		{
			return null ;
		}
		return getFieldFileName (entry.getId ()) ;
	}

	public String getDocumentFileName ()
	{
		return "qa.rds" ;
	}

	/**
	 * Name of part number part (from 1) of a split file.
	 */
	public String getPartFileName (String fileName, int part)
	{
		String suffix = "_" + Long.toString (part, 36) ;
		int dot = fileName.lastIndexOf ('.') ;
		if (dot == -1)
		{
			return fileName + suffix ;
		}
		return fileName.substring (0, dot) + suffix + fileName.substring (dot) ;
	}

	/**
	 * Records the whole size of a data file before it is split.
	 */
	public void addFileSize (String fileName, long size)
	{
		if (!fileSizes.containsKey (fileName))
		{
			fileNames.addElement (fileName) ;
		}
		fileSizes.put (fileName, new Long (size)) ;
	}

	/**
	 * Whole size of a data file, or -1 when none was recorded.
	 */
	public long getFileSize (String fileName)
	{
		Long size = (Long) fileSizes.get (fileName) ;
		return (size == null) ? -1 : size.longValue () ;
	}

	/**
	 * Offsets (Long) in the document file of documents 1, 1+frequency, 1+2*frequency...
	 */
	public void setDocumentOffsets (int frequency, Vector offsets)
	{
		offsetFrequency = frequency ;
		documentOffsets = new long [offsets.size ()] ;
		for (int i = 0; i < documentOffsets.length; i++)
		{
			documentOffsets [i] = ((Long) offsets.elementAt (i)).longValue () ;
		}
	}

	public int getDocumentOffsetFrequency ()
	{
		return offsetFrequency ;
	}

	public long[] getDocumentOffsets ()
	{
		return documentOffsets ;
	}

	public String getProperty (String key)
	{
		return properties.getProperty (key) ;
	}

	/**
	 * A null value removes the property.
	 */
	public void setProperty (String key, String value)
	{
		if (value == null)
		{
			properties.remove (key) ;
		}
		else
		{
			properties.put (key, value) ;
		}
	}

	public long getDocumentCount ()
	{
		return documentCount ;
	}

	public void setDocumentCount (long count)
	{
		documentCount = count ;
	}

	/**
	 * Maximum size in bytes of a part of a split file, or -1 when files are not split.
	 */
	public long getChunkSize ()
	{
		return chunkSize ;
	}

	public void setChunkSize (long size)
	{
		chunkSize = size ;
	}

	public long getTimestamp ()
	{
		return timestamp ;
	}

	public void setTimestamp (long time)
	{
		timestamp = time ;
	}

	/**
	 * Expiry time of the index (ms since 1970), 0 for none.
	 */
	public long getUsageLimit ()
	{
		return usageLimit ;
	}

	public void setUsageLimit (long limit)
	{
		usageLimit = limit ;
	}

	/**
	 * 0 for a raw index, 2 for an optimized one.
	 */
	public long getVersion ()
	{
		return version ;
	}

	public void setVersion (long version)
	{
		this.version = version ;
	}

	public boolean getRemoveAccents ()
	{
		return removeAccents ;
	}

	public void setRemoveAccents (boolean remove)
	{
		removeAccents = remove ;
	}

	public void save (DataOutputStream out) throws IOException
	{
		out.writeInt (MAGIC) ;
		out.writeLong (version) ;
		out.writeLong (timestamp) ;
		out.writeLong (documentCount) ;
		out.writeLong (chunkSize) ;
		out.writeLong (usageLimit) ;
		out.writeBoolean (removeAccents) ;
		out.writeInt (fieldList.size ()) ;
		for (int i = 0; i < fieldList.size (); i++)
		{
			FieldEntry entry = (FieldEntry) fieldList.elementAt (i) ;
			out.writeUTF (entry.getName ()) ;
			out.writeInt (entry.getId ()) ;
			out.writeInt (entry.getOptions ()) ;
			entry.getIndex ().write (out) ;
		}
		out.writeInt (fileNames.size ()) ;
		for (int i = 0; i < fileNames.size (); i++)
		{
			String fileName = (String) fileNames.elementAt (i) ;
			out.writeUTF (fileName) ;
			out.writeLong (getFileSize (fileName)) ;
		}
		out.writeInt (offsetFrequency) ;
		out.writeInt (documentOffsets.length) ;
		for (int i = 0; i < documentOffsets.length; i++)
		{
			out.writeLong (documentOffsets [i]) ;
		}
		out.writeInt (properties.size ()) ;
		for (Enumeration e = properties.keys (); e.hasMoreElements ();)
		{
			String key = (String) e.nextElement () ;
			out.writeUTF (key) ;
			out.writeUTF (properties.getProperty (key)) ;
		}
		out.flush () ;
	}

	public void load (DataInputStream in) throws IOException
	{
		if (in.readInt () != MAGIC)
		{
			throw new IOException ("Not an index file.") ;
		}
		version = in.readLong () ;
		timestamp = in.readLong () ;
		documentCount = in.readLong () ;
		chunkSize = in.readLong () ;
		usageLimit = in.readLong () ;
		removeAccents = in.readBoolean () ;
		fieldList.removeAllElements () ;
		fieldsByName.clear () ;
		int n = in.readInt () ;
		for (int i = 0; i < n; i++)
		{
			String fieldName = in.readUTF () ;
			int id = in.readInt () ;
			FieldEntry entry = addField (fieldName, id, in.readInt ()) ;
			entry.getIndex ().read (in) ;
		}
		fileNames.removeAllElements () ;
		fileSizes.clear () ;
		n = in.readInt () ;
		for (int i = 0; i < n; i++)
		{
			String fileName = in.readUTF () ;
			addFileSize (fileName, in.readLong ()) ;
		}
		offsetFrequency = in.readInt () ;
		documentOffsets = new long [in.readInt ()] ;
		for (int i = 0; i < documentOffsets.length; i++)
		{
			documentOffsets [i] = in.readLong () ;
		}
		properties.clear () ;
		n = in.readInt () ;
		for (int i = 0; i < n; i++)
		{
			String key = in.readUTF () ;
			properties.put (key, in.readUTF ()) ;
		}
	}
}
