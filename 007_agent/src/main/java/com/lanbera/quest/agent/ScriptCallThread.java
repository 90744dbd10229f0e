/*
 * Runs calls into the applet on its own thread for callers on other threads. evaluate and
 * callMethod post a request code and its arguments under this object's monitor. run performs the
 * request, resets the code to 0 and wakes waiters with notifyAll. The busy flag keeps a new
 * request out until a synchronous caller has read its result, and callMethod can instead return at
 * once and hand the result to a named script function on the page window.
 */
package com.lanbera.quest.agent;

import netscape.javascript.JSObject;

class ScriptCallThread extends Thread {

    /**
     * 0 means no request is pending; OP_EVALUATE or OP_CALL means one is waiting for run.
     */
    int request;
    // set while a synchronous caller waits for its result
    boolean busy = false;
    static final int OP_EVALUATE = 1;
    String expression;
    int evalResult;
    static final int OP_CALL = 2;
    int callId;
    boolean resultRequired;
    String argument;
    String result;
    String callbackName;
    String pendingCallbackFunction;
    private final LiveConnectApplet applet;


    ScriptCallThread(LiveConnectApplet applet) {
        super();
        this.applet = applet;
        request = 0;
        expression = null;
        callbackName = null;
        pendingCallbackFunction = null;
    }

    // Serves the requests posted by evaluate() and callMethod() on this thread
    public void run() {
        // The monitor is held the whole time and released only inside wait(), so a caller has set
        // all its fields before run sees the request.
        synchronized (this) {
            for (;;) {
                switch (request) {
                    case OP_EVALUATE :
                        try {
                            evalResult = applet.performSearch(expression);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            // A failed search reports 0 to the waiting caller.
                            evalResult = 0;
                        } finally {
                            request = 0;
                            notifyAll();
                        }
                        break;

                    case OP_CALL :
                        try {
                            result = applet.highlightHit(callId, resultRequired, argument);
                            if (callbackName != null) {
                                invokeCallback(result);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            // On failure the result becomes "error", and a callback not yet made
                            // is skipped.
                            result = "error";
                        } finally {
                            request = 0;
                            callbackName = null;
                            notifyAll();
                        }
                        break;

                    default :
                        try { wait();
                        } catch (InterruptedException e) {}
                }
            }
        }
    }

    synchronized int evaluate(String expr) {
        // Waits until no request is pending and no earlier synchronous caller still has to read
        // its result, so evalResult is not overwritten.
        while (request != 0 || busy) {
            try { wait();
            } catch (InterruptedException e) {}
        }
        request = OP_EVALUATE;
        expression = expr;
        busy = true;
        notifyAll();
        while (request != 0) {
            try { wait();
            } catch (InterruptedException e) {}
        }
        busy = false;
        notifyAll();
        return evalResult;
    }

    synchronized String callMethod(
            int methodId,
            boolean resultRequired,
            String queryString,
            String callbackName) {
        while (request != 0 || busy) {
            try { wait();
            } catch (InterruptedException e) {}
        }
        request = OP_CALL;
        callId = methodId;
        this.resultRequired = resultRequired;
        argument = queryString;
        notifyAll();
        // With a callback the caller gets null at once. callbackName is set before this method
        // releases the monitor, so run reads it when it handles the request.
        if (callbackName != null) {
            this.callbackName = callbackName;
            return null;
        }
        busy = true;
        while (request != 0) {
            try { wait();
            } catch (InterruptedException e) {}
        }
        busy = false;
        notifyAll();
        return this.result;
    }

    private void invokeCallback(String result) {
        JSObject window = (JSObject)applet.getWindow();
        // Without a window object the callback is logged as impossible and dropped.
        if (window == null) {
            applet.log.error("LiveConnect object is not available. Can't callback!");
            return;
        }
        applet.log.debug("Invoking script method: "+callbackName);
        String arguments[] = new String[1];
        arguments[0] = result;
        // Calls the script function by name, with the result as its only argument.
        window.call(callbackName, arguments);
    }
}
