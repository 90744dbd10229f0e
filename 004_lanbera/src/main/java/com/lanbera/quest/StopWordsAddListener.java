/*
 * Relays an action event to onAddWord of the StopWordsPanel given to the constructor.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StopWordsAddListener implements ActionListener {
   final StopWordsPanel owner;

   public void actionPerformed(ActionEvent e) {
    owner.onAddWord(e);
  }

  StopWordsAddListener(StopWordsPanel adaptee) {
    this.owner = adaptee;
  }
}
