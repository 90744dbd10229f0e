package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards dialog actions to the owner's onDialogAction handler.
 */
class DialogActionForwarder implements ActionListener {

    final WizardDialog owner;

    public void actionPerformed(ActionEvent e) {
        owner.onDialogAction(e);
    }

    DialogActionForwarder(WizardDialog owner) {
        super();

        this.owner = owner;
    }
}
