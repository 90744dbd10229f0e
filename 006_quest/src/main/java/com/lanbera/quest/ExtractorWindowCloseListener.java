/*
 * Relays the window-closing event to the owning HTMLIndexExtractor's onWindowClosing; other window
 * events keep WindowAdapter's empty default handling.
 */
package com.lanbera.quest;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExtractorWindowCloseListener extends WindowAdapter {
  final HTMLIndexExtractor owner;

  public void windowClosing(WindowEvent e) {
    owner.onWindowClosing(e);
  }

  ExtractorWindowCloseListener(HTMLIndexExtractor owner)
  {
    this.owner = owner;
  }
}
