package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WizardSecondaryActionListener implements ActionListener {
   final WizardDialog owner;

   public void actionPerformed(ActionEvent e) {
    // Forwards the button event to the dialog's secondary action handler.
    owner.onSecondaryAction(e);
  }

  WizardSecondaryActionListener(WizardDialog adaptee) {
    this.owner = adaptee;
  }
}
