/*
 * Forwards each action event, unchanged, to onBackToIntro on the CardPanel given at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BackToIntroActionForwarder implements ActionListener {
  final CardPanel target;

  public void actionPerformed(ActionEvent ev) {
    target.onBackToIntro(ev);
  }

  BackToIntroActionForwarder(CardPanel t) {
    target = t;
  }

}
