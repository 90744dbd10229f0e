/*
 * Turns every '<' and '>' in each token value into a space. Because replace keeps the string
 * length, token offsets still match the text.
 */
package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.TokenStream;
import com.lanbera.quest.analysis.AbstractTokenFilter;

/**
* A filter which replaces &lt; and &gt; characters with spaces.
*/
public class RemoveLtGtFilter extends AbstractTokenFilter {

   public RemoveLtGtFilter(TokenStream input) {
       super(input);
   }

   protected String transform(String token) {
       if (token.indexOf('<') != -1)
           token = token.replace('<', ' ');
       if (token.indexOf('>') != -1)
           token = token.replace('>', ' ');
       return token;
   }
}
