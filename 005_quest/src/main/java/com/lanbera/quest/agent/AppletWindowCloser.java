package com.lanbera.quest.agent;

import java.applet.Applet;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Class AppletWindowCloser
 * Stops and destroys the applet and exits when its window is closed.
 */

class AppletWindowCloser extends WindowAdapter {
    final Applet applet;

    AppletWindowCloser(Applet applet) {
        super();
        this.applet = applet;
    }

    @Override
    public void windowClosing(WindowEvent windowevent) {
        // Runs the applet's own lifecycle, stop before destroy, and then ends the whole JVM.
        applet.stop();
        applet.destroy();
        System.exit(0);
    }
}
