/*
 * Forwards each action event to the owning ProfilePanel's onBrowse handler; the owner is fixed at
 * construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProfilePanelBrowseListener implements ActionListener {
   final ProfilePanel owner;
   public void actionPerformed(ActionEvent e) {
      owner.onBrowse( e );
   }
ProfilePanelBrowseListener(ProfilePanel owner) {
  this.owner = owner;
}
}
