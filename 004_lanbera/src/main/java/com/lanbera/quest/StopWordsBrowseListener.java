/*
 * Relays an action event to onBrowse of the StopWordsPanel given to the constructor.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StopWordsBrowseListener implements ActionListener {
   final StopWordsPanel owner;

   public void actionPerformed(ActionEvent e) {
    owner.onBrowse(e);
  }

  StopWordsBrowseListener(StopWordsPanel adaptee) {
    this.owner = adaptee;
  }
}
