/*
 * Forwards each action event to the owning CardPanel's onCreateConfirmed handler; the owner is
 * fixed at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CardPanelCreateListener implements ActionListener {
   final CardPanel owner;
   public void actionPerformed(ActionEvent e) {
      owner.onCreateConfirmed( e );
   }
CardPanelCreateListener(CardPanel owner) {
  this.owner = owner;
}
}
