package com.lanbera.quest.agent;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/*
 * Listener which triggers search when user hits 'Enter' in one of search
 * fields.
 */
class FieldedSearchKeyAdapter extends KeyAdapter {

    final  FieldedSearchPanel panel;

    FieldedSearchKeyAdapter(FieldedSearchPanel panel) {
        this.panel = panel;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Other keys are ignored. Enter makes the same search(1, true) call as the query panels.
        if (e.getKeyCode() != KeyEvent.VK_ENTER)
            return;
        panel.searchProvider.search(1, true);
    }
}
