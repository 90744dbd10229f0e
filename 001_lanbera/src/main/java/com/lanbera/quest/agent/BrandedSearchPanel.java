package com.lanbera.quest.agent;

import com.lanbera.quest.io.ResourceLoader;
import com.lanbera.widgets.WrappedLabel;

import java.awt.Label;

/**
 * This implementation adds description and given options.
 */
class BrandedSearchPanel extends CollectionSearchPanel {

/** Layout mode */
protected int layoutMode = LAYOUT_SIMPLE;

/** Simple layout mode. */
protected static final int LAYOUT_SIMPLE = 1;

/** Complete layout mode. */
protected static final int LAYOUT_ADVANCED = 2;

/** Label that show messages. */
protected Label statusLabel = new Label();

/** Brand text. */
protected static final String BRAND_TEXT = " Search technology by Examplesoft.";

/** Evaluation mode text. */
protected static final String EVALUATION_TEXT = " (EVALUATION LICENSE)";


/** Description. */
protected WrappedLabel descriptionView = new WrappedLabel();

/** Description visibility. */
protected boolean descriptionVisible = true;


// ================================================================
// ****** Constructor
// ================================================================

/** Create a new instance of BrandedSearchPanel. */
protected BrandedSearchPanel (ResourceLoader source, SearchHost host) {
        // The superclass constructor loads the collections first, so host and properties are
        // usable below.
        super(source, host);

        /* Description */
        if (getPropertyOrDefault("geom.description.visible","false")
                .equalsIgnoreCase("true"))
        {
                descriptionVisible = true;
                // Rows default to 3, also when the property is not a number. The view is
                // configured only when geom.description.visible is "true" in any case.
                String s = getPropertyOrDefault("geom.description.rows","3");
                int rows = 3;
                try { rows = Integer.parseInt(s);
                } catch (NumberFormatException ignore) { }
                descriptionView.setMinLines(rows);
if (verbose!=0) descriptionVisible=true;
        } else
                descriptionVisible = false;

        /* Layout */

        /* Define the layout mode */
        String str = getPropertyOrDefault("layout","1");
        // An unparseable layout keeps LAYOUT_SIMPLE (1).
        try {
                layoutMode = Integer.parseInt(str);
        } catch (NumberFormatException ignore) { }

        /* Status label */

        if (checkStl()) {
                // The brand text is shown whenever checkStl returns true, which includes an absent
                // stl property.
                statusLabel.setText(BRAND_TEXT);
        }

        // Messages.table is static, so this entry is visible to every panel.
        Messages.table.put(
                "geom.stl",
                ";;;;;"
                +"10"
                +";;;;");

}



// ================================================================
// ****** Collection Data Loader.
// ================================================================

/** Load a collection of this index. */
protected synchronized void loadIndex (CollectionEntry coll) throws Exception {

        // Runs after the base load, so coll.source is the freshly loaded Index when its expiration
        // is checked.
        super.loadIndex(coll);

                /* Crippled Demo */
                if (!checkStl())
                        statusLabel.setText("");

        if (coll.source!=null) {
                // An expiration time above zero marks an evaluation index and appends
                // EVALUATION_TEXT.
                if (coll.source.getExpiry()>0) {
                        statusLabel.setText(BRAND_TEXT
                                            +EVALUATION_TEXT);
if (verbose==0) return;
                }
        }
                /* Not a Crippled Demo nor an evaluation */
                statusLabel.setText(BRAND_TEXT);

}


} // BrandedSearchPanel
