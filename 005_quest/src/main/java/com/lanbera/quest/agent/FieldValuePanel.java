/*
 * Read-only, word-wrapping text area that shows one search hit rendered through a template taken
 * from the configuration. init must run before previewHit, because the template is read from the
 * configuration stored there. A new result set passed to setSearchResults only blanks the current
 * text.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.PropertySource;
import com.lanbera.quest.search.Hit;
import com.lanbera.quest.search.SearchResults;

import java.awt.AWTEvent;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class FieldValuePanel extends JPanel
    implements DesignAwareComponent, HitPreviewComponent, ResultsBrowserComponent
{
    boolean designMode = false;
    JTextArea textArea = new JTextArea();
    JScrollPane scrollPane = new JScrollPane(textArea);
    GridBagLayout layout = new GridBagLayout();
    PropertySource config;

    private void buildLayout()
    {
        setName("descPanel");
        QAgentUtil.applyConfig(this, config);

        setLayout( layout );

        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        // Copies the panel background after applyConfig has run on the panel, so the text area
        // blends into it.
        textArea.setBackground( getBackground() );
        scrollPane.setBorder(null);
        scrollPane.setName("descArea");
        QAgentUtil.applyConfig(scrollPane, config);

        add( scrollPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0,0,0,0 ), 0, 0 ) );
    }

    public void setDesignMode( boolean value )
    {
        this.designMode = value;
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
     * Show formatted hit summary/description.
     * Null can be passed to clear values.
     *
     * @param hit Hit to preview.
     */
    public void previewHit( Hit hit )
    {
        if( hit != null ) {
            // Without a configured template, a new hit leaves the previous text in place.
            String formatString = config.getProperty("descPanel.params.fieldFormat");
            if (formatString != null) {
                String text = hit.expandTemplate( formatString );
                textArea.setText( text );
            }
        } else {
            // Clearing preview data
            textArea.setText("");
        }

        // Moves the caret to the start so the scroll pane shows the top of the new text; position
        // 0 is valid even for empty text.
        textArea.setCaretPosition(0);
    }

    /**
     * Set results; clears the current preview.
     *
     * @param results search results
     * @param entryNo entry index
     */
    public void setSearchResults( SearchResults results, int entryNo )
    {
        previewHit(null);
    }

}
