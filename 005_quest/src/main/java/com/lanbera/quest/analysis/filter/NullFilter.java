package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.TokenStream;
import com.lanbera.quest.analysis.AbstractTokenFilter;

/**
 * An identity filter which returns token values unchanged.
 * Applying this filter to the token stream has absolutely no effect.
 */
public class NullFilter extends AbstractTokenFilter {

  public NullFilter(TokenStream input) {
		super(input);
  }

  protected String transform(String token) {
    // Returns the same string, so token text is unchanged.
    return token;
  }
}
