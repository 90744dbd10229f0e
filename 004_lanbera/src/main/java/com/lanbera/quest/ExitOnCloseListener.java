package com.lanbera.quest;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the manager window ends the program once the card panel allows it; the main card asks
 * first whether profile changes should be saved.
 */
class ExitOnCloseListener extends WindowAdapter {

  public void windowClosing(WindowEvent e) {
    if (QuestManager.getCardPanel().canExit())
      System.exit(0);
  }

  ExitOnCloseListener() {
  }
}
