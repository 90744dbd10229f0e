/*
 * Builds a parse error whose message is either a plain string or, when built from a token and
 * tables of expected token sequences, assembled on each getMessage call from those tables.
 * getMessage lists every expected sequence through tokenImages, then walks the token chain
 * starting at currentToken.firstChild, and addEscapes makes the token text printable.
 */
package com.lanbera.quest;

public class ParseException extends Exception {

protected boolean specialConstructor;
public ParseNode currentToken;
public int[][] expectedTokenSequences;
public String[] tokenImages;
protected String lineSeparator = System.getProperty("line.separator", "\n");

/**
 * Setting specialConstructor makes getMessage build its text from the tables instead of the empty
 * message passed to super.
 */
public ParseException(ParseNode currentTokenVal,
                      int[][] expectedTokenSequencesVal,
                      String[] tokenImagesVal)
{
  super("");
  specialConstructor = true;
  currentToken = currentTokenVal;
  expectedTokenSequences = expectedTokenSequencesVal;
  tokenImages = tokenImagesVal;
}

public ParseException() {
  specialConstructor = false;
}

public ParseException(String message) {
  super(message);
  specialConstructor = false;
}

public String getMessage() {
  if (!specialConstructor) {
    return super.getMessage();
  }
  String expected = "";
  int maxSize = 0;
  // maxSize ends as the length of the longest expected sequence and bounds how many tokens the
  // encountered part prints; a sequence whose last index is not 0 gets a trailing "...".
  for (int i = 0; i < expectedTokenSequences.length; i++) {
    if (maxSize < expectedTokenSequences[i].length) {
      maxSize = expectedTokenSequences[i].length;
    }
    for (int j = 0; j < expectedTokenSequences[i].length; j++) {
      expected += tokenImages[expectedTokenSequences[i][j]] + " ";
    }
    if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
      expected += "...";
    }
    expected += lineSeparator + "    ";
  }
  String retval = "Encountered \"";
  ParseNode tok = currentToken.firstChild;
  // Follows firstChild links for at most maxSize tokens; a node with startPos 0 prints
  // tokenImages[0] and ends the walk.
  for (int i = 0; i < maxSize; i++) {
    if (i != 0) 
    	retval += " ";
    if (tok.startPos == 0) {
      retval += tokenImages[0];
      break;
    }
    retval += addEscapes(tok.text);
    tok = tok.firstChild;
  }
  retval += "\" at line " + currentToken.firstChild.endPos + ", column " + currentToken.firstChild.depth + "." + lineSeparator;
  if (expectedTokenSequences.length == 1) {
    retval += "Was expecting:" + lineSeparator + "    ";
  } else {
    retval += "Was expecting one of:" + lineSeparator + "    ";
  }
  retval += expected;
  return retval;
}

protected String addEscapes(String str) {
  StringBuffer retval = new StringBuffer();
  char ch;
  for (int i = 0; i < str.length(); i++) {
    switch (str.charAt(i))
    {
       // NUL characters are dropped from the output.
       case 0 :
          continue;
       case '\b':
          retval.append("\\b");
          continue;
       case '\t':
          retval.append("\\t");
          continue;
       case '\n':
          retval.append("\\n");
          continue;
       case '\f':
          retval.append("\\f");
          continue;
       case '\r':
          retval.append("\\r");
          continue;
       case '\"':
          retval.append("\\\"");
          continue;
       case '\'':
          retval.append("\\\'");
          continue;
       case '\\':
          retval.append("\\\\");
          continue;
       default:
          if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
            String s = "0000".concat(Integer.toString(ch, 16));
            retval.append("\\u" + s.substring(s.length() - 4, s.length()));
          } else {
            retval.append(ch);
          }
          continue;
    }
  }
  return retval.toString();
}

}
