/*
 * Wraps one search result: a document id, the stored Document, an integer relevance and a float
 * score. The search code fills it through the protected constructor, or deserialize fills it after
 * the no-argument constructor. Field lookups go through getValue, which first resolves display
 * pseudo-names and result metrics and otherwise returns the first value of the named document
 * field. expandTemplate replaces each ${...} macro with a getValue result, so template names
 * resolve exactly like direct lookups.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.Document;
import com.lanbera.quest.DocField;
import com.lanbera.quest.FieldNames;
import com.lanbera.quest.QSerializable;
import com.lanbera.quest.Quest;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A single search result item. It holds a document with one or
 * more fields (attributes) with values.
 */
public class Hit implements QSerializable, Serializable
{
	protected int docId;
	protected Document document;
	protected int relevance;
	protected float score;

	protected Hit(
		int id,
		Document d,
		float score,
		int relevance)
	{
		this.docId = id;
		this.document = d;
		this.score = score;
		this.relevance = relevance;
	}

	// QSerializable interface implementation.

	public Hit()
	{
	}

	/**
	 * Reads the fields in exactly the order serialize writes them: id, document, relevance, score.
	 */
	public void deserialize(QuestDeserializer in) throws IOException
	{
		this.docId = in.readInt();
		this.document = (Document)in.readObject();
		this.relevance = in.readInt();
		this.score = in.readFloat();
	}

	public void serialize(QuestSerializer out) throws IOException
	{
		out.writeInt(this.docId);
		out.writeObject(this.document);
		out.writeInt(this.relevance);
		out.writeFloat(this.score);
	}

	//

	public Enumeration getFieldNames()
	{
		Vector v = new Vector();

		// Collects distinct field names in first-seen order, so a field stored with several values
		// adds its name only once.
		for(Enumeration e = this.document.getFields(); e.hasMoreElements(); )
		{
			DocField f = (DocField)e.nextElement();
			if(!v.contains(f.getName()))
				v.add(f.getName());
		}

		return v.elements();
	}

	public int getRelevance()
	{ return this.relevance; }

	public int getId()
	{ return this.docId; }

	/**
	 * The building block for template language.
	 */
	public String getValue(String name)
	{
		// Pseudo-names are checked before document fields, so a document field whose name equals
		// one of these constants is never reached through this method.
		if(Quest.DISPLAY_NAME.equals(name))
			return this.getDisplayName();
		else if(Quest.DISPLAY_TITLE.equals(name))
		{
			String s = this.getValue(Quest.TITLE);
			if(s != null)
				return s;
			return this.getDisplayName();
		}
		else if(Quest.DISPLAY_SUMMARY.equals(name))
		{
			String s = this.getValue(Quest.SUMMARY);
			if(s != null)
				return s;
			// With neither a summary nor a text field, the summary resolves to an empty string
			// rather than null.
			return this.getValueOrDefault(FieldNames.TEXT, "");
		}
		else if(Quest.RELEVANCE.equals(name))
			return String.valueOf(this.getRelevance());
		else if(Quest.SCORE.equals(name))
			return String.valueOf(this.score);

		// Only the first of several values is returned; no values, or a missing document, give
		// null.
		String[] values = this.getValues(name);
		if(values != null && values.length != 0)
			return values[0];
		return null;
	}

	public String getValueOrDefault(String name, String defaultValue)
	{
		String v = getValue(name);
		if(null == v)
			return defaultValue;
		return v;
	}

	public String[] getValues(String name)
	{
		if(this.document == null)
			return null;
		return this.document.getValues(name);
	}

	/**
	 * Returns id as string.
	 */
	public String getIdString()
	{
		return new Integer(docId).toString();
	}

	/**
	 * Returns name, or if not found, description.
	 */
	public String getDisplayName()
	{
		String name = getName();
		if(name != null && name.length() > 0)
			return name;
		return getDescription();
	}

	public String getName()
	{
		return this.getValue(FieldNames.NAME);
	}

	public String getDescription()
	{
		return this.getValue(Quest.DESCRIPTION);
	}

	public String getLink()
	{
		return this.getValue(Quest.LINK);
	}

	public String expandTemplate(String template)
	{
		// Has nothing to do?
		if(template == null)
			return "";
		if(template.length() == 0)
			return "";

		StringBuffer result = new StringBuffer();
		String macroBody, macroName;

		while(template.length() != 0)
		{
			int start = template.indexOf("${");
			if(start == -1)
			{
				result.append(template);
				break;
			}
			result.append(template.substring(0, start));

			// skip past the "${".
			macroBody = template.substring(start + 2);

			// Text before an unclosed "${" has already been appended and everything from the "${"
			// on is dropped, e.g. "A${b" expands to "A".
			int end = macroBody.indexOf("}");
			// If no close "}", treat as the end.
			if(end == -1)
				break;
			macroName = macroBody.substring(0, end);
			String macroValue;

			// Alternatives separated by '|' are tried left to right and the first non-empty value
			// wins; if none has one the macro expands to nothing, e.g. with a resolving to "" and
			// b to "x", ${a|b} gives "x".
			if(macroName.indexOf('|') != -1)
			{
				StringTokenizer st = new StringTokenizer(macroName, "|", false);
				while(st.hasMoreTokens())
				{
					macroValue = getValue(st.nextToken());
					if(macroValue != null && macroValue.length() > 0)
					{
						// Done.
						result.append(macroValue);
						break;
					}
				}
			}
			else
			{
				macroValue = getValue(macroName);
				if(macroValue != null)
					result.append(macroValue);
			}

			// Continues with the text after the closing brace, so "A${x}B" with x resolving to "1"
			// yields "A1B" over two passes of the loop.
			template = macroBody.substring(end + 1);
		}

		return result.toString();
	}
} // Hit
