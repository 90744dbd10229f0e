/*
 * Receives a TypedValue message through a single onMessage callback.
 */
package com.lanbera.quest;

public interface MessageListener {
    public void onMessage(TypedValue value);
}
