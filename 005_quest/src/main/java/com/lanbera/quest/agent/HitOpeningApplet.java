package com.lanbera.quest.agent;

import com.lanbera.quest.BrowserLauncher;
import com.lanbera.quest.search.Hit;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class HitOpeningApplet
 * Search applet that opens a hit's document in the browser.
 */
class HitOpeningApplet extends SearchApplet {

    @Override
    protected LiveConnectCallThread createCallThread() {
        // Returns null because this applet uses no LiveConnect call thread.
        return null;
    }

    @Override
    protected void showHit(int pos, Hit hit, boolean newWindow) {
        log.debug("showResource " + hit);
        // getHitLocation takes the absolute hit position; null means the hit has no location to
        // open.
        String hitLocation = getHitLocation(pos);
        if (hitLocation == null) {
            log.error("No URI field in " + hit);
            return;
        }
        try {
            // A relative location is resolved against the applet's code base.
            URL ref = new URL(getCodeBase(), hitLocation);
            if (!BrowserLauncher.openUrl(ref.toString())){
                log.error("Failed to open " + ref);
            }
        } catch (MalformedURLException ex) {
            // A malformed URL is logged; nothing is shown to the user.
            log.error("Failed to open " + hitLocation, ex);
        }
    }
}
