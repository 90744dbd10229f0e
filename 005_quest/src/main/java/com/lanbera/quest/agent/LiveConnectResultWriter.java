/*
 * Writes highlighted output like its superclass, but builds previous and next links from applet
 * strings: navLinkOpenStart, the start number, navLinkOpenEnd, the navPrev or navNext text, then
 * navLinkClose. If any of these is null for a link, that link falls back to the superclass markup.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.HighlightRequest;
import com.lanbera.quest.HighlightWriter;

import java.io.Writer;

/**
 * Highlight writer whose previous and next links use the navigation
 * markup configured on the LiveConnect applet, when all of it is set.
 */

class LiveConnectResultWriter extends HighlightWriter {
    final LiveConnectApplet applet;

    LiveConnectResultWriter(LiveConnectApplet applet, HighlightRequest[] highlightRequests,
                                   Writer writer) {
        super(highlightRequests, writer);
        this.applet = applet;
    }

    @Override
    protected void appendPrevLink(int start, StringBuffer outputBuffer) {
        if (applet.navLinkOpenStart == null || applet.navPrev == null || applet.navLinkOpenEnd == null
                || applet.navLinkClose == null) {
            super.appendPrevLink(start, outputBuffer);
        } else {
            // For start 11 this appends navLinkOpenStart, "11", navLinkOpenEnd, navPrev and
            // navLinkClose back to back, so the number sits between the two opening parts.
            outputBuffer.append(applet.navLinkOpenStart).append(start).append(applet.navLinkOpenEnd)
                    .append(applet.navPrev).append(applet.navLinkClose);
        }
    }

    @Override
    protected void appendNextLink(int start, StringBuffer outputBuffer) {
        if (applet.navLinkOpenStart == null || applet.navNext == null || applet.navLinkOpenEnd == null
                || applet.navLinkClose == null) {
            super.appendNextLink(start, outputBuffer);
        } else {
            outputBuffer.append(applet.navLinkOpenStart).append(start).append(applet.navLinkOpenEnd)
                    .append(applet.navNext).append(applet.navLinkClose);
        }
    }
}
