/*
 * Search panel with a query field, an optional collection choice, a hit-count choice and a list of
 * hits. The constructor builds the widgets at absolute positions or in a GridBag grid, and AWT
 * events drive the rest. Enter or Find calls startSearch, which builds a SearchRequest and passes
 * it to runSearch. The inherited hooks then clear the list and lock the inputs, and on completion
 * fill the list from the result format and report errors, messages or counts. Selecting a row
 * shows its location and description, Show or a double-click opens it, and the state field blocks
 * both while a search runs.
 */
package com.lanbera.quest.agent;

import com.lanbera.common.StringUtils;
import com.lanbera.quest.ResourceDescription;
import com.lanbera.quest.search.CollectionHandler;
import com.lanbera.quest.search.SearchHits;
import com.lanbera.quest.search.SearchProcess;
import com.lanbera.quest.search.SearchRequest;
import com.lanbera.quest.util.Messages;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Event;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.util.Enumeration;

public class HitListPanel extends BaseSearchPanel {

    List hitList;
    Label queryLabel;
    TextField queryField;
    Button searchButton;
    Button stopButton;
    Checkbox newWindowBox;
    Button showButton;
    Label messageLabel;
    Choice maxHitsChoice;
    Label maxHitsLabel;

    Label searchInLabel;
    Choice collectionChoice;

    /**
     * Row used by openSelectedHit; it stays -1 until a row is picked, and getHitDescription
     * returns null for -1.
     */
    int selectedHitIndex = -1;

    /**
     * Line template for each hit, taken from the "result_format" property; onSearchComplete fills
     * its placeholders.
     */
    String resultFormat;


    /**
     * Kept in step by setState; STATE_SEARCHING makes onHitSelected and openSelectedHit return
     * early.
     */
    int state = STATE_IDLE;

    public HitListPanel(GenericSearchApplet applet) {
        super(applet);

        buildLayout();
    }

    public void buildLayout() {
        // Computed once here; the collection row and the multi-collection geometry defaults are
        // used only when the engine has more than one collection.
        boolean multiCollection = engine.getCollectionCount() > 1;

        searchInLabel = new Label();
        collectionChoice = new Choice();
        queryField = new TextField();
        hitList = new List();
        queryLabel = new Label();
        searchButton = new Button();
        stopButton = new Button();
        newWindowBox = new Checkbox();
        showButton = new Button();
        messageLabel = new Label();
        maxHitsLabel = new Label();
        maxHitsChoice = new Choice();

        // Mode 0 uses no layout manager, so widgets are added bare and positioned only by the
        // Geometry.apply calls below. The description area and status label are not added in this
        // mode.
        if (layoutMode == 0) {
            setLayout(null);
            add(searchInLabel);
            add(collectionChoice);
            add(queryField);
            add(hitList);
            add(queryLabel);
            add(searchButton);
            add(stopButton);
            add(newWindowBox);
            add(showButton);
            add(messageLabel);
            add(maxHitsChoice);
            add(maxHitsLabel);
        }

        else {
            // Every other mode lays the widgets out in GridBag rows. RELATIVE makes a widget the
            // next-to-last cell of its row, and REMAINDER ends the row.
            GridBagLayout gb = new GridBagLayout();
            GridBagConstraints gc = new GridBagConstraints();

            setFont(new Font("Helvetica", Font.PLAIN, 14));

            setLayout(gb);

            // Padding for the three buttons comes from "x:y" properties. For example, start_pad
            // "10:4" adds 10 to the Find button's width and 4 to its height.
            int startPadX = 0, startPadY = 0, stopPadX = 0, stopPadY = 0, showPadX = 0, showPadY = 0;
            startPadX = getPadX("start_pad");
            startPadY = getPadY("start_pad");
            stopPadX = getPadX("stop_pad");
            stopPadY = getPadY("stop_pad");
            showPadX = getPadX("show_pad");
            showPadY = getPadY("show_pad");

            // set alignments
            searchInLabel.setAlignment(Label.RIGHT);
            queryLabel.setAlignment(Label.RIGHT);
            maxHitsLabel.setAlignment(Label.RIGHT);

            // add controls
            gc = new GridBagConstraints();
            gc.insets = new Insets(2, 2, 2, 2);
            // Collection row: a label, a choice that stretches, and an empty panel as the last
            // cell. The panel lines the choice up with the query field column and keeps the last
            // column for Find.
            if (multiCollection) {
                gc.weightx = 0.0;
                gc.weighty = 0.0;
                gc.gridwidth = 1;
                gb.setConstraints(searchInLabel, gc);
                add(searchInLabel);

                gc.weightx = 1.0;
                gc.fill = GridBagConstraints.HORIZONTAL;
                gc.gridwidth = GridBagConstraints.RELATIVE;
                gb.setConstraints(collectionChoice, gc);
                add(collectionChoice);

                gc.weightx = 0.0;
                gc.fill = GridBagConstraints.NONE;
                gc.gridwidth = GridBagConstraints.REMAINDER;
                Panel dummyPanel = new Panel();
                gb.setConstraints(dummyPanel, gc);
                add(dummyPanel);
            }

            gc.weightx = 0.0;
            gc.weighty = 0.0;
            gc.gridwidth = 1;
            gb.setConstraints(queryLabel, gc);
            add(queryLabel);

            gc.weightx = 1.0;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.gridwidth = GridBagConstraints.RELATIVE;
            gb.setConstraints(queryField, gc);
            add(queryField);

            // Padding is set only for the Find button and reset right after, so later cells keep
            // zero padding.
            gc.ipadx = startPadX; gc.ipady = startPadY;

            gc.weightx = 0.0;

            gc.fill = GridBagConstraints.NONE;
            gc.gridwidth = GridBagConstraints.REMAINDER;
            gb.setConstraints(searchButton, gc);
            add(searchButton);

            gc.ipadx = 0; gc.ipady = 0;

            // - show subpanel
            {
                // The hit count, Show and new-window controls share one panel that fills the row
                // up to its last cell. This leaves the last column for Stop, under Find.
                Panel subPanel = new Panel();
                subPanel.add(maxHitsLabel); // order is important!
                subPanel.add(maxHitsChoice);
                subPanel.add(showButton);
                subPanel.add(newWindowBox);
                gc.weightx = 0.0;
                gc.gridwidth = GridBagConstraints.RELATIVE;
                gb.setConstraints(subPanel, gc);
                add(subPanel);
            }

            gc.ipadx = stopPadX; gc.ipady = stopPadY;
            gc.gridwidth = GridBagConstraints.REMAINDER;
            gb.setConstraints(stopButton, gc);
            add(stopButton);
            gc.ipadx = 0; gc.ipady = 0;

            // Mode 2 puts the message label above the hit list and mode 1 puts it below. Because
            // gridwidth is still REMAINDER, each takes a whole row.
            if (layoutMode == 2) {
                gc.weightx = 0.0;
                gc.weighty = 0.0;
                gc.fill = GridBagConstraints.HORIZONTAL;
                gb.setConstraints(messageLabel, gc);
                add(messageLabel);
            }

            // Only the hit list has weight in both directions, so it takes all extra space when
            // the panel grows.
            gc.weightx = 1.0;
            gc.weighty = 1.0;
            gc.fill = GridBagConstraints.BOTH;
            gb.setConstraints(hitList, gc);
            add(hitList);

            if (layoutMode == 1) {
                gc.weightx = 0.0;
                gc.weighty = 0.0;
                gc.fill = GridBagConstraints.HORIZONTAL;
                gb.setConstraints(messageLabel, gc);
                add(messageLabel);
            }

            if (descriptionVisible) {
                gc.weightx = 0.0;
                gc.weighty = 0.0;
                gc.fill = GridBagConstraints.HORIZONTAL;
                gb.setConstraints(descriptionArea, gc);
                add(descriptionArea);
            }

            gc.weightx = 0.0;
            gc.weighty = 0.0;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gb.setConstraints(statusLabel, gc);
            add(statusLabel);
            // When checkLicense returns false, the status text set by BaseSearchPanel is cleared.
            if (!checkLicense()) {
                statusLabel.setText("");
            }
        }


        // default geometry
        Geometry.defaults.put("geom.main_panel",    ";;300;260;Dialog;14;;;;");

        // Defaults are put in before the apply calls that read them. With one collection, the
        // collection entries are zeroed and the query and button rows move up 30 (the query box
        // goes from y 35 to 5). The list then starts at 70 instead of 100 and grows from 200 to
        // 230 high.
        if (multiCollection) {
            Geometry.defaults.put("geom.search_in",     "20;5;55;26;;12;;;Search in:;");
            Geometry.defaults.put("geom.collectionchoice", "85;5;400;26;;12;;;;");

            Geometry.defaults.put("geom.qbox",          "85;35;400;26;;;;;;");
            Geometry.defaults.put("geom.list",            "5;100;590;200;;;;;;");
            Geometry.defaults.put("geom.query_label",   "25;35;60;26;;;;;Query:;");
            Geometry.defaults.put("geom.search_button","495;35;85;26;;;;;Find;");
            Geometry.defaults.put("geom.stop_button",  "495;70;85;26;;;;;Stop;");
            Geometry.defaults.put("geom.newwin_box",   "290;70;145;26;;12;;;show in new window;");
            Geometry.defaults.put("geom.show_button",  "200;70;85;26;;;;;Show;");
            Geometry.defaults.put("geom.message_label","5;310;590;26;;12;;;;");
            Geometry.defaults.put("geom.maxhits_choice","100;70;60;25;;12;;;;");
            Geometry.defaults.put("geom.maxhits_label","25;70;75;25;;12;;;Show best;");
        }
        else {
            Geometry.defaults.put("geom.search_in",     "0;0;0;0;;;;;;");
            Geometry.defaults.put("geom.collectionchoice", "0;0;0;0;;;;;;");

            Geometry.defaults.put("geom.qbox",          "85;5;400;26;;;;;;");
            Geometry.defaults.put("geom.list",            "5;70;590;230;;;;;;");
            Geometry.defaults.put("geom.query_label",   "25;5;60;26;;;;;Query:;");
            Geometry.defaults.put("geom.search_button","495;5;85;26;;;;;Find;");
            Geometry.defaults.put("geom.stop_button",  "495;40;85;26;;;;;Stop;");
            Geometry.defaults.put("geom.newwin_box",   "290;40;145;26;;12;;;show in new window;");
            Geometry.defaults.put("geom.show_button",  "200;40;85;26;;;;;Show;");
            Geometry.defaults.put("geom.message_label","5;310;590;26;;12;;;;");
            Geometry.defaults.put("geom.maxhits_choice","100;40;60;25;;12;;;;");
            Geometry.defaults.put("geom.maxhits_label","25;40;75;25;;12;;;Show best;");
        }

        Geometry.apply(this, "geom.main_panel");

        Geometry.apply(searchInLabel, "geom.search_in");

        // add collections
        {
            // Choice items follow the engine's collection order, so the selected index passed to
            // SearchRequest is the collection index.
            for (int i=0; i<engine.getCollectionCount(); i++) {
                CollectionHandler ch = engine.getCollectionHandler(i);
                collectionChoice.addItem(ch.getName());
            }
            Geometry.apply(collectionChoice,     "geom.collectionchoice");
        }

        Geometry.apply(queryField,    "geom.qbox");
        Geometry.apply(hitList, "geom.list");
        Geometry.apply(queryLabel,    "geom.query_label");
        Geometry.apply(searchButton,  "geom.search_button");
            // Find, Stop and Show start disabled. The closing setState(STATE_IDLE) re-enables
            // Find, while Show waits for a selection.
            searchButton.disable();
        Geometry.apply(stopButton,    "geom.stop_button");
            stopButton.disable();
        Geometry.apply(newWindowBox,   "geom.newwin_box");
        Geometry.apply(showButton,     "geom.show_button");
            showButton.disable();
        Geometry.apply(messageLabel, "geom.message_label");
        Geometry.apply(descriptionArea, "geom.description");
        Geometry.apply(statusLabel, "geom.stl");

        Geometry.apply(maxHitsChoice, "geom.maxhits_choice");
        // The 100, 50 and 20 defaults are added only when applying geometry left the choice empty;
        // the first item added becomes the initial selection.
        if (maxHitsChoice.countItems() == 0) {
            maxHitsChoice.addItem("100");
            maxHitsChoice.addItem("50");
            maxHitsChoice.addItem("20");
        }
        Geometry.apply(maxHitsLabel, "geom.maxhits_label");

        {
            // The default "%N. %D" lists each hit as its number followed by its title.
            resultFormat = getPropertyOrDefault("result_format", "%N. %D");
        }

        setState(STATE_IDLE);
    }


    /**
     * Takes the part before ':' or the whole value: "10:4" gives 10, "7" gives 7, and a missing
     * property gives 0.
     */
    int getPadX(String name) {
        String s = getProperty(name);
        if (s == null)
            return 0;
        int i = s.indexOf(":");
        if (i != -1) {
            s = s.substring(0,i);
        }
        return Integer.parseInt(s);
    }

    /**
     * Takes the part after ':', so "10:4" gives 4; a value without ':' or a missing property gives
     * 0.
     */
    int getPadY(String name) {
        String s = getProperty(name);
        if (s == null)
            return 0;
        int i = s.indexOf(":");
        if (i != -1) {
            s = s.substring(i+1);
            return Integer.parseInt(s);
        }
        return 0;
    }


    /**
     * Returns true for the events handled here; any other event goes to super and its result is
     * returned.
     */
    public boolean handleEvent(Event e) {
        boolean handled = false;

        // On the text field ACTION_EVENT fires on Enter, so Enter and Find both search; on the
        // list it fires on a double-click, the same as Show.
        if ((e.target == searchButton || e.target == queryField) && e.id == Event.ACTION_EVENT) {
            startSearch();
            handled = true;
        }
        else if (e.target == stopButton && e.id == Event.ACTION_EVENT) {
            cancelSearch();
            handled = true;
        }
        else if ((e.target == showButton || e.target == hitList) && e.id == Event.ACTION_EVENT) {
            openSelectedHit();
            handled = true;
        }
        else if (e.target == hitList && e.id == Event.LIST_SELECT) {
            onHitSelected();
            handled = true;
        }
        else if (e.target == hitList && e.id == Event.LIST_DESELECT) {
            // Deselection only disables Show; selectedHitIndex keeps the old row.
            showButton.disable();
            handled = true;
        }
        else if (e.target == queryField && e.id == Event.KEY_RELEASE) {
            // Checked on every key release so that Find is enabled only while the field holds
            // text.
            updateSearchButton();
            handled = true;
        }

        if (!handled) {
            return super.handleEvent(e);
        }
        return true;
    }


    void updateSearchButton() {
        if (queryField.getText().length() > 0) {
            searchButton.enable();
        }
        else {
            searchButton.disable();
        }
    }

    void onHitSelected() {
        // Ignored while a search runs. Otherwise list row n maps to hit n, because
        // onSearchComplete adds one row per hit in order.
        if (state == STATE_SEARCHING) return;

        int index = hitList.getSelectedIndex();
        ResourceDescription hit = getHitDescription(index);
        String showLocation = hit.getString("location");
        messageLabel.setText(showLocation);
        selectedHitIndex = index;
        // Show description
        if (descriptionVisible) {
            // Line breaks become spaces before display, and a missing description clears the area.
            String description = hit.getString("description");
            if (description != null) {
                description = description.replace('\n', ' ').replace('\r', ' ');
            }
            else {
                description = "";
            }
            descriptionArea.setDescription(description);
        }
        showButton.enable();
    }

    /**
     * Each state sets which controls take input. Returning to idle re-enables the query and Find
     * and focuses the query, but Show stays disabled until a row is selected. Any other value
     * changes nothing.
     */
    protected synchronized void setState(int s) {
        switch (s) {
            case STATE_IDLE :
                queryField.enable();
                searchButton.enable();
                stopButton.disable();
                queryField.requestFocus();
                state = s;
                break;
            case STATE_SEARCHING :
                queryField.disable();
                searchButton.disable();
                showButton.disable();
                stopButton.enable();
                state = s;
                break;
        }
    }

    /**
     * Writes the text to the message label, keeps it in statusText, and mirrors it to the applet
     * status bar.
     */
    public void showStatusText(String text) {
        messageLabel.setText(text);
        statusText = text;
        applet.showStatus(text);
    }

    void openSelectedHit() {
        if (state == STATE_SEARCHING) return;
        // Opens the last selected row, in a new window when the checkbox is ticked.
        showHit(selectedHitIndex, newWindowBox.getState());
    }

    /**
     * Runs the inherited start steps (status message, then searching state) before emptying the
     * list and the description.
     */
    protected void onSearchStarted() {
        super.onSearchStarted();
        if (hitList.countItems() > 0) {
            hitList.clear();
        }
        descriptionArea.setDescription("");
    }

    /**
     * Does nothing for an empty query or while currentSearch is set, so a second Enter during a
     * search is dropped.
     */
    synchronized void startSearch() {
        String queryString = queryField.getText();

        if (queryString.length() == 0) {
            return;
        }
        if (currentSearch != null) {
            // A search session in progress
            return;
        }

        SearchRequest r = new SearchRequest();
        // With one collection the choice holds a single item, so the index is 0.
        r.setCollectionIndex(collectionChoice.getSelectedIndex());
        r.setQueryText(queryString);

        r.setQueryExpansion(applet.isQueryExpansionEnabled());

        // A non-numeric choice item leaves the request's own hit limit in place.
        try {
            r.setMaxHits(Integer.parseInt(maxHitsChoice.getSelectedItem()));

        }
        catch (NumberFormatException e) {
            // ignore
        }
        // runSearch calls onSearchStarted and then onSearchComplete below, both on this same
        // thread.
        runSearch(r);
    }

    protected void onSearchComplete(SearchProcess p, SearchHits results) {
        // super stores the hit set first, so getHitDescription can read it once rows are selected.
        super.onSearchComplete(p, results);

        try {

            currentSearch = null;

            // list hits
            boolean showed = false;
            // Only the first error is shown, or the first message if there is no error. Every
            // error also prints a stack trace, and every message goes to standard output.
            if (p.hasErrors()) {
                Enumeration errors = p.getErrors();
                while (errors.hasMoreElements()) {
                    Throwable t = (Throwable)errors.nextElement();
                    if (!showed) { showStatusText(t.getMessage()); showed = true; };
                    t.printStackTrace();
                }
            }

            if (p.hasMessages()) {
                Enumeration messages = p.getMessages();
                while (messages.hasMoreElements()) {
                    String m = (String)messages.nextElement();
                    if (!showed) { showStatusText(m); showed = true; };
                    System.out.println(m);
                }
            }

            Enumeration en = results.getHits();

            int i = 0;
            // Placeholders: %N is the 1-based row number, %D the title (or the location when the
            // title is empty), %L the length, %W the raw rank and %R the normalized rank with '%'.
            // %R is filled only when the template contains it. The default "%N. %D" gives "3.
            // Intro" for a third hit titled Intro.
            boolean showNormRank = resultFormat.indexOf("%R") != -1;

            for (; en.hasMoreElements(); ) {
                ResourceDescription rd = (ResourceDescription)en.nextElement();
                i++;
                String line = resultFormat;

                line = StringUtils.replace(line, "%N", Long.toString(i));
                String resTitle = rd.getString("title");
                if (resTitle == null || resTitle.length() == 0) {
                    // Title missing, show location instead
                    resTitle = rd.getString("location");
                }
                line = StringUtils.replace(line, "%D", resTitle);
                line = StringUtils.replace(line, "%L", String.valueOf(rd.getLong("length")));
                line = StringUtils.replace(line, "%W", ""+rd.getRank());
                if (showNormRank)
                    line = StringUtils.replace(line, "%R", results.getNormalizedRank(rd.getRank())+"%");

                hitList.addItem(line);
            }

            // No error or message shown: report the number of hits
            if (!showed) {
                if (i == 0) {
                    // no hits
                    showStatusText(Messages.getString("nothing_found"));
                }
                else {
                    long estimatedTotal = results.getEstimatedTotalHitCount();
                    // The counts differ when fewer hits were listed than the engine estimates, for
                    // example 20 listed of an estimated 350; the two-number message is used then.
                    if (i != estimatedTotal) {
                        showStatusText(Messages.format("hits_found", new Object[] {new Long(i), new Long(estimatedTotal)}));
                    }
                    else {
                        showStatusText(Messages.format("hits_found_all", new Object[] {new Long(i)}));
                    }
                }
            }

        } finally {
            // In finally, so the controls return to idle even when building the list throws.
            setState(STATE_IDLE);
        }

    }
}
