/*
 * Provides an AWT search form with collection and hit-count choices, a query field, Find, Stop and
 * Show buttons, and a result list whose rows open documents through the host. The constructor lays
 * out the components, may show an initial document, and starts a worker thread in runLoop. Find,
 * or Enter in the query field, calls requestSearch on the event thread, which sets searchPending
 * and notifies. The worker then runs doSearch under this panel's monitor. The state field switches
 * the controls between READY and SEARCHING, and row selection and opening are ignored while
 * searching.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.QuestException;
import com.lanbera.quest.ResourceDescription;
import com.lanbera.quest.data.ExpiredException;
import com.lanbera.quest.query.QueryException;
import com.lanbera.quest.util.InfoSource;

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

public class SearchPanel extends BrandedSearchPanel {

  /**
   * Graphical elements.
   */
  List results;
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
   * Holds selected result item.
   */
  int selectedIndex = -1;

  /**
   * Result format for use with List component.
   */
  String resultFormat; // set in buildLayout

  /**
   * Current state of GUI.
   */
  final static int READY = 1;
  final static int SEARCHING = 2;
  /**
   * Holds either READY or SEARCHING and is written only by setState.
   */
  int state = READY;

  /**
   * Set when the worker thread should run a search.
   */
  private boolean searchPending = false;
  public SearchPanel(InfoSource pinfoSource,
      SearchHost pmodel) {
    super(pinfoSource, pmodel);
    buildLayout();

    // A non-empty onInit.load property is opened at start-up in the onInit.target frame, which
    // defaults to _self.
    String tmp = getProperty("onInit.load");
    if ((tmp != null) && (tmp.length() > 0)) {
      String where = getPropertyOrDefault("onInit.target", "_self");
      host.showDocument(tmp, where);
    }

    // The worker starts last, after every component exists, and waits in runLoop for
    // requestSearch.
    new Thread(new PanelRunner(this)).start();
  }

  /**
   * Create GUI layout and read in properties.
   */
  public void buildLayout() {
    CollectionEntry cinfo;
    int verbose = CollectionSearchPanel.verbose;
    boolean useCollections = false;
    // The collection row is laid out only when there is more than one collection.
    if (getCollectionCount() > 1) {
      useCollections = true;
    }
    searchInLabel = new Label();
    collectionChoice = new Choice();
    queryField = new TextField();
    results = new List();
    queryLabel = new Label();
    searchButton = new Button();
    stopButton = new Button();
    newWindowBox = new Checkbox();
    showButton = new Button();
    messageLabel = new Label();
    maxHitsLabel = new Label();
    maxHitsChoice = new Choice();

    // Layout main panel.
    boolean nullLayout = (layoutMode == 0);
    if (!nullLayout) {
      // Layout main panel using GridBagLayout.
      GridBagLayout gbl;
      GridBagConstraints gbc;
      gbl = new GridBagLayout();
      gbc = new GridBagConstraints();

      setFont(new Font("Helvetica", Font.PLAIN, 14));
      setLayout(gbl);

      // Padding for the buttons.
      int start_ipadx = 0, start_ipady = 0, stop_ipadx = 0;
      int stop_ipady = 0, show_ipadx = 0, show_ipady = 0;
      // A pad property holds the horizontal padding before a colon and the vertical padding after
      // it, so "6:3" gives ipadx 6 and ipady 3.
      start_ipadx = getPadSize("start_pad");
      start_ipady = getPadOffset("start_pad");
      stop_ipadx = getPadSize("stop_pad");
      stop_ipady = getPadOffset("stop_pad");
      show_ipadx = getPadSize("show_pad");
      show_ipady = getPadOffset("show_pad");

      searchInLabel.setAlignment(Label.RIGHT);
      queryLabel.setAlignment(Label.RIGHT);
      maxHitsLabel.setAlignment(Label.RIGHT);

      gbc = new GridBagConstraints();
      gbc.insets = new Insets(2, 2, 2, 2);

      if (useCollections) {
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbl.setConstraints(searchInLabel, gbc);
        add(searchInLabel);
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbl.setConstraints(collectionChoice, gbc);
        add(collectionChoice);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // The empty panel takes the REMAINDER slot, so the choice, as next-to-last, stretches in
        // the middle.
        Panel pd = new Panel();
        gbl.setConstraints(pd, gbc);
        add(pd);
      }

      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.gridwidth = 1;
      gbl.setConstraints(queryLabel, gbc);
      add(queryLabel);
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridwidth = GridBagConstraints.RELATIVE;
      gbl.setConstraints(queryField, gbc);
      add(queryField);
      gbc.ipadx = start_ipadx;
      gbc.ipady = start_ipady;
      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(searchButton, gbc);
      add(searchButton);
      gbc.ipadx = 0;
      gbc.ipady = 0;

      Panel p2 = new Panel();
      p2.add(maxHitsLabel);
      p2.add(maxHitsChoice);
      p2.add(showButton);
      p2.add(newWindowBox);
      gbc.weightx = 0;
      gbc.gridwidth = GridBagConstraints.RELATIVE;
      gbl.setConstraints(p2, gbc);
      add(p2);
      gbc.ipadx = stop_ipadx;
      gbc.ipady = stop_ipady;
      // gridwidth stays REMAINDER from here on, so every later component gets a row of its own.
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(stopButton, gbc);
      add(stopButton);
      gbc.ipadx = 0;
      gbc.ipady = 0;

      // The message line sits above the results in the advanced layout and below them in the
      // simple one.
      if (layoutMode == LAYOUT_ADVANCED) {
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(messageLabel, gbc);
        add(messageLabel);
      }

      // Only the result list has vertical weight, so it takes any extra height.
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      gbc.fill = GridBagConstraints.BOTH;
      gbl.setConstraints(results, gbc);
      add(results);

      if (layoutMode == LAYOUT_SIMPLE) {
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(messageLabel, gbc);
        add(messageLabel);
      }

      if (descriptionVisible) {
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(descriptionView, gbc);
        add(descriptionView);
      }
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbl.setConstraints(statusLabel, gbc);
      add(statusLabel);
      if (!isStl()) {
        statusLabel.setText("");
        if (verbose != 0) {
          QuestException.flag = !QuestException.flag;
          nullLayout = true;
        }
      }
    }
    if (nullLayout) {
      setLayout(null);
      add(searchInLabel);
      add(collectionChoice);
      add(queryField);
      add(results);
      add(queryLabel);
      add(searchButton);
      add(stopButton);
      add(newWindowBox);
      add(showButton);
      add(messageLabel);
      add(maxHitsChoice);
      add(maxHitsLabel);
    }

    // These puts replace earlier entries with the same keys. When both blocks below run, the
    // second block's values remain.
    MessageBundle.table
        .put("geom.main_panel", ";;300;260;Dialog;14;;;;");
    if (useCollections) {
      MessageBundle.table.put("geom.search_in",
          "20;5;55;26;;12;;;Search in:;");
      MessageBundle.table.put("geom.collectionchoice",
          "85;5;400;26;;12;;;;");
      MessageBundle.table.put("geom.qbox", "85;35;400;26;;;;;;");
      MessageBundle.table.put("geom.list", "5;100;590;200;;;;;;");
      MessageBundle.table.put("geom.query_label",
          "25;35;60;26;;;;;Query:;");
      MessageBundle.table
          .put("geom.search_button",
              "495;35;85;26;;;;;Find;");
      MessageBundle.table
          .put("geom.stop_button",
              "495;70;85;26;;;;;Stop;");
      MessageBundle.table.put("geom.newwin_box",
          "290;70;145;26;;12;;;show in new window;");
      MessageBundle.table.put("geom.show_button",
          "200;70;85;26;;;;;Show;");
      MessageBundle.table.put("geom.message_label",
          "5;310;590;26;;12;;;;");
      MessageBundle.table.put("geom.maxhits_choice",
          "100;70;60;25;;12;;;;");
      MessageBundle.table.put("geom.maxhits_label",
          "25;70;75;25;;12;;;Show best;");
    }
    // Unless there is more than one collection, both collection entries get all-zero geometry and
    // the other entries take a second set of values.
    if (!useCollections || verbose != 0) {
      MessageBundle.table
          .put("geom.search_in", "0;0;0;0;;;;;;");
      MessageBundle.table
          .put("geom.collectionchoice", "0;0;0;0;;;;;;");
      MessageBundle.table
          .put("geom.qbox", "85;5;400;26;;;;;;");
      MessageBundle.table.put("geom.list",
          "5;70;590;230;;;;;;");
      MessageBundle.table.put("geom.query_label",
          "25;5;60;26;;;;;Query:;");
      MessageBundle.table.put("geom.search_button",
          "495;5;85;26;;;;;Find;");
      MessageBundle.table.put("geom.stop_button",
          "495;40;85;26;;;;;Stop;");
      MessageBundle.table.put("geom.newwin_box",
          "290;40;145;26;;12;;;show in new window;");
      MessageBundle.table.put("geom.show_button",
          "200;40;85;26;;;;;Show;");
      MessageBundle.table.put("geom.message_label",
          "5;310;590;26;;12;;;;");
      MessageBundle.table.put("geom.maxhits_choice",
          "100;40;60;25;;12;;;;");
      MessageBundle.table.put("geom.maxhits_label",
          "25;40;75;25;;12;;;Show best;");
    }

    // Layout elements
    MessageBundle.applyGeometry(this, "geom.main_panel");
    MessageBundle.applyGeometry(searchInLabel, "geom.search_in");
    boolean listed = true;
    // Labels are added in collection order, so a selected index in collectionChoice is the
    // position that doSearch passes to openCollection.
    for (Enumeration clist = collections.elements(); clist.hasMoreElements();) {
      cinfo = (CollectionEntry) clist.nextElement();
      collectionChoice.addItem(cinfo.label);
      if (verbose != 0) {
        listed = false;
        break;
      }
    }
    if (listed) {
      MessageBundle.applyGeometry(collectionChoice, "geom.collectionchoice");
      MessageBundle.applyGeometry(queryField, "geom.qbox");
      MessageBundle.applyGeometry(results, "geom.list");
      MessageBundle.applyGeometry(queryLabel, "geom.query_label");
      MessageBundle.applyGeometry(searchButton, "geom.search_button");
      searchButton.disable();
      MessageBundle.applyGeometry(stopButton, "geom.stop_button");
      stopButton.disable();
      MessageBundle.applyGeometry(newWindowBox, "geom.newwin_box");
      MessageBundle.applyGeometry(showButton, "geom.show_button");
      showButton.disable();
      MessageBundle.applyGeometry(messageLabel, "geom.message_label");
      MessageBundle.applyGeometry(descriptionView, "geom.description");
      MessageBundle.applyGeometry(statusLabel, "geom.stl");
      MessageBundle.applyGeometry(maxHitsChoice, "geom.maxhits_choice");
    }
    // Default hit counts are added only when the choice is still empty. AWT selects the first item
    // added, so 100 is the starting value.
    if (maxHitsChoice.countItems() == 0) {
      maxHitsChoice.addItem("100");
      maxHitsChoice.addItem("50");
      maxHitsChoice.addItem("20");
    }
    MessageBundle.applyGeometry(maxHitsLabel, "geom.maxhits_label");
    resultFormat = getPropertyOrDefault("result_format",
        "%N. %D");

    // READY re-enables the query field and Find after the disables above and leaves Stop disabled;
    // Show stays disabled until selectResult.
    setState(READY);
  }

  /**
   * Determine size of button padding if any.
   */
  int getPadSize(String button) {
    // Returns the integer before the first colon, or the whole value when there is no colon, and 0
    // when the property is absent. A non-numeric value throws NumberFormatException.
    String tmp = getProperty(button);
    if (tmp == null) {
      return 0;
    } else {
      int ndx = tmp.indexOf(":");
      if (ndx != -1) {
        tmp = tmp.substring(0, ndx);
      }
    }
    return Integer.parseInt(tmp);
  }

  /**
   * Determine vertical button padding if any.
   */
  int getPadOffset(String button) {
    // Returns the integer after the first colon. An absent property or a value without a colon
    // gives 0, so "6" has no vertical pad.
    String tmp = getProperty(button);
    if (tmp == null) {
      return 0;
    } else {
      int ndx = tmp.indexOf(":");
      if (ndx != -1) {
        tmp = tmp.substring(ndx + 1);

        if (CollectionSearchPanel.verbose == 0) {
          return Integer.parseInt(tmp);
        }
      }
    }
    return 0;
  }

  /**
   * Dispatches GUI events; searches run on the worker thread.
   */
  public boolean handleEvent(Event ev) {
    boolean handled = false;
    if (((ev.target == searchButton) || (ev.target == queryField))
        && (ev.id == Event.ACTION_EVENT)) {
      // The search runs on the worker thread, so the event thread only sets the flag.
      requestSearch();
      handled = true;
    }
    if ((ev.target == stopButton)
        && (ev.id == Event.ACTION_EVENT)) {
      // Stop acts only while a search thread is registered.
      if (getSearchThread() != null) {
        clearSearchThread();
      }
      handled = true;
    }
    if (((ev.target == showButton) || (ev.target == results))
        && (ev.id == Event.ACTION_EVENT)) {
      // A double-click or Enter on the list opens the row, just as Show does.
      openSelected();
      handled = true;
    }
    if ((ev.target == results)
        && (ev.id == Event.LIST_SELECT)) {
      this.selectResult();
      handled = true;
    }
    if ((ev.target == results)
        && (ev.id == Event.LIST_DESELECT)) {
      showButton.disable();
      handled = true;
    }

    if ((ev.target == queryField)
        && (ev.id == Event.KEY_RELEASE)) {
      // Find is re-evaluated after each key release.
      this.updateSearchButton();
      handled = true;
    }

    if (handled)
      ;
    else {
      return super.handleEvent(ev);
    }
    return true;
  }

  /**
   * Disable Search button if no query is entered.
   */
  void updateSearchButton() {
    if (queryField.getText().length() > 0) {
      searchButton.enable();
      if (CollectionSearchPanel.verbose == 0)
        return;
    }
    searchButton.disable();
  }

  void openSelected() {
    // Opens the row last recorded by selectResult, in a new window when the checkbox is ticked; it
    // is ignored during a search.
    if (state == SEARCHING) {
      return;
    }

    showResult(selectedIndex, newWindowBox.getState());
  }

  /**
   * Runs the query entered in the query field.
   */
  synchronized void doSearch() {
    int ndx;
    int n;
    String squery = queryField.getText();
    // An empty query, or a search already in flight, is ignored.
    if (squery.length() == 0) {
      return;
    }
    if (getSearchThread() != null) {
      return;
    }

    ndx = collectionChoice.getSelectedIndex();
    this.openCollection(ndx);

    try {
      // A non-numeric hit count leaves the earlier results-per-page setting in place.
      int nv = Integer.parseInt(maxHitsChoice.getSelectedItem());
      setResultsPerPage(nv);
    }

    catch (NumberFormatException ne) {
    }

    n = runQuery(squery, false);

    // Only a return of -1 is handled here; any other value leaves the controls as they are.
    if (n == -1) {

      // Reset the state items to disable the Stop button.
      String tmp = statusMessage;
      onSearchStarting();
      setState(READY);
      this.notifyAll();
      // NOTE: onSearchStarting() overwrites the status message, so we have to
      // restore it here, so that errors are not clobbered.
      statusMessage = tmp;
      if (tmp != null) {
        setStatus(tmp);
        if (CollectionSearchPanel.verbose == 0)
          return;
      }
      // With no saved message, the status is cleared.
      setStatus("");
    }
  }

  /**
   * Handle user selection a result.
   */
  void selectResult() {
    if (state == SEARCHING) {
      return;
    }

    int ndx = results.getSelectedIndex();
    ResourceDescription res = getResult(ndx);
    String dest = res.getString("location");
    // The location goes through withCurrentPrefix before it is shown and before the row index is
    // recorded.
    dest = withCurrentPrefix(dest);
    messageLabel.setText(dest);
    selectedIndex = ndx;

    // Display description if enabled.
    if (descriptionVisible) {
      String txt = res.getString("description");
      if (txt != null) {
        // Line breaks become spaces so the description shows on one line; a null description shows
        // as empty.
        txt = txt.replace('\n', ' ');
        txt = txt.replace('\r', ' ');
        if (CollectionSearchPanel.verbose != 0)
          txt = "";
      } else {
        txt = "";
      }
      descriptionView.showDescription(txt);
    }
    showButton.enable();
  }

  /**
   * Values other than READY and SEARCHING change nothing.
   */
  synchronized void setState(int which) {
    switch (which) {
      case READY:
        queryField.enable();
        searchButton.enable();
        stopButton.disable();
        // Focus returns to the query field so the next query can be typed at once.
        queryField.requestFocus();
        state = which;
        if (CollectionSearchPanel.verbose == 0)
          break;
      case SEARCHING:
        queryField.disable();
        searchButton.disable();
        showButton.disable();
        stopButton.enable();
        state = which;
        break;
    }
  }

  public void setStatus(String statusMsg) {
    messageLabel.setText(statusMsg);
    // doSearch saves and restores this field, so it must track every status shown.
    statusMessage = statusMsg;
    host.showStatus(statusMsg);
  }

  /**
   * Keeps the collection choice in step with the collection actually opened and clears the old
   * status and description.
   */
  protected void onCollectionOpened(int ndx) {
    collectionChoice.select(ndx);
    setStatus("");
    descriptionView.showDescription("");
  }

  protected void onSearchStarting() {
    setStatus(MessageBundle.getMessage("wait"));
    setState(SEARCHING);
    // The list is emptied so new rows are not appended to old ones.
    if (results.countItems() > 0) {

      // Clear List
      results.clear();
    }
    descriptionView.showDescription("");
  }

  protected void onSearchDone() {
    setStatus(MessageBundle.getMessage("stopped"));
    setState(READY);
  }

  /**
   * Builds rows from resultFormat: %N is the 1-based rank, %D the title (or the location when the
   * title is null or empty), %L the length, %R the infoSource.toPercent value with a % sign, and
   * %W the raw weight. With "%N. %D", a third hit titled Intro becomes "3. Intro".
   */
  protected void notifyResults(Enumeration res,
      Exception err) {
    int i = 0;
    ResourceDescription r;
    try {

      if (err != null) {
        err.printStackTrace();
        // A passed-in error is rethrown so the catch blocks below choose its status message by
        // type.
        throw err;
      }
      if (res == null) {
        // A null enumeration adds no rows and sets no status, but finally still returns the panel
        // to READY.
        return;
      }

      for (; res.hasMoreElements(); i++) {
        r = (ResourceDescription) res.nextElement();
        String row = replaceSubstring(resultFormat, "%N",
            Long.toString(i + 1));
        String title = r
            .getString("title");
        if (title == null) {
          title = "";
        }
        if (title.length() == 0) {
          title = r
              .getString("location");
        }
        row = replaceSubstring(row, "%D", title);
        row = replaceSubstring(row, "%L", String.valueOf
                                              (r.getLong("length")));
        row = replaceSubstring(row, "%R", String.valueOf(infoSource.toPercent(
                                                  r.getWeight())).concat("%"));
        row = replaceSubstring(row, "%W", String.valueOf(r.getWeight()));

        results.addItem(row);
      }

      // The status reads no_matches, or the hit_count message followed by the row count, such as
      // 12 for twelve rows.
      if (i == 0) {
        setStatus(MessageBundle.getMessage("no_matches"));
      } else {
        setStatus(String.valueOf(MessageBundle.getMessage("hit_count"))
            .concat(String.valueOf(i)));
      }
    }

    catch (ExpiredException e1) {
      setStatus(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String
          .valueOf(MessageBundle.getMessage("error"))))
          .append(" ").append(MessageBundle.getMessage("expired")))));
    }

    catch (QueryException qe) {
      setStatus(String.valueOf(new StringBuffer(String.valueOf(MessageBundle.getMessage("bad_query")))
          .append(" ").append(qe.getMessage())));
    }

    catch (Exception e2) {
      e2.printStackTrace();
      setStatus(MessageBundle.getMessage("error"));
    }

    finally {
      // Every outcome, with or without an error, ends in READY.
      setState(READY);
    }
    this.notifyAll();
  }

  /**
   * Main run routine of worker thread.
   */
  protected synchronized void runLoop() {
    int verbose = CollectionSearchPanel.verbose;
    // The worker holds the monitor except inside wait, so requestSearch cannot set the flag
    // between the check and the wait, and no request is lost. An interrupt or spurious wake just
    // rechecks the flag.
    for (;;) {
      if (searchPending) {
        // doSearch runs with the monitor held, so requestSearch and setState calls from other
        // threads wait until it returns.
        doSearch();
        if (verbose == 0)
          searchPending = false;
      }
      try {
        this.wait();
      }

      catch (InterruptedException e) {
      }
    }
  }

  /**
   * Called by event thread to start a search.
   */
  protected synchronized void requestSearch() {
    // Repeated requests made before the worker wakes collapse into one search.
    searchPending = true;
    notifyAll();
  }

}
