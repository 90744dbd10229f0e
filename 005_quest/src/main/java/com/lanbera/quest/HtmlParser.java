/*
 * Turns an HTML character stream into plain text and handler events. parse reads one character at
 * a time: '<' goes to HtmlTagParser, whose result becomes a tag, text or element event, and '&'
 * goes to EntityReader, with the result landing in the shared TextBuffer. Each newline fires
 * handleText. Tags update ParserState. A meta Content-Type charset, or an unsupported-encoding
 * error with an alternative from the StreamProvider, reopens the stream, clears the buffer and
 * calls startDocument again. Every handler call gets the same TextBuffer and the current
 * ParserState.
 */
package com.lanbera.quest;

import com.lanbera.quest.content.ContentException;
import com.lanbera.quest.content.EncodingMap;
import com.lanbera.quest.content.StreamProvider;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Html parser extracts text from HTML.
 */
public class HtmlParser {

    protected HtmlHandler handler;

    /** Source for streams of content data. */
    protected StreamProvider streamProvider = null;

    /**
     * Wraps the caller's Reader at first and is replaced by reopen.
     */
    protected PushbackReader reader;
    /**
     * In this class only reopen sets it, so it is null until a reopen.
     */
    protected String encoding;
    /**
     * Built with the constructor's allowReopen flag, not the field of the same name, which parse
     * sets.
     */
    private HtmlTagParser tagReader;
    private EntityReader entityReader = new EntityReader();

    /**
     * Accumulates text for the whole document; this class clears it only when the encoding
     * switches.
     */
    private TextBuffer textBuffer   = new TextBuffer();

    protected boolean charsetDeclared = false;  // whether any declaration encoutered
    protected boolean allowReopen     = true;   // stream provider is available and can be used for reopen
    
    /**
     * Replaced by a fresh object on a charset switch, so a handler holding the old object no
     * longer sees updates.
     */
    protected ParserState parserState = new ParserState();
    
    /**
     * Creates a parser.
     * @param handler handler to recieve parsing events.
     */
    public HtmlParser(HtmlHandler handler) {
        this(handler, false);
    }

    /**
     * Creates a parser.
     * @param handler handler to recieve parsing events.
     */
    public HtmlParser(HtmlHandler handler, boolean allowReopen) {
        this.handler = handler;
        tagReader = new HtmlTagParser(allowReopen, true);
    }
    
    // -----------------------------
    // HtmlParser Methods
    // -----------------------------
    
    public void parse(Reader reader) throws ContentException, IOException {
        // Passes false, so reopen and applyMetaCharset return at once and the input stays in one
        // encoding.
        parse(reader, false);
    }
    
    protected void parse(Reader reader, boolean allowReopen) throws ContentException, IOException {        
        this.allowReopen = allowReopen;
        // The pushback capacity of 100 limits how many characters a reader can unread.
        this.reader = new PushbackReader(reader, 100);
        
        try {
            // encoding is null here unless reopen ran earlier.
            handler.startDocument(encoding, null);
            
            int ch;
            while (true) {
                try {
                    ch = this.reader.read();
                    switch (ch) {
                        case -1:
                            this.reader.close();
                            this.handler.endDocument(textBuffer, parserState);
                            return;
        
                        case '<':
                            // Return values other than 0 to 3 produce no event and add nothing to
                            // the buffer.
                            switch (tagReader.parse(this.reader)) {
                                case 1: // tag
                                    handleTag(tagReader);
                                    break;
                                case 0: // text only
                                    textBuffer.appendText(tagReader.getRawText());
                                    break;
                                case 2: // starting comment
                                        handler.startElement(tagReader.getRawText(), textBuffer, parserState);
                                        break;
                                case 3: // ending comment
                                        handler.endElement(tagReader.getRawText(), textBuffer, parserState);
                                        break;
                            }
                            break;
                        case '&': {
                            // Known references go through appendEntity so TextBuffer can map text
                            // offsets back to the longer source. Unknown ones are copied verbatim,
                            // which keeps text and source equal in length.
                            int refChar = entityReader.readReference(this.reader);
                            String refText = entityReader.getReferenceText();
                            if (refChar >= 0) {
                                textBuffer.appendEntity(refChar, refText);
                            } else {
                                textBuffer.appendText(refText);
                            }
                            break;
                        }
                        case 10: // new line
                            textBuffer.appendChar((char) ch);
                            // The newline is appended first, so the handler sees each line with
                            // its terminator; the buffer is not cleared here.
                            handler.handleText(textBuffer, parserState);
                            break;
                        default:
                            textBuffer.appendChar((char) ch);
                            break;
                    }
                } catch (IOException e) {
                    // Check if this is encoding detection problem
                    if (!EncodingMap.isUnsupportedEncoding(e)) {
                        throw e;
                    }

                    // Stop if no alternative encoding is available
                    String alternativeEncoding = null;
                    if (streamProvider != null) {
                        alternativeEncoding = streamProvider.getAlternativeEncoding();
                    }
                    if (alternativeEncoding == null) {
                        throw e;
                    }

                    // Reparse with the alternative encoding
                    this.reopen(alternativeEncoding);
                    // Text gathered in the old encoding is dropped and the handler starts over,
                    // while the loop continues on the new reader.
                    this.textBuffer.clear();
                    this.handler.startDocument(alternativeEncoding, null);
                }
            }
        } finally {
        	// this.reader is the current reader, so after a reopen the new one is the reader
        	// closed here.
        	this.reader.close();
        }
    }

    /**
     * Handles HTML tag specified in tag reader.
     */
    protected void handleTag (HtmlTagParser tagReader) throws ContentException, IOException {

        // setName stores names lowercased, so the comparisons below match any case in the source.
        HtmlTag tag = tagReader.getHandler();
        String tagName = tag.getName();
        
        // Checked only until a charset has been declared.
        if (!charsetDeclared && tagName.equals("meta")) {
            String header = tag.getParam("http-equiv");
            if (header != null && header.equalsIgnoreCase("Content-Type")) {
                String content = tag.getParam("content");
                content = content == null ? "" : content.toLowerCase();
                int charsetIdx = content.indexOf("charset=");
                if (charsetIdx != -1) {
                    // Example: content "text/html; charset=utf-8" finds "charset=" at 11, and
                    // substring(19) gives "utf-8"; everything after it is taken.
                    String charset = content.substring(charsetIdx + 8);
                    if (charset.length() > 0) {
                        applyMetaCharset(charset);
                    }
                }
            }
        }

        // Separators are added before handler.handleTag, so the handler already sees them. Closing
        // forms such as "/div" add nothing.
        if (tagName.equals("br")) {
            textBuffer.appendChar('\n');
        } 
        else if (tagName.equals("div")) {
            textBuffer.appendChar('\n');
        }
        else if (tagName.equals("center")) {
            textBuffer.appendChar('\n');
        }
        else if (tagName.equals("tr")) {
            textBuffer.appendChar('\n');
        } else if (tagName.equals("td")) {
            textBuffer.appendChar('\t');
        } else if (tagName.equals("ul")) {
            textBuffer.appendChar('\n');
        } else if (tagName.equals("li")) {
            textBuffer.appendChar('\n');
        }

        handler.handleTag(tag, tagReader.getRawText(), textBuffer, parserState);

        // handle special elements
        if (tagName.equals("a")) {
            parserState.setInAnchor(true);
        } else if (tagName.equals("/a")) {
            parserState.setInAnchor(false);
        } else if (tagName.equals("script")) {
            parserState.setInScript(true);
        } else if (tagName.equals("/script")) {
            parserState.setInScript(false);
        } else if (tagName.equals("title")) {
            parserState.setInTitle(true);
        } else if (tagName.equals("/title")) {
            parserState.setInTitle(false);
        } else if (tagName.equals("style")) {
            parserState.setInStyle(true);
        } else if (tagName.equals("/style")) {
            parserState.setInStyle(false);
        } else if (tagName.equals("head")) {
            parserState.setInHead(true);
        } else if (tagName.equals("/head")) {
            parserState.setInHead(false);
        }
    }

    
    /**
     * Reopens stream in new encoding.
     * If reopening is not allowed, exits silently keeping current encoding.
     */
    public void reopen(String encoding) throws ContentException, IOException {
        // Keeps the current reader when reopening is off.
        if (!allowReopen) {
            return;
        }
        
        if (streamProvider == null) {
            throw new ContentException("Can't reopen steram.");
        }
        
        // The old reader is closed before the new stream opens. Callers clear the buffer and
        // restart the document afterwards.
        reader.close();
        // Pushback capacity here matches the 100 set in parse.
        reader = new PushbackReader(new InputStreamReader(streamProvider.openStream(), encoding), 100);
        this.encoding = encoding;
    }

    /**
     * Applies a charset specification from HTTP-EQUIV tag
     * of HTML file. If encountered encoding is different from currently active,
     * it switches to new encoding.
     */
    protected void applyMetaCharset(String metaCharset) throws ContentException, IOException {
        if (!allowReopen || charsetDeclared) {
            return;
        }

        // An unknown name leaves charsetDeclared false, so a later meta tag may still apply a
        // charset.
        String charsetName = EncodingMap.findProperty(metaCharset);
        if (charsetName == null) {
            handler.logWarning("Unknown http-equiv encoding: " + metaCharset);
            return;
        }
        
        // if we are on correct charset, do nothing
        if (charsetName.equals(encoding)) {
            // Already on this encoding, so it is marked declared without reopening.
            charsetDeclared = true;
            return;
        }
                
        handler.logInfo("Switching to encoding: " + charsetName);

        // switch to new encoding
        reopen(charsetName);
        textBuffer.clear();
        parserState = new ParserState();
        handler.startDocument(charsetName, metaCharset);
        // Set after the switch, so later meta tags, including this one if read again, cause no
        // further switch.
        charsetDeclared = true;
    }

}
