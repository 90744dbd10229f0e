package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Relays each ActionEvent it receives, unchanged, to ProfileSettingsPanel.onWebSiteToggled on the
 * panel fixed at construction, adding no behaviour of its own.
 */
class ProfileSettingsWebSiteActionRelay implements ActionListener
{
  final ProfileSettingsPanel panel;
     
  public void actionPerformed(ActionEvent e)
  {
    panel.onWebSiteToggled(e);
  }
   
  ProfileSettingsWebSiteActionRelay(ProfileSettingsPanel panel)
  {
    this.panel = panel;
  }
}
