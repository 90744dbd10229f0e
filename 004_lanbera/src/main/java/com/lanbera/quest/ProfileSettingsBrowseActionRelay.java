package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Relays each ActionEvent it receives, unchanged, to ProfileSettingsPanel.onBrowse on the panel
 * fixed at construction, adding no behaviour of its own.
 */
class ProfileSettingsBrowseActionRelay implements ActionListener
{
  final ProfileSettingsPanel panel;
     
  public void actionPerformed(ActionEvent e)
  {
    panel.onBrowse(e);
  }
   
  ProfileSettingsBrowseActionRelay(ProfileSettingsPanel panel)
  {
    this.panel = panel;
  }
}
