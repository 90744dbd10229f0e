package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WizardPrimaryActionListener implements ActionListener {
   final WizardDialog owner;

   /**
    * Forwards the button event to the dialog's primary action handler.
    */
   public void actionPerformed(ActionEvent e) {
    owner.onPrimaryAction(e);
  }

  WizardPrimaryActionListener(WizardDialog adaptee) {
    this.owner = adaptee;
  }
}
