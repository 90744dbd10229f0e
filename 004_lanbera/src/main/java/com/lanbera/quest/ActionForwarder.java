/*
 * Relays each action event to the MimeTypePanel given at construction by calling its addEntry.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener{
  public void actionPerformed(ActionEvent e) 
  { target.addEntry(e); }
  
  ActionForwarder(MimeTypePanel p){ target = p; }
  
  final MimeTypePanel target;
}
