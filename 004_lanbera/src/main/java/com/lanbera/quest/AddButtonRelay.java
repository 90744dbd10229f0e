/*
 * Passes every action event it receives to onAdd of the ExtensionMapPanel given at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to ExtensionMapPanel.onAdd.
 */
class AddButtonRelay implements ActionListener {
    /**
     * Fixed at construction, so each relay always forwards to the same panel.
     */
    final ExtensionMapPanel target;

    public void actionPerformed(ActionEvent event) {
        target.onAdd(event);
    }

    AddButtonRelay(ExtensionMapPanel targetObject) {
        target = targetObject;
    }
}
