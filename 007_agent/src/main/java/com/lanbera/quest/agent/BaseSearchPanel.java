/*
 * Adds status and description widgets on top of SearchPanel. The constructor reads the description
 * visibility, row count and layout mode from properties, and sets the status label text from the
 * engine's license state. The search start and cancel hooks post a message and switch state
 * through showStatusText and setState. Both are empty here, so a subclass that builds the widgets
 * decides what they change.
 */
package com.lanbera.quest.agent;

import com.lanbera.widgets.DescriptionArea;
import com.lanbera.quest.util.Messages;

import java.awt.Color;
import java.awt.Label;

class BaseSearchPanel extends SearchPanel {

    /**
     * Read from the "layout" property; the value 1 stays when the property is missing or not a
     * number.
     */
    protected int layoutMode = 1;

    protected static final int STATE_IDLE = 1;
    protected static final int STATE_SEARCHING = 2;

    protected Label statusLabel;
    protected DescriptionArea descriptionArea;
    protected boolean descriptionVisible;
    
    private static final String BRANDING = " Search technology by Example Corp.";
    private static final String BRANDING_URL = " http://www.vendor.example";
    private static final String EVALUATION_NOTICE = " (EVALUATION LICENSE)";


    protected BaseSearchPanel(GenericSearchApplet applet) {
        super(applet);

        statusLabel = new Label();
        descriptionArea = new DescriptionArea();

        String descriptionCfg = getPropertyOrDefault("geom.description.visible", "false");
        if (descriptionCfg.equalsIgnoreCase("true")) {
            descriptionVisible = true;

            // The row count matters only when the description is visible; a non-numeric value
            // keeps 3 rows.
            descriptionCfg = getPropertyOrDefault("geom.description.rows", "3");
            int rows = 3;
            try {
                rows = Integer.parseInt(descriptionCfg);
            }
            catch (NumberFormatException e) {
                // ignore
            }
            descriptionArea.setRowCount(rows);
        }
        else {
            descriptionVisible = false;
        }

        try {
            layoutMode = Integer.parseInt(getPropertyOrDefault("layout", "1"));
        } catch (NumberFormatException e) {
            // ignore
        }

        // An unlicensed engine gets the red evaluation notice; with no engine at all, the normal
        // branding text is used.
        if (engine != null && !engine.isLicensed()) {
            statusLabel.setForeground(Color.red);
            statusLabel.setText(BRANDING+ EVALUATION_NOTICE);
        }
        else {
            statusLabel.setText(BRANDING+ BRANDING_URL);
        }

        // Registered here so the default exists before a subclass constructor applies "geom.stl"
        // to the status label.
        Geometry.defaults.put("geom.stl", ";;;;;10;;;;");
    }


    protected void setState(int state) {
    }

    public void showStatusText(String text) {
    }

    /**
     * The message is shown before the state switch, so a subclass's setState runs with the text
     * already up.
     */
    protected void onSearchStarted() {
        showStatusText(Messages.getString("search_in_progress"));
        setState(STATE_SEARCHING);
    }

    protected void onSearchCanceled() {
        showStatusText(Messages.getString("search_canceled"));
        setState(STATE_IDLE);
    }

}
