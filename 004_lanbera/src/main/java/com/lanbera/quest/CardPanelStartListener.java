/*
 * Forwards each action event to the owning CardPanel's onStartClicked handler; the owner is fixed
 * at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CardPanelStartListener implements ActionListener {
    final CardPanel owner;
    public void actionPerformed(ActionEvent e) {
        owner.onStartClicked(e);
    }

    CardPanelStartListener(CardPanel owner) {
        this.owner = owner;
    }
}
