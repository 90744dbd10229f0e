package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards dialog actions to the owner's onSave handler (Save button).
 */
class DialogActionForwarder implements ActionListener {

    final MappingEditorPanel owner;

    public void actionPerformed(ActionEvent e) {
        owner.onSave(e);
    }

    DialogActionForwarder(MappingEditorPanel owner) {
        super();

        this.owner = owner;
    }
}
