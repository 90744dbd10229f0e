/*
 * Stand-in for the browser's LiveConnect class netscape.javascript.JSObject (outside code:
 * JDK 17's copy has no getWindow(Applet) and no browser hosts the applets here).
 * getWindow finds no browser and throws, so callers take their own no-LiveConnect path.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    protected JSObject() {
    }

    /** Calls a script function of this object. */
    public abstract Object call(String methodName, Object[] args);

    /** Returns the browser window that hosts the applet; there is none here. */
    public static JSObject getWindow(Applet applet) {
        throw new RuntimeException("LiveConnect not available: no browser hosts " + applet);
    }
}
