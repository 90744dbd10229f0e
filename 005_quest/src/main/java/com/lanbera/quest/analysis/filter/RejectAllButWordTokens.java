package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.Token;
import com.lanbera.quest.TokenStream;
import com.lanbera.quest.analysis.LoggingFilter;
import com.lanbera.quest.analysis.TokenTypes;

import java.io.IOException;

/**
 * Rejects all tokens except word tokens.
 * Weights of the rejected tokens are added to the next word token.
 */
public class RejectAllButWordTokens extends LoggingFilter {

   private TokenStream input;

   /**
    * Each rejected token adds the weight set for its type to the next word. These are the
    * defaults; the setters change them.
    */
   private int whitespaceWeight = 0; // default weight of whitespace
   private int stopWeight = 1; // default weight of stop-terms
   private int sentenceWeight = 10; // default weight of end of sentences
   private int paragraphWeight = 100; // default weight of end of paragraphs
   private int otherWeight = 0; // default weight of other stuff.

   public RejectAllButWordTokens(TokenStream input) {
       super();
       this.input = input;
   }

   public void close() throws IOException {
       super.close();
       input.close();
   }

   /**
    * {@inheritDoc}
    */
   public Token next() throws IOException {
   		// Weight is collected again on every call. If the stream ends before a word, the weight
   		// collected so far is lost.
   		int additionalWeight = 0;
       while(true) {
           Token token = input.next();
           if (token == null)
               return null;

					// Do something different for each type of token.
           String tt = token.getType();
           // Reference comparison, which relies on the interned TokenTypes constants.
           if (tt == TokenTypes.WORD) {
               if (additionalWeight != 0) {
                   // A new token is built instead of changing the input token, so the log can show
                   // both. This happens only when extra weight was collected.
                   Token newToken = new Token(token.getText(),
                           token.getStart(), token.getEnd(), TokenTypes.WORD);
                   // For example "." (10) and a space (0) before "Next" add 10 to the weight of
                   // "Next".
                   newToken.setWeight(token.getWeight() + additionalWeight);
                   logTokenChange(token, newToken);
                   token = newToken;
               }
               logPassed(token);
               return token;
           } else if (tt == TokenTypes.WHITESPACE) {
               additionalWeight += whitespaceWeight;
           } else if (tt == TokenTypes.STOP_TERM) {
               additionalWeight += stopWeight;
           } else if (tt == TokenTypes.END_OF_SENTENCE) {
               additionalWeight += sentenceWeight;
           } else if (tt == TokenTypes.END_OF_PARAGRAPH) {
               additionalWeight += paragraphWeight;
           } else if (tt == TokenTypes.OTHER) {
               additionalWeight += otherWeight;
					} else {
						// A type not listed here passes on its own weight.
						additionalWeight += token.getWeight();
					}
           // Skip...
           logRejected(token);
       }
   }

   /**
    * Setters affect only tokens read after the call.
    */
   public void setEndOfParagraphWeight(int weight) {
       this.paragraphWeight = weight;
   }

   public void setEndOfSentenceWeight(int weight) {
       this.sentenceWeight = weight;
   }

   public void setOtherWeight(int weight) {
       this.otherWeight = weight;
   }

   public void setStopTermWeight(int weight) {
       this.stopWeight = weight;
   }

   public void setWhiteSpaceWeight(int weight) {
       this.whitespaceWeight = weight;
   }
}
