package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Relays each ActionEvent it receives, unchanged, to IndexerPanel.onDeploy on the panel fixed at
 * construction.
 */
class IndexerDeployActionRelay implements ActionListener
{
  final IndexerPanel panel;
     
  public void actionPerformed(ActionEvent e)
  {
    panel.onDeploy(e);
  }
   
  IndexerDeployActionRelay(IndexerPanel panel)
  {
    this.panel = panel;
  }
}
