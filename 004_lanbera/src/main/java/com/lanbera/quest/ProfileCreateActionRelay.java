package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Relays each ActionEvent it receives, unchanged, to ProfilePanel.onCreateSelected on the panel
 * fixed at construction.
 */
class ProfileCreateActionRelay implements ActionListener
{
  final ProfilePanel panel;
     
  public void actionPerformed(ActionEvent e)
  {
    panel.onCreateSelected(e);
  }
   
  ProfileCreateActionRelay(ProfilePanel panel)
  {
    this.panel = panel;
  }
}
