package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards wizard actions to the owner's onWizardAction handler.
 */
class WizardActionForwarder implements ActionListener {

    final WizardDialog owner;

    public void actionPerformed(ActionEvent e) {
        owner.onWizardAction(e);
    }

    WizardActionForwarder(WizardDialog owner) {
        super();

        this.owner = owner;
    }
}
