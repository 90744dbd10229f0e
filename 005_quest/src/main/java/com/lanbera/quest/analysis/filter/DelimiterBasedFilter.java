package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.Token;
import com.lanbera.quest.TokenStream;

import java.util.StringTokenizer;

/**
 * Decomposes a token into several subtokens,
 * using specified set of delimiters.
 */
public class DelimiterBasedFilter extends DecomposerFilter {

	String delimiters;
	boolean skipDelimiters;

	public DelimiterBasedFilter(TokenStream input,
		String delimiters,
		boolean keepDelimiters) {
		super(input);
		this.delimiters = delimiters;
		this.skipDelimiters = !keepDelimiters;
	}


  protected void decompose(Token token) {
  	// Delimiters are returned as tokens so that their length can be added to the running offset.
  	StringTokenizer st = new StringTokenizer(token.getText(), delimiters, true);
  	int index = token.getStart();
  	// With no delimiter in the text, or text that is a single delimiter, the original token passes
  	// through even when delimiters are skipped.
  	if (st.countTokens() == 1)
			emit(token);
  	else {
  	 while (st.hasMoreTokens()) {
  	   String s = st.nextToken();
  	   int len = s.length();
  	   if (skipDelimiters && len == 1 && delimiters.indexOf(s) != -1) {
  	     // skipped delimiters still take up space in the text
  	     index += len;
  	     continue;
  	   }
  	   // The end offset is start plus length, and index advances to it. For example "a,b" at 5
  	   // with skipping gives "a" 5-6 and "b" 7-8.
  	   emit(createToken(s, index, index += len));
  	 }
  	}
	}
}
