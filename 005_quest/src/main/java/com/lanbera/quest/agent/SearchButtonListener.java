package com.lanbera.quest.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Starts a new search from the first page when the button is pressed.
 */

class SearchButtonListener implements ActionListener {
    final FieldedSearchPanel panel;

    SearchButtonListener(FieldedSearchPanel panel) {
        super();
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent ae) {
        // Page 1 with true asks for a new query instead of another page of the last one.
        panel.searchProvider.search(1, true);
    }
}
