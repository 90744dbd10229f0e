/*
 * Relays each ActionEvent it receives, unchanged, to ExcludeListPanel.addItem on the panel fixed
 * at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExcludeAddActionRelay implements ActionListener
{
  final ExcludeListPanel panel;
     
  public void actionPerformed(ActionEvent e)
  {
    panel.addItem(e);
  }
   
  ExcludeAddActionRelay(ExcludeListPanel panel)
  {
    this.panel = panel;
  }
}
