/*
 * Forwards each action event, unchanged, to the owning HTMLIndexExtractor's browseProfile method,
 * keeping only that owner reference.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtractorBrowseProfileListener implements ActionListener
{
  final HTMLIndexExtractor owner;
  public void actionPerformed(ActionEvent e)
  {
    owner.browseProfile(e);
  }
  ExtractorBrowseProfileListener(HTMLIndexExtractor owner) 
  {
    this.owner = owner;
  }
}
