package com.lanbera.quest;

import com.lanbera.quest.search.WildcardMatcher;

/**
 * Highlight request contains highlighter specific data.
 * This data will be used to decide which fragments should be highlighted.
 */
public class HighlightRequest {

	private WildcardMatcher[] terms;
	/**
	 * Neither constructor changes this, so it is always PHRASE_HIGHLIGHT. equals still compares
	 * it.
	 */
	private int highlightMode = HighlightRequest.PHRASE_HIGHLIGHT;
	private int slop = 0;
	private int type = TERM_HIGHLIGHT_TYPE;
		
	public static final int PHRASE_HIGHLIGHT = 1;
	
	/**
	 * type tells a single term from a phrase. toString prints any value other than
	 * ENTIRE_PHRASE_HIGHLIGHT as "term".
	 */
	public static final int TERM_HIGHLIGHT_TYPE = 16;
	public static final int ENTIRE_PHRASE_HIGHLIGHT = 17;
	
    /**
     * Creates a descriptor for simple term or phrase.
     */
	public HighlightRequest(WildcardMatcher[] terms, int type, int slop) {
		// The array is stored as given. Later changes by the caller show through, and so do
		// changes made through getTerms.
		this.terms = terms;
		this.type = type;
		this.slop = slop;
	}
	
    /**
     * Creates a descriptor for one term.
     */
	public HighlightRequest(WildcardMatcher term) {
		this.terms = new WildcardMatcher[] { term };
		this.type = TERM_HIGHLIGHT_TYPE;
		this.slop = 0;
	}
	
    /**
     * Returns term count.
     */
    public int getTermCount() {
        return terms.length;
    }

    /**
     * Returns list of terms for this filter.
     */
	public WildcardMatcher[] getTerms() {
		return terms;
	}

    /**
     * @return phrase slop or zero for a single term.
     */
	public int getSlop() {
		return slop;
	}
	
    /**
     * Terms are compared in order, so "a b" and "b a" are different requests.
     * HighlightExtractor.addIfAbsent relies on this for duplicate removal.
     */
    public boolean equals(Object obj) {
    	if (obj instanceof HighlightRequest) {
    		HighlightRequest hr = (HighlightRequest) obj;
    		if (this.type != hr.type) {
    			return false;
    		}
    		if (this.slop != hr.slop) {
    			return false;
    		}
    		if (this.highlightMode != hr.highlightMode) {
    			return false;
    		}
    		if (this.terms.length != hr.terms.length) {
    			return false;
    		}
    		for (int i = 0; i < this.terms.length; i++) {
    			if (!this.terms[i].equals(hr.terms[i])) {
    				return false;
    			}
    		}
    		return true;
    	}
        return false;
    }
    
    public String toString() {
    	StringBuffer buf = new StringBuffer();
    	buf.append("[");
    	buf.append("hl_mode="); buf.append(highlightMode == HighlightRequest.PHRASE_HIGHLIGHT ? "phrase" : "term");
    	buf.append(",");
    	buf.append("type="); buf.append(type == HighlightRequest.ENTIRE_PHRASE_HIGHLIGHT ? "phrase" : "term");
    	buf.append(",");
    	buf.append("slop="); buf.append(this.slop);
    	buf.append(",");
    	buf.append("terms=");
    	for (int i = 0; i < this.terms.length; i++) {
    		if (i > 0) buf.append(',');
    		buf.append(this.terms[i]);
    	}
    	buf.append("]");
    	return buf.toString();
    }

}
