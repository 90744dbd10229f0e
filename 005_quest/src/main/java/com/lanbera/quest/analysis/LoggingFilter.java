package com.lanbera.quest.analysis;

import com.lanbera.quest.i18n.AccentFolder;
import com.lanbera.quest.Token;
import com.lanbera.quest.TokenStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A simple base class for a filter which does token switching
 * and supports Log4j logging.
 *
 */
public abstract class LoggingFilter extends TokenStream {

  /** The content analysis logger */
  private Logger logger;

	/** True if debugging is enabled */
  private boolean debugEnabled;

/**
   * Constructs a logging filter which logs to the content analysis logger.
   */
  public LoggingFilter() {
      logger = Logger.getLogger("com.lanbera.quest.contentAnalysis");
      // The debug flag is read once here, so log level changes made later do not affect an
      // existing filter.
      debugEnabled = logger.isDebugEnabled();
  }

  /** Returns a log4j logger for this object. */
  protected Logger getLogger() {
      return logger;
  }

	/**
   * Helper method which creates a token out of a string.
   * Used to easily create new tokens in a standard way.
   */
  protected Token createToken(String value, int begin, int end) {
      // Classification: a lone "." is END_OF_SENTENCE; any letter or digit makes WORD; only
      // whitespace, or an empty string, gives WHITESPACE; anything else is OTHER. For example
      // "a-b" is WORD, "--" is OTHER, "..." is OTHER.
      String type = TokenTypes.OTHER;
      int length = value.length();
      boolean whitespace = true;
      for (int i = 0; i < length; i++) {
          char c = value.charAt(i);
          // Only a one-character value can be an end of sentence, so "..." does not match.
          if (length == 1 && c == '.') {
          	whitespace = false;
          	type = TokenTypes.END_OF_SENTENCE;
          	break;
          }
          if (!Character.isWhitespace(c)) {
          	whitespace = false;
              if (Character.isLetterOrDigit(c)) {
                  type = TokenTypes.WORD;
                  break;
              }
          }
      }

		if (whitespace)
		 type = TokenTypes.WHITESPACE;

      Token tok = new Token(value, begin, end, type);
      // Checking the flag first skips building the description string when debug logging is off.
      if (debugEnabled)
          logger.debug("New token: " + describeToken(tok) + " by " + getClass().getName());
      return tok;
  }

  /**
   * Logs token change.
   * @param oldToken Token which is being replaced.
   * @param newToken New token to be used instead of the old one.
   */
  protected void logTokenChange(Token oldToken, Token newToken) {
      if (debugEnabled) {
          StringBuffer message = new StringBuffer("Token changed: ");
          message.append(describeToken(oldToken));
          message.append(" -> ");
          message.append(describeToken(newToken));
          message.append(" by ").append(getClass().getName());
          logger.debug(message.toString());
      }
  }

  /**
   * Logs multiple token change, e.g. when decompounding is used.
   * @param token Original token which produced several new tokens.
   * @param newTokens List of new tokens whith should replace it.
   *   If list contains only one token, and it has same address as the specified one,
   *   such change is not logged.
   */
  protected void logTokenDecomposed(Token token, List newTokens) {
      if (debugEnabled) {
          // This is a reference comparison: a single replacement token with equal text but a
          // different instance is still logged.
          if (newTokens.size() == 1 && token == newTokens.get(0)) {
              return;
          }
          StringBuffer message = new StringBuffer("Token decomposed: ");
          message.append(describeToken(token));
          message.append(" -> [ ");
          Iterator iter = newTokens.iterator();
          Token newToken;
          while (iter.hasNext()) {
              newToken = (Token)iter.next();
              message.append(describeToken(newToken));
              message.append("; ");
          }
          message.append("]");
          message.append(" by ").append(getClass().getName());
          logger.debug(message.toString());
      }
  }

  /**
   * Logs passed token.
   * @param token Token which passes through the filter unchanged.
   */
  protected void logPassed(Token token) {
      if (debugEnabled) {
      	logger.debug("PASSED: " + describeToken(token) + " by " + getClass().getName());
      }
  }

  /**
   * Logs rejected token.
   * @param token Token which is rejected by the filter.
   */
  protected void logRejected(Token token) {
      if (debugEnabled) {
      	logger.debug("Rejected token: " + describeToken(token) + " by " + getClass().getName());
      }
  }

  /** Returns a string representation of a token. */
  protected String describeToken(Token tok) {
      // Format: { "text" ("normalized"), type, start-end, weight }, where the normalized part
      // appears only if it differs from the text.
      String norm = AccentFolder.fold(tok.getText());
      StringBuffer tt = new StringBuffer();
      tt.append("{ \"").append(tok.getText()).append("\"");
      if (!norm.equals(tok.getText()))
          tt.append(" (\"").append(norm).append("\")");
      tt.append(", ").append(tok.getType()).append(", ");
      tt.append(tok.getStart()).append("-").append(tok.getEnd());
      tt.append(", ").append(tok.getWeight()).append(" }");
      return tt.toString();
  }

  /**
   * The superclass is closed before the closing message is logged.
   */
  public void close() throws IOException {
      super.close();

      if (debugEnabled) {
          logger.debug("Closed filter: " + this);
      }
  }

}
