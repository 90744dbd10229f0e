/*
 * Relays each ActionEvent it receives, unchanged, to ExcludeListPanel.clearAll on the panel fixed
 * at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExcludeClearActionRelay implements ActionListener
{
  final ExcludeListPanel panel;
     
  public void actionPerformed(ActionEvent e)
  {
    panel.clearAll(e);
  }
   
  ExcludeClearActionRelay(ExcludeListPanel panel)
  {
    this.panel = panel;
  }
}
