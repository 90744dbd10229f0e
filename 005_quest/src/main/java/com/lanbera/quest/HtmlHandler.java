/*
 * Receives HtmlParser's events: startDocument at the start and again after each encoding switch,
 * tag and element events as they are read, handleText after each newline, and endDocument at end
 * of input.
 */
package com.lanbera.quest;

import java.io.IOException;

/**
 * Event handler for HTML parsing module.
 */
public interface HtmlHandler {
    void startDocument(String encoding, String charset);
    void handleTag(HtmlTag tag, String text, TextBuffer buffer, ParserState state) throws IOException;
    void startElement(String tagName, TextBuffer buffer, ParserState state) throws IOException;
    void endElement(String tagName, TextBuffer buffer, ParserState state) throws IOException;
    void handleText(TextBuffer buffer, ParserState state) throws IOException;
    void endDocument(TextBuffer buffer, ParserState state) throws IOException;
    void logInfo(String message);
    void logWarning(String message);
}
