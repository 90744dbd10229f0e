package com.lanbera.quest.search;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SearchLogSink stores warning and error messages.
 */
public class SearchLogSink implements QSerializable
{
	/**
	 * Levels are ordered: a higher number is more severe, and filtering compares with "<".
	 */
	public static final int DEBUG = 0; ///< lowest level, least urgent
	public static final int INFO = 1; ///< informational messages
	public static final int WARNING = 2; ///< warning level
	public static final int ERROR = 3; ///< error level
	public static final int FATAL = 4; ///< fatal level
	public static final int LEVEL_5 = 5;
	public static final int LEVEL_6 = 6;

	/**
	 * Messages below this level are dropped.
	 */
	private int minLevel = WARNING; // Log only warning and more severe.
	private Vector messages;

	/**
	 * Reads minLevel then messages; SearchResults reads its own fields after these.
	 */
	public void deserialize(QuestDeserializer in) throws IOException
	{
		this.minLevel = in.readInt();
		this.messages = (Vector)in.readObject();
	}

	public void serialize(QuestSerializer out) throws IOException
	{
		out.writeInt(this.minLevel);
		out.writeObject(this.messages);
	}

	/**
	 * Log messages as warning or more severe.
	 */
	public SearchLogSink()
	{ super(); }

	public void addMessage(SearchLogSink$LogMessage message)
	{
		// Checked here too because messages can be added directly, not only through log.
		if(message.getLevel() < this.minLevel)
			return;
		// The vector is created on the first kept message; until then counts are 0 and
		// enumerations empty.
		if(messages == null)
			messages = new Vector();
		// Equal messages are stored once.
		if(!messages.contains(message))
			messages.addElement(message);
	}

	public void log(int level, String text, Throwable cause)
	{
		// Checked before building the message so filtered calls allocate nothing.
		if(level < this.minLevel)
			return;
		addMessage(new SearchLogSink$LogMessage(level, text, cause));
	}

	public int getMessageCount()
	{
		if(null == messages)
			return 0;
		return messages.size();
	}

	public Enumeration getMessages()
	{
		if(messages == null)
			return new Vector().elements();
		return messages.elements();
	}
} // SearchLogSink
