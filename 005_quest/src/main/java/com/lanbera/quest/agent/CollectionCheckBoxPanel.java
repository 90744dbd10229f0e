/*
 * Panel that lets the user pick search collections by ticking checkboxes laid out in a grid, to
 * the right of a label. init reads the configuration and column count and builds the label.
 * setAvailableCollections must come next: it creates one checkbox per collection in array order
 * and stores the array. setSelectedCollections and getSelectedCollections both rely on that order,
 * counting checkboxes among the panel's children so that the n-th box maps back to the n-th
 * collection.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;
import com.lanbera.quest.search.CollectionEntry;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Panel with checkboxes used to select the search collection.
 * User is allowed to select collections by putting checks into boxes.
 */
public class CollectionCheckBoxPanel extends JPanel
    implements CollectionChoiceComponent, DesignAwareComponent
{
    boolean designMode = false;
    /**
     * Number of checkbox columns per row, parsed from the "width" property; it stays 0 when
     * parsing fails, which puts every checkbox in a row of its own.
     */
    int columnCount;
    /**
     * Kept in the same order as the checkboxes, so a checkbox's position among them is its index
     * here.
     */
    CollectionEntry[] availableCollections;

    GridBagLayout layout = new GridBagLayout();
    JLabel label;
    PropertySource config;

    private void buildLayout()
    {
        QAgentUtil.applyConfig( this, config );

        setLayout( layout );

        label = new JLabel();
        label.setName("labelCollection");
        QAgentUtil.applyConfig(label,config);

        add( label, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets( 0, 0, 0, 5 ), 0, 0 ) );
    }

    public void setDesignMode( boolean value )
    {
        designMode = value;
    }

    public void init( PropertySource config, SearchProviderComponent host )
    {
        this.config = config;

        try {
            // A missing or non-numeric value throws NumberFormatException, which is reported in a
            // dialog; the label is still built afterwards.
            columnCount = (new Integer(config.getProperty( "width" ))).intValue();
        } catch ( NumberFormatException nfe ) {
            nfe.printStackTrace();
            JOptionPane.showMessageDialog(this, nfe.getMessage(),
                Messages.getMessage("error.number.format.exception.title"), JOptionPane.ERROR_MESSAGE);
        }

        enableEvents( AWTEvent.WINDOW_EVENT_MASK );
        try {
            buildLayout();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

    }

    /**
     * Define collection choice list according to search provider.
     *
     * @param collections list of available collections.
     */
    public void setAvailableCollections( CollectionEntry[] collections )
    {
        availableCollections = collections;

        int xPos = 1;
        int yPos = 0;

        // Drops the checkboxes from any earlier call so that the index matching in the other
        // methods sees only the new ones.
        Component[] comps = this.getComponents();
        for( int n=0; n<comps.length; ++n ) {
            Component comp = comps[ n ];
            if( comp instanceof JCheckBox ) {
                remove( comp );
            }
        }

        for( int n=0; n<collections.length; ++n ) {
            JCheckBox cb = new JCheckBox();
            cb.setName("checkBoxCollection");

            QAgentUtil.applyConfig(cb,config);
            cb.setText( collections[n].getTitle() );
            // Boxes fill columns 1 to columnCount, leaving column 0 for the label, and the box
            // placed in the last column wraps the next one to column 1 of a new row. With
            // columnCount 3 and five collections, the boxes go to (1,0), (2,0), (3,0), (1,1) and
            // (2,1).
            if(xPos < columnCount ) {
                add( cb, new GridBagConstraints( xPos, yPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets( 0, 0, 0, 5 ), 0, 0 ) );
                xPos++;
            } else {
                add( cb, new GridBagConstraints( xPos, yPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets( 0, 0, 0, 5 ), 0, 0 ) );
                xPos = 1;
                yPos++;
            }

        }
        // Glue with horizontal weight 1.0, placed past the last checkbox column, takes the spare
        // width and keeps the boxes packed to the left.
        add( Box.createHorizontalGlue(), new GridBagConstraints( columnCount + 1, 0, 1, yPos, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0,0,0,5), 0, 0 ) );

        // The panel must already sit in a container, since getParent() returns null otherwise and
        // this call would throw.
        getParent().validate();
    }

    /**
     * Set initially selected collections.
     *
     * @param selectedCollections list of selected collections.
     */
    public void setSelectedCollections( String[] selectedCollections )
    {
        if( availableCollections == null ) return; // setAvailableCollections() hasn't been called so far

        // One flag per available collection, set to 1 when some requested id matches it; requested
        // ids with no match are ignored. For available ids a, b, c and requested c, x, the flags
        // become 0, 0, 1.
        int[] indexes = new int[ availableCollections.length ];
        for( int n=0; n<selectedCollections.length; ++n ) {
            for( int k=0; k<availableCollections.length; ++k ) {
                if( availableCollections[k].getId().equals(selectedCollections[n]) ) {
                    indexes[ k ] = 1;
                    break;
                }
            }
        }

        Component[] comps = getComponents();
        int n = 0;
        for( int k=0; k<comps.length; ++k ) {
            Component comp = comps[ k ];
            if( comp instanceof JCheckBox ) {
                // n counts checkboxes only, so it lines up with the flags; boxes are only ever
                // checked here, never unchecked.
                if( indexes[n] == 1 )
                    ((JCheckBox)comps[k]).setSelected(true);
                ++n;
            }
        }

        getParent().validate();
    }

    /** Retrieve list of chosen collections.
        @return list of collections specified by user
    */
    public String[] getSelectedCollections()
    {
        // Collects the positions of checked boxes and maps them to ids below; availableCollections
        // must already be set, since it is read whenever no box is checked.
        ArrayList list = new ArrayList();
        Component[] comps = getComponents();
        int n = 0;
        for( int k=0; k<comps.length; ++k ) {
            Component comp = comps[ k ];
            if( comp instanceof JCheckBox ) {
                if( ((JCheckBox)comp).isSelected() )
                    list.add( new Integer( n ) );

                ++n;
            }
        }

        // The result is empty only when there are no collections: with nothing checked, the first collection is returned.
        if( list.size() == 0 && availableCollections.length > 0 ) {
            // If no collection is selected then we select first by default
            list.add( new Integer(0) );
        }

        String[] selectedCollections = new String[ list.size() ];
        for( int k=0; k<list.size(); ++k ) {
            selectedCollections[k] = availableCollections[((Integer)list.get(k)).intValue()].getId();
        }

        return selectedCollections;
    }
}
