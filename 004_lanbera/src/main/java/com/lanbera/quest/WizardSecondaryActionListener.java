package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WizardSecondaryActionListener implements ActionListener {
   final MappingEditorPanel owner;

   public void actionPerformed(ActionEvent e) {
    // Forwards the button event to the panel's onNew handler (New button).
    owner.onNew(e);
  }

  WizardSecondaryActionListener(MappingEditorPanel adaptee) {
    this.owner = adaptee;
  }
}
