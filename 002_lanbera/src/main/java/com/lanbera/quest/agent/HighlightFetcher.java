/*
 * Serves highlight requests on a background thread, reading each requested resource through the
 * host applet and handing its text back in chunks. HTML-like paths pass through an HtmlHighlighter
 * that writes into the shared byte buffer, and other paths are copied into it unchanged. The copy
 * loop moves the buffer into the pending vector whenever it reaches bufferSize. takeNext lets a
 * reader block on this object until a chunk arrives or finished is set. After each request the
 * chunk vector goes to the applet and the per-request fields are cleared.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.io.HtmlHighlighter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

class HighlightFetcher
  implements Runnable
{

  /**
   * With a null applet no thread starts, so the object keeps only its initial empty state.
   */
  HighlightFetcher(HighlighterApplet highlighterapplet)
  {
    bufferSize = 8192;
    pending = new Vector();
    finished = false;
    if(highlighterapplet == null) {
      return;
    } else
    {
      applet = highlighterapplet;
      new Thread(this).start();
      return;
    }
  }

  /**
   * Opens the requested stream and picks the output for copyStream: the highlighter when the path
   * ends in .htm, .html or .asp and words are given, otherwise the raw buffer. Returns false after
   * an I/O failure, once the error text is queued and waiting readers are woken.
   */
  protected boolean loadCurrentResource()
  {
    int emMode = SearchPanel.mode;
    buffer = new ByteArrayOutputStream(5120);
    try
    {
      input = applet.createStream("/" + request.path);
      HtmlHighlighter htmlhighlighter = null;
      String s = request.path.toLowerCase();
      if(s.endsWith(".htm") || s.endsWith(".html") || s.endsWith(".asp"))
      {
        // The base tag goes into the buffer ahead of the page, so relative links in the copied
        // page resolve against the resource's own URL.
        buffer.write(applet.toBytes("<base href=\"" + applet.resolveUrl(request.path) + "\">"));
        if(request.words != null)
        {
			// "red  car" gives the two words red and car, because StringTokenizer returns no empty
			// tokens.
			StringTokenizer stringtokenizer = new StringTokenizer(request.words, " ");
			String words[] = new String[stringtokenizer.countTokens()];
			for(int i = 0; stringtokenizer.hasMoreTokens(); i++)
			{
				words[i] = stringtokenizer.nextToken();
				if(emMode != 0)
					break;
			}

			htmlhighlighter = new HtmlHighlighter(buffer, words, request.model);
			if(request.flag)
			{
				htmlhighlighter.setCustomTags(true);
				if(request.startTag != null && request.startTag.length() == 0)
					request.startTag = null;
				if(request.endTag != null && request.endTag.length() == 0)
					request.endTag = null;
				htmlhighlighter.setTags(request.startTag, request.endTag);
			}
			if(request.suffix != null)
				htmlhighlighter.setSuffix(request.suffix);
			if(request.prefix != null)
				htmlhighlighter.setPrefix(request.prefix);
			if(applet.hasNavigationAnchor)
				htmlhighlighter.setNavigationAnchor(applet.anchorHref, applet.anchorTitle, applet.anchorText);
        }
      }
      if(htmlhighlighter != null)
      {
        output = htmlhighlighter;
        if(emMode != 0)
			;
        else
			return true;
      }
      output = buffer;
      return true;
    }
    catch(IOException ioexception)
    {
      // run cleared pending before loading, so this error text is the only chunk; finished lets
      // takeNext return it and then null.
      pending.addElement("<b>Error occurred.</b><p>" + ioexception.toString());
      finished = true;
      synchronized(this)
      {
        notifyAll();
      }
      ioexception.printStackTrace();
    }
    return false;
  }

  /**
   * Serves one request per loop pass; with mode 0, a null request from waitForRequest ends the
   * thread.
   */
  public void run()
  {
    int emMode = SearchPanel.mode;
    while (true)
    {
      request = applet.waitForRequest();
      if(request == null)
      {
        if(emMode == 0)
          return;
      } else
      {
        pending.removeAllElements();
        finished = false;
      }
      if (loadCurrentResource() || emMode != 0)
        copyStream();
      // A fresh vector is created after the hand-over, so later requests never add to the one the
      // applet now holds.
      applet.setPages(pending);
      pending = new Vector();
      buffer = null;
      input = null;
      output = null;
      if (emMode != 0)
        return;
    }
  }

  /**
   * Copies input to output in 2048-byte reads. For a plain copy into the buffer, four full reads
   * reach 8192 bytes, and flushBuffer moves them into pending as one chunk. On failure both
   * streams are closed quietly, buffered text is flushed and an error chunk follows it.
   */
  public void copyStream()
  {
    int emMode = SearchPanel.mode;
    byte bytes[] = new byte[2048];
    try
    {
      int i;
      OutputStream outputstream;

      while (true)
      {
        if((i = input.read(bytes)) != -1) {
			output.write(bytes, 0, i);
			outputstream = buffer;
			if (emMode == 0)
			{
				// Hand over the buffered text in chunks while reading.
				if(((ByteArrayOutputStream) (outputstream)).size() >= bufferSize)
				{
					flushBuffer();
					if (emMode != 0)
						break;
				}
				continue;
			}
        } else
        {
          input.close();
          outputstream = output;
        }
        outputstream.close();
        break;
      }
    }
    catch(IOException ioexception)
    {
      ioexception.printStackTrace();
      closeQuietly(input);
      closeQuietly(output);
      flushBuffer();
      pending.addElement("<b>Error occurred.</b><p>" + ioexception.toString());
    }
    // Setting finished and doing the last flush under the lock means a waiting takeNext wakes to
    // see both the final chunk and the end flag.
    synchronized(this)
    {
      finished = true;
      flushBuffer();
    }
  }

  // Blocks until a chunk is pending or loading has finished; null when nothing is left.
  synchronized String takeNext()
  {
    int emMode = SearchPanel.mode;
    int count;
    while (true)
    {
      if (pending.size() == 0)
      {
        count = finished ? 1 : 0;
        if (emMode != 0)
          break;
        if (count == 0)
        {
          try
          {
            wait();
            continue;
          }
          catch(InterruptedException interruptedexception)
          {
            if(emMode == 0)
              continue;
          }
        }
      }
      count = pending.size();
      break;
    }
    if(count > 0)
    {
      String s = (String)pending.firstElement();
      pending.removeElementAt(0);
      return s;
    }
    return null;
  }

  private static void closeQuietly(Closeable closeable)
  {
    try
    {
      if(closeable != null)
        closeable.close();
    }
    catch(IOException ioexception)
    {
    }
  }

  /**
   * Synchronized so that notifyAll holds the monitor takeNext waits on; readers are woken even
   * when the buffer was empty.
   */
  synchronized void flushBuffer()
  {
    byte bytes[] = buffer.toByteArray();
    if(bytes.length != 0)
    {
      buffer.reset();
      // The hibyte constructor with 0 maps each byte to the char of the same value, so no charset
      // decoding takes place.
      String s = new String(bytes, 0);
      pending.addElement(s);
    }
    notifyAll();
  }

  protected int bufferSize;
  ByteArrayOutputStream buffer;
  Vector pending;
  InputStream input;
  OutputStream output;
  boolean finished;
  HighlightRequest request;
  HighlighterApplet applet;
}
