/*
 * Part of the stand-in for the indexer that is not part of this program (see IndexBuilder):
 * collects the title and the visible text of an HTML page from HtmlParser's events.
 */
package com.lanbera.quest.stub;

import com.lanbera.quest.HtmlHandler;
import com.lanbera.quest.HtmlTag;
import com.lanbera.quest.ParserState;
import com.lanbera.quest.TextBuffer;

class TextCollector implements HtmlHandler
{
	private StringBuffer title = new StringBuffer();
	private StringBuffer text = new StringBuffer();

	String getTitle()
	{
		return title.toString().trim();
	}

	String getText()
	{
		return text.toString();
	}

	/** Takes the text read so far: into the title, the body, or away for scripts and styles. */
	private void flush(TextBuffer buffer, ParserState state)
	{
		if(state.isInTitle())
			title.append(buffer.getText());
		else if(!state.isInScript() && !state.isInStyle())
			text.append(buffer.getText());
		buffer.clear();
	}

	public void startDocument(String encoding, String charset)
	{
	}

	public void handleTag(HtmlTag tag, String rawText, TextBuffer buffer, ParserState state)
	{
		flush(buffer, state);
		text.append(' ');
	}

	public void startElement(String tagName, TextBuffer buffer, ParserState state)
	{
		flush(buffer, state);
	}

	public void endElement(String tagName, TextBuffer buffer, ParserState state)
	{
		buffer.clear();
	}

	public void handleText(TextBuffer buffer, ParserState state)
	{
		flush(buffer, state);
	}

	public void endDocument(TextBuffer buffer, ParserState state)
	{
		flush(buffer, state);
	}

	public void logInfo(String message)
	{
	}

	public void logWarning(String message)
	{
	}
}
