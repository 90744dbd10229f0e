package com.lanbera.quest;

/**
 * Creates the empty term that a stored term of the given type (Term.getTypeId) is read into.
 * Only text terms are stored, so every type gives an IndexTerm.
 */
public class TermStoreFactory
{
	public static Term createTerm (int typeId)
	{
		return new IndexTerm () ;
	}
}
