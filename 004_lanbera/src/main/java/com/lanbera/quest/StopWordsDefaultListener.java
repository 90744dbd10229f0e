/*
 * Relays an action event to onGetDefault of the StopWordsPanel given to the constructor.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StopWordsDefaultListener implements ActionListener {
   final StopWordsPanel owner;

   public void actionPerformed(ActionEvent e) {
    owner.onGetDefault(e);
  }

  StopWordsDefaultListener(StopWordsPanel adaptee) {
    this.owner = adaptee;
  }
}
