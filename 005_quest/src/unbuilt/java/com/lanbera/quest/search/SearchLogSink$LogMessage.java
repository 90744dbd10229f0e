package com.lanbera.quest.search;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

import java.io.IOException;
import java.io.Serializable;

/**
 * Search (query) log message with a level, a text and an optional cause.
 */
public class SearchLogSink$LogMessage implements QSerializable, Serializable {
	private int level;
	private String text;
	private Throwable cause;

	public SearchLogSink$LogMessage(int level, String text, Throwable cause) {
		super();
		this.level = level;
		this.text = text;
		this.cause = cause;
	}

	public SearchLogSink$LogMessage(int level, String text) {
		this(level, text, null);
	}

	public SearchLogSink$LogMessage() {
		super();
	}

	/**
	 * Order must match serialize: level, text, cause.
	 */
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
		if (obj instanceof SearchLogSink$LogMessage) {
			SearchLogSink$LogMessage m = (SearchLogSink$LogMessage) obj;
			if (level != m.level)
				return false;
			// Two null texts are equal; a null and a non-null text are not.
			if (text != null) {
				if (!text.equals(m.text))
					return false;
			}
			if (m.text != null) {
				if (!m.text.equals(text))
					return false;
			}
			// Causes are compared only by message: causes of different types with the same
			// message, or both without message, count as equal.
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
		// Uses the same three parts as equals, so equal messages get equal hashes.
		return level
			+ (text != null ? text.hashCode() : 0)
			+ (cause != null && cause.getMessage() != null ? cause.getMessage().hashCode() : 0);
	}
} // LogMessage
