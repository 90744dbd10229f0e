package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Relays each ActionEvent it receives, unchanged, to IndexerPanel.onSave on the panel fixed at
 * construction.
 */
class IndexerSaveActionRelay implements ActionListener
{
  final IndexerPanel panel;
     
  public void actionPerformed(ActionEvent e)
  {
    panel.onSave(e);
  }
   
  IndexerSaveActionRelay(IndexerPanel panel)
  {
    this.panel = panel;
  }
}
