package com.lanbera.quest.agent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 * Shows the page whose number was entered in the page field.
 */

class PageNumberFieldListener implements ActionListener {
    final PagingResultsPanel panel;
    final Component field;

    PageNumberFieldListener(PagingResultsPanel panel, Component pageField) {
        super();
        this.panel = panel;
        this.field = pageField;
    }

    public void actionPerformed(ActionEvent actionevent) {
        // Returns while updatingPageCombo is set, and also when there are no results to page
        // through.
        if (panel.updatingPageCombo || panel.searchResults == null
                || panel.searchResults.getCount() == 0) {
            return;
        }
        try {
            // field must be a JTextField; any other component throws ClassCastException here.
            int pageNumber = new Integer(((JTextField) field).getText()).intValue();
            if (pageNumber < 1 || pageNumber > panel.pageCombo.getItemCount()) {
                // A number below 1 or above the combo's item count puts the combo back on currentPage
                // without loading anything.
                panel.pageCombo.setSelectedItem(new Integer(panel.currentPage));
            } else {
                panel.getPageSearchResults(pageNumber);
                panel.pageCombo.setSelectedItem(new Integer(pageNumber));
            }
        } catch (NumberFormatException nfex) {
            // Text that is not an int also puts the combo back on currentPage.
            panel.pageCombo.setSelectedItem(new Integer(panel.currentPage));
        }
    }
}
