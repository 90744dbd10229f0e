/*
 * A JavaFX desktop window and system-tray icon that list file transfers taken from a download
 * engine and let the user pause, resume, cancel or dismiss them. main takes an exclusive lock file
 * in the task directory and then launches JavaFX, which runs the constructor and then start(). A
 * background monitor task polls the engine's transaction list once a second and merges each
 * snapshot into listData while holding its monitor. It then posts updateDisplay to the JavaFX
 * thread, which filters entries into filteredListData, prunes deleted rows, auto-dismisses old
 * completed transfers and chooses which toolbar buttons to show. The list and table views both
 * display filteredListData, and at most one of them sits in the window at a time.
 */
package com.teamcenter.fms.dlmgr.ui;

import com.teamcenter.fms.dlmgr.DownloadManager;
import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.api.DMAPI;
import com.teamcenter.fms.dlmgr.engine.DMEngine;
import com.teamcenter.fms.dlmgr.engine.TransactionList;
import com.teamcenter.fms.dlmgr.probe.MacOSPreamble;
import com.teamcenter.fms.dlmgr.transact.IFMSTransaction;
import com.teamcenter.fms.dlmgr.ui.controls.BubbleWindow;
import com.teamcenter.fms.dlmgr.ui.controls.Dialogs;
import com.teamcenter.fms.dlmgr.ui.controls.SettingsWindow;
import com.teamcenter.fms.dlmgr.ui.controls.ToolbarButtons;
import com.teamcenter.fms.dlmgr.ui.controls.ViewSelector;
import com.teamcenter.fms.dlmgr.ui.controls.WindowButtons;
import com.teamcenter.fms.dlmgr.ui.controls.WindowResizeButton;
import com.teamcenter.fms.dlmgr.ui.view.DMListView;
import com.teamcenter.fms.dlmgr.ui.view.DMTableView;
import com.teamcenter.fms.dlmgr.ui.view.SearchBox;
import com.teamcenter.fms.dlmgr.ui.view.SummaryLine;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

// Main application class for the Download Manager UI.
public class DownloadManagerUI extends Application implements InterfaceDownloadManagerUI
{
    // Applies the JavaFX options needed on Mac before anything else is initialized.
    private static final boolean checkedMac = MacOSPreamble.checkPrismOption();
    public  static final Log DMUI_LOGGER = new Log(DownloadManagerUI.class);
    public  static final String STYLESHEET = "DownloadManagerUI.css";
    public  Stage primaryStage = null;
    /**
     * Set by the constructor and read from other threads, so it is volatile; getInstance returns
     * null until JavaFX has constructed the application object.
     */
    private static volatile DownloadManagerUI instance = null;
    private DMUIProperties props = DMUIProperties.getInstance();
    private Scene mainWindowScene = null;
    private BubbleWindow bubbleWindowScene = null;
    private SettingsWindow settingsWindow = null;
    private Scene lastScene = null;
    private SummaryLine.BubbleSummaryLine bubbleSummary = null;
    /**
     * Created in the constructor, started by start() on its own thread and cancelled by
     * shutdownAll().
     */
    private Task<Object> monitorWorker = null;
    /**
     * Holds the header grid, activity summary and search box, each separated by spacers;
     * createListView or createTableView appends the transaction view as the last child.
     */
    private final VBox masterVBox = new VBox();
    /**
     * Every transaction the monitor has seen. It is guarded by synchronizing on the list itself,
     * because the monitor thread appends to it while the JavaFX thread removes from it in
     * updateDisplay and reads selections in the Delete handler.
     */
    public  final List<FileXfrStatus> listData = new ArrayList<>();
    /**
     * The entries of listData that pass both the summary filter and the search box filter. Both
     * the list view and the table view use it as their items, so switching views keeps the same
     * rows.
     */
    private final ObservableList<FileXfrStatus> filteredListData = FXCollections.observableArrayList();
    /**
     * Written and read only while holding the listData lock. The monitor sets it after merging a
     * snapshot and updateDisplay clears it, so rows are deleted only on a pass that follows a
     * fresh merge.
     */
    private boolean snapshotUpdated = false;
    /**
     * Set by forceRefresh; the next updateDisplay pass that finds the list visible rebuilds it,
     * and destroyListView clears the flag.
     */
    private boolean listViewNeedsRefresh = false;
    /**
     * Lets onNewTaskEvent tell whether start() has finished building the stage and tray.
     */
    private boolean initializationComplete = false;
    /**
     * Records a new-task event that arrived before start() finished, so start() can show the
     * bubble window once setup is done.
     */
    private boolean deferredDisplay = false;
    private ToolbarButtons toolbarButtons = null;
    private SummaryLine summary = null;
    private SearchBox searchBox = null;
    private volatile TableView<FileXfrStatus> fileTransactionTable = null;
    private volatile ListView<FileXfrStatus> fileTransactionList = null;
    /**
     * Pause between monitor polls, so the display is refreshed about once a second.
     */
    private final int WORKER_SLEEP_INTERVAL_MS = 1000;
    /**
     * Scene coordinates of the last mouse press on the toolbar; while dragging, the stage is
     * placed so that this point stays under the cursor.
     */
    private double mouseDragOffsetX = 0;
    private double mouseDragOffsetY = 0;
    private ViewSelector viewSelector = null;
    private static SafeResourceBundle rb = new SafeResourceBundle(
            "com.teamcenter.fms.dlmgr.ui.controls.Resources.main-resources");
    /**
     * Non-null only after a tray icon was added successfully. hideWindow and showWindow treat null
     * as "no tray", and in that case they never hide the stage.
     */
    private PopupMenu popup = null;
    /**
     * Exactly one of itemShow and itemHide sits at index 0 of the popup at a time: showWindow
     * swaps in itemHide and hideWindow swaps in itemShow.
     */
    private MenuItem itemShow = null, itemHide = null, itemExit = null;
    /**
     * Created in start(); until then resolveLocalFileName queues paths in pendingResolves.
     */
    private FilenameResolverUI resolver = null;
    /**
     * File name requests that arrive before start() creates the resolver wait here.
     */
    private final List<String> pendingResolves = new ArrayList<>();
    private DMEngine dmEngine = null;
    private TransactionList transactionList = null;
    /**
     * Created in the task directory by assertLock; holding a lock on it keeps a second launch from
     * running alongside this one.
     */
    private static final String LOCK_FILE_NAME = "dm.lck";
    /**
     * Kept open for the life of the process, because closing the stream releases the file lock;
     * only rescindLock closes it.
     */
    private static FileOutputStream lockStream = null;
    
    // These methods are needed by other classes in the UI and must be implemented in this class.
    
    public DownloadManagerUI()
    {
        // Publishes this object through getInstance before DownloadManager.init receives it.
        setInstance(this);
        DownloadManager.init(this);
        // The engine and its transaction list are captured once here; the monitor polls this list
        // and changeState drives this engine.
        dmEngine = DMEngine.getInstance();
        transactionList = dmEngine.getTransactionList();
        // Only created here; start() runs it on its own thread, so no polling happens before the
        // UI exists.
        monitorWorker = createMonitor();
    }
    
    private static void setInstance(DownloadManagerUI me)
    {
        instance = me;
    }
    
    public static DownloadManagerUI getInstance()
    {
        return instance;
    }

    public SafeResourceBundle getBundle()
    {
        return rb;
    }

    @Override
    public void resolveLocalFileName(String filePath)
    {
        // Locking pendingResolves here and in start() means each path either goes straight to the
        // resolver or is queued before start() drains the queue. No request can be lost between
        // the resolver being created and the queue being emptied.
        synchronized(pendingResolves)
        {
            if(resolver != null)
            {
                resolver.resolveLocalFileName(filePath);
            }
            else
            {
                pendingResolves.add(filePath);
            }
        }
        return;
    }

    // Required to receive events asynchronously from the Download Engine, which is outside of
    // the JavaFX thread's scope.
    @Override
    public void onNewTaskEvent()
    {
        // Engine callbacks arrive on engine threads, so the work is posted to the JavaFX thread.
        // Before start() completes, only deferredDisplay is set. After that, the bubble window is
        // shown only when the stage is hidden, for example in the tray; an already visible window
        // is left as it is.
        Platform.runLater(new Runnable()
        {
            public void run()
            {
                if(initializationComplete)
                {
                    if(!primaryStage.isShowing())
                    {
                        selectBubbleWindow();
                    }
                }
                else
                {
                    deferredDisplay = true;
                }
                return;
            }
        });
        return;
    }
    
    // - JavaFX stuff.
    
    // Method delegated to by the JavaFX UI on application initialization.
    // Instance initialization of the Download Manager UI must be performed in this method.
    public void start(Stage primaryStage)
    {
        // The same artwork at several sizes, so the platform can pick the best fit for the taskbar
        // and title.
        String[] iconNames =
        {   "images/datashare_16_.png", "images/datashare_24_.png", "images/datashare_32_.png",
            "images/datashare_48_.png", "images/datashare_C128.png" };
        Thread myThread = Thread.currentThread();
        myThread.setName("Download Manager UI");
        this.primaryStage = primaryStage;
        DMUI_LOGGER.info(myThread.getName() + " is now starting.");
        for(String name: iconNames)
        {
            primaryStage.getIcons().add(new Image(DownloadManagerUI.class.getResourceAsStream(name)));
        }
        primaryStage.setTitle(rb.getString("DMUI.main.tray.title"));
        // The stage has no native frame, so moving and closing rely on the toolbar drag handlers
        // and WindowButtons built in buildMainWindow.
        primaryStage.initStyle(StageStyle.UNDECORATED);
        
        // Handle special key combinations such as window-close and delete.
        primaryStage.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent event)
            {
                // Alt+F4 is consumed so it never closes the stage. With a tray, the window only
                // hides; without one, hideWindow returns false and the window stays open.
                if(event.getCode() == KeyCode.F4 && event.isAltDown())
                {
                    event.consume();
                    // No-op if tray is unavailable.
                    hideWindow();
                }
                else if(event.getCode() == KeyCode.DELETE)
                {
                    event.consume();
                    // Holding the listData lock keeps the monitor from merging a snapshot while
                    // the selected transactions change state.
                    synchronized(listData)
                    {
                        ObservableList<FileXfrStatus> selections = getSelected();
                        if(!selections.isEmpty())
                        {
                            Dialogs.DialogResponse response = Dialogs.showConfirmDialog(
                                    primaryStage,
                                    rb.getString("DMUI.dialog.confirm1") + " " +
                                    rb.getString("DMUI.selectedaction.dismisscancel"),
                                    XfrState.DISMISS.stateName + " " + XfrState.CANCEL.stateName,
                                    rb.getString("DMUI.dialog.type.confirmation"));
                            // If the user does not answer YES, the selection is cleared and
                            // fetched again, so the loop below runs over nothing.
                            if(response != Dialogs.DialogResponse.YES)
                            {
                                deSelectAll();
                                selections = getSelected();
                            }
                            // For each selected row, DISMISS is tried first and CANCEL only when
                            // DISMISS is not a legal transition from its current state. Both may
                            // be refused, and the row is then left unchanged.
                            for (FileXfrStatus fSE : selections)
                            {
                                // Cancel if no dismissal transition is permitted.
                                if(!changeState(fSE.getTransactionId(), XfrState.DISMISS))
                                {
                                    changeState(fSE.getTransactionId(), XfrState.CANCEL);
                                }
                            }
                            // Clears the selection after acting, so the changed rows are not acted
                            // on again by a second key press.
                            deSelectAll();
                        }
                    }
                }
                return;
            }
        });
        
        // Creates the resolver and replays the queued paths in arrival order while holding the
        // same lock that resolveLocalFileName uses.
        synchronized(pendingResolves)
        {
            resolver = new FilenameResolverUI(primaryStage);
            for(String filePath : pendingResolves)
            {
                resolver.resolveLocalFileName(filePath);
            }
            pendingResolves.clear();
        }
        // The resolver runs as its own thread; shutdownAll stops it through resolver.stop().
        new Thread(resolver).start();
        // summary and searchBox must exist before selectMainWindow, because buildMainWindow places
        // them in the layout and updateDisplay calls their filters.
        summary = new SummaryLine(instance);
        searchBox = new SearchBox(rb);
        searchBox.setMinHeight(26);
        searchBox.setPrefWidth(275);
        HBox.setHgrow(searchBox, Priority.ALWAYS);
        // start() runs on the JavaFX thread, so the updateDisplay work the monitor posts with
        // runLater cannot run until start() returns. By then buildMainWindow has created
        // toolbarButtons.
        new Thread(monitorWorker).start();
        
        // selectMainWindow builds the main scene, which creates viewSelector; showWindow depends
        // on viewSelector, so this order must stay.
        selectMainWindow();
        showWindow();
        
        // On success startSysTray hides the stage into the tray, so the app starts out of sight.
        boolean sysTraySupported = startSysTray();
        initializationComplete = true;
        // Without a tray, or when a transfer was announced during startup, the bubble window
        // replaces the main scene, and the main scene is remembered for unSelectBubbleWindow.
        if(!sysTraySupported || deferredDisplay)
        {
            selectBubbleWindow();
        }
        return;
    }

    // Shows the bubble window in place of the current scene, remembering the current scene so
    // it can be restored later.
    public void selectBubbleWindow()
    {
        // The current scene is remembered only when it is not already the bubble, so a repeated
        // call does not overwrite lastScene with the bubble itself.
        if(primaryStage.getScene() != bubbleWindowScene)
        {
            this.lastScene = primaryStage.getScene();
        }
        // The bubble scene is built on first use and reused afterwards, sharing the summary's
        // bubble line.
        if(bubbleWindowScene == null)
        {
            bubbleSummary = summary.getBubbleSummaryLine();
            bubbleSummary.setAlignment(Pos.CENTER);
            bubbleWindowScene = new BubbleWindow(bubbleSummary);
        }
        selectScene(bubbleWindowScene);
        showWindow();
        // selectScene has just moved the stage to the saved main-window origin; these two calls
        // override that with the bubble's own position.
        primaryStage.setX(bubbleWindowScene.getBubbleX());
        primaryStage.setY(bubbleWindowScene.getBubbleY());
        primaryStage.requestFocus();
        return;
    }
    
    public synchronized void registerSettingsWindow(SettingsWindow aSettingsWindow)
    {
        settingsWindow = aSettingsWindow;
        return;
    }
    
    public synchronized void unRegisterSettingsWindow()
    {
        settingsWindow = null;
        return;
    }
    
    /**
     * Returns to whatever scene was showing before the bubble, or to the main window when none was
     * recorded, and then makes the stage visible.
     */
    public void unSelectBubbleWindow()
    {
        if(this.lastScene != null)
        {
            selectScene(this.lastScene);
            this.lastScene = null;
        }
        else
        {
            selectMainWindow();
        }
        showWindow();
        return;
    }
    
    // Restores (or initially selects) the main window, which is normally the visible window.
    public void selectMainWindow()
    {
        if(mainWindowScene == null)
        {
            mainWindowScene = buildMainWindow();
        }
        selectScene(mainWindowScene);
        return;
    }
    
    /**
     * Replaces any stylesheets with the single application sheet, fits the stage to the new scene
     * and moves it to the saved origin in props. Callers that need another position, such as
     * selectBubbleWindow, set it afterwards.
     */
    public void selectScene(Scene scene)
    {
        scene.getStylesheets().clear();
        scene.getStylesheets().add(DownloadManagerUI.class.getResource(DownloadManagerUI.STYLESHEET).
                toExternalForm());
        primaryStage.setScene(scene);
        primaryStage.sizeToScene();
        primaryStage.setX(props.getXOrigin());
        primaryStage.setY(props.getYOrigin());
        return;
    }
    
    // Private helper method for start().
    // Returns true only if a system tray was successfully created.
    private boolean startSysTray()
    {
        // Implicit exit is turned off so the JavaFX runtime keeps running while the stage is
        // hidden in the tray; the failure path turns it back on.
        if(SystemTray.isSupported())
        {
            // Keep the application running while its window is hidden in the tray.
            Platform.setImplicitExit(false);
            // If loading the image throws SecurityException, the error is logged and image stays
            // null.
            java.awt.Image image = null;
            try
            {
                image = java.awt.Toolkit.getDefaultToolkit().createImage(
                        DownloadManagerUI.class.getClassLoader().getResource(
                        "com/teamcenter/fms/dlmgr/ui/images/datashare_16_.png"));
            }
            catch(SecurityException e)
            {
                DMUI_LOGGER.error(e.getMessage());
            }
            popup = new PopupMenu();
            itemShow = new MenuItem(rb.getString("DMUI.main.tray.restore"));
            itemHide = new MenuItem(rb.getString("DMUI.main.tray.hide"));
            itemExit = new MenuItem(rb.getString("DMUI.main.tray.exit"));
            TrayIcon trayIcon = new TrayIcon(image, rb.getString("DMUI.main.tray.title"), popup);
            trayIcon.setImageAutoSize(true);
            // AWT tray listeners run on the AWT event thread, so each one hands its work to the
            // JavaFX thread with Platform.runLater instead of touching the stage directly.
            trayIcon.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    Platform.runLater(new Runnable()
                    {
                        public void run()
                        {
                            showWindow();
                            return;
                        }
                    });
                    return;
                }
            });
            SystemTray tray = SystemTray.getSystemTray();
            itemShow.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    Platform.runLater(new Runnable()
                    {
                        public void run()
                        {
                            showWindow();
                            return;
                        }
                    });
                }
            });
            // The popup starts as [Restore, Exit]; hideWindow and showWindow then swap Restore and
            // Hide at index 0.
            popup.add(itemShow);
            itemHide.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    Platform.runLater(new Runnable()
                    {
                        public void run()
                        {
                            hideWindow();
                            return;
                        }
                    });
                    return;
                }
            });
            itemExit.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    Platform.runLater(new Runnable()
                    {
                        public void run()
                        {
                            shutdownAll();
                            return;
                        }
                    });
                    return;
                }
            });
            popup.add(itemExit);
            try
            {
                // If adding the icon fails, the method falls back to running without a tray.
                tray.add(trayIcon);
            }
            catch(Exception e)
            {
                // The failure is logged and startup goes on without a tray, so the window stays
                // visible.
                DMUI_LOGGER.error("Can't add to tray");
                // Clearing popup makes hideWindow and showWindow act as if no tray exists, so the
                // window can no longer be hidden where the user could not restore it.
                popup = null;
                Platform.setImplicitExit(true);
                return false;
            }
            // Tray setup succeeded, so the stage starts hidden. The popup stays [Restore, Exit]
            // because insert moves itemShow rather than adding a second copy.
            hideWindow();
            return true;
        }
        DMUI_LOGGER.info("Tray unavailable");
        return false;
    }

    /**
     * Hides the main stage, if the system tray is available to restore the main stage later.
     * @return true if the main stage was hidden, or false if no action was taken.
     */
    public boolean hideWindow()
    {
        // Hiding is allowed only when the tray popup exists, since the tray is the only way back
        // to a hidden stage.
        if(popup != null)
        {
            primaryStage.hide();
            popup.remove(itemHide);
            popup.insert(itemShow, 0);
            return true;
        }
        return false;
    }
    
    public boolean showWindow()
    {
        // viewSelector is created in buildMainWindow, so this must not run before selectMainWindow
        // has built the main scene at least once.
        viewSelector.setActiveViewInitially();
        primaryStage.show();
        if(popup != null)
        {
            // Swaps the Restore entry for Hide at the top of the tray menu; without a tray, the
            // stage is still shown but false is returned.
            popup.remove(itemShow);
            popup.insert(itemHide, 0);
            return true;
        }
        return false;
    }

    /**
     * Implements the default Download Manager UI main Window, responsible for displaying the 
     * download transactions and instances of similar UI controls intended to manage transactions.
     * @return the main Scene configured for display.
     */
    private Scene buildMainWindow()
    {
        // toolbarButtons is created here, and updateDisplay calls displayButtons on it each pass.
        toolbarButtons = new ToolbarButtons(instance);

        WindowButtons windowButtons = new WindowButtons(primaryStage, instance);
        windowButtons.setAlignment(Pos.CENTER_RIGHT);

        // Create the control bar, which contains the control buttons and so the user can move
        // the Window by dragging the control bar
        ToolBar toolBar = new ToolBar(toolbarButtons);
        toolBar.setId("mainToolBar");
        toolBar.setPrefHeight(20);
        toolBar.setMinHeight(20);
        toolBar.setMaxHeight(20);
        // Press and drag together move the undecorated stage. The press stores the offset inside
        // the scene; for example, with a press at scene (40,10) and the cursor at screen
        // (500,300), the stage goes to (460,290).
        toolBar.setOnMousePressed(new EventHandler<MouseEvent>()
        {
            public void handle(MouseEvent event)
            {
                mouseDragOffsetX = event.getSceneX();
                mouseDragOffsetY = event.getSceneY();
                return;
            }
        });
        toolBar.setOnMouseDragged(new EventHandler<MouseEvent>()
        {
            public void handle(MouseEvent event)
            {
                primaryStage.setX(event.getScreenX() - mouseDragOffsetX);
                primaryStage.setY(event.getScreenY() - mouseDragOffsetY);
                // Saves the new position to props after every drag step, so selectScene and the
                // next start reopen the window there.
                updateViewOrigin();
                return;
            }
        });
        
        // The header line ends with the operating-system login name taken from the user.name
        // property.
        Text tcTitle = new Text(rb.getString("DMUI.main.title") + System.getProperty("user.name"));
        tcTitle.setId("UserID-text");
        Text sceneTitle = new Text(rb.getString("DMUI.main.app.name"));
        sceneTitle.setId("welcome-text");

        HBox titleHBox = new HBox(20);
        titleHBox.setAlignment(Pos.CENTER_RIGHT);
        SummaryLine.ActivitySummaryLine activitySummary = summary.getActivitySummaryLine();
        activitySummary.setAlignment(Pos.CENTER_LEFT);

        masterVBox.setAlignment(Pos.CENTER_LEFT);
        masterVBox.setPadding(new Insets(0, 0, 5, 5));

        final WindowResizeButton windowResizeButton = new WindowResizeButton(primaryStage, 375, 300);
        windowResizeButton.setManaged(true);
        
        // After the normal layout, the resize button is pinned to the bottom-right corner. For
        // example, a 600x400 pane with a 12x12 button puts it at (588,388).
        BorderPane borderPane = new BorderPane()
        {
            protected void layoutChildren()
            {
                super.layoutChildren();
                windowResizeButton.autosize();
                windowResizeButton.setLayoutX(getWidth() - windowResizeButton.getLayoutBounds().getWidth());
                windowResizeButton.setLayoutY(getHeight() - windowResizeButton.getLayoutBounds().getHeight());
            }
        };

        borderPane.getStyleClass().add("application");
        borderPane.setId("borderPaneID");
        borderPane.setTop(toolBar);
        borderPane.setCenter(masterVBox);
        borderPane.setRight(windowResizeButton);
        
        viewSelector = new ViewSelector(instance);
        titleHBox.getChildren().addAll(viewSelector);

        // Two equal columns: the left holds the user and application titles, the right holds the
        // window buttons above the view selector.
        GridPane grid = new GridPane();
        ColumnConstraints column1 = new ColumnConstraints();
        ColumnConstraints column2 = new ColumnConstraints();
        column1.setPercentWidth(50);
        column2.setPercentWidth(50);
        grid.getColumnConstraints().addAll(column1, column2);
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setGridLinesVisible(false);
    
        GridPane.setConstraints(tcTitle, 0, 0, 1, 1);
        GridPane.setConstraints(sceneTitle, 0, 1, 1, 1);
        GridPane.setConstraints(windowButtons, 1, 0, 1, 1);
        GridPane.setConstraints(titleHBox, 1, 1, 1, 1);
        grid.getChildren().addAll(tcTitle, sceneTitle, windowButtons, titleHBox);

        // The spacers have fixed minimum heights and never grow, so the list or table view, which
        // uses Priority.ALWAYS, takes all extra height.
        Region spacer1 = new Region();
        spacer1.setMinHeight(5);
        VBox.setVgrow(spacer1, Priority.NEVER);
        Region spacer2 = new Region();
        spacer2.setMinHeight(10);
        VBox.setVgrow(spacer2, Priority.NEVER);
        Region spacer3 = new Region();
        spacer3.setMinHeight(10);
        VBox.setVgrow(spacer3, Priority.NEVER);
        Region spacer4 = new Region();
        spacer4.setMinHeight(5);
        VBox.setVgrow(spacer4, Priority.NEVER);

        masterVBox.getChildren().addAll(spacer1, grid, spacer2, activitySummary, spacer3,
                searchBox, spacer4);
        return new Scene(borderPane);
    }
    
    /**
     * The settings window can veto the shutdown, and then nothing else happens. Otherwise the
     * steps run in order: properties saved, monitor cancelled, resolver stopped, engine shut down,
     * lock released, JavaFX stopped and JVM exited. The method is synchronized with the settings
     * registration methods, so the window cannot change midway.
     */
    public synchronized void shutdownAll()
    {
        if(settingsWindow != null && !settingsWindow.shutdown())
        {
            return;
        }
    	props.commit();
        if(monitorWorker != null)
        {
            monitorWorker.cancel();
        }
        if(resolver != null)
        {
            resolver.stop();
        }
        dmEngine.shutdown();
        rescindLock();
        Platform.exit();
        System.exit(0);
        return;
    }

    public void updateDisplay()
    {
        // Post a task to run on the JavaFX thread instead of updating the FX UI from a
        // background thread.
        Platform.runLater(new Runnable()
        {
            public void run()
            {
                // Cutoff for auto-dismissal. For example, now=100000 ms and a save history of
                // 60000 ms give 40000, and a COMPLETE entry last changed at 35000 is dismissed.
                long epoch = System.currentTimeMillis() - props.getSaveHistory();
                synchronized(listData)
                {
                    boolean showDismiss = false;
                    boolean showCancel = false;
                    boolean showPause = false;
                    boolean showResume = false;
                    Iterator<FileXfrStatus> itr = listData.iterator();
                    while(itr.hasNext())
                    {
                        FileXfrStatus fSE = itr.next();
                        // A row is removed from the selection, the FileXfrStatus row table,
                        // filteredListData and listData, in that order. It is deselected first
                        // because deSelect looks up the row's index in the view's items. The
                        // iterator's remove keeps the loop valid while it deletes.
                        if(snapshotUpdated && fSE.shouldDelete())
                        {
                            deSelect(fSE);
                            FileXfrStatus.deleteRow(fSE.getTransactionId());
                            filteredListData.remove(fSE);
                            itr.remove();
                        }
                        else
                        {
                            // An entry is shown only when both the status filter and the file-name
                            // search accept it. Entries are added or removed to match, and
                            // deselected before they leave the view.
                            boolean willBeDisplayed = summary.filter(fSE.getTransferStatus()) &&
                                    searchBox.filter(fSE.getFileName());
                            if(filteredListData.contains(fSE))
                            {
                                if(!willBeDisplayed)
                                {
                                    deSelect(fSE);
                                    filteredListData.remove(fSE);
                                }
                            }
                            else if(willBeDisplayed)
                            {
                                filteredListData.add(fSE);
                            }
                            // Uses the cutoff computed above; the DISMISS request goes through
                            // changeState and is skipped when that state does not allow it.
                            if(fSE.getState() == XfrState.COMPLETE &&
                                    fSE.getLastStateChangeTime() < epoch)
                            {
                                changeState(fSE.getTransactionId(), XfrState.DISMISS);
                            }
                            
                            // Keep track of which control buttons to display.
                            XfrState currentState = fSE.getState();
                            // The flags are ORed over every remaining entry in listData, including
                            // entries filtered out of view. A toolbar button shows whenever any
                            // transaction could take that action.
                            showDismiss |= currentState.legalStateTransition(XfrState.DISMISS);
                            showCancel |= currentState.legalStateTransition(XfrState.CANCEL);
                            showPause |= currentState.legalStateTransition(XfrState.PAUSED);
                            showResume |= currentState.legalStateTransition(XfrState.ACTIVE);
                        }
                    }
                    toolbarButtons.displayButtons(showDismiss, showCancel, showPause, showResume);
                    snapshotUpdated = false;
                }
                summary.updateLabels();
                // Only a visible list view is refreshed here; a pending forceRefresh rebuilds it
                // completely, otherwise its items are reset.
                if(fileTransactionList != null && fileTransactionList.isVisible())
                {
                    if(listViewNeedsRefresh)
                    {
                        destroyListView();
                        createListView();
                    }
                    else
                    {
                        // Reset the items so the ListView is refreshed.
                        fileTransactionList.setItems(null);
                        fileTransactionList.setItems(filteredListData);
                    }
                }
                return;
            }
        });
        return;
    }

    /**
     * Has effect only when a list view exists; the rebuild itself happens on the next
     * updateDisplay pass that finds the list visible.
     */
    public void forceRefresh()
    {
        if(fileTransactionList != null)
        {
            listViewNeedsRefresh = true;
        }
        return;
    }
    
    /**
     * Reuses an existing list view, or builds one on filteredListData and appends it as the last
     * child of masterVBox, where it takes all spare height.
     */
    private void createListView()
    {
        if(fileTransactionList == null)
        {
            fileTransactionList = DMListView.generateList(filteredListData);
            VBox.setVgrow(fileTransactionList, Priority.ALWAYS);
            masterVBox.getChildren().add(fileTransactionList);
        }
        fileTransactionList.setVisible(true);
        return;
    }
    
    /**
     * Dropping the reference also clears listViewNeedsRefresh, because the next createListView
     * builds a fresh list anyway.
     */
    private void destroyListView()
    {
        if(fileTransactionList != null)
        {
            masterVBox.getChildren().remove(fileTransactionList);
            fileTransactionList.setVisible(false);
            fileTransactionList = null;
            listViewNeedsRefresh = false;
        }
        return;
    }

    private void createTableView()
    {
        if(fileTransactionTable == null)
        {
            fileTransactionTable = DMTableView.generateTable(filteredListData);
            VBox.setVgrow(fileTransactionTable, Priority.ALWAYS);
            masterVBox.getChildren().add(fileTransactionTable);
        }
        fileTransactionTable.setVisible(true);
        return;
    }
    
    private void destroyTableView()
    {
        if(fileTransactionTable != null)
        {
            masterVBox.getChildren().remove(fileTransactionTable);
            fileTransactionTable.setVisible(false);
            fileTransactionTable = null;
        }
        return;
    }
    
    /**
     * The list is destroyed before the table is created, so only one transaction view is in the
     * layout at a time; the selection does not carry over.
     */
    public void selectTableView()
    {
        destroyListView();
        createTableView();
        return;
    }

    public void selectListView()
    { 
        destroyTableView();
        createListView();
        return;
    }
    
    /**
     * Copies the stage position into props; selectScene uses it, and shutdownAll commits it.
     */
    public void updateViewOrigin()
    {
        double xOrigin, yOrigin;
        xOrigin = primaryStage.getX();
        yOrigin = primaryStage.getY();
        props.setXOrigin(xOrigin);
        props.setYOrigin(yOrigin);
        return;
    }
    
    /**
     * Call when view may or has been resized.
     */
    public void updateViewSize()
    {
        double viewWidth, viewHeight;
        if(fileTransactionTable != null)
        {
            viewWidth = fileTransactionTable.getWidth();
            viewHeight = fileTransactionTable.getHeight();
            fileTransactionTable.setPrefWidth(viewWidth);
            fileTransactionTable.setPrefHeight(viewHeight);
        }
        else if(fileTransactionList != null)
        {
            viewWidth = fileTransactionList.getWidth();
            viewHeight = fileTransactionList.getHeight();
            fileTransactionList.setPrefWidth(viewWidth);
            fileTransactionList.setPrefHeight(viewHeight);
        }
        else
        {
            return;
        }
        props.setViewWidth(viewWidth);
        props.setViewHeight(viewHeight);
        return;
    }
    
    /**
     * Gets the selected items from the primary Table or ListView.
     * @return the selected items from the primary Table or ListView, or null if neither view exists.
     */
    public ObservableList<FileXfrStatus> getSelected()
    {
        ObservableList<FileXfrStatus> items = null;
        if(fileTransactionList != null && fileTransactionList.isVisible())
        {
            items = fileTransactionList.getSelectionModel().getSelectedItems();
        }
        else if(fileTransactionTable != null)
        {
            items = fileTransactionTable.getSelectionModel().getSelectedItems();
        }
        return items;
    }
    
    /**
     * Selects all displayed transactions that may transition to newState.
     * @return the selected items.
     */
    public ObservableList<FileXfrStatus> selectAll(XfrState newState)
    {
        if(!filteredListData.isEmpty())
        {
            Object o = null;
            boolean isList = true;
            if(fileTransactionList != null && fileTransactionList.isVisible())
            {
                o = fileTransactionList.getSelectionModel();
                isList = true;
            }
            else if(fileTransactionTable != null && fileTransactionTable.isVisible())
            {
                o = fileTransactionTable.getSelectionModel();
                isList = false;
            }
            if(o != null)
            {
                for(FileXfrStatus fSE: filteredListData)
                {
                    XfrState oldState = fSE.getState();
                    if(oldState.legalStateTransition(newState))
                    {
                        ((MultipleSelectionModel) o).select(fSE);
                    }
                }

                int lastXfr = ((MultipleSelectionModel) o).getSelectedIndex();
                if(lastXfr != -1)
                {
                    if(isList)
                    {
                        fileTransactionList.scrollTo(lastXfr);
                    }
                    else
                    {
                        fileTransactionTable.scrollTo(lastXfr);
                    }
                }
                return ((MultipleSelectionModel) o).getSelectedItems();
            }
        }
        return FXCollections.observableArrayList();
    }
    
    /**
     * Clears the selection in the visible list view, or otherwise in the table view; it does
     * nothing when no rows are displayed.
     */
    public void deSelectAll()
    {
        if(!filteredListData.isEmpty())
        {
            if(fileTransactionList != null && fileTransactionList.isVisible())
            {
                fileTransactionList.getSelectionModel().clearSelection();
            }
            else if(fileTransactionTable != null)
            {
                fileTransactionTable.getSelectionModel().clearSelection();
            }
        }
        return;
    }
    
    // Changes the state of a transferring file.
    // newState can include: ACTIVE, DISMISS, CANCEL, PAUSED.
    // Returns true if the transaction was successfully changed, false otherwise, including if no
    // such transition is permitted.
    public boolean changeState(final String id, final XfrState newState)
    {
        XfrState oldState = FileXfrStatus.getState(id);
        // Pre-screen the transition.
        if(oldState.legalStateTransition(newState))
        {
            FileXfrStatus fSE = FileXfrStatus.getEntry(id);
            IFMSTransaction transaction = fSE.getTransaction();
        	switch(newState)
        	{
        		case ACTIVE:
        		{
	        		dmEngine.resume(transaction);
	                break;
        		}
        		case DISMISS:
        		case CANCEL:
        		{
	        		dmEngine.cancel(transaction);
	                break;
        		}
        		case PAUSED:
        		{
	        		dmEngine.pause(transaction);
	                break;
        		}
        		default:
        			break;
        	}
            return true;
        }
        return false;
    }
    
    // Worker thread to monitor running transactions for changes and generate UI updates to reflect
    // the state changes.
    private Task<Object> createMonitor()
    {
        return new Task<Object>()
        {
            @SuppressWarnings("synthetic-access")
			@Override
            protected Object call() throws Exception
            {
                // Background work is not synchronized with the JavaFX thread.
                Thread myThread = Thread.currentThread();
                myThread.setName("Download Manager UI monitor");
                // Each pass merges a snapshot under the listData lock, flags it, posts a display
                // update and then sleeps. Cancellation is checked after the update is posted, so
                // one last refresh may follow a cancel. An interrupt that is not a cancellation
                // just starts the next pass.
                while(true)
                {
                    List<IFMSTransaction> snapshot = transactionList.snapshot();
                    synchronized(listData)
                    {
                        for(IFMSTransaction listItem: snapshot)
                        {
                            // Convenience conversion.
                            String guid = listItem.toString();
                            FileXfrStatus fSE = FileXfrStatus.getEntry(guid);
                            if(fSE == null)
                            {
                                fSE = new FileXfrStatus(listItem);
                                listData.add(fSE);
                            }
                            // Every snapshot item is refreshed, including an entry created just
                            // above.
                            fSE.updateStatus(listItem);
                        }
                        snapshotUpdated = true;
                    }
                    updateDisplay();
                    if(isCancelled()) { break; }
                    try
                    {
                        Thread.sleep(WORKER_SLEEP_INTERVAL_MS);
                    }
                    catch(InterruptedException ie)
                    {
                        if(isCancelled()) { break; }
                    }
                }
                DMUI_LOGGER.info(myThread.getName() + " exiting");
                return true;
            }    
        };
    }
    
    // Helper method to deselect a specific FileXfrStatus entry.
    // Returns true if a FileXfrStatus entry was found and deselected, or false otherwise.
    private boolean deSelect(FileXfrStatus fSE)
    {
        ObservableList<FileXfrStatus> selectedItems = getSelected();
        if(selectedItems != null && selectedItems.contains(fSE))
        {
            if(fileTransactionList != null && fileTransactionList.isVisible())
            {
                // clearSelection takes the row index within the view's items.
                int indexOfFse = fileTransactionList.getItems().indexOf(fSE);
                fileTransactionList.getSelectionModel().clearSelection(indexOfFse);
            }
            else if(fileTransactionTable != null)
            {
                int indexOfFse = fileTransactionTable.getItems().indexOf(fSE);
                fileTransactionTable.getSelectionModel().clearSelection(indexOfFse);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Creates or truncates the lock file and tries a non-blocking lock on it. A null lock means
     * another process holds it, which is turned into an IOException; the failure path prints a
     * message, closes the stream and exits the JVM. On success the stream stays open in lockStream
     * so the lock lasts until rescindLock or process exit.
     */
    private static void assertLock(String taskDir)
    {
        String lockFileName = taskDir + File.separator + LOCK_FILE_NAME;
        boolean success = false;
        try
        {
            File lockFile = new File(lockFileName);
            lockStream = new FileOutputStream(lockFile);
            FileLock lock = lockStream.getChannel().tryLock();
            if(lock == null)
            {
                throw new IOException("Lock asserted by another instance.  Exiting.");
            }
            lockFile.deleteOnExit();
            success = true;
        }
        catch(IOException ioe)
        {
            System.out.println(rb.getString("DMUI.launch.lock.fail"));
            rescindLock();
            Platform.exit();
            System.exit(0);
        }
        finally
        {
            if(!success)
            {
                rescindLock();
            }
        }
        return;
    }
    
    /**
     * Closing the stream also closes its channel, which releases the file lock; a close failure is
     * only logged.
     */
    public static void rescindLock()
    {
        if(lockStream != null)
        {
            try
            {
                lockStream.close();
            }
            catch(IOException ioe)
            {
                DMUI_LOGGER.warn("Could not unlock Download Manager lock file!" +
                        ExceptionCauseFinder.getStackTraceAsString(ioe));
            }
        }
        return;
    }
    
    /**
     * The lock is taken before launch, so a second instance exits before any window, tray icon or
     * engine thread is created. Reading checkedMac here only logs it; the Mac check itself ran
     * while the class was being initialized.
     */
    public static void main(String[] args)
    {
        // Loads dm.properties before the task and install directories are resolved from it.
        DownloadManager.getInstance();
        String taskDir = DMAPI.getTaskDir();
        assertLock(taskDir);

        if(checkedMac)
        {
            DMUI_LOGGER.debug("Checked MacOS");
        }
        for(String arg : args)
        {
            System.out.println("  Command line argument: " + arg);
        }
        // Hands control to JavaFX, which constructs this class and then calls start() on the
        // JavaFX thread.
        launch(args);
    }
    
}
