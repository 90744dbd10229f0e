package com.lanbera.quest.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the Fewer button's action to the fielded search panel.
 */

class FewerButtonListener implements ActionListener {
    final FieldedSearchPanel panel;

    FewerButtonListener(FieldedSearchPanel panel) {
        super();
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent ae) {
        // All handling lives on the panel; the event is passed through unchanged.
        panel.buttonFewer_actionPerformed(ae);
    }
}
