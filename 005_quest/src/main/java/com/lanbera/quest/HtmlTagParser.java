/*
 * Reads the characters of one HTML tag after its opening '<' from a PushbackReader and splits them
 * into words, '=' signs and quoted values. It then fills an HtmlTag with the tag name, name=value
 * parameters and bare attributes. parse drives the reading, flushWord closes each word, and
 * dispatchTag turns the token list into handler calls, while comments and processing instructions
 * are passed to their readers and skipped. Each parse begins with reset, so getHandler and
 * getRawText must be read before the next parse.
 */
package com.lanbera.quest;

import java.io.IOException;
import java.io.PushbackReader;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Parses the content of a single HTML tag and loads it into the handler.
 */
final class HtmlTagParser {
    
    private Logger logger = Logger.getLogger(HtmlTagParser.class);
    
    /**
     * When true, one HtmlTag is cleared and refilled for every tag; otherwise each parse creates a
     * new one.
     */
    protected boolean reuseHandler = false;
    protected HtmlTag handler;
    /** Vector of TagToken */
    protected Vector tokens = new Vector();
    
    private StringBuffer wordBuf = new StringBuffer();
    
    
    protected AttributeValueReader valueReader = new AttributeValueReader();
    protected CommentReader commentReader = new CommentReader();
    protected ProcessingInstructionReader declReader = new ProcessingInstructionReader();
    
    /**
     * When true, malformed tags are logged and parsing goes on; when false, a tag whose first
     * token is not a word is rejected.
     */
    protected boolean strict = false;
    
    protected boolean recordRaw = false;
    /** if recordRaw = true, this will contain the raw text
     * found in an html tag.
     */
    protected StringBuffer rawText;
    
    /**
     * Defaults: a new handler per tag and raw text recorded.
     */
    protected HtmlTagParser() {
        this(false, true);
    }
    
    
    protected HtmlTagParser(boolean reuseHandler, boolean recordRaw) {
        this.reuseHandler = reuseHandler;
        this.recordRaw = recordRaw;
        if (reuseHandler) {
            handler = new HtmlTag();
        }
        if (recordRaw) {
            // The raw text starts with '<', which the caller has already consumed.
            rawText = new StringBuffer("<");
        }
    }
    
    private void reset() {
        if (reuseHandler) {
            handler.clear();
        } else {
            handler = new HtmlTag();
        }
        wordBuf.setLength(0);
        tokens.setSize(0);
        if (rawText != null) {
            // Keeps the leading '<' and drops the rest.
            rawText.setLength(1);
        }
    }
    
    /** parse the input buffer and load the handler.
     * Returns 0 if no tag was read, 1 for a tag, 2 for a comment
     * and 3 for a processing instruction.
     */
    protected int parse(PushbackReader in) throws IOException {
        // Token kinds used here: 0 for a word, 3 for '=', 2 for a quoted value.
        reset();
        
        boolean foundTag = false;
        String prevToken = null;
        
        while (true) {
            int c = in.read();
            // Before any word character, only a letter or one of ! ? / % can start a tag. Anything
            // else is pushed back and 0 is returned, so "< b" is not a tag.
            if (! foundTag && c != -1 && ! Character.isLetter((char)c)
                    && c != '!' && c != '?' && c != '/' && c != '%') {
                in.unread(c);
                break;
            }
            if (recordRaw) {
                rawText.append((char)c);
            }
            switch (c) {
                case '=' :
                    // prevToken is the word closed by this '=', used to decide whether the value
                    // is a URL.
                    prevToken = flushWord();
                    tokens.addElement( new TagToken(this, "=", 3) );
                    break;
                case '\'' :
                case '"' :
                    // A quote counts as a value only right after '='; elsewhere it stays part of
                    // the word.
                    if (tokens.size() > 0 && ((TagToken)tokens.lastElement()).kind == 3) {
                        flushWord();
                        String value = valueReader.readAttributeValue(in, c, rawText, isUrlAttribute(prevToken));
                        tokens.addElement( new TagToken(this, value, 2) );
                        break;
                    }
                    // not a value: keep as tag text
                    wordBuf.append((char)c);
                    break;
                // End of input or '>' ends the tag; it counts as a tag only if dispatchTag accepts
                // the tokens.
                case -1 :
                case '>' :
                    flushWord();
                    if (dispatchTag()) {
                        return 1;
                    } else {
                        return 0;
                    }
                case ' ' :
                default :
                    // isSpaceChar also catches Unicode spaces such as the no-break space that
                    // isWhitespace misses.
                    if (Character.isWhitespace((char)c) || Character.isSpaceChar((char)c)) {
                        flushWord();
                        break;
                    }
                    wordBuf.append((char)c);
                    foundTag = true;
                    // Only the very first word is checked, so "?" or "!--" later in a tag has no
                    // special meaning.
                    if (tokens.size() == 0) {
                        if (wordBuf.length() == 1 && wordBuf.toString().equals("?")) {
                            declReader.skipProcessingInstruction(in, rawText);
                            return 3;
                        } else if (wordBuf.length() == 3 && wordBuf.toString().equals("!--")) {
                            commentReader.skipComment(in, rawText);
                            return 2;
                        }
                    }
            }
        }
        
        return 0;
    }
    
    private String flushWord() {
        if (wordBuf.length() == 0) {
            return null;
        }
        // A word made only of spaces yields no token; null then means no attribute name precedes
        // an '='.
        String word = wordBuf.toString().trim();
        if (word.length() == 0) {
            return null;
        }
        TagToken token = new TagToken(this, word, 0);
        tokens.addElement( token );
        wordBuf.setLength(0);
        return token.text;
    }
    
    /** Parse token list and setup handler
     */
    protected boolean dispatchTag() {
        // A tag with no tokens, such as "<>" , is rejected.
        int len = tokens.size();
        if (len == 0) {
            return false;
        }
        TagToken token0 = (TagToken)tokens.elementAt(0);
        
        // The first word is the tag name, including a leading '/' for closing tags.
        if (token0.kind == 1 || (token0.kind == 0)) {
            handler.setName(token0.text);
        } else {
            if (strict) {
                logger.error("Malformed tag. (" + tokens.toString() + ")");
            } else {
                return false;
            }
        }
        for (int i = 1; i < len; i++) {
            TagToken token = (TagToken)tokens.elementAt(i);
            int kind = token.kind;
            if (kind == 1 || (kind == 0)) {
                // Example: "x= y=z" gives tokens x,=,y,=,z. At x, token i+3 is '=', so x gets an
                // empty value and only the '=' is skipped, then y is read with value z.
                if (i + 2 < len) {
                    // check for param value
                    TagToken t1 = (TagToken)tokens.elementAt(i + 1);
                    if (t1.kind == 3) {
                        TagToken t2 = (TagToken)tokens.elementAt(i + 2);
                        boolean nullValue = false;
                        // if next thing is = then value is empty
                        if (i + 3 < len && ((TagToken)tokens.elementAt(i + 3)).kind == 3) {
                            handler.setParam(token.text, "");
                            nullValue = true;
                            i++; // skip one
                        }
                        if (! nullValue) {
                            handler.setParam(token.text, t2.text);
                            i += 2; // skip two
                        }
                    } else {
                        handler.addAttribute( token.text );
                    }
                } else if (i + 1 < len) {
                    TagToken t1 = (TagToken)tokens.elementAt(i + 1);
                    if (t1.kind == 3) {
                        handler.setParam(token.text, "");
                        i++; // skip one
                    } else {
                        handler.addAttribute( token.text );
                    }
                } else {
                    // A word with no '=' after it is a bare attribute.
                    handler.addAttribute( token.text );
                }
            } else if (kind != 2) {
                if (strict) {
                    logger.error("Bad tag parsing. (" + tokens.toString() + ")");
                }
            }
        }
        return true;
    }
    
    /**
     * Return the tag handler
     */
    protected HtmlTag getHandler() {
        return handler;
    }
    
    /**
     * Case-insensitive match on href and src; null, which comes from an '=' with no word before
     * it, is not a URL attribute.
     */
    protected boolean isUrlAttribute(String name) {
        if (name == null) {
            return false;
        }
        if (name.equalsIgnoreCase("href")) {
            return true;
        }
        if (name.equalsIgnoreCase("src")) {
            return true;
        }
        return false;
    }
    
    /**
     * Null when raw recording is off.
     */
    public String getRawText() {
        if (rawText != null) {
            return rawText.toString();
        }
        return null;
    }
}
