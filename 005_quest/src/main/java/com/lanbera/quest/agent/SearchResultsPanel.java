/*
 * Shows one page of search results as a single-selection list of strings, one per hit. init stores
 * the provider and properties and builds a label above a scrolled JList. The key, selection, mouse
 * and mouse-motion listeners on the list each receive this panel. setSearchResults then refills
 * the list model with each hit expanded through a configurable template and selects the first
 * entry.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;
import com.lanbera.quest.search.Hit;
import com.lanbera.quest.search.SearchResults;

import java.awt.AWTEvent;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Simple lister panel. The component displays search results in simple list.
 */
public class SearchResultsPanel extends JPanel implements
        DesignAwareComponent, ResultsBrowserComponent {
    SearchProviderComponent provider;

    boolean designMode = false;

    SearchResults results;

    GridBagLayout layout = new GridBagLayout();

    JLabel label;

    JList list;

    DefaultListModel listModel = new DefaultListModel();

    PropertySource properties;

    Vector hits = new Vector();

    /**
     * Read once in init from listSearchResults.toolTipFormat; null when that property is absent.
     */
    String toolTipFormat;

    /**
     * Displays search result in list.
     */
    public void setSearchResults(SearchResults queryResults, int fieldCode) {
        results = queryResults;

        listModel.clear();

        // Without hits (no search yet, nothing found or a failed query) the list stays empty, but
        // the stored results are still replaced.
        if ((results == null) || (results.getCount() == 0))
            return;

        // getEnd is inclusive and indexes are absolute: a page with start 10 and end 19 adds ten
        // entries, with list index 0 holding hit 10.
        for (int i = results.getStart(); i <= results.getEnd(); i++) {
            Hit h = results.getHit(i);

            // The template is looked up again for each hit; when it is missing, the default pairs
            // the ${%} placeholder with the uri field.
            String template = properties.getProperty("resultsList.params.resultFormat");

            if (template == null)
                template = "${%}. ${uri}";

            String displayTemplate = h.expandTemplate(template);

            listModel.addElement(displayTemplate);
        }

        // Selecting index 0 fires the list's selection listeners for the first hit of each new
        // page.
        list.setSelectedIndex(0);
    }

    public void init(PropertySource properties,
                     SearchProviderComponent provider) {

        this.provider = provider;
        this.properties = properties;

        toolTipFormat = properties.getProperty("listSearchResults.toolTipFormat");

        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // A failure while building the UI is only printed, so init returns normally with the panel
        // partly built.
        try {
            buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildUi() {
        this.setLayout(layout);
        QAgentUtil.applyProperties(this, properties);

        label = new JLabel();
        label.setName("labelSearchResults");
        QAgentUtil.applyProperties(label, properties);

        list = new JList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setName("listSearchResults");
        QAgentUtil.applyProperties(list, properties);
        // The list displays listModel, so setSearchResults only has to change the model.
        list.setModel(listModel);

        JScrollPane sp = new JScrollPane(list);
        sp.setName("spListSearchResults");
        QAgentUtil.applyProperties(sp, properties);

        this.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.add(sp, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        list.addKeyListener(new ResultsEnterKeyListener(this));

        list.addListSelectionListener(new ResultsSelectionListener(this));

        list.addMouseListener(new ResultsMouseListener(this));

        list.addMouseMotionListener(new ResultsTooltipListener(this));
    }


    public void setDesignMode(boolean b) {
        designMode = b;
    }

}
