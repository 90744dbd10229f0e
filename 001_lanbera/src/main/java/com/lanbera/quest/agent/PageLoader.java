/*
 * Fetches pages for highlight requests on a background thread and hands over their content as text
 * chunks. The thread started by the constructor takes each request from the applet, opens it with
 * openStream, copies it with pump, and passes the collected chunks to deliverPage. When search
 * words are given, HTML pages pass through a highlighting stream. Bytes gather in a buffer that
 * flushBuffer moves into the shared pending list, and nextItem waits on this object until a chunk
 * arrives or finished is set.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.util.HighlightOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

class PageLoader implements Runnable {

  HighlighterApplet applet;

  /**
   * Byte count at which pump moves the buffer into pending. For a 20000-byte non-HTML page where
   * each read fills 2048 bytes, this gives chunks of 8192, 8192 and 3616 bytes.
   */
  protected int bufferSize;

  Vector pending;

  boolean finished;

  ByteArrayOutputStream buffer;

  InputStream input;

  OutputStream output;

  HighlightRequest request;

  PageLoader(HighlighterApplet ps) {
    super();
    this.bufferSize = 8192;
    this.pending = new Vector();
    this.finished = false;
    // With no applet the loader is built, but no thread starts.
    if (ps == null)
      return;
    applet = ps;
    new Thread(this).start();
  }

  protected boolean openStream() {
    int verbose = CollectionSearchPanel.verbose;
    buffer = new ByteArrayOutputStream(5120);
    OutputStream out2 = null;
    String absurl = null;
    try {
      absurl = "/" + request.path;
      input = applet.createStream(absurl);

      // Determine whether to perform highlight
      // transform (only for HTML pages.)
      String surl = request.path.toLowerCase();
      // Only names ending in .htm, .html or .asp, in any letter case, get the base tag and
      // highlighting; other files are copied unchanged.
      if ((surl.endsWith(".htm")) || (surl.endsWith(".html"))
          || (surl.endsWith(".asp"))) {
        String base = applet.baseHrefFor(request.path);
        // The base tag is written first, so relative links in the page resolve against the value
        // from baseHrefFor.
        buffer.write(applet.toBytes(String.valueOf(new StringBuffer("<base href=\"")
            .append(base).append("\">"))));

        if (request.words != null) {
          StringTokenizer st = new StringTokenizer(
              request.words, " ");
          int n = st.countTokens(), i;
          String arr[] = new String[n];
          for (i = 0; st.hasMoreTokens(); i++) {
            arr[i] = st.nextToken();
            if (verbose != 0)
              break;
          }
          HighlightOutputStream xf = new HighlightOutputStream(
              buffer, arr, request.matchMode);
          out2 = xf;
          if (request.markers) {
            xf.setMarkers(true);
            if (request.markerBefore != null) {
              if (request.markerBefore.length() == 0) {
                request.markerBefore = null;
              }
            }
            if (request.markerAfter != null) {
              if (request.markerAfter.length() == 0) {
                request.markerAfter = null;
              }
            }
            xf.setMarkerText(request.markerBefore,
                request.markerAfter);
          }

          if (request.endTag != null) {
            xf.setEndTag(request.endTag);
          }
          if (request.startTag != null) {
            xf.setStartTag(request.startTag);
          }
          if (applet.customStyle) {
            xf.setStyle(applet.styleForeground,
                applet.styleBackground, applet.styleFont);
          }
        }
      }
      // The highlighter was built around buffer, so flushBuffer finds the bytes there whichever
      // stream is chosen.
      output = (out2 != null && verbose == 0) ? out2 : buffer;
    }

    catch (IOException ioe) {
      // A failed open becomes a single HTML chunk. Setting finished and calling notifyAll lets a
      // waiting nextItem return that chunk instead of blocking.
      pending.addElement("<b>Error occurred.</b><p>"
          .concat(String.valueOf(ioe.toString())));
      this.finished = true;
      synchronized (this) {
        this.notifyAll();
      }
      ioe.printStackTrace();
      return false;
    }

    return true;
  }

  public void run() {
    int verbose = CollectionSearchPanel.verbose;
    HighlightRequest rq;
    for (;;) {
      rq = applet.nextRequest();
      request = rq;
      if (rq == null) {
        if (verbose == 0)
          return;
      } else {
        pending.removeAllElements();
        this.finished = false;
      }
      if (openStream() || verbose != 0)
        pump();
      applet.deliverPage(pending);
      // The delivered list stays with deliverPage, and the next request gets a fresh one.
      pending = new Vector();
      buffer = null;
      input = null;
      output = null;
      if (verbose != 0)
        break;

    }
  }

  public void pump() {
    int verbose = CollectionSearchPanel.verbose;
    int n;
    byte bb[] = new byte[2048];
    try {
      for (;;) {
        if ((n = input.read(bb)) != -1) {
          output.write(bb, 0, n);
          if (verbose == 0) {
            // Full chunks leave as soon as the buffer reaches bufferSize, so nextItem readers can
            // start before the page ends.
            if (buffer.size() >= bufferSize) {
              flushBuffer();
            }
            continue;
          }
          buffer.close();
          break;
        } else {
          this.input.close();
          output.close();
          break;
        }
      }
    }

    catch (IOException e) {
      e.printStackTrace();
      try {
        this.input.close();
      } catch (IOException ignored) {
      }
      try {
        output.close();
      } catch (IOException ignored) {
      }
      // What was read before the failure is flushed ahead of the error chunk.
      flushBuffer();
      pending.addElement("<b>Error occurred.</b><p>" + e.toString());
    }
    // finished is set and the last partial chunk is flushed under one lock, so a reader never sees
    // finished while bytes remain in the buffer.
    synchronized (this) {
      this.finished = true;
      flushBuffer();
    }
  }

  /**
   * Returns chunks in arrival order and blocks while none is queued and the page is unfinished.
   * Null means the page is finished and every chunk has been taken; an interrupt just rechecks.
   */
  synchronized String nextItem() {
    int verbose = CollectionSearchPanel.verbose;
    int count;
    for (;;) {
      if (this.pending.size() == 0) {
        count = this.finished ? 1 : 0;
        if (verbose != 0)
          break;
        if (count == 0) {
          try {
            this.wait();
          }

          catch (InterruptedException e) {
          }
          continue;
        }
      }
      count = this.pending.size();
      break;
    }
    if (count > 0) {
      String next = (String) this.pending.firstElement();
      this.pending.removeElementAt(0);
      return next;
    }
    return null;
  }

  synchronized void flushBuffer() {
    byte bb[] = buffer.toByteArray();
    if (bb.length != 0) {
      buffer.reset();
      // The hibyte form maps each byte to the character with the same value, from 0 to 255.
      String s = new String(bb, 0);
      pending.addElement(s);
    }
    // Waiters are woken even when nothing was added, so they can see a finished flag set just
    // before.
    this.notifyAll();
  }

}
