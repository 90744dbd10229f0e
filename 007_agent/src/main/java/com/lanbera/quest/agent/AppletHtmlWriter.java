/*
 * Builds hit links and log output for HtmlWriter from settings held on a LiveConnectApplet. When
 * the applet defines the link start, middle, end and label text, each link is built from those
 * pieces around the hit id; otherwise the inherited markup is used.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.content.html4.writer.HtmlWriter;

import java.io.Writer;
import java.util.Vector;

class AppletHtmlWriter extends HtmlWriter {

    private final LiveConnectApplet applet;

    AppletHtmlWriter(LiveConnectApplet applet, Vector collectionHandlers, Writer writer) {
        super(collectionHandlers, writer);
        this.applet = applet;
    }

    /**
     * Uses the applet pieces only if all four it needs are non-null. For hit 7 the buffer gains
     * linkStart, "7", linkMiddle, primaryLinkText and linkEnd, in that order.
     */
    protected void appendPrimaryLink(int hitId, StringBuffer linkBuf) {
        if (applet.linkStart != null && applet.primaryLinkText != null && applet.linkMiddle != null && applet.linkEnd != null) {
            linkBuf.append(applet.linkStart).append(hitId).append(applet.linkMiddle);
            linkBuf.append(applet.primaryLinkText).append(applet.linkEnd);
        }
        else super.appendPrimaryLink(hitId, linkBuf);
    }

    /**
     * Same assembly as the primary link, but with the secondary label text.
     */
    protected void appendSecondaryLink(int hitId, StringBuffer linkBuf) {
        if (applet.linkStart != null && applet.secondaryLinkText != null && applet.linkMiddle != null && applet.linkEnd != null) {
            linkBuf.append(applet.linkStart).append(hitId).append(applet.linkMiddle);
            linkBuf.append(applet.secondaryLinkText).append(applet.linkEnd);
        }
        else super.appendSecondaryLink(hitId, linkBuf);
    }

    /**
     * Sends writer messages to the applet's debug log.
     */
    protected void logMessage(String message) {
        applet.log.debug(message);
    }
}
