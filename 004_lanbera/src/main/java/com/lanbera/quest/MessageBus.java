/*
 * Holds one static list of listeners; dispatch calls each one in registration order on the
 * caller's thread, under the class lock that also guards adding and removing.
 */
package com.lanbera.quest;

import java.util.Enumeration;
import java.util.Vector;

public class MessageBus {
    private static Vector listeners = new Vector();

    public synchronized static void addListener(MessageListener l) {
        listeners.addElement(l);
    }

    public synchronized static void removeListener(MessageListener l) {
        listeners.removeElement(l);
    }

    public synchronized static void dispatch(TypedValue msg) {
        Enumeration eenum = listeners.elements();

        while (eenum.hasMoreElements()) {
            MessageListener current = (MessageListener) eenum.nextElement();

            current.onMessage(msg);
        }
    }
}
