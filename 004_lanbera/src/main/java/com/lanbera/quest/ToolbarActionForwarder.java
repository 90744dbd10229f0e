/*
 * Passes each action event to the owning StopWordsPanel's onIncludeFileSelected method, so that
 * panel handles the include-file option's selection.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToolbarActionForwarder implements ActionListener {

    final StopWordsPanel owner;

    public void actionPerformed(ActionEvent e) {
        owner.onIncludeFileSelected(e);
    }

    ToolbarActionForwarder(StopWordsPanel owner) {
        super();

        this.owner = owner;
    }
}
