/*
 * Collects log messages for a search, dropping those below a minimum level (WARNING unless
 * deserialized otherwise) and any equal to one already stored. The message list is created on the
 * first accepted message, and getMessageCount and getMessages treat a missing list as empty.
 * LogMessage carries a level, a text and an optional cause, and its equals and hashCode decide
 * what counts as a duplicate.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SearchLogSink stores warning and error messages.
 */
public class SearchLogSink implements QSerializable
{
	public static final int DEBUG = 0; ///< lowest level, least urgent
	public static final int INFO = 1; ///< informational messages
	public static final int WARNING = 2; ///< warning level
	public static final int ERROR = 3; ///< error level
	public static final int FATAL = 4; ///< fatal level
	public static final int LEVEL_5 = 5;
	public static final int LEVEL_6 = 6;

	/**
	 * Messages with a lower level are ignored; the field is private with no setter here, so only
	 * deserialize changes it.
	 */
	private int minLevel = WARNING; // Log only warning and more severe.
	private Vector messages;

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

	public void addMessage(LogMessage message)
	{
		if(message.getLevel() < this.minLevel)
			return;
		if(messages == null)
			messages = new Vector();
		// Duplicates are judged by LogMessage.equals, so logging the same level, text and cause
		// message twice stores it once.
		if(!messages.contains(message))
			messages.addElement(message);
	}

	public void log(int level, String text, Throwable cause)
	{
		// Filters before building the LogMessage so dropped levels allocate nothing; addMessage
		// repeats the check for messages passed to it directly.
		if(level < this.minLevel)
			return;
		addMessage(new LogMessage(level, text, cause));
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

	/**
	 * Search (query) log message with a level, a text and an optional cause.
	 */
	public static class LogMessage implements QSerializable, Serializable {
		private int level;
		private String text;
		private Throwable cause;

		public LogMessage(int level, String text, Throwable cause) {
			super();
			this.level = level;
			this.text = text;
			this.cause = cause;
		}

		public LogMessage(int level, String text) {
			this(level, text, null);
		}

		public LogMessage() {
			super();
		}

		public void deserialize(QuestDeserializer in) throws IOException {
			this.level = in.readInt();
			this.text = (String) in.readObject();
			this.cause = (Throwable) in.readObject();
		}

		public void serialize(QuestSerializer out) throws IOException {
			out.writeInt(this.level);
			out.writeObject((Object) this.text);
			out.writeObject(this.cause);
		}

		///

		public String getText() {
			return text;
		}

		public int getLevel() {
			return level;
		}

		public Throwable getCause() {
			return cause;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof LogMessage) {
				LogMessage m = (LogMessage) obj;
				if (level != m.level)
					return false;
				// Texts match when both are null or both are equal; the two checks together cover
				// a null on either side.
				if (text != null) {
					if (!text.equals(m.text))
						return false;
				}
				if (m.text != null) {
					if (!m.text.equals(text))
						return false;
				}
				// Causes are compared only by the hash code of their message text, with a missing
				// cause or message counting as 0, so two different exception types with the same
				// message are treated as equal.
				int causeHashCode =
					cause != null && cause.getMessage() != null
						? cause.getMessage().hashCode()
						: 0;
				int causeHashCode2 =
					m.cause != null && m.cause.getMessage() != null
						? m.cause.getMessage().hashCode()
						: 0;
				if (causeHashCode != causeHashCode2)
					return false;

				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Sums the same three parts that equals compares, so equal messages always hash alike.
			return level
				+ (text != null ? text.hashCode() : 0)
				+ (cause != null && cause.getMessage() != null ? cause.getMessage().hashCode() : 0);
		}
	} // LogMessage
} // SearchLogSink
