/*
 * Collapses whitespace inside each token value through the transform hook of AbstractTokenFilter.
 */
package com.lanbera.quest.analysis.filter;

import com.lanbera.util.TextUtils;
import com.lanbera.quest.TokenStream;
import com.lanbera.quest.analysis.AbstractTokenFilter;

/** A whitespace to space filter. */
public class CompressWhitespaceFilter extends AbstractTokenFilter {

  public CompressWhitespaceFilter(TokenStream input) {
		super(input);
  }

  protected String transform(String token) {
    return TextUtils.collapseWhitespace(token);
  }
}
