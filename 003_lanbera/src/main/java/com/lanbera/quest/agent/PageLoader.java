/*
 * Loads documents on a background thread for a HighlighterApplet and hands their bytes over as
 * string chunks. The run loop waits for a HighlightRequest and opens the document in fetch. pump
 * then copies it either through an HtmlHighlighter that writes into the byte buffer or straight
 * into that buffer. flush turns buffered bytes into a queued chunk and notifies. nextLine is the
 * blocking reader side, and the two coordinate through this object's monitor and the done flag.
 * After each request the chunk vector goes to the applet through setPageQueue and a new one takes
 * its place.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.digest.HtmlHighlighter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

class PageLoader implements Runnable {
    /**
     * Queue of decoded chunks shared between the loader thread and nextLine callers.
     */
    Vector lines;
    /**
     * Raw bytes waiting to be flushed. It is created anew in fetch and dropped after each request.
     */
    ByteArrayOutputStream buffer;
    InputStream input;
    HighlighterApplet applet;
    /**
     * Either the highlighter wrapping buffer or buffer itself; pump writes all page bytes here.
     */
    OutputStream output;
    /**
     * Byte count at which pump moves the buffer into the queue.
     */
    protected int bufferSize;
    /**
     * Set when the current request has finished or failed. nextLine returns null only once done is
     * set and the queue is empty.
     */
    boolean done;
    HighlightRequest request;

    /**
     * With a null applet no thread is started and the loader just stays empty.
     */
    PageLoader(HighlighterApplet param) {
        this.lines = new Vector();
        this.done = false;
        this.bufferSize = 8192;
        if (param == null) return;
        this.applet = param;
        (new Thread(this)).start();
    }

    /**
     * Opens "/" plus the request url through the applet. It returns true once the stream is open
     * and output has been chosen. On an IOException it queues an HTML error message, sets done,
     * wakes readers and returns false.
     */
    protected boolean fetch() {
        boolean bool = GenericSearchApplet.debugLevel != 0;
        this.buffer = new ByteArrayOutputStream(5 * 1024);
        try {
            this.input = this.applet.createStream("/" + this.request.url);
            HtmlHighlighter localHtmlHighlighter = null;
            String str = this.request.url.toLowerCase();
            // The suffix test runs on a lower-cased copy, so ".HTML" matches too. Other types get
            // neither the base tag nor highlighting.
            if (str.endsWith(".htm") || str.endsWith(".html") || str.endsWith(".asp")) {
                // The base element makes relative links inside the delivered page resolve against
                // the resolved document url.
                this.buffer.write(this.applet.toBytes("<base href=\"" + this.applet.resolveUrl(this.request.url) + "\">"));
                if (this.request.words != null) {
                    StringTokenizer localStringTokenizer = new StringTokenizer(this.request.words, " ");
                    // The array is sized by countTokens before any token is taken. So "foo bar"
                    // yields exactly {"foo", "bar"}.
                    String[] arrayOfString = new String[localStringTokenizer.countTokens()];
                    int i = 0;
                    while (true) {
                        if (!localStringTokenizer.hasMoreTokens()) break;
                        arrayOfString[(i++)] = localStringTokenizer.nextToken();
                        if (bool) break;
                    }
                    localHtmlHighlighter = new HtmlHighlighter(this.buffer, arrayOfString, this.request.options);
                    if (this.request.customMarkup) {
                        localHtmlHighlighter.setCustomMarkup(true);
                        // Empty start or end markup is turned into null before it reaches
                        // setMarkup.
                        if ((this.request.markupStart != null) && (this.request.markupStart.length() == 0)) {
                            this.request.markupStart = null;
                        }
                        if ((this.request.markupEnd != null) && (this.request.markupEnd.length() == 0)) {
                            this.request.markupEnd = null;
                        }
                        localHtmlHighlighter.setMarkup(this.request.markupStart, this.request.markupEnd);
                    }
                    if (this.request.highlightStyle != null)
                        localHtmlHighlighter.setHighlightStyle(this.request.highlightStyle);
                    if (this.request.highlightClass != null) {
                        localHtmlHighlighter.setHighlightClass(this.request.highlightClass);
                    }
                }
            }
            if (localHtmlHighlighter != null) {
                // The highlighter writes into buffer, so the flush logic in pump still sees its
                // output.
                this.output = localHtmlHighlighter;
                if (!bool) return true;
            }
            this.output = this.buffer;
            return true;
        } catch (IOException localIOException) {
            this.lines
                    .addElement("<b>Error occurred.</b><p>" + localIOException.toString());
            this.done = true;
            synchronized (this) {
                notifyAll();
            }
            localIOException.printStackTrace();
        }
        return false;
    }

    public void run() {
        boolean bool = GenericSearchApplet.debugLevel != 0;
        do {
            // Blocks until the applet supplies a request; a null request ends the thread.
            this.request = this.applet.awaitRequest();
            if (this.request == null) {
                if (!bool) return;
            } else {
                // Drops chunks left from an earlier request.
                this.lines.removeAllElements();
                this.done = false;
            }
            // pump runs only when fetch opened a stream. Either way, the queue, which may hold
            // only the error message, still goes to the applet.
            if (fetch() || bool)
                pump();
            this.applet.setPageQueue(this.lines);
            // A new vector is taken so that the next request never touches the one handed to the
            // applet.
            this.lines = new Vector();

            this.buffer = null;
            this.input = null;
            this.output = null;
        } while (!bool);
    }

    /**
     * Copies the stream in 2048-byte reads and flushes to the queue whenever the buffer reaches
     * bufferSize. With 8192, every chunk before the last holds at least 8192 bytes.
     */
    public void pump() {
        boolean bool = GenericSearchApplet.debugLevel != 0;
        byte[] arrayOfByte = new byte[2048];
        try {
            OutputStream stream;
            while (true) {
                int j;
                if ((j = this.input.read(arrayOfByte)) != -1) {
                    this.output.write(arrayOfByte, 0, j);
                    stream = this.buffer;
                    if (bool) break;
                    // The size check is on buffer, not output, because with highlighting the bytes
                    // arrive in buffer only after the highlighter writes them.
                    if (this.buffer.size() >= this.bufferSize)
                        flush();
                    continue;
                }
                this.input.close();
                stream = this.output;
                break;
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                this.input.close();
            } catch (IOException closeError) {
            }
            try {
                this.output.close();
            } catch (IOException closeError) {
            }
            flush();
            this.lines.addElement("<b>Error occurred.</b><p>" + e.toString());
        }
        // Setting done and doing the final flush under one lock means a woken reader finds either
        // the last chunk or done, never a gap between them.
        synchronized (this) {
            this.done = true;
            flush();
        }
    }

    // Waits until a chunk is queued or loading has finished; null when nothing is left.
    synchronized String nextLine() {
        boolean bool = GenericSearchApplet.debugLevel != 0;
        int j;
        while (true) {
            if (this.lines.size() == 0) {
                j = this.done ? 1 : 0;
                if (bool) break;
                if (j == 0) {
                    try {
                        wait();
                    } catch (InterruptedException localInterruptedException) {
                    }
                    continue;
                }
            }
            j = this.lines.size();
            break;
        }
        // Chunks leave from the front, in the order flush added them.
        if (j > 0) {
            String str = (String) this.lines.firstElement();
            this.lines.removeElementAt(0);
            return str;
        }
        return null;
    }

    // Moves the buffered bytes into the queue and wakes waiting readers.
    synchronized void flush() {
        byte[] arrayOfByte = this.buffer.toByteArray();
        if (arrayOfByte.length != 0) {
            this.buffer.reset();
            // With hibyte 0 each byte becomes the char of the same value, 0 to 255. No charset
            // decoding is done.
            String str = new String(arrayOfByte, 0);
            this.lines.addElement(str);
        }
        // Readers are notified even when nothing was added, so they can recheck done.
        notifyAll();
    }
}
