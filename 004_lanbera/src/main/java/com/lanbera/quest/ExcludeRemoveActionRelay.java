/*
 * Relays each ActionEvent it receives, unchanged, to ExcludeListPanel.removeSelected on the panel
 * fixed at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExcludeRemoveActionRelay implements ActionListener
{
  final ExcludeListPanel panel;
     
  public void actionPerformed(ActionEvent e)
  {
    panel.removeSelected(e);
  }
   
  ExcludeRemoveActionRelay(ExcludeListPanel panel)
  {
    this.panel = panel;
  }
}
