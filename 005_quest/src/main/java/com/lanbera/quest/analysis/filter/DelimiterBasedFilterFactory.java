/*
 * Builds DelimiterBasedFilter instances, either over a token stream or over a reader wrapped as
 * one whole-text token. init reads the delimiter set from the context's parameters. serialize and
 * deserialize write and read the same two fields in the same order.
 */
package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.TokenStream;
import com.lanbera.quest.analysis.ReaderTokenStream;
import com.lanbera.quest.analysis.TokenStreamContext;
import com.lanbera.quest.analysis.TokenStreamFactory;

import java.io.IOException;
import java.io.Reader;

public class DelimiterBasedFilterFactory extends TokenStreamFactory
	implements QSerializable {

	private boolean initialized = false;
	private String delimiters;

  public DelimiterBasedFilterFactory() {
      super();
  }

  public void init(TokenStreamContext context) {
      super.init(context);

      delimiters = context.getInitParams().getParam("delimiters");
      if (delimiters == null)
          delimiters = "";
      initialized = true;
  }

  public boolean isInitialized() {
      return initialized;
  }

  public TokenStream create(Reader r) {
      // ReaderTokenStream turns the entire reader content into a single UNKNOWN-type token, which
      // the filter then splits.
      return create(new ReaderTokenStream(r));
  }

  public TokenStream create(TokenStream ts) {
      // keepDelimiters is true, so each delimiter character is emitted as its own token instead of
      // being skipped.
      return new DelimiterBasedFilter(ts, delimiters, true);
  }

  public void deserialize(QuestDeserializer deserializer) throws IOException {
      super.deserialize(deserializer);
      this.initialized = deserializer.readBoolean();
      this.delimiters = (String)deserializer.readObject();
  }

  public void serialize(QuestSerializer serializer) throws IOException {
      super.serialize(serializer);
      serializer.writeBoolean(initialized);
      serializer.writeObject(delimiters);
  }

}
