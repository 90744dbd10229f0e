/*
 * Passes each action event straight to the owning HTMLIndexExtractor's exitApplication method; the
 * owner is fixed at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtractorExitListener implements ActionListener
{
  final HTMLIndexExtractor owner;
  public void actionPerformed(ActionEvent e)
  {
    owner.exitApplication(e);
  }
  ExtractorExitListener(HTMLIndexExtractor owner) 
  {
    this.owner = owner;
  }
}
