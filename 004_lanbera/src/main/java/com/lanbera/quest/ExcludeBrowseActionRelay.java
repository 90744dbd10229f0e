/*
 * Relays each ActionEvent it receives, unchanged, to ExcludeListPanel.browseForFile on the panel
 * fixed at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExcludeBrowseActionRelay implements ActionListener
{
  final ExcludeListPanel panel;
     
  public void actionPerformed(ActionEvent e)
  {
    panel.browseForFile(e);
  }
   
  ExcludeBrowseActionRelay(ExcludeListPanel panel)
  {
    this.panel = panel;
  }
}
