/*
 * Passes every action event it receives to onRemove of the ExtensionMapPanel given at
 * construction; the target is fixed once set.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to ExtensionMapPanel.onRemove.
 */
class RemoveButtonRelay implements ActionListener {
    final ExtensionMapPanel target;

    public void actionPerformed(ActionEvent event) {
        target.onRemove(event);
    }

    RemoveButtonRelay(ExtensionMapPanel targetObject) {
        target = targetObject;
    }
}
