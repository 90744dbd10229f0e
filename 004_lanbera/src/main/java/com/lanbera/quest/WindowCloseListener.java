/*
 * Treats closing the window as cancel by calling cancel on the owning SettingsPanel.
 */
package com.lanbera.quest;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {
   final SettingsPanel owner;

   public void windowClosing(WindowEvent e) {
    owner.cancel();
  }

  WindowCloseListener(SettingsPanel adaptee) {
    this.owner = adaptee;
  }
}
