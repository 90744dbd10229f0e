package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.TokenStream;
import com.lanbera.quest.analysis.AbstractTokenFilter;

/**
 * Removes the dots from tokens which consist of one dot after
 * each letter, e.g. 's.u' -&gt; 'su'.
 * Other tokens, e.g. 'ala.ma.kota', are left unchanged.
 */
public class AcronymFilter extends AbstractTokenFilter {

	public AcronymFilter(TokenStream input) {
		super(input);
	}

	protected String transform(String value) {
		return filter(value);
	}

	/**
	 * An acronym alternates a single character and a dot: "s.u" and "s.u." give "su". Values like
	 * "ab", "a..b" or ".a" are returned unchanged, as are one-character and empty strings.
	 */
	public static String filter(String value) {

		// it can be an acronym
		boolean expectDot = false;
		StringBuffer word = null;
		char firstChar = 0;

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			boolean isDot = (c == '.');

			if (expectDot) {
				if (!isDot)
					return value; // not an acronym
				// The buffer is created only at the first dot, so a value with no dots is returned
				// as the same instance.
				if (word == null) {
					word = new StringBuffer(value.length());
					word.append(firstChar);
				}
			} else {
				// not an acronym
				if (isDot)
					return value;
				if (word != null)
					word.append(c);
				else
					firstChar = c;
			}

			expectDot = !expectDot;
		}

		if (word != null)
			value = word.toString();

		return value;
	}

}
