package com.lanbera.quest;

/**
 * Names a hit answers to in templates: pseudo-names computed from the fields, and field names.
 */
public interface Quest
{
	public static final String DISPLAY_NAME = "displayName";
	public static final String DISPLAY_TITLE = "displayTitle";
	public static final String DISPLAY_SUMMARY = "displaySummary";
	/** Relevance in percent of the best hit. */
	public static final String RELEVANCE = "%";
	public static final String SCORE = "score";
	public static final String TITLE = FieldNames.TITLE;
	public static final String SUMMARY = "summary";
	public static final String DESCRIPTION = "description";
	/** The collection of the hit; results keep one CollectionResult per collection name. */
	public static final String LINK = FieldKeys.COLLECTION;
}
