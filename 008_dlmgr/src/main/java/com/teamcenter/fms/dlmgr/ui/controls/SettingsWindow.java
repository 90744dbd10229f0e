/*
 * Builds the Download Manager settings screen as a JavaFX scene, loads the current values from the
 * DMUIProperties singleton into its controls, and keeps a record of which edits are pending. Any
 * edit enables the Apply button, and the other code reads that enabled state as "unsaved changes".
 * Edits to the download folder, the transfer spinners, or a reset to defaults also set
 * needsRestart. Apply, a YES answer in the confirm dialog shown by the home button, or a YES
 * answer from shutdown() all run commitValues(). That method validates the fields, writes every
 * value back, commits the properties, and then may warn about a restart and refresh the main list.
 * The constructor ends by registering the window with DownloadManagerUI and showing its scene.
 */
package com.teamcenter.fms.dlmgr.ui.controls;

import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.ui.DMUIProperties;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * Provides a UI for Download Manager settings.
 */
public final class SettingsWindow
{
    /**
     * Root column holding every section of the form. Its children are added in one call at the end
     * of the constructor, and that call fixes the order they appear on screen.
     */
    private final VBox masterVBox = new VBox();
    /**
     * Scene coordinates of the pointer when the toolbar was pressed. The drag handler subtracts
     * them from the screen position so the window moves with the cursor.
     */
    private double     mouseDragOffsetX = 0;
    private double     mouseDragOffsetY = 0;
    /**
     * Set by edits to the download folder or the transfer spinners and by restore-defaults. It is
     * read by commitValues() to decide whether to show the restart warning, and shutdown() clears
     * it before committing.
     */
    private boolean          needsRestart    = false;

    /**
     * Shared property store. Controls read their initial and default values from it, and
     * commitValues() writes back to it.
     */
    private DMUIProperties props = DMUIProperties.getInstance();

    private Stage primaryStage       = null;
    private DroppableFolderNameField downloadDir            = null;
    private HistorySlider        keepHistory           = null;
    private NumberSpinner        maxTransactions       = null;
    private NumberSpinner        maxSocketsPerTransaction = null;
    private CheckBox             fileName              = null;
    private CheckBox             fileSize              = null;
    private CheckBox             percentComplete       = null;
    private CheckBox             transferRate          = null;
    private CheckBox             timeRemaining         = null;
    private CheckBox             filePath              = null;
    /**
     * Its disabled flag doubles as the "no pending edits" marker. It is cleared by every change
     * handler and tested by shutdown() and the home button.
     */
    private Button               apply                 = null;

    private SafeResourceBundle rb = null;


    public SettingsWindow(DownloadManagerUI dmUI)
    {
        // Localized strings and the main stage come from the owning UI. Every label below depends
        // on rb being set first.
        rb = dmUI.getBundle();
        primaryStage = dmUI.primaryStage;

        // Toolbar
        WindowButtons windowButtons = new WindowButtons(primaryStage, dmUI);
        windowButtons.setAlignment(Pos.CENTER_RIGHT);

    	SettingsToolbar settingsToolbar = new SettingsToolbar();
        settingsToolbar.setId("mainToolBar");
        settingsToolbar.setPrefHeight(20);
        settingsToolbar.setMinHeight(20);
        settingsToolbar.setMaxHeight(20);

        // Stores where inside the scene the press happened, so that later drags keep that point
        // under the cursor.
        settingsToolbar.setOnMousePressed(new EventHandler<MouseEvent>() {
          @Override public void handle(MouseEvent event) {
        	  mouseDragOffsetX = event.getSceneX();
        	  mouseDragOffsetY = event.getSceneY();
          }
        });
        // Example: pressed at scene X 30, then dragged to screen X 500, so the stage moves to X
        // 470. After each move the shared DownloadManagerUI is told via updateViewOrigin().
        settingsToolbar.setOnMouseDragged(new EventHandler<MouseEvent>() {
          @Override public void handle(MouseEvent event) {
        	  primaryStage.setX(event.getScreenX() - mouseDragOffsetX);
        	  primaryStage.setY(event.getScreenY() - mouseDragOffsetY);
        	  DownloadManagerUI.getInstance().updateViewOrigin();
          }
        });

        // Settings title
        masterVBox.setAlignment(Pos.CENTER_LEFT);
        masterVBox.setPadding(new Insets(0, 0, 5, 5));

        // The user name from the JVM's user.name property is appended directly after the localized
        // title, with no separator added here.
        Text tcTitle = new Text(rb.getString("DMUI.main.title") + System.getProperty("user.name"));
        tcTitle.setId("UserID-text");

        windowButtons.setAlignment(Pos.CENTER_RIGHT);

        // The title is pinned top-left and the window buttons top-right in a single anchor pane.
        AnchorPane UserIDBox = addAnchorPane(tcTitle, windowButtons);

        Text  banner = new Text(rb.getString("DMUI.main.app.name"));
        banner.setId("welcome-text");       

        Region spacer0 = new Region();
        spacer0.setMinHeight(10);
        VBox.setVgrow(spacer0, Priority.NEVER);

        Text  sceneTitle = new Text(rb.getString("DMUI.settings.title"));
        sceneTitle.setId("menu-text");

        Region spacer1 = new Region();
        spacer1.setMinHeight(15);
        VBox.setVgrow(spacer1, Priority.ALWAYS);

        // Apply button
        apply = new Button(rb.getString("DMUI.settings.button.apply"));
        apply.setId("dialog-button");
        // Starts disabled because nothing has been edited yet. Only the change handlers below
        // enable it.
        apply.setDisable(true);
        apply.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // Disabling Apply again afterwards resets the pending-changes state that
                // shutdown() and the home button check.
                commitValues();
                apply.setDisable(true);
            }
        });

        // Download directory
        Text  locationTitle = new Text(rb.getString("DMUI.settings.downloadfolder"));
        locationTitle.setId("settings-name-field");
        VBox.setVgrow(locationTitle, Priority.ALWAYS);

        // Pre-filled with the stored download folder. The second argument is the localized prompt
        // text.
        downloadDir = new DroppableFolderNameField(props.getDownloadDir(), rb.getString("DMUI.settings.pathprompt"));
        downloadDir.setPrefWidth(280);
        downloadDir.setOnKeyReleased(new EventHandler<KeyEvent>()
        {
            final KeyCombination combo = new KeyCodeCombination(KeyCode.ENTER);

            @Override
            public void handle(KeyEvent t)
            {

                // Pressing Enter marks the folder as changed whenever the path validates, even if
                // it equals the stored value. The focus listener below, by contrast, compares the
                // text against the stored value first.
                if (combo.match(t))
                {
                    if (validate())
                    {
                        needsRestart = true;
                        apply.setDisable(false);
                    }
                }
            }
        });

        downloadDir.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue)
            {
                // Runs only when focus is lost (new value false). The change counts only if the
                // path validates and the text differs from props, so tabbing through an unchanged
                // field leaves Apply disabled.
                if (!newPropertyValue && validate() && !downloadDir.getText().equals(props.getDownloadDir()))
                {
                    needsRestart = true;
                    apply.setDisable(false);
                }
            }
        });

        // Browse button
        Button chooser = new Button(rb.getString("DMUI.button.browseword"));
        chooser.setAlignment(Pos.CENTER_RIGHT);
        chooser.setId("dialog-button");
        chooser.setDisable(false);

        chooser.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                final DirectoryChooser directoryChooser = new DirectoryChooser();
                directoryChooser.setTitle(rb.getString("DMUI.settings.dirprompt"));

                // The dialog opens in the current folder only when that path validates. Otherwise
                // it uses the chooser's own default.
                if (downloadDir.validatePath())
                    directoryChooser.setInitialDirectory(new File(downloadDir.getText()));

                // The dialog is shown against a fresh Stage rather than primaryStage. A null
                // return means the user cancelled, and then nothing changes.
                File returnedDirectory = directoryChooser.showDialog(new Stage());

                if (returnedDirectory != null)
                {
                    needsRestart = true;
                    downloadDir.setText(returnedDirectory.getPath());
                    // The chosen path is checked again after setText. Its result is not tested,
                    // and Apply is enabled regardless.
                    downloadDir.validatePath();
                    apply.setDisable(false);
                }
            }
        });

        AnchorPane chooserBox = addAnchorPane(downloadDir, chooser);

        Region spacer2 = new Region();
        spacer2.setMinHeight(15);
        VBox.setVgrow(spacer2, Priority.ALWAYS);

        Text  settingsTitle = new Text(rb.getString("DMUI.settings.display"));
        settingsTitle.setId("settings-name-field");

        Text  historyPrompt1 = new Text(rb.getString("DMUI.settings.history"));
        historyPrompt1.setId("settings-help-field");

        // Initialized from the stored history setting. The slider's toString() supplies the text
        // of the label beside it.
        keepHistory = new HistorySlider(props.getSaveHistory(), rb);

        final Text  historyPrompt2 = new Text(keepHistory.toString());
        historyPrompt2.setId("settings-help-field");

        keepHistory.valueProperty().addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val)
            {
                // Keeps the label in step with the slider. History changes enable Apply but do not
                // set needsRestart.
                historyPrompt2.setText(keepHistory.toString());
                apply.setDisable(false);
            }
        });

        HBox innerHistoryBox = new HBox();
        innerHistoryBox.getChildren().addAll(historyPrompt1, keepHistory, historyPrompt2);

        AnchorPane historyBox = addAnchorPane(innerHistoryBox);

        Region spacer3 = new Region();
        spacer3.setMinHeight(15);
        VBox.setVgrow(spacer3, Priority.ALWAYS);

        Text  transportTitle = new Text(rb.getString("DMUI.settings.transport"));
        transportTitle.setId("settings-name-field");

        Text  maxTranPrompt = new Text(rb.getString("DMUI.settings.transport.concurrentfiles"));
        maxTranPrompt.setId("settings-help-field");

        // Limited to 1 through 100 concurrent transactions. The initial value is taken from props.
        maxTransactions = new NumberSpinner(1, 100);
        maxTransactions.setValue(props.getMaxTransactions());
        maxTransactions.setAlignment(Pos.CENTER_RIGHT);
        maxTransactions.setMaxWidth(80);
        // Changing either transfer limit needs a restart, so both handlers set needsRestart as
        // well as enabling Apply.
        maxTransactions.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                needsRestart = true;
                apply.setDisable(false);
            }
        });

        Text  maxSockTranPrompt = new Text(rb.getString("DMUI.settings.transport.threads"));
        maxSockTranPrompt.setId("settings-help-field");

        // Limited to 1 through 32 sockets per transaction.
        maxSocketsPerTransaction = new NumberSpinner(1, 32);
        maxSocketsPerTransaction.setValue(props.getMaxSockets());
        maxSocketsPerTransaction.setAlignment(Pos.CENTER_RIGHT);
        maxSocketsPerTransaction.setMaxWidth(80);
        maxSocketsPerTransaction.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                needsRestart = true;
                apply.setDisable(false);
            }
        });

        // Settings pane
        GridPane transportPane  = new GridPane();

        transportPane.setHgap(5);
        transportPane.setVgap(5);
        transportPane.setGridLinesVisible(false);

        // Two rows: prompts in column 0 and their spinners in column 1, each one cell.
        GridPane.setConstraints(maxTranPrompt, 0, 0, 1, 1);
        GridPane.setConstraints(maxTransactions, 1, 0, 1, 1);
        GridPane.setConstraints(maxSockTranPrompt, 0, 1, 1, 1);
        GridPane.setConstraints(maxSocketsPerTransaction, 1, 1, 1, 1);

        transportPane.getChildren().addAll(maxTranPrompt, maxTransactions, maxSockTranPrompt, maxSocketsPerTransaction);

        Region spacer4 = new Region();
        spacer4.setMinHeight(15);
        VBox.setVgrow(spacer4, Priority.ALWAYS);

        Text  showFieldTitle = new Text(rb.getString("DMUI.settings.showdetails"));
        showFieldTitle.setId("settings-name-field");

        fileName = new CheckBox(rb.getString("DMUI.settings.view.list.file"));
        fileName.setSelected(props.getShowFileName());
        fileName.setId("check-box");

        // Column-visibility checkboxes only enable Apply. commitValues() later detects whether any
        // of them differ from props and refreshes the list.
        fileName.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                apply.setDisable(false);
            }
        });

        Region spacer5 = new Region();
        spacer5.setMinHeight(5);
        VBox.setVgrow(spacer5, Priority.NEVER);

        fileSize = new CheckBox(rb.getString("DMUI.settings.view.list.size"));
        fileSize.setSelected(props.getShowFileSize());
        fileSize.setId("check-box");

        fileSize.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                apply.setDisable(false);
            }
        });

        percentComplete = new CheckBox(rb.getString("DMUI.settings.view.list.pctcomplete"));
        percentComplete.setSelected(props.getShowPercentComplete());
        percentComplete.setId("check-box");

        percentComplete.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                apply.setDisable(false);
            }
        });

        transferRate = new CheckBox(rb.getString("DMUI.settings.view.list.xfrrate"));
        transferRate.setSelected(props.getShowTransferRate());
        transferRate.setId("check-box");

        transferRate.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                apply.setDisable(false);
            }
        });

        timeRemaining = new CheckBox(rb.getString("DMUI.settings.view.list.remaining"));
        timeRemaining.setSelected(props.getShowTimeRemaining());
        timeRemaining.setId("check-box");

        timeRemaining.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                apply.setDisable(false);
            }
        });

        // Four of the column checkboxes share one row, spaced 20 apart. File name and file path
        // each get their own line.
        HBox showStatsBox = new HBox(20);

        showStatsBox.getChildren().addAll(fileSize, percentComplete, transferRate, timeRemaining);

        Region spacer6 = new Region();
        spacer6.setMinHeight(5);
        VBox.setVgrow(spacer5, Priority.NEVER);

        filePath = new CheckBox(rb.getString("DMUI.settings.view.list.path"));
        filePath.setSelected(props.getShowFilePath());
        filePath.setId("check-box");

        filePath.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                apply.setDisable(false);
            }
        });

        Region spacer7 = new Region();
        spacer7.setMinHeight(15);
        VBox.setVgrow(spacer7, Priority.ALWAYS);

        // Place resize button at bottom right corner
        WindowResizeButton windowResizeButton = new WindowResizeButton(dmUI.primaryStage, 370, 420);
        windowResizeButton.setManaged(true);

        BorderPane borderPane = new BorderPane()
        {
            @Override
            protected void layoutChildren()
            {
                // After normal layout the handle is moved to the bottom-right corner, e.g. a
                // 400-wide pane with a 12-wide handle puts it at X 388.
                super.layoutChildren();
                windowResizeButton.autosize();
                windowResizeButton.setLayoutX(getWidth() - windowResizeButton.getLayoutBounds().getWidth());
                windowResizeButton.setLayoutY(getHeight() - windowResizeButton.getLayoutBounds().getHeight());
            }
        };

        borderPane.getStyleClass().add("application");

        borderPane.setTop(settingsToolbar);
        borderPane.setCenter(addAnchorPane(masterVBox));
        // Placing it in the right region also adds it to the pane's children, which layoutChildren
        // then repositions.
        borderPane.setRight(windowResizeButton);
        borderPane.setId("borderPaneSettingID");

        // Restore default button
        Button restoreDefault = new Button(rb.getString("DMUI.settings.button.restoredefault"));
        restoreDefault.setId("dialog-button");
        restoreDefault.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                // Defaults are copied into the controls only. Nothing is written to props until a
                // commit.
                restoreDefaults();
                needsRestart = true;
                apply.setDisable(false);
            }
        });

        HBox buttonBox = new HBox(10);
        buttonBox.getChildren().addAll(apply, restoreDefault);

        AnchorPane anchorBox = new AnchorPane();
        anchorBox.getChildren().addAll(buttonBox);

        AnchorPane.setRightAnchor(buttonBox , 0.0);

        // On-screen order differs from build order, for example the history section appears before
        // the download folder.
        masterVBox.getChildren().addAll(UserIDBox, banner, spacer0, sceneTitle, spacer1, settingsTitle, historyBox, spacer2,
                                        showFieldTitle, fileName, spacer5, showStatsBox, spacer6, filePath, spacer3,
                                        locationTitle, chooserBox, spacer4,
                                        transportTitle, transportPane, spacer7, anchorBox);

        // Registers this window with the UI before its scene is selected, so the UI holds a
        // reference to it while the settings scene is shown.
        dmUI.registerSettingsWindow(this);
        dmUI.selectScene(new Scene(borderPane));
    }



    /**
     * Anchors the node to all four edges at 0, so it stretches to fill the returned pane.
     */
    private AnchorPane addAnchorPane(Node node)
    {
    	AnchorPane  anchorPane = new AnchorPane();
    	anchorPane.getChildren().addAll(node);

    	AnchorPane.setTopAnchor(node, 0.0);
	    AnchorPane.setBottomAnchor(node, 0.0);
	    AnchorPane.setLeftAnchor(node, 0.0);
	    AnchorPane.setRightAnchor(node, 0.0);

	    return anchorPane;
    }



    /**
     * Pins leftNode to the top-left and rightNode to the top-right. No bottom anchors are set, so
     * both keep their preferred heights.
     */
    private AnchorPane addAnchorPane(Node leftNode, Node rightNode)
    {
    	AnchorPane  anchorPane = new AnchorPane();
    	anchorPane.getChildren().addAll(leftNode, rightNode);

    	AnchorPane.setTopAnchor(leftNode, 0.0);
    	AnchorPane.setTopAnchor(rightNode, 0.0);
	    AnchorPane.setLeftAnchor(leftNode, 0.0);
	    AnchorPane.setRightAnchor(rightNode, 0.0);

	    return anchorPane;
    }



    /**
     * Shuts down this UI.
     */
    public boolean shutdown()
    {
        // Returns false when the user cancels the confirm dialog or YES fails to commit. With no
        // pending changes, after NO, or after a successful YES, shutdown may go ahead.
        boolean toret = true;
        // Cleared first, so a commit made from this path never shows the restart warning.
        needsRestart = false;

        // The dialog appears only while Apply is enabled, meaning unsaved edits exist. Any answer
        // other than YES or CANCEL leaves toret true.
        if (!apply.isDisabled())
        {
            final Dialogs.DialogResponse response = Dialogs.showConfirmDialog(primaryStage, rb.getString("DMUI.settings.button.commit"), rb.getString("DMUI.dialog.type.confirmation"));
            if (response == Dialogs.DialogResponse.YES)
                toret = commitValues();

            if (response == Dialogs.DialogResponse.CANCEL)
                toret = false;
        }
        return toret;
    }



    /**
     * Commits values set in UI to disk.
     *
     * @return true if properties were successfully committed, false otherwise.
     */
    public boolean commitValues()
    {
        // Validate first.
        if (!validate())
            return false;

        // Stash old values before commit.

        final boolean changedListViewVisibleFields = (props.getShowFileName()      != fileName.isSelected()) ||
                                                     (props.getShowFileSize()      != fileSize.isSelected()) ||
                                                     (props.getShowFilePath()      != filePath.isSelected()) ||
                                                     (props.getShowPercentComplete() != percentComplete.isSelected()) ||
                                                     (props.getShowTimeRemaining() != timeRemaining.isSelected()) ||
                                                     (props.getShowTransferRate()  != transferRate.isSelected());

        // Now commit to disk.

        props.setDownloadDir(downloadDir.getText());

        props.setShowFileName(fileName.isSelected());
        props.setShowFileSize(fileSize.isSelected());
        props.setShowPercentComplete(percentComplete.isSelected());
        props.setShowTimeRemaining(timeRemaining.isSelected());
        props.setShowTransferRate(transferRate.isSelected());
        props.setShowFilePath(filePath.isSelected());
        // Stores the slider's value as returned by historyMillis(), not the raw slider position.
        props.setSaveHistory(keepHistory.historyMillis());

        // Spinner values are Numbers and are narrowed to int before storing.
        props.setMaxTransactions(maxTransactions.getValue().intValue());
        props.setMaxSockets(maxSocketsPerTransaction.getValue().intValue());
        // The setters above only stage values. This call performs the write the Javadoc describes.
        props.commit();

        // If appropriate, notify user that app needs to be restarted.
        if (needsRestart)
        {
            // The owner window is taken from Apply's scene, so this requires the settings scene to
            // be attached to a window.
            final Stage stage = (Stage) apply.getScene().getWindow();
            Dialogs.showWarningDialog(stage, rb.getString("DMUI.settings.button.commit.restart"),
                                      rb.getString("DMUI.dialog.type.note"), rb.getString("DMUI.main.app.name"));
        }

        // Force a list view redraw if necessary.
        if (changedListViewVisibleFields)
            DownloadManagerUI.getInstance().forceRefresh();

        // Reached only after validation passed. False is returned solely by the early validate()
        // check.
        return true;
    }



    /**
     * Restores settings to default values.
     */
    private void restoreDefaults()
    {
        // Setting the slider fires its value listener, which refreshes the history label and
        // enables Apply.
        keepHistory.setValue(props.getDefaultSaveHistory());
        downloadDir.setText(props.getDefaultDownloadDir());
        maxTransactions.setValue(props.getDefaultMaxTransactions());
        maxSocketsPerTransaction.setValue(props.getDefaultMaxSockets());
        fileName.setSelected(props.getDefaultShowFileName());
        fileSize.setSelected(props.getDefaultShowFileSize());
        percentComplete.setSelected(props.getDefaultShowPercentComplete());
        transferRate.setSelected(props.getDefaultShowTransferRate());
        timeRemaining.setSelected(props.getDefaultShowTimeRemaining());
        filePath.setSelected(props.getDefaultShowFilePath());
    }



    /**
     * Validates current set of user-defined values.
     * @return true if values check out, false otherwise.
     */
    private boolean validate()
    {
        // Only the download folder is checked. Every other control's value is accepted as-is.
        if (!downloadDir.validatePath())
            return false;

        return true;
    }



    /**
     * Toolbar that goes at the top of this scene.
     */
    private final class SettingsToolbar extends HBox
    {
        /**
         * Kept as a field so the action handler can reach the window through its scene.
         */
        private Button homeButton;

        /**
         * Obtained through the DownloadManagerUI singleton rather than the constructor argument.
         * Both navigation calls below go through it.
         */
        private final DownloadManagerUI dmUI = DownloadManagerUI.getInstance();


        public SettingsToolbar()
        {
            // Spacing 10 between toolbar items, with 4 pixels of padding on each side.
            super(10);

            setAlignment(Pos.CENTER_LEFT);
            setPadding(new Insets(4, 4, 4, 4));

            homeButton = new Button();
            homeButton.setId("toolbar-button");
            // A relative resource name, so it resolves against the package of the
            // DownloadManagerUI instance's class.
            final Image image = new Image(dmUI.getClass().getResourceAsStream("images/home_16.png"));
            homeButton.setGraphic(new ImageView(image));

            final Tooltip settingsTooltip = new Tooltip(rb.getString("DMUI.allaction.tooltip.return"));
            homeButton.setTooltip(settingsTooltip);
            homeButton.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent actionEvent)
                {
                    // With pending changes, YES commits and then leaves (staying if the commit
                    // fails), NO leaves without saving,
                    // and CANCEL stays on the settings screen.
                    if (!apply.isDisabled())
                    {
                        // The owner window is taken from the button's own scene.
                        final Stage stage = (Stage) homeButton.getScene().getWindow();
                        final Dialogs.DialogResponse response = Dialogs.showConfirmDialog(stage, rb.getString("DMUI.settings.button.commit"), rb.getString("DMUI.dialog.type.confirmation"));
                        // A failed commit (validation returned false) leaves the screen open with
                        // the edits intact.
                        if (response == Dialogs.DialogResponse.YES && !commitValues())
                            return;

                        if (response != Dialogs.DialogResponse.CANCEL)
                        {
                            // Unregisters this window before switching back to the main scene,
                            // matching the registration done in the constructor.
                            dmUI.unRegisterSettingsWindow();
                            dmUI.selectMainWindow();
                        }
                    }
                    else
                    {
                        dmUI.unRegisterSettingsWindow();
                        dmUI.selectMainWindow();
                    }
                }
            });

            getChildren().add(homeButton);
        }
    }


}
