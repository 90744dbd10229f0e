package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.TokenStream;
import com.lanbera.quest.analysis.AbstractTokenFilter;

import java.util.Hashtable;

/**
 * For each token it looks up its value in a dictionary,
 * and either allows or rejects the token,
 * depending if it has to match the dictionary or not.
 */
public class DictionaryFilter extends AbstractTokenFilter {

	/**
	 * Never null; setDictionary rejects null.
	 */
	private Hashtable dictionary;
	private boolean allowMatches;

	/**
	* Constructs dictionary filter.
	* @param input Input token stream.
	* @param dictionary Dictionary of terms to match.
	* @param allowMatches True if matches must be allowed,
	*    false if exceptions must be allowed.
	*/
	public DictionaryFilter(TokenStream input, Hashtable dictionary, boolean allowMatches) {
		super(input);
		setDictionary(dictionary);
		setAllowMatches(allowMatches);
	}

 protected String transform(String value) {
 	// Only key presence matters, and the match is on exact token text.
 	boolean allow = (dictionary.get(value) != null);
 	// With allowMatches false, the dictionary works as an exclusion list and matching tokens are
 	// rejected.
 	if (!allowMatches) allow = !allow;
 	if (allow)
   	return value;
   else
   	return null;
 }

  public boolean isAllowMatches() {
		return allowMatches;
	}

	/** Returns dictionary hashtable which contains accepted or rejected terms. */
	public Hashtable getDictionary() {
		return dictionary;
	}

	public void setAllowMatches(boolean allowMatches) {
		this.allowMatches = allowMatches;
	}

	public void setDictionary(Hashtable dictionary) {
		// Rejecting null keeps transform from looking up in a missing table.
		if (dictionary == null)
			throw new IllegalArgumentException();
		this.dictionary = dictionary;
	}

}
