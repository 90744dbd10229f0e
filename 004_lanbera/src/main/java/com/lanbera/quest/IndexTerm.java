package com.lanbera.quest;

/**
 * A word of an index field. The field is given by the field file the term is stored in, so only
 * the text is kept.
 */
public class IndexTerm extends Term
{
	public IndexTerm ()
	{
		super (null, "") ;
	}

	public IndexTerm (String text)
	{
		super (null, text) ;
	}

	public String toString ()
	{
		return text ;
	}
}
