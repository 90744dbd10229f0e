/*
 * Passes every action event it receives to the StopWordsPanel held in target, through that panel's
 * onDeleteSelected method.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeleteSelectedListener implements ActionListener {
    
    
    DeleteSelectedListener(final StopWordsPanel target) {
        this.target = target;
    }
    
    
    public void actionPerformed(final ActionEvent e) {
        this.target.onDeleteSelected(e);
    }
    
    
    final StopWordsPanel target;
}
