/*
 * Forwards each action event to the StopWordsPanel given at construction by calling its onClearAll
 * handler.
 */
package com.lanbera.quest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearAllListener implements ActionListener {
    
    ClearAllListener (final StopWordsPanel target) {
        this.target = target;
    }
    
    public void actionPerformed(final ActionEvent e) {
        this.target.onClearAll(e);
    }
    
    
    final StopWordsPanel target;
}
