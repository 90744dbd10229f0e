/*
 * Forwards each action event to the owning ProfilePanel's onOpenSelected handler; the owner is
 * fixed at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProfilePanelOpenListener implements ActionListener {
   final ProfilePanel owner;
   public void actionPerformed(ActionEvent e) {
      owner.onOpenSelected( e );
   }
ProfilePanelOpenListener(ProfilePanel owner) {
  this.owner = owner;
}
}
