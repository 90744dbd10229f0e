package com.lanbera.quest.agent;

/**
 * Background task that runs a call for the applet and passes
 * its result to the applet's callback.
 */

class ResultDeliveryTask implements Runnable {
    final LiveConnectApplet applet;
    String input;

    ResultDeliveryTask(LiveConnectApplet applet, String query) {
        super();
        this.applet = applet;
        this.input = query;
    }

    public void run() {
        try {
            // Blocks on this background thread until the int is ready, then hands it to the
            // callback. If anything throws, the callback is skipped.
            applet.notifyResultsCallback(applet.callThread.invokeIntMethod(this.input));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
