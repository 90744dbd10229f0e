package com.lanbera.quest.agent;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Starts a new search from the first page when ENTER is pressed.
 */

class FieldSearchKeyListener extends KeyAdapter {
    final FieldedSearchPanel panel;

    FieldSearchKeyListener(FieldedSearchPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public void keyPressed(KeyEvent ke) {
        // Every other key is ignored.
        if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            panel.searchProvider.search(1, true);
        }
    }
}
