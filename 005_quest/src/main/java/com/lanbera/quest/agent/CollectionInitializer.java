/*
 * Reloads the applet's search service after a 500 ms pause, logging before and after; any
 * exception is printed and swallowed. run blocks for the pause and the reload, so calling it
 * directly stalls the caller for that long.
 */
package com.lanbera.quest.agent;

/**
 * Collection Initializer class
 * Initializes the applet's search collections after a short delay.
 */

class CollectionInitializer implements Runnable {
    final GenericSearchApplet applet;

    CollectionInitializer(GenericSearchApplet applet) {
        super();
        this.applet = applet;
    }

    public void run() {
        try {
            applet.log.debug("Sleep before initializing collections...");
            Thread.sleep(500);
            applet.log.debug("Start initializing collections...");
            applet.searchService.reload();
            applet.log.debug("Done initializing collections.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
