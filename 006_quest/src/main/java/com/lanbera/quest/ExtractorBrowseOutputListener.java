/*
 * Forwards each action event it receives, unchanged, to the owning HTMLIndexExtractor's
 * browseOutputDirectory method; holds no other state.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtractorBrowseOutputListener implements ActionListener
{
  final HTMLIndexExtractor owner;
  public void actionPerformed(ActionEvent e)
  {
    owner.browseOutputDirectory(e);
  }
  ExtractorBrowseOutputListener(HTMLIndexExtractor owner) 
  {
    this.owner = owner;
  }
}
