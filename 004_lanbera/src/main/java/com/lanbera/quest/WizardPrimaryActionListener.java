package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WizardPrimaryActionListener implements ActionListener {
   final MappingEditorPanel owner;

   /**
    * Forwards the button event to the panel's onRemove handler (Remove button).
    */
   public void actionPerformed(ActionEvent e) {
    owner.onRemove(e);
  }

  WizardPrimaryActionListener(MappingEditorPanel adaptee) {
    this.owner = adaptee;
  }
}
