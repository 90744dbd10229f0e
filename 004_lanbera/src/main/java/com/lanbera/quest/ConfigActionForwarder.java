/*
 * Passes each action event to the owning SettingsPanel's onOk method, so that panel handles the
 * confirm button's clicks.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfigActionForwarder implements ActionListener {

    final SettingsPanel owner;

    public void actionPerformed(ActionEvent e) {
        owner.onOk(e);
    }

    ConfigActionForwarder(SettingsPanel installpanel) {
        super();

        owner = installpanel;
    }
}
