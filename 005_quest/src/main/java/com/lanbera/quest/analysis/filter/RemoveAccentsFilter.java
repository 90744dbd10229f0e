package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.AccentStripper;
import com.lanbera.quest.TokenStream;
import com.lanbera.quest.analysis.AbstractTokenFilter;

/**
 * A filter to remove Diacritical marks from alphanumeric
 * characters. IE characters that have accents, or umlauts added
 * to them.  This filter wraps its input in an AccentStripper
 * which removes those marks.
 */
public class RemoveAccentsFilter extends AbstractTokenFilter {

   public RemoveAccentsFilter(TokenStream input) {
       // Accents are removed by the AccentStripper wrapped around the input; transform adds
       // nothing on top.
       super(new AccentStripper(input));
   }

   protected String transform(String token) {
       return token;     // Has no effect
   }
}
