/*
 * Passes each action event to the owning SettingsPanel's onCancel method, so that panel handles
 * the button's clicks.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonActionForwarder implements ActionListener {

    final SettingsPanel owner;

    public void actionPerformed(ActionEvent e) {
        owner.onCancel(e);
    }

    ButtonActionForwarder(SettingsPanel installpanel) {
        super();

        owner = installpanel;
    }
}
