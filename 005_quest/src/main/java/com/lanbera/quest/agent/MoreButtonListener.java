package com.lanbera.quest.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the More button's action to the fielded search panel.
 */

class MoreButtonListener implements ActionListener {
    final FieldedSearchPanel panel;

    MoreButtonListener(FieldedSearchPanel panel) {
        super();
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent ae) {
        // All handling lives on the panel; the event is passed through unchanged.
        panel.buttonMore_actionPerformed(ae);
    }
}
