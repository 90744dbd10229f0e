package com.lanbera.quest.analysis;

import java.io.IOException;
import java.io.Reader;

/**
 * An utility base class for TokenStream which read data from a single
 * string or reader, and store their contents for later access.
 * Content may be accessed later using {@link #getContent}.
 * 
 *
 */
public abstract class TextSource extends LoggingFilter {

   /** Not-null if input is a single string */
   private String text;

    /**
   * Constructs a text source.
   * The content is read from the given reader.
   */
  public TextSource(Reader reader) {
      // Reading is deferred: the reader is only drained when getContent is first called.
      setReader(reader);
  }

  /**
   * Constructs a text source with content initialized to the given text.
   */
  public TextSource(String text) {
      setText(text);
  }

  /**
   * Changes the source, and initializes the content to the given text.
   */
  protected final void setText(String text) {
  	// Only one source is active at a time; clearing the reader makes getContent return this text.
  	this.text = text;
    this.reader = null;
  }

  /** Returns the source text if the source is a string,
   * or a string with the reader content if the source is a reader. */
  protected final String getContent() throws IOException {
      // Text is checked first, so once a reader has been drained its content is cached and the
      // reader is not read again.
      if (text != null)
          return text;
      else if (reader != null) {
          text = getText(reader);
          return text;
      } else
        throw new IllegalStateException();
  }

  /** Returns a string with the reader's text. */
  public static String getText(Reader reader) throws IOException {
      StringBuffer text = new StringBuffer();
      char[] buf = new char[256];
      int count;
      while ((count = reader.read(buf)) != -1)
          text.append(buf, 0, count);
      // The reader is always closed after reading to the end, so the caller must not use it again.
      reader.close();
      reader = null;
      return text.toString();
  }


  /** Changes the source, and initializes the content to the given reader. */
  protected final void setReader(Reader reader) {
      this.reader = reader;
      this.text = null;
  }

  /** An open reader for the input, or null. */
  private Reader reader;

  /**
   * Releases an unread reader and drops cached text; after this, getContent throws
   * IllegalStateException.
   */
  public void close() throws IOException {
      if (reader != null) {
          reader.close();
          reader = null;
      }
      this.text = null;
      super.close();
  }
}
