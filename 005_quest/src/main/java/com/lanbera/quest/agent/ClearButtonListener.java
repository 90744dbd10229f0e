package com.lanbera.quest.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the Clear button's action to the fielded search panel.
 */

class ClearButtonListener implements ActionListener {
    final FieldedSearchPanel panel;

    ClearButtonListener(FieldedSearchPanel panel) {
        super();
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent ae) {
        // All handling lives on the panel; the event is passed through unchanged.
        panel.buttonClear_actionPerformed(ae);
    }
}
