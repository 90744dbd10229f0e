package com.lanbera.quest.agent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Previews the clicked hit of the results list on a single click
 * and shows it on a double click.
 */

class ResultsMouseListener extends MouseAdapter {
    final SearchResultsPanel panel;

    ResultsMouseListener(SearchResultsPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public void mouseClicked(MouseEvent mouseevent) {
        if ((panel.results == null) || panel.results.getCount() == 0) {
            return;
        }
        int start = panel.results.getStart();
        int selected = panel.list.getSelectedIndex();

        // Popup-trigger clicks neither preview nor show a hit.
        if (mouseevent.isPopupTrigger()) {
            return;
        }
        // One click previews the hit and two clicks show it. Triple and later clicks are ignored.
        switch (mouseevent.getClickCount()) {
            case 1:
                panel.provider.selectHit(selected + start);
                return;
            case 2:
                panel.provider.showHit(selected + start);
                return;
        }
    }
}
