/*
 * Tracks the mutable state of an index: the next id, the document count, segment and deleted-id
 * lists, a version number and an optimized flag. It is saved in its own runtime data file, apart
 * from IndexSettings. load checks a leading version int of 11 and then reads the object. The
 * modified and checkpoint fields are not part of the serialized form.
 */
package com.lanbera.quest.index;

import com.lanbera.quest.FileStore;
import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RuntimeSettings implements QSerializable
	{
	/**
	 * Starts at 1 for a fresh instance; deserialize replaces it.
	 */
	protected long nextId=1;
	protected long docCount=0;
	protected Vector segments=new Vector();
	protected Vector deletedIds=new Vector();
	protected long version;
	protected boolean optimized=false;
	/**
	 * True for a new instance; load sets it to false because the object then matches the file.
	 */
	protected transient boolean modified=true;
	/**
	 * Held in memory only; serialize and deserialize do not touch it.
	 */
	private transient long checkpoint=0;

	public static RuntimeSettings load(FileStore fileStore) throws IOException
		{
		getLogger().debug("Loading runtime settings.");
		QuestDeserializer in=null;
		if(!fileStore.fileExists("rtdata.jqf"))
			throw new java.io.FileNotFoundException("rtdata.jqf");
		try
			{
			in=new QuestDeserializer(fileStore.openInput("rtdata.jqf"));
			int formatVersion=in.readInt();
			// Hard-coded here and separate from IndexSettings.FORMAT_VERSION; changing one does
			// not change the other.
			if(formatVersion != 11)
				throw new IOException("Bad rt file version " + formatVersion);

			RuntimeSettings rt=(RuntimeSettings)in.readObject();
			rt.modified=false;
			getLogger().debug("Loaded runtime settings for " + fileStore + ": " + rt);
			return rt;
			}
		finally
			{
			// Cleanup goes through the deserializer's reset(), both after a successful read and
			// after a failed one.
			if(in!=null)
				{
				in.reset();
				}
			}
		
		}

	private static Logger getLogger()
		{
		return Logger.getLogger(RuntimeSettings.class);
		}
	public String toString()
		{
		return "{ nextID=" + nextId + ", docs=" + docCount + ", mod=" + modified + " }";
		}

	/**
	 * The read order must match serialize; modified and checkpoint keep whatever values the
	 * instance already had.
	 */
	public void deserialize(QuestDeserializer iBuffer) throws IOException
		{
		nextId=iBuffer.readLong();
		docCount=iBuffer.readLong();
		segments=(Vector)iBuffer.readObject();
		deletedIds=(Vector)iBuffer.readObject();
		version=iBuffer.readLong();
		optimized=iBuffer.readBoolean();
		}

	public void serialize(QuestSerializer oBuffer) throws IOException
		{
		oBuffer.writeLong(nextId);
		oBuffer.writeLong(docCount);
		oBuffer.writeObject(segments);
		oBuffer.writeObject(deletedIds);
		oBuffer.writeLong(version);
		oBuffer.writeBoolean(optimized);
		}
	public long getDocCount()
		{
		return docCount;
		}

	public long getVersion()
		{
		return version;
		}

	public long getCheckpoint()
		{
		return checkpoint;
		}

	public void setCheckpoint(long checkpoint)
		{
		this.checkpoint=checkpoint;
		}


	}
