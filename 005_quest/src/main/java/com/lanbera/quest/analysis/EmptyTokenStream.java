package com.lanbera.quest.analysis;

import com.lanbera.quest.Token;
import com.lanbera.quest.TokenStream;

/**
* A Token Stream that is empty. If input data must be discarded,
* this stream will be used to return no tokens at all.
*/
 class EmptyTokenStream extends TokenStream {

     /**
      * Stored by the constructor; next does not use it.
      */
     final TokenStreamFactory factory;

     EmptyTokenStream(TokenStreamFactory factory) {
         super();
         this.factory = factory;
     }

     /**
      * Always null, so the first call already ends the stream.
      */
     public Token next() {
     	return null;
     }

 }
