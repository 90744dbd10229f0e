/*
 * Forwards each action event to the owning IndexerPanel's onExit handler; the owner is fixed at
 * construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IndexerPanelExitListener implements ActionListener {
   final IndexerPanel owner;
   public void actionPerformed(ActionEvent e) {
      owner.onExit( e );
   }
IndexerPanelExitListener(IndexerPanel owner) {
  this.owner = owner;
}
}
