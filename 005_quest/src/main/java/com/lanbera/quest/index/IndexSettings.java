/*
 * Holds the configuration of one index: name, author, properties, analyzer, similarity, predefined
 * fields, the default field rule, limits, locale, option bits, and creation and expiration times.
 * loadSettings reads the settings file from a FileStore, checking a leading format-version int
 * before it deserializes the object. isCurrentVersion checks only that int, and getDigest hashes a
 * subset of the fields with MD5. serialize and deserialize must list the fields in the same order.
 * If the layout changes while FORMAT_VERSION stays the same, old files pass the version check and
 * are misread.
 */
package com.lanbera.quest.index;

import com.lanbera.quest.BadVersionException;
import com.lanbera.quest.FileStore;
import com.lanbera.quest.InputBuffer;
import com.lanbera.quest.MemoryFileStore;
import com.lanbera.quest.StoreOutputBuffer;
import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.analysis.QuestAnalyzer;
import com.lanbera.quest.content.DefaultContentFieldHandlingRule;
import com.lanbera.quest.content.IndexFieldsRegistry;
import com.lanbera.quest.search.QuestSimilarity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Properties;

public class IndexSettings implements QSerializable
	{
	/**
	 * Compared with the int at the start of the settings file; any other value fails loadSettings
	 * with BadVersionException.
	 */
	private static int FORMAT_VERSION=11;

	public final static String DEFAULT_ENCODING_PARAM="default_encoding";
	public final static String MAX_DESC_SIZE="desc_size";
	public static final String INDEX_MESSAGE="index_msg";
	public static final String INDEX_MESSAGE_DEBUG="ctrl_msg";
	/**
	 * Bit flags kept in options, tested with hasOption and changed with setOption.
	 */
	public final static long OPTION_READ_ONLY=0x1;
	public final static long OPTION_FREE_VERSION=0x10;

	

	private long options=0;
	private String name;
	private String author;
	private Properties properties=new Properties();
	private QuestAnalyzer analyzer;
	private QuestSimilarity similarity=new QuestSimilarity();
	private IndexFieldsRegistry predefinedFields;
	private DefaultContentFieldHandlingRule defaultContentFieldHandlingRule;
	/**
	 * Integer.MAX_VALUE by default, so no limit unless it is set.
	 */
	private int maxFieldLength=Integer.MAX_VALUE;
	private boolean useCompoundFile=true;
	private Locale locale=Locale.getDefault();
	/**
	 * Set when the object is built; deserialize overwrites it with the stored value.
	 */
	private long creationTime=System.currentTimeMillis();
	/**
	 * Defaults to 30 days after construction: 86400 s × 30 × 1000 = 2,592,000,000 ms. The long
	 * 1000L keeps the last multiply from overflowing int, whose maximum is 2,147,483,647.
	 */
	private long expirationTime=System.currentTimeMillis()+86400*30*1000L;
	private boolean enableAttachments=false;
	private byte[] digest;

	/**
	 * A missing file throws FileNotFoundException before anything is opened.
	 */
	public static IndexSettings loadSettings(FileStore fileStore) throws IOException
		{
		if(!fileStore.fileExists("settings.jqf"))
			throw new java.io.FileNotFoundException("settings.jqf");
		InputBuffer in=null;
		QuestDeserializer iBuffer=null;
		try
			{
			in=fileStore.openInput("settings.jqf");
			iBuffer=new QuestDeserializer(in);

			// The version is checked before readObject, so a file with another layout is never
			// parsed.
			int formatVersion=iBuffer.readInt();
			if(formatVersion!=FORMAT_VERSION)
				throw new BadVersionException(formatVersion);

			IndexSettings settings=(IndexSettings)iBuffer.readObject();
			return settings;
			}

		finally
			{
			// Once the deserializer wraps the input, cleanup goes through its reset() and the
			// input is not closed directly; in is closed only if the deserializer was never
			// created.
			if(iBuffer!=null)
				{
				iBuffer.reset();
				in=null;
				}
			if(in!=null)in.close();
			}
	}


	/**
	Checks whether the settings file in the specified FileStore
	has the current format version.
	
	@throws FileNotFoundException if there's no settings file.
	*/
	public static boolean isCurrentVersion(FileStore fileStore)
		throws BadVersionException, FileNotFoundException
		{
		// Reads only the leading int; unlike loadSettings, a version mismatch returns false
		// instead of throwing.
		if(!fileStore.fileExists("settings.jqf"))throw new java.io.FileNotFoundException("settings.jqf");
		QuestDeserializer in=null;
		try{
			in=new QuestDeserializer(fileStore.openInput("settings.jqf"));
			int formatVersion=in.readInt();
			if(formatVersion!=FORMAT_VERSION)
				return false;
			return true;
			}
		finally
			{
			if(in!=null)in.reset();
			}
		}


	/**
	 * Seeds INDEX_MESSAGE with a default notice; deserialize replaces the whole Properties object,
	 * so loaded settings hold only what was stored.
	 */
	public IndexSettings()
		{
		properties.put(INDEX_MESSAGE, "Free edition is for personal and non-commercial use only.");
		}


	

	/**
	 * The read order must match serialize field for field.
	 */
	public void deserialize(QuestDeserializer in) throws IOException 
		{
		options=in.readLong();
		creationTime=in.readLong();
		name=(String)in.readObject();
		author=(String)in.readObject();
		properties=(Properties)in.readObject();
		analyzer=(QuestAnalyzer)in.readObject();
		similarity=(QuestSimilarity)in.readObject();
		predefinedFields=(IndexFieldsRegistry)in.readObject();
		defaultContentFieldHandlingRule=(DefaultContentFieldHandlingRule)in.readObject();
		maxFieldLength=in.readInt();
		useCompoundFile=in.readBoolean();
		locale=(Locale)in.readObject();
		expirationTime=in.readLong();
		enableAttachments=in.readBoolean();
		}

	public void serialize(QuestSerializer out) throws IOException 
		{
		out.writeLong(options);
		out.writeLong(creationTime);
		out.writeObject(name);
		out.writeObject(author);
		out.writeObject(properties);
		out.writeObject(analyzer);
		out.writeObject(similarity);
		out.writeObject(predefinedFields);
		out.writeObject(defaultContentFieldHandlingRule);
		out.writeInt(maxFieldLength);
		out.writeBoolean(useCompoundFile);
		out.writeObject(locale);
		out.writeLong(expirationTime);
		out.writeBoolean(enableAttachments);
		}

	/**
	MD5 digest of the options, creation and expiration times, author and name.
	*/
	public byte[] getDigest()
		{
		if(digest!=null)return digest;
		try
			{
			// Writes options, creation time, expiration time, and then author and name when they
			// are non-null, into an in-memory file. It reads those bytes back and returns their
			// 16-byte MD5. Any checked failure is rethrown as a RuntimeException.
			final String storeName="le";
			MemoryFileStore store=new MemoryFileStore();
			StoreOutputBuffer out=store.createOutput(storeName);

			out.writeLong(options);
			out.writeLong(creationTime);
			out.writeLong(expirationTime);
			if(author!=null)out.writeString(author);
			if(name!=null)out.writeString(name);
			out.close();
			byte[] data=new byte[(int)store.fileLength(storeName)];
			InputBuffer in=store.openInput(storeName);
			in.readBytes(data, 0, data.length);
			in.close();
			MessageDigest d=MessageDigest.getInstance("MD5");
			d.update(data);
			return d.digest();
			}
		catch(Exception ex){throw new RuntimeException(ex);}
		}

	public String getAuthor()
		{
		return author;
		}

	public String getName()
		{
		return name;
		}

	public void setAuthor(String author)
		{
		this.author=author;
		}

	public void setName(String name)
		{
		this.name=name;
		}

	/**
	 * Properties is a Hashtable, which rejects null values, so a null value removes the key;
	 * either way the previous value is returned.
	 */
	public Object setProperty(String key, Object value)
		{
		if(value==null)return properties.remove(key);
		return properties.put(key, value);
		}

	public Object getProperty(String key)
		{
		return properties.get(key);
		}

	public QuestAnalyzer getAnalyzer()
		{
		return analyzer;
		}

	public QuestSimilarity getSimilarity()
		{
		return similarity;
		}

	public DefaultContentFieldHandlingRule getDefaultContentFieldHandlingRule()
		{
		return defaultContentFieldHandlingRule;
		}

	public IndexFieldsRegistry getPredefinedFields()
		{
		return predefinedFields;
		}

	public void setDefaultContentFieldHandlingRule(DefaultContentFieldHandlingRule defaultContentFieldHandlingRule)
		{
		this.defaultContentFieldHandlingRule=defaultContentFieldHandlingRule;
		}
	public void setPredefinedFields(IndexFieldsRegistry predefinedFields)
		{
		this.predefinedFields=predefinedFields;
		}
	/**
	 * Initializes the analyzer's defaults before storing it; a null analyzer throws
	 * NullPointerException. deserialize assigns the field directly and skips this step.
	 */
	public void setAnalyzer(QuestAnalyzer analyzer)
		{
		if(!analyzer.isInitialized())analyzer.initializeDefaults();
		this.analyzer=analyzer;
		}

	public void setSimilarity(QuestSimilarity similarity)
		{
		this.similarity=similarity;
		}

	public int getMaxFieldLength()
		{
		return maxFieldLength;
		}

	public void setMaxFieldLength(int maxFieldLength)
		{
		this.maxFieldLength = maxFieldLength;
		}

	public boolean isUseCompoundFile()
		{
		return useCompoundFile;
		}

	public void setUseCompoundFile(boolean v)
		{
		this.useCompoundFile = v;
		}

	public Locale getLocale()
		{
		return locale;
		}

	public void setLocale(Locale locale)
		{
		this.locale=locale;
		}
	public boolean isEnableAttachments()
		{
		return enableAttachments;
		}

	public void setEnableAttachments(boolean enableAttachments)
		{
		this.enableAttachments = enableAttachments;
		}
	public long getCreationTime()
		{
		return creationTime;
		}


	public long getExpirationTime()
		{
		return expirationTime;
		}



	public void setExpirationTime(long expirationTime)
		{
		this.expirationTime = expirationTime;
		}

	/**
	 * True if any bit overlaps: with options 0x1, hasOption(0x11) is true.
	 */
	public boolean hasOption(long option)
		{
		return (options & option)!=0;
		}

	public void setOption(long option, boolean enabled)
		{
		if(enabled)options |= option;
		else if(hasOption(option))
			{
			// Clears the bits by masking: options 0x11 with option 0x10 gives mask 0xFFFFFEF,
			// leaving 0x1.
			options=options & (option ^ 0xfffffff);
			}
		}

	}
