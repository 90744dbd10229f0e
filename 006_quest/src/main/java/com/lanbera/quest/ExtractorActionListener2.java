package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event to owner.browseOutputDirectory, and holds nothing else.
 */
class ExtractorActionListener2 implements ActionListener
{
  final HTMLIndexExtractor owner;
  public void actionPerformed(ActionEvent e)
  {
    owner.browseOutputDirectory(e);
  }
  ExtractorActionListener2(HTMLIndexExtractor owner) 
  {
    this.owner = owner;
  }
}
