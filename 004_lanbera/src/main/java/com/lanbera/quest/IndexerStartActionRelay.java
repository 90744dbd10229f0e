package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Relays each ActionEvent it receives, unchanged, to IndexerPanel.onStartIndex on the panel fixed
 * at construction.
 */
class IndexerStartActionRelay implements ActionListener
{
  final IndexerPanel panel;
     
  public void actionPerformed(ActionEvent e)
  {
    panel.onStartIndex(e);
  }
   
  IndexerStartActionRelay(IndexerPanel panel)
  {
    this.panel = panel;
  }
}
