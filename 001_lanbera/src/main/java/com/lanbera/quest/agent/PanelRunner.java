/*
 * Runs a SearchPanel's runLoop on the thread executing it.
 */
package com.lanbera.quest.agent;

class PanelRunner implements Runnable {

  SearchPanel panel;

  PanelRunner(SearchPanel panel) {
    super();
    this.panel = panel;
  }

  public void run() {
    panel.runLoop();
  }

}
