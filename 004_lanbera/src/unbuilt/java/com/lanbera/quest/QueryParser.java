/*
 * Recursive-descent parser that reads tokens from a character stream and passes tags, text, words,
 * spaces and word breaks to an HtmlIndexHandler. All parser state is static, so one constructor
 * call sets up the stream, the token source and the lookahead, and later input goes through reinit
 * or reinitStream. parseQuery loops over top-level tokens and hands off to parseTerms, parseList
 * and parseModifiers. These share consume, the one-token lookahead jj_ntk and the jj_la1 record
 * that buildParseException reads. setActions must run before parseQuery, because every branch
 * calls the handler.
 */
package com.lanbera.quest;

import java.io.InputStream;
import java.util.Vector;

public class QueryParser implements ParserConstants {


   static HtmlIndexHandler actions;

   /**
    * Parses standard input once against a fresh handler and exits with status 0; a ParseException
    * escapes instead.
    */
   public static void main( String args [] ) throws ParseException {
      new QueryParser( System.in );
      setActions( new HtmlIndexHandler() );
      parseQuery();
	  System.exit( 0 );
   }   
   
   protected static void setActions( HtmlIndexHandler m ) { actions = m; }
   

  public static final void parseQuery() throws ParseException {
          label_1:
          while (true) {
            // Kinds 1, 2, 3, 4, 7, 8 and 10 continue the loop. Any other kind ends it and records
            // choice point 0 at the current generation for error reporting; the closing consume(0)
            // then requires kind 0.
            switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
              ;
              break;
            default:
              jj_la1[0] = jj_gen;
              break label_1;
            }
            switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
            case 1:
              // The tag, list and modifier branches each end with flushWords, so such a group
              // always breaks the current word.
              HtmlTag tempTag = parseTerms();
              actions.handleTag( tempTag );
              actions.flushWords();							// something non-word happenned
              break;
            case 2:
              parseList();
              actions.flushWords();
              break;
            case 3:
              parseModifiers();
              actions.flushWords();
              break;
            case 10:
              ParseNode titleTxtNd = consume(10);
              actions.appendTitleText( titleTxtNd.text);
              // Title text is always appended, but only a single letter also counts as a word;
              // longer text, or a single non-letter, breaks the word instead.
              if ( titleTxtNd.text.length() == 1)
              {

                //as a minimal check, we assume this will be a word if able
                final char ch = titleTxtNd.text.charAt( 0 );
                if ( Character.isLetter( ch ) ) 
                	actions.appendWord( String.valueOf( ch ) );	
                else 
					actions.flushWords();
              }
              	else
                	actions.flushWords();  
              break;
            case 4:
              ParseNode htmlWordNode = consume(4);
              actions.appendText( htmlWordNode.text );
              // Word tokens go to both text and word and, unlike every other branch, do not flush.
              actions.appendWord( htmlWordNode.text );	
              
             break;
            case 7:
                 ParseNode ent = consume(7);
              	// Drops the first character and an optional trailing ";", e.g. "&#65;" gives "#65"
              	// and then char 65.
              	String ename=ent.text.substring(1);
              	if(	ename.endsWith(";") )
              		ename = ename.substring(0,ename.length()-1);
              	int theChar;
              	
              	// Numeric references are read as decimal, so "#65" gives 65; named references go
              	// to EntityLookup.
              	if ( ename.startsWith( "#" ) )
              		{ theChar = Integer.parseInt( ename.substring( 1 ) );}
              	else
              		{ theChar = EntityLookup.getEntityChar( ename ); }
              	
              	// Only a letter becomes text and a word; any other character just breaks the word.
              	if ( Character.isLetter( theChar ) ) {
              		actions.appendText(  new String( Character.toChars( theChar ) ) );
              		actions.appendWord(  new String( Character.toChars( theChar ) ) );	
              	}
              	 	else 
              	 		actions.flushWords();
               break;   
            case 8:
              consume(8);
              	actions.appendSpace();
                actions.flushWords();
              break;
            default:
              jj_la1[1] = jj_gen;
              // consume(-1) raises the error at the failing position with jj_kind left at -1, so
              // the expected kinds come only from jj_la1.
              consume(-1);
              throw new ParseException();
            }
          }
          consume(0);
	}


  /**
   * Parses one tag: kind 1 gives the tag name, then names, kind-12 markers and operands follow
   * until kind 15. possArgName holds a pending name, and eqed records that a kind-12 token
   * followed it. Trace: name a, 12, value v, name b, 15 gives attribute a=v, then b, still pending
   * at the close, becomes a flag. Trace: a, b, 12, c gives flag a and attribute b=c.
   */
  public static final HtmlTag parseTerms() throws ParseException {
                HtmlTag tag = new HtmlTag();
                ParseNode node;
                String possArgName = null;
                boolean eqed = false;
                
                node = consume(1);
                if ( node != null ) {
                        tag.setTag( node.text );
                }
                
          label_2:
          while (true) {
            switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
            case 11:
            case 12:
            case 13:
            case 14:
              ;
              break;
            default:
              jj_la1[2] = jj_gen;
              break label_2;
            }
            switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
            case 11:
            case 13:
            case 14:
              
              		ParseNode tempNode = parseOperand();
              		String argtoAdd;
              		// An operand with no inner token comes back null and is stored as the empty
              		// string.
              		if ( tempNode != null )
              			argtoAdd = tempNode.text;
              		else
              			argtoAdd = "";
              		if ( possArgName == null ) 
              		{
              			// we have the beginning of a new arg, 
              			// record this possessible name, but keep looking
              			possArgName = argtoAdd;
              			
              			// This break leaves only the switch, so the while loop goes on to the next
              			// token.
              			break;
              		}
              		
              		else if ( eqed ) 
              		{
              			// 		Add the HTML attribute, saving the value.
              			// 		Right now, every value is saved, even if we don't
              			// 		care about it.
              			tag.putAttribute( possArgName, argtoAdd );	
              			
              			// reset state and keep found args
              			possArgName = null;	eqed = false;				
              		}
              		else   // no EQ/empty attribute 
              		{					
              			tag.addFlag( possArgName );	
              			possArgName = argtoAdd;
              		}
              
              
              break;
            case 12:
              consume(12);
              // A kind-12 token with no pending name has no effect beyond clearing eqed.
              if ( possArgName != null )
              {
              	eqed = true;
              }
              else
              {
              	eqed = false;	
              }
              
              break;
            default:
              jj_la1[3] = jj_gen;
              consume(-1);
              throw new ParseException();
            }
          }
          // A name still pending when the tag closes is added as a flag.
          consume(15);
          if ( possArgName != null )
            tag.addFlag( possArgName );
          return tag;
  }


  /**
   * Kind 11 is returned directly. Kinds 13 and 14 open a pair closed by 18 or 20; an optional
   * inner token of kind 17 or 19 becomes the result, or the result is null when that token is
   * absent.
   */
  public static final ParseNode parseOperand() throws ParseException {
        ParseNode node=null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 11:
      return consume(11);
    case 13:
      consume(13);
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 17:
               node = consume(17);
        break;
      default:
        jj_la1[4] = jj_gen;
        ;
      }
      consume(18);
      return node;
    case 14:
      consume(14);
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 19:
               node = consume(19);
        break;
      default:
        jj_la1[5] = jj_gen;
        ;
      }
      consume(20);
      return node;
    default:
      jj_la1[6] = jj_gen;
      consume(-1);
      throw new ParseException();
    }
  }


  /**
   * Consumes a kind-2 opener, then any run of operands and kind-12 tokens, which are discarded, up
   * to kind 15; only the opener is returned, and parseQuery ignores even that.
   */
  public static final ParseNode parseList() throws ParseException {
  		ParseNode list = consume( 2 );
          label_3:
          while (true) {
            switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
            case 11:
            case 12:
            case 13:
            case 14:
              ;
              break;
            default:
              jj_la1[7] = jj_gen;
              break label_3;
            }
            switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
            case 11:
            case 13:
            case 14:
              parseOperand();
              break;
            case 12:
              consume(12);
              break;
            default:
              jj_la1[8] = jj_gen;
              consume(-1);
              throw new ParseException();
            }
          }
          consume(15);
          return list;
  }


  /**
   * At least one of kinds 21, 23 or 24 must follow the kind-3 opener, because the first switch
   * throws otherwise. The loop repeats while those kinds continue and ends on kind 22; all of
   * these tokens are discarded.
   */
  public static final void parseModifiers() throws ParseException {
          consume(3);
          label_4:
          while (true) {
            switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
            case 21:
              consume(21);
              break;
            case 23:
              consume(23);
              break;
            case 24:
              consume(24);
              break;
            default:
              jj_la1[9] = jj_gen;
              consume(-1);
              throw new ParseException();
            }
            switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
            case 21:
            case 23:
            case 24:
              ;
              break;
            default:
              jj_la1[10] = jj_gen;
              break label_4;
            }
          }
          consume(22);
	
	
	}

  /** Generated Token Manager. */
  public static TokenManager token_source;
  static AsciiCharStream jj_input_stream;
  /** Current token. */
  public static ParseNode token;
  /** Next token. */
  public static ParseNode jj_nt;
  /**
   * Cached kind of the token after token, or -1 when it must be read again; every move of token
   * resets it.
   */
  private static int jj_ntk;
  public static void reinit( java.io.InputStream in ) {
  	reinitStream( in );	
  }
  /**
   * Counts consumed tokens. A choice point i that finds no match stores the current count in
   * jj_la1[i], so buildParseException uses only the failures at the error position.
   */
  private static int jj_gen;
  private static final int[] jj_la1 = new int[11];
  /**
   * Each entry is a bit set of the token kinds accepted at the matching choice point, where bit j
   * stands for kind j.
   */
  private static final int[] jj_la1_0 = {0x59e,0x59e,0x7800,0x7800,0x20000,0x80000,0x6800,0x7800,0x7800,0x1a00000,0x1a00000,};
  public QueryParser(java.io.InputStream stream) {
    // The static state allows only one construction; a second one throws Error, so further input
    // must go through reinit.
    if (jj_initialized_once) {
      System.out.println("ERROR: Second call to constructor of static parser.  You must");
      System.out.println("       either use ReInit() or set the JavaCC option STATIC to false");
      System.out.println("       during parser generation.");
      throw new Error();
    }
    jj_initialized_once = true;
    jj_input_stream = new AsciiCharStream(stream, 1, 1);
    token_source = new TokenManager(jj_input_stream);
    token = new ParseNode();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 11; i++) jj_la1[i] = -1;
  }
  public static void reinitStream(java.io.InputStream stream) {
    // Resets the shared stream and token manager in place, which relies on the constructor having
    // created jj_input_stream.
    AsciiCharStream.reInit(stream,1,1);
    TokenManager.reInit(jj_input_stream);
    token = new ParseNode();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 11; i++) jj_la1[i] = -1;
  }
  public QueryParser(TokenManager tm) {
    if (jj_initialized_once) {
      System.out.println("ERROR: Second call to constructor of static parser.  You must");
      System.out.println("       either use ReInit() or set the JavaCC option STATIC to false");
      System.out.println("       during parser generation.");
      throw new Error();
    }
    jj_initialized_once = true;
    token_source = tm;
    token = new ParseNode();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 11; i++) jj_la1[i] = -1;
  }
  public void reinitTokenManager(TokenManager tm) {
    token_source = tm;
    token = new ParseNode();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 11; i++) jj_la1[i] = -1;
  }
  /**
   * Moves to the next token, reusing one already linked through firstChild or reading a new one
   * and linking it, so tokens read by peek are not lost. On a kind mismatch, token is restored,
   * the wanted kind is saved in jj_kind and a ParseException is thrown; on a match, jj_gen grows
   * by one.
   */
  private static final ParseNode consume(int kind) throws ParseException {
    ParseNode oldToken;
    if ((oldToken = token).firstChild != null) token = token.firstChild;
    else token = token.firstChild = TokenManager.nextToken();
    jj_ntk = -1;
    if (token.startPos == kind) {
      jj_gen++;
      return token;
    }
    token = oldToken;
    jj_kind = kind;
    throw buildParseException();
  }
  public static final ParseNode advance() {
    if (token.firstChild != null) token = token.firstChild;
    else token = token.firstChild = TokenManager.nextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }
  /**
   * Returns the token offset places ahead, reading and linking tokens as needed, without moving
   * token; offset 0 returns the current token.
   */
  public static final ParseNode peek(int offset) {
    ParseNode t = token;
    for (int i = 0; i < offset; i++) {
      if (t.firstChild != null) t = t.firstChild;
      else t = t.firstChild = TokenManager.nextToken();
    }
    return t;
  }
  /**
   * Reads the kind of the next token into jj_ntk, reading and linking that token when needed,
   * without moving token.
   */
  private static final int jj_ntk() {
    if ((jj_nt = token.firstChild) == null) {
      jj_ntk = (token.firstChild=TokenManager.nextToken()).startPos;
    } else {
      jj_ntk = jj_nt.startPos;
    }
    return jj_ntk;
  }
  private static Vector jj_expentries = new Vector();
  private static int[] jj_expentry;
  private static int jj_kind = -1;
  /**
   * Gathers the expected kinds: the kind consume wanted, if any, and every kind in jj_la1_0[i] for
   * each choice point i recorded at the current jj_gen. For example, a failure at choice point 6
   * after 5 consumed tokens leaves jj_la1[6] at 5, so that point's set joins the list. Each kind
   * becomes a one-element sequence.
   */
  public static final ParseException buildParseException() {
      jj_expentries.removeAllElements();
      boolean[] la1tokens = new boolean[25];
      for (int i = 0; i < 25; i++) {
        la1tokens[i] = false;
      }
      if (jj_kind >= 0) {
        la1tokens[jj_kind] = true;
        // jj_kind is cleared so a later error does not report this kind again.
        jj_kind = -1;
      }
      for (int i = 0; i < 11; i++) {
        if (jj_la1[i] == jj_gen) {
          for (int j = 0; j < 32; j++) {
            if ((jj_la1_0[i] & (1<<j)) != 0) {
              la1tokens[j] = true;
            }
          }
        }
      }
      for (int i = 0; i < 25; i++) {
        if (la1tokens[i]) {
          jj_expentry = new int[1];
          jj_expentry[0] = i;
          jj_expentries.addElement(jj_expentry);
        }
      }
      int[][] exptokseq = new int[jj_expentries.size()][];
      for (int i = 0; i < jj_expentries.size(); i++) {
        exptokseq[i] = (int[])jj_expentries.elementAt(i);
      }
      return new ParseException(token, exptokseq, tokenImage);
  }
  public static final void resetLookahead() { }
  public static final void resetCounters() { }
  private static boolean jj_initialized_once = false;
}
