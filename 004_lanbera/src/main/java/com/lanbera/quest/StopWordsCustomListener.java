/*
 * Relays an action event to onCustomSelected of the StopWordsPanel given to the constructor.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StopWordsCustomListener implements ActionListener {
   final StopWordsPanel owner;

   public void actionPerformed(ActionEvent e) {
    owner.onCustomSelected(e);
  }

  StopWordsCustomListener(StopWordsPanel adaptee) {
    this.owner = adaptee;
  }
}
