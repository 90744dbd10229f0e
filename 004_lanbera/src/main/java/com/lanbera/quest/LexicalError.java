/*
 * Error thrown for lexical scanning failures, carrying a message and an int errorCode. The
 * detailed constructor builds a readable message from the position, the offending character or end
 * of input, and the text scanned before it. The message text is escaped so control and non-ASCII
 * characters print as Java escapes.
 */
package com.lanbera.quest;

public class LexicalError
extends Error
{
  public String getMessage() {
    return super.getMessage();
  }

  /*
   * Constructors of various flavors follow.
   */

  public LexicalError() {
  }
  public LexicalError(String message, int errorCode ) {
    super(message);
    this.errorCode = errorCode;
  }

  /**
   * The message is built first and passed with errorCode to the two-argument constructor, which
   * stores both.
   */
  public LexicalError(boolean EOFSeen,int lexState, 
                      int errorLine, int errorColumn,
                      String errorAfter, char curChar,
                      int errorCode)
  {
      this(buildLexicalMessage(EOFSeen,lexState, errorLine, errorColumn,
                                          errorAfter, curChar), 
           errorCode);
  }

  int errorCode;

  static final int KIND_LEXICAL = 0;
  static final int KIND_STATIC = 1;
  static final int KIND_STATE = 2;
  static final int KIND_LOOP = 3;

  protected static final String escape(String str)
  {
      StringBuffer retval = new StringBuffer();
      char ch;

      for (int i=0; i<str.length(); i++) {
           
          switch (str.charAt(i))
          {
              case 0 :
                  break;
              case '\b' :
                  retval.append("\\b");
                  break;
              case '\t' :
                  retval.append("\\t");
                  break;
              case '\n' :
                  retval.append("\\n");
                  break;
              case '\f' :
                  retval.append("\\f");
                  break;
              case '\r' :
                  retval.append("\\r");
                  break;
              case '\"' :
                  retval.append("\\\"");
                  break;
              case '\'' :
                  retval.append("\\\'");
                  break;
              case '\\' :
                  retval.append("\\\\");
                  break;
              default :
                  if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e)
                  {
                      String s = "0000" + Integer.toString(ch, 16);
                      retval.append("\\u" + s.substring(s.length() - 4, s.length()));
                  }
                  else
                  {
                      retval.append(ch);
                  }
                  break;
          }
      }
      return retval.toString();
   }

   private static final String buildLexicalMessage(
           boolean EOFSeen,
           int lState, 
           int errorLine,
           int errorColumn, String errorAfter, char curChar)
   {
      return "Lexical error at line " + errorLine + ", column " + 
            errorColumn + ".  Encountered: " + (EOFSeen ?
            "<EOF> "
            : "\"" + escape(String.valueOf(curChar)) + "\" (" + (int)curChar + "), ")
            + "after : \"" + escape(errorAfter) + "\"";
   }
}
