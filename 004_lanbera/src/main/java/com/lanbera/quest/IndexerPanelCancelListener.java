/*
 * Forwards each action event to the owning IndexerPanel's onCancel handler; the owner is fixed at
 * construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IndexerPanelCancelListener implements ActionListener {
    final IndexerPanel owner;
    public void actionPerformed(ActionEvent e) {
        owner.onCancel(e);
    }
    IndexerPanelCancelListener(IndexerPanel owner) {
        this.owner = owner;
    }
}
