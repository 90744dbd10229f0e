/*
 * Runs applet calls on one worker thread that hands off work through this object's monitor. A
 * caller sets the state and argument fields and notifies; the run loop then makes the matching
 * applet call, stores the result, returns to IDLE and notifies. invokeIntMethod and
 * invokeStringMethod wait for IDLE and then block until the result is ready. The exception is a
 * string call with a callback, which returns at once; its result is passed to a script function
 * instead. The busy flag keeps a second caller out until the first has read its result.
 */
package com.lanbera.quest.agent;

import netscape.javascript.JSObject;

/**
 * Class LiveConnectCallThread
 * Executes the applet's LiveConnect calls on a background thread.
 */

class LiveConnectCallThread extends Thread {
    final LiveConnectApplet applet;

    /**
     * Read and written only while holding this object's lock; IDLE makes the run loop wait.
     */
    int state = IDLE;
    static final int IDLE = 0;
    static final int LOAD_FILE = 1;
    static final int SHOW_RESOURCE = 2;
    static final int CALL_METHOD = 3;

    String stringArg = null;
    int intArg;
    String argument;
    boolean refresh;
    String callbackName = null;
    String pendingCallback = null;

    int intResult;
    String stringResult;
    String methodName;
    Object[] methodArgs;
    Object objectResult;
    // set while a synchronous caller waits for its result
    boolean busy = false;

    LiveConnectCallThread(LiveConnectApplet applet) {
        super();
        this.applet = applet;
    }

    @Override
    public void run() {
        // The lock is held for the thread's whole life. wait() releases it, which is what lets the
        // synchronized invoke methods get in.
        synchronized (this) {
            while (true) {
                switch (state) {
                    case LOAD_FILE:
                        try {
                            intResult = applet.performSearch(stringArg);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            intResult = 0;
                        } finally {
                            state = IDLE;
                            notifyAll();
                        }
                        break;
                    case SHOW_RESOURCE:
                        try {
                            stringResult = applet.highlightHit(intArg, refresh, argument);
                            // The callback runs only if highlightHit returned. invokeCallback
                            // catches its own errors, so a failed callback leaves stringResult as
                            // highlightHit returned it.
                            if (callbackName!= null) {
                                invokeCallback(stringResult);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            stringResult = "error";
                        } finally {
                            state = IDLE;
                            callbackName = null;
                            notifyAll();
                        }
                        break;
                    case CALL_METHOD:
                        try {
                            objectResult = applet.callScript(methodName, methodArgs);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            objectResult = null;
                        } finally {
                            state = IDLE;
                            notifyAll();
                        }
                        break;
                    case IDLE:
                    default:
                        try {
                            // Interrupts are swallowed; after any wakeup the loop just re-checks
                            // state.
                            wait();
                        } catch (InterruptedException e) {
                            // no action required;
                        }

                }
            }
        }
    }


    /**
     * Callers hold the lock. This waits until the worker is idle and no synchronous caller is
     * still collecting a result.
     */
    private void awaitIdle() {
        while (state != IDLE || busy) {
            try {
                wait();
            } catch (InterruptedException e) {
                // no action required;
            }
        }
    }

    synchronized int invokeIntMethod(String methodArg) {
        awaitIdle();
        // Set before submitting, so that once the worker returns to IDLE no other caller can start
        // a job and overwrite intResult before it is returned.
        busy = true;
        state = LOAD_FILE;
        stringArg = methodArg;
        notifyAll();
        while (state != IDLE) {
            try {
                wait();
            } catch (InterruptedException e) {
                // no action required;
            }
        }
        busy = false;
        notifyAll();
        return intResult;
    }

    synchronized String invokeStringMethod(int methodArg, boolean frame, String htmlBody,
                                           String jsCallback) {
        awaitIdle();
        state = SHOW_RESOURCE;
        intArg = methodArg;
        refresh = frame;
        argument = htmlBody;

        notifyAll();
        // with a callback the result is delivered asynchronously
        if (jsCallback != null) {
            // Set after notifyAll but still inside the synchronized method, so the worker cannot
            // run until this returns, and it will see the name.
            callbackName = jsCallback;
            return null;
        }
        busy = true;
        while (state != IDLE) {
            try {
                wait();
            } catch (InterruptedException e) {
                // no action required;
            }
        }
        busy = false;
        notifyAll();

        return stringResult;
    }

    private void invokeCallback(String result) {
        String stringArgument = result;
        try {
            JSObject win = (JSObject) applet.getWindow();
            if (win == null) {
                applet.log.error("LiveConnect object is not available. Can't callback!");
                return;
            }
            applet.log.debug("Invoking script method: " + callbackName);
            win.call(callbackName, new String[]{stringArgument});

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

}
