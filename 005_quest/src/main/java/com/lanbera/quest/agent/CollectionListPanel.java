/*
 * Panel that lets the user pick one or more search collections from a scrollable multi-selection
 * list beside a label. The list model holds collection titles in the same order as the array given
 * to setAvailableCollections, so list indices map straight back to that array when selections are
 * set or read. init must run first to keep the configuration and build the layout.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;
import com.lanbera.quest.search.CollectionEntry;

import java.awt.AWTEvent;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Panel with list used to select the search collections.
 * User is allowed to select one or more collections from the list.
 */
public class CollectionListPanel extends JPanel
        implements CollectionChoiceComponent, DesignAwareComponent {
    boolean designMode = false;
    CollectionEntry[] availableCollections;

    GridBagLayout layout = new GridBagLayout();
    JLabel label;
    JList list = new JList();

    /**
     * Holds titles only; ids are looked up through availableCollections by the same index.
     */
    DefaultListModel listModel = new DefaultListModel();

    PropertySource config;

    private void buildLayout() {
        setLayout(layout);

        QAgentUtil.applyConfig(this, config);

        label = new JLabel();
        label.setName("labelCollection");
        QAgentUtil.applyConfig(label, config);

        JScrollPane scroller = new JScrollPane(list);
        scroller.setName("spCollection");
        QAgentUtil.applyConfig(scroller, config);

        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setModel(listModel);

        add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0));
        // The scroller takes all spare width and height, and the label is anchored top-right so it
        // stays beside the first rows as the list grows.
        add(scroller, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

    }

    public void init(PropertySource config, SearchProviderComponent host) {
        this.config = config;

        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            buildLayout();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDesignMode(boolean value) {
        designMode = value;
    }

    /**
     * Define collection list according to search provider.
     *
     * @param collections list of available collections.
     */
    public void setAvailableCollections(CollectionEntry[] collections) {
        availableCollections = collections;
        listModel.clear();
        for (int i = 0; i < collections.length; ++i) {
            listModel.addElement(collections[i].getTitle());
        }
        // Calling this again replaces the titles and resets the selection to the first entry; an
        // empty array leaves nothing selected.
        if (collections.length > 0) {
            // Highlight the first item by default
            list.setSelectedIndex(0);
        }
    }

    /**
     * Set initially selected collections.
     *
     * @param selectedCollections list of selected collections.
     */
    public void setSelectedCollections(String[] selectedCollections) {
        if (availableCollections == null) return; // setAvailableCollections() hasn't been called so far

        // Starts from an empty selection, so the default first-entry highlight is dropped even
        // when none of the requested ids match.
        list.clearSelection();

        // One slot per requested id, holding the matching list index, or -1 when no collection has
        // that id. For available a, b, c and requested c, a, the slots are 2, 0.
        int[] indexes = new int[selectedCollections.length];

        for (int i = 0; i < selectedCollections.length; ++i) {
            indexes[i] = -1;
            for (int j = 0; j < availableCollections.length; ++j) {
                if (availableCollections[j].getId().equals(selectedCollections[i])) {
                    indexes[i] = j;
                    break;
                }
            }
        }
        list.setSelectedIndices(indexes);
    }

    /**
     * Get collections specified by user.
     *
     * @return Collections selected by user.
     */
    public String[] getSelectedCollections() {
        // Indices come back in ascending order, so ids are returned in list order rather than in
        // the order they were picked; with nothing selected the result is empty.
        int[] indexes = list.getSelectedIndices();

        String[] list = new String[indexes.length];
        for (int i = 0; i < indexes.length; ++i) {
            list[i] = availableCollections[indexes[i]].getId();
        }
        return list;
    }



}
