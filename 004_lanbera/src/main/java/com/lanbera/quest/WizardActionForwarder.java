package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards wizard actions to the owner's onRowSelected handler (Edit button).
 */
class WizardActionForwarder implements ActionListener {

    final MappingEditorPanel owner;

    public void actionPerformed(ActionEvent e) {
        owner.onRowSelected(e);
    }

    WizardActionForwarder(MappingEditorPanel owner) {
        super();

        this.owner = owner;
    }
}
