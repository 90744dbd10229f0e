package com.lanbera.quest;

import com.lanbera.quest.analysis.TokenTypes;

/**
 * A token of text: the text, its start and end offsets in the source, its type, the position
 * increment from the token before and a weight.
 */
public class Token
{
	protected String text;
	protected int start;
	protected int end;
	/** A token made without a type is of unknown type, which filters turn into a word. */
	protected String type = TokenTypes.UNKNOWN;
	protected int positionIncrement = 1;
	protected int weight = 1;

	public Token(String text, int start, int end, String type)
	{
		this.text = text;
		this.start = start;
		this.end = end;
		this.type = type;
	}

	public Token(String text, int start, int end)
	{
		this.text = text;
		this.start = start;
		this.end = end;
	}

	public String getText()
	{
		return text;
	}

	public String text()
	{
		return text;
	}

	public String getType()
	{
		return type;
	}

	public String type()
	{
		return type;
	}

	public int getStartOffset()
	{
		return start;
	}

	public int startOffset()
	{
		return start;
	}

	public int getStart()
	{
		return start;
	}

	public int getEndOffset()
	{
		return end;
	}

	public int endOffset()
	{
		return end;
	}

	public int getEnd()
	{
		return end;
	}

	public int getPositionIncrement()
	{
		return positionIncrement;
	}

	public int positionIncrement()
	{
		return positionIncrement;
	}

	public void setPositionIncrement(int positionIncrement)
	{
		this.positionIncrement = positionIncrement;
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}

	public String toString()
	{
		return "(" + text + "," + start + "," + end + "," + type + ")";
	}
}
