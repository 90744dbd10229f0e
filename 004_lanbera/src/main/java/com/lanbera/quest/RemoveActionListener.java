/*
 * Forwards each action event to removeSelectedRow on the MimeTypePanel given at construction,
 * which deletes the selected row.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoveActionListener implements ActionListener {
  final MimeTypePanel panel;

  public void actionPerformed(ActionEvent ev) {
    panel.removeSelectedRow(ev);
  }

  RemoveActionListener(MimeTypePanel p) {
    panel = p;
  }

}
