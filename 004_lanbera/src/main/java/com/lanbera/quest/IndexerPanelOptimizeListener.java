/*
 * Forwards each action event to the owning IndexerPanel's onOptimize handler; the owner is fixed
 * at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IndexerPanelOptimizeListener implements ActionListener {

   final IndexerPanel owner;
   public void actionPerformed(ActionEvent e) {
      owner.onOptimize( e );
   }
IndexerPanelOptimizeListener(IndexerPanel owner) {
  this.owner = owner;
}
}
