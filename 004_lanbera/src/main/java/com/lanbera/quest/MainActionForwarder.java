/*
 * Passes each action event to the owning StopWordsPanel's onDefaultSelected method, so that panel
 * handles the default option's selection.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionForwarder implements ActionListener {

    final StopWordsPanel owner;

    public void actionPerformed(ActionEvent e) {
        owner.onDefaultSelected(e);
    }

    MainActionForwarder(StopWordsPanel owner) {
        super();

        this.owner = owner;
    }
}
