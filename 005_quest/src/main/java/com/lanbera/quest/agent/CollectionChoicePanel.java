package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;
import com.lanbera.quest.search.CollectionEntry;

import java.awt.AWTEvent;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Combo box used to select the search collection.
 * Only one collection may be selected in this panel.
 */
public class CollectionChoicePanel extends JPanel
    implements CollectionChoiceComponent, DesignAwareComponent
{
    boolean designMode = false;
    GridBagLayout layout = new GridBagLayout();
    CollectionEntry[] availableCollections;
    JLabel label;
    JComboBox comboBox = new JComboBox();
    PropertySource config;

    private void buildLayout()
    {
        QAgentUtil.applyConfig( this, config );

        setLayout( layout );

        label = new JLabel();
        label.setName( "labelCollection" );
        QAgentUtil.applyConfig( label, config );
        comboBox.setName( "comboBoxCollection" );
        QAgentUtil.applyConfig( comboBox, config );

        add( label, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        // The combo box takes all extra horizontal space while the label keeps its preferred
        // width.
        add( comboBox, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0), 0, 0 ) );
    }

    public void setDesignMode( boolean value )
    {
        designMode = value;
    }

    public void init( PropertySource config, SearchProviderComponent host )
    {
        this.config = config;

        enableEvents( AWTEvent.WINDOW_EVENT_MASK );
        try {
            buildLayout();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Define collection list according to search provider.
     *
     * @param collections list of available collections.
     */
    public void setAvailableCollections( CollectionEntry[] collections )
    {
        // Items are added in array order, so a combo index is also an index into
        // availableCollections.
        availableCollections = collections;
        comboBox.removeAllItems();
        for( int n=0; n<collections.length; ++n ) {
            comboBox.addItem( collections[n].getTitle() );
        }
    }

    /**
     * Set initially selected collections.
     *
     * @param selectedCollections list of selected collections.
     */
    public void setSelectedCollections( String[] selectedCollections )
    {
        if( availableCollections == null ) return; // setAvailableCollections() hasn't been called so far

        // Ids are tried in the given order, and the first one found selects its entry. If none
        // match, -1 clears the selection.
        int selectedIndex = -1;
        boolean found = false;
        for( int n=0; n<selectedCollections.length; ++n ) {
            for( int k=0; k<availableCollections.length; ++k ) {
                if( availableCollections[k].getId().equals(selectedCollections[n]) ) {
                    selectedIndex = k;
                    found = true;
                    break;
                }
            }
            if( found ) break; // Choose the first and ignore the rest
        }
        comboBox.setSelectedIndex( selectedIndex );
    }

    /**
     * Get collections specified by user.
     *
     * @return Collections selected by user.
     */
    public String[] getSelectedCollections()
    {
        // Returns exactly one id when an entry is selected, mapped through that shared index
        // order, and no ids when nothing is selected.
        int i = comboBox.getSelectedIndex();
        if( i < 0 ) return new String[ 0 ];

        String[] list = new String[ 1 ];
        list[0] = availableCollections[i].getId();
        return list;
    }

}
