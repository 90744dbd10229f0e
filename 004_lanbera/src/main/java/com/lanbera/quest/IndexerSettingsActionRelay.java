package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Relays each ActionEvent it receives, unchanged, to IndexerPanel.onSettings on the panel fixed at
 * construction.
 */
class IndexerSettingsActionRelay implements ActionListener
{
  final IndexerPanel panel;
     
  public void actionPerformed(ActionEvent e)
  {
    panel.onSettings(e);
  }
   
  IndexerSettingsActionRelay(IndexerPanel panel)
  {
    this.panel = panel;
  }
}
