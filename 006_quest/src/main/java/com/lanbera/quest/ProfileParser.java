package com.lanbera.quest;

import java.io.InputStream;
import java.util.Vector;

/**
 * Static parser for HTML input.  Interacts with provided
 * {@link HtmlIndexHandler} during parsing and invokes corresponding callbacks.
 */
public class ProfileParser implements ParserConstants {

  /**
   * The interface to receive event and control callbacks
   */
  static HtmlIndexHandler actions;

  /**
   * Allows to assure that in any given virtual machine at most one
   * instance of static parser is created and that the reInit() or
   * ReInit() method is used instead
   */
  private static boolean initialized = false;

  /**
   * The tokenManager that does actual scanning
   */
  public static HtmlTagLexer tokenManager;

  /**
   * Responsible for buffering input stream
   */
  static AsciiCharStream charStream;

  /**
   * Last consumed token
   */
  public static ParseNode token;

  /**
   * Next token (that is, lookahead) of the current token
   */
  public static ParseNode nextToken;

  /**
   * Indicated the token type (as an integer) of the next token if
   * known, or -1 if not know.
   */
  private static int lookaheadKind;

  /**
   * Number of tokens consumed so far
   */
  private static int tokenCount;

  /**
   * Token count recorded at each choice point, used to build parse errors
   */
  private static final int[] expectedFlags = new int[11];

  /**
   * Bit masks of the token kinds expected at each choice point
   */
  private static final int[] errorMasks = {
      0x59e, 0x59e, 0x7800, 0x7800, 0x20000, 0x80000, 0x6800, 0x7800,
      0x7800, 0xc00000, 0xc00000,
    };
  /**
   * Refilled from scratch by every generateParseError call.
   */
  private static Vector expectedSequences = new Vector();
  private static int[] currentSequence;

  /**
   * Kind that a failed consume was expecting, or -1 when there is none. generateParseError reads
   * it and resets it.
   */
  private static int pendingKind = -1;

  /**
   * Reinitializes the parser with a new input stream
   */
  public static void reset(InputStream in) {
    ProfileParser.reInit(in);
  }

  /**
   * Use this method to set handler that will receive parse event
   * callbacks before any parsing starts
   */
  protected static void setActions(HtmlIndexHandler actions) {
    ProfileParser.actions = actions;
  }

  /**
   * Parses standard input and exits
   */
  public static void runParserDemo(String[] args) throws ParseException {
    ProfileParser parser = new ProfileParser(System.in);
    setActions(new HtmlIndexHandler());
    parser.parseProfile();
    System.exit(0);
  }

  /**
   * Parses the whole input and reports tags, text and words to the handler
   */
  public static final void parseProfile() throws ParseException {
    String headerCache = null;
    boolean headerCompleted = false;
    boolean indexListOpened = false;
    while (true) {
      // The loop ends only when the lookahead is none of the listed kinds. consume(0) then either
      // matches kind 0 or throws, so no other token ends parsing silently.
      switch ((lookaheadKind == -1) ? nextKind() : lookaheadKind) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 7:
        case 8:
        case 10: {
          switch ((lookaheadKind == -1) ? nextKind() : lookaheadKind) {
            case 1: {
              HtmlTag tag = parseTag();
              headerCompleted = true;
              // Words before the tag are flushed first, so the tag's weight or ignore region
              // applies only to the words after it.
              actions.flushWords();
              actions.handleTag(tag);
              break;
            }
            case 2: {
              parseDeclaration();
              headerCompleted = true;
              actions.flushWords();
              break;
            }
            case 3: {
              parseComment();
              headerCompleted = true;
              actions.flushWords();
              break;
            }
            case 4: {
              ParseNode token = consume(4);
              headerCompleted = false;
              actions.appendText(token.text);
              actions.appendWord(token.text);
              break;
            }
            case 7: {
              ParseNode token = consume(7);
              headerCompleted = false;
              // For example, "&amp;" becomes "amp" and "&#65;" becomes "65". Only decimal numbers
              // are parsed after '#'; anything else throws NumberFormatException rather than
              // ParseException.
              String entity = token.text.substring(1);// cut '&'
              if (entity.endsWith(";")) {
                entity = entity.substring(0, entity.length() - 1);
              }
              int chr;
              if (entity.startsWith("#")) {
                chr = Integer.parseInt(entity.substring(1));
              } else {
                chr = EntityLookup.getEntityChar(entity);
              }
              // Only a decoded letter extends the current word. Any other character ends it, so
              // "don&#39;t" yields the words "don" and "t".
              if (Character.isLetter(chr)) {
                actions.appendText(new String(Character.toChars(chr)));
                actions.appendWord(new String(Character.toChars(chr)));
              } else {
                actions.flushWords();
              }
              break;
            }
            case 8: {
              ParseNode token = consume(8);
              headerCompleted = false;
              actions.appendSpace();
              actions.flushWords();
              break;
            }
            case 10: {
              ParseNode token = consume(10);
              headerCompleted = false;
              actions.appendTitleText(token.text);
              // A one-character token joins the word only if it is a letter. A longer token always
              // ends the word.
              if (token.text.length() == 1) {
                char chr = token.text.charAt(0);
                if (Character.isLetter(chr)) {
                  actions.appendWord(String.valueOf(chr));
                } else {
                  actions.flushWords();
                }
              } else {
                actions.flushWords();
              }
              break;
            }
            default: {
              expectedFlags[1] = tokenCount;
              consume(-1);
              throw new ParseException();
            }
          }
          break;
        }
        default: {
          expectedFlags[0] = tokenCount;
          consume(0);
          return;
        }
      }
    }
  }

  /**
   * Parses a tag with its attributes
   */
  public static final HtmlTag parseTag() throws ParseException {
    // Terms alternate between a pending key and a value. "a b" adds a as a valueless attribute and
    // keeps b pending. "a", kind 12, "b" adds a=b. Kind 12 with no pending key is ignored, and an
    // empty enclosed term is stored as "".
    HtmlTag tag = new HtmlTag();
    String currentKey = null;
    boolean sawEquals = false;
    ParseNode nameToken = consume(1);
    if (nameToken != null) {
      tag.setName(nameToken.text);
    }
    while (true) {
      switch ((lookaheadKind == -1) ? nextKind() : lookaheadKind) {
        case 11:
        case 12:
        case 13:
        case 14: {
          switch ((lookaheadKind == -1) ? nextKind() : lookaheadKind) {
            case 11:
            case 13:
            case 14: {
              ParseNode token = parseAttributeText();
              String value = (token != null) ? token.text : "";
              if (currentKey == null) {
                currentKey = value;
              } else {
                if (sawEquals) {
                  tag.addAttribute(currentKey, value);
                  currentKey = null;
                  sawEquals = false;
                } else {
                  tag.addAttribute(currentKey);
                  currentKey = value;
                }
              }
              break;
            }
            case 12: {
              ParseNode token = consume(12);
              if (currentKey != null) {
                sawEquals = true;
              }
              break;
            }
            default: {
              expectedFlags[3] = tokenCount;
              consume(-1);
              throw new ParseException();
            }
          }
          break;
        }
        default: {
          expectedFlags[2] = tokenCount;
          consume(15);
          if (currentKey != null) {
            tag.addAttribute(currentKey);
          }
          return tag;
        }
      }
    }
  }

  /**
   * Parses a single attribute name or value
   */
  public static final ParseNode parseAttributeText() throws ParseException {
    // Kind 11 is a bare term. Kinds 13…18 and 14…20 are enclosed forms whose inner 17 or 19 token
    // is optional, so null means the enclosure was empty.
    ParseNode token = null;
    switch ((lookaheadKind == -1) ? nextKind() : lookaheadKind) {
      case 11: {
        token = consume(11);
        return token;
      }
      case 13: {
        consume(13);
        switch ((lookaheadKind == -1) ? nextKind() : lookaheadKind) {
          case 17: {
            token = consume(17);
            break;
          }
          default: {
            expectedFlags[4] = tokenCount;
            break;
          }
        }
        consume(18);
        // enclosed token, or null if there is none
        return token;
      }
      case 14: {
        consume(14);
        switch ((lookaheadKind == -1) ? nextKind() : lookaheadKind) {
          case 19: {
            token = consume(19);
            break;
          }
          default: {
            expectedFlags[5] = tokenCount;
            break;
          }
        }
        consume(20);
        // enclosed token, or null if there is none
        return token;
      }
      default: {
        expectedFlags[6] = tokenCount;
        consume(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Skips a declaration's attributes and returns its start token
   */
  public static final ParseNode parseDeclaration() throws ParseException {
    // Attributes are parsed only to skip them; nothing is kept except the opening token.
    ParseNode token;
    token = consume(2);
    while (true) {
      switch ((lookaheadKind == -1) ? nextKind() : lookaheadKind) {
        case 11:
        case 12:
        case 13:
        case 14: {
          switch ((lookaheadKind == -1) ? nextKind() : lookaheadKind) {
            case 11:
            case 13:
            case 14: {
              parseAttributeText();
              break;
            }
            case 12: {
              consume(12);
              break;
            }
            default: {
              expectedFlags[8] = tokenCount;
              consume(-1);
              throw new ParseException();
            }
          }
          break;
        }
        default: {
          expectedFlags[7] = tokenCount;
          consume(15);
          return token;
        }
      }
    }
  }

  /**
   * Skips a block made of one or more inner tokens
   */
  public static final void parseComment() throws ParseException {
    // At least one kind-22 or kind-23 token must come before kind 21; an empty block is a parse
    // error.
    ParseNode value;
    consume(3);
    label_1:
    while (true) {
      switch ((lookaheadKind == -1) ? nextKind() : lookaheadKind) {
        case 22: {
          value = consume(22);
          break;
        }
        case 23: {
          value = consume(23);
          break;
        }
        default: {
          expectedFlags[9] = tokenCount;
          consume(-1);
          throw new ParseException();
        }
      }
      switch ((lookaheadKind == -1) ? nextKind() : lookaheadKind) {
        case 22:
        case 23: {
          continue;
        }
        default: {
          expectedFlags[10] = tokenCount;
          break label_1;
        }
      }
    }
    consume(21);
  }

  /**
   * Constructor with InputStream.
   */
  public ProfileParser(java.io.InputStream stream) {
    // All parser state is static, so a second instance would share and corrupt it; reInit must be
    // used instead.
    if (initialized) {
      System.out.println("ERROR: Second call to constructor of static parser.  You must");
      System.out.println("       either use ReInit() or set the JavaCC option STATIC to false");
      System.out.println("       during parser generation.");
      throw new Error();
    }
    initialized = true;
    charStream = new AsciiCharStream(stream, 1, 1);
    tokenManager = new HtmlTagLexer(charStream);
    token = new ParseNode();
    lookaheadKind = -1;
    tokenCount = 0;
    for (int i = 0; i < 11; i++) {
      expectedFlags[i] = -1;
    }
  }

  /**
   * Reinitialize.
   */
  public static void reInit(java.io.InputStream stream) {
    // Uses the charStream created by the InputStream constructor. Clearing the choice-point
    // records keeps stale counts out of later error reports.
    AsciiCharStream.reInit(stream, 1, 1);
    HtmlTagLexer.reInit(charStream);
    token = new ParseNode();
    lookaheadKind = -1;
    tokenCount = 0;
    for (int i = 0; i < 11; i++) {
      expectedFlags[i] = -1;
    }
  }

  /**
   * Constructor with lexer.
   */
  public ProfileParser(HtmlTagLexer tokenManager) {
    if (initialized) {
      System.out.println("ERROR: Second call to constructor of static parser.  You must");
      System.out.println("       either use ReInit() or set the JavaCC option STATIC to false");
      System.out.println("       during parser generation.");
      throw new Error();
    }
    initialized = true;
    ProfileParser.tokenManager = tokenManager;
    token = new ParseNode();
    lookaheadKind = -1;
    tokenCount = 0;
    for (int i = 0; i < 11; i++) {
      expectedFlags[i] = -1;
    }
  }

  /**
   * Reinitialize.
   */
  public void reInit(HtmlTagLexer tokenManager) {
    ProfileParser.tokenManager = tokenManager;
    token = new ParseNode();
    lookaheadKind = -1;
    tokenCount = 0;
    for (int i = 0; i < 11; i++) {
      expectedFlags[i] = -1;
    }
  }

  /**
   * On a mismatch, the position is restored to the previous token before throwing, so a caller can
   * inspect the unconsumed token. tokenCount grows only on a match, and consume(-1) never matches.
   */
  private static final ParseNode consume(int expectedKind) throws ParseException {
    ParseNode previous;
    if ((previous = token).firstChild != null) {
      token = token.firstChild;
    } else {
      token = token.firstChild = HtmlTagLexer.nextToken();
    }
    lookaheadKind = -1;
    if (token.startPos == expectedKind) {
      ++tokenCount;
      return token;
    }
    token = previous;
    pendingKind = expectedKind;
    throw generateParseError();
  }


/**
 * Advances to and returns the next token.
 */
  public static final ParseNode advance() {
    // Takes the next token without checking its kind, but still counts it.
    if (token.firstChild != null) {
      token = token.firstChild;
    } else {
      token = token.firstChild = HtmlTagLexer.nextToken();
    }
    lookaheadKind = -1;
    tokenCount++;
    return token;
  }

  /**
   * Returns the token following the given number of tokens from the
   * current token.
   */
  public static final ParseNode peekToken(int index) {
    // An index of 0 returns the current token. Tokens fetched here are linked into the chain, so a
    // later consume reuses them instead of lexing again.
    ParseNode t = token;
    for (int i = 0; i < index; i++) {
      if (t.firstChild != null) {
        t = t.firstChild;
      } else {
        t = t.firstChild = HtmlTagLexer.nextToken();
      }
    }
    return t;
  }

  /**
   * Caches the kind in lookaheadKind; callers test for -1 first, so repeated switches on the same
   * position do not re-read.
   */
  private static final int nextKind() {
    if ((nextToken = token.firstChild) == null) {
      return (lookaheadKind = (token.firstChild = HtmlTagLexer.nextToken()).startPos);
    } else {
      return (lookaheadKind = nextToken.startPos);
    }
  }

  /**
   * The expected set is the pending kind plus every mask whose choice point was recorded at the
   * current tokenCount. For example, if expectedFlags[4] equals tokenCount, the bits of
   * errorMasks[4] are added. Every mask sets bits only below 24, matching the array size.
   */
  public static final ParseException generateParseError() {
    expectedSequences.removeAllElements();
    boolean[] expectedAccepted = new boolean[24];
    for (int i = 0; i < 24; i++) {
      expectedAccepted[i] = false;
    }
    if (pendingKind >= 0) {
      expectedAccepted[pendingKind] = true;
      pendingKind = -1;
    }
    for (int i = 0; i < 11; i++) {
      if (expectedFlags[i] == tokenCount) {
        for (int j = 0; j < 32; j++) {
          if ((errorMasks[i] & (1 << j)) != 0) {
            expectedAccepted[j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 24; i++) {
      if (expectedAccepted[i]) {
        currentSequence = new int[1];
        currentSequence[0] = i;
        expectedSequences.addElement(currentSequence);
      }
    }
    int[][] exptokseq = new int[expectedSequences.size()][];
    for (int i = 0; i < expectedSequences.size(); i++) {
      exptokseq[i] = (int[]) expectedSequences.elementAt(i);
    }
    return new ParseException(token, exptokseq, ParserConstants.tokenImage);
  }

  public static final void emptyHook1() {
  }

  public static final void emptyHook2() {
  }

}
