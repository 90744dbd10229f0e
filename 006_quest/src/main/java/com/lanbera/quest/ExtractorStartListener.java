/*
 * Passes each action event straight to the owning HTMLIndexExtractor's startExtraction method; the
 * owner is fixed at construction.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtractorStartListener implements ActionListener
{
  final HTMLIndexExtractor owner;
  public void actionPerformed(ActionEvent e)
  {
    owner.startExtraction(e);
  }
  ExtractorStartListener(HTMLIndexExtractor owner) 
  {
    this.owner = owner;
  }
}
