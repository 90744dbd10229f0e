package com.lanbera.quest.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// when user hits 'Find' the selected query is added to the history and searched


class SimpleQueryFindListener implements ActionListener {
	
	final SimpleQueryPanel panel;
	
	SimpleQueryFindListener(SimpleQueryPanel panel) {
		this.panel = panel;		
	}
	
	public void actionPerformed(ActionEvent e) {
        // Find reads the combo's selected item, not pendingText.
        panel.useSelectedItem = true;
        panel.addToHistory(true);
    }
}
