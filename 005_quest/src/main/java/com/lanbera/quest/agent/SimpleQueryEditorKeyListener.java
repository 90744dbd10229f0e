/*
 * Handles Enter in the query combo's editor. Unless the panel is flagged to use the selected item,
 * it passes the editor's text to the panel, which records it in the history and starts a search.
 */
package com.lanbera.quest.agent;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

// Takes care of hitting enter in text field of combo field.

class SimpleQueryEditorKeyListener extends KeyAdapter {
	final Component editor;
	final SimpleQueryPanel queryPanel;
	
	SimpleQueryEditorKeyListener(SimpleQueryPanel queryPanel, Component editor) {
		this.queryPanel = queryPanel;
		this.editor = editor;
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
    	if (e.getKeyCode() != KeyEvent.VK_ENTER) {
    		return;
    	}

        if (queryPanel.useSelectedItem) {
            return;
        }

        queryPanel.pendingText = ((JTextField) editor).getText();
        queryPanel.addToHistory(true);
    }
}
