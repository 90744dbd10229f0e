/*
 * Builds a ListView over the live transaction list in which each row is drawn as a custom card: a
 * status icon, a text block (file name, a row of transfer statistics, folder path) and action
 * buttons. Which text parts appear is read from DMUIProperties when each cell is created, while
 * each later updateItem call only rewrites text, styling and handlers for the row's current item.
 * A key handler makes UP and DOWN, with or without SHIFT, act on the multiple selection, while ALT
 * or CTRL presses are left alone.
 */
package com.teamcenter.fms.dlmgr.ui.view;

import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.ui.DMUIProperties;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;
import com.teamcenter.fms.dlmgr.ui.FileXfrStatus;
import com.teamcenter.fms.dlmgr.ui.XfrState;
import com.teamcenter.fms.dlmgr.ui.controls.ActionButtons;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Callback;

public class DMListView {
    /**
     * Width reserved for the status icon; together with ACTION_WIDTH it is subtracted from the
     * list width to size the text block, so a 600-pixel list leaves 600 - (60 + 90) = 450 pixels
     * for the text.
     */
    private static double STATUS_WIDTH = 60;           // fixed width status
    private static double ACTION_WIDTH = 90;           // fixed width actions column

    /**
     * Given the observable transaction list this method populates
     * the List view with this list.
     *
     * @param transactionList List of current downloads
     * @return Completed download list populated by a list of transactions
     */
    public static ListView<FileXfrStatus> generateList(ObservableList<FileXfrStatus> transactionList) {
        // Create the List View
        final ListView<FileXfrStatus> fileList = new ListView<FileXfrStatus>(transactionList);

        // Both tooltips are created once per list and shared by every cell; the file tooltip is
        // attached to a name button only while its row is complete, and the folder tooltip is on
        // every path button.
        SafeResourceBundle rb = DownloadManagerUI.getInstance().getBundle();
        final Tooltip fileTooltip = new Tooltip(rb.getString("DMUI.action.tooltip.file"));
        final Tooltip folderTooltip = new Tooltip(rb.getString("DMUI.action.tooltip.folder"));

        // Apply the callback so we may renderer the file cells
        fileList.setCellFactory(new Callback<ListView<FileXfrStatus>, ListCell<FileXfrStatus>>() {
            @Override
            public ListCell<FileXfrStatus> call(ListView<FileXfrStatus> list) {
                // The layout is fixed here when the cell is built, from the display flags read
                // now; updateItem never re-reads them, so a cell built before a flag changes keeps
                // the children it was built with.
                DMUIProperties props = DMUIProperties.getInstance();

                // Every node from here on belongs to this single cell; the cell returned below
                // captures them and only rewrites their content on each update, so the node tree
                // is built once per cell, not once per item.
                final Text fileSize = new Text();
                fileSize.setId("file-size-field");
                final Text percentComplete = new Text();
                percentComplete.setId("file-size-field");
                final Text transferRate = new Text();
                transferRate.setId("file-size-field");
                final Text timeRemaining = new Text();
                timeRemaining.setId("file-size-field");

                final Button fileName = new Button();
                final Button filePath = new Button();

                final HBox statBox = new HBox(15);
                statBox.setAlignment(Pos.TOP_LEFT);
                statBox.setPrefHeight(20);
                statBox.setPadding(new Insets(0, 10, 0, 10));

                final VBox textBox = new VBox(0);
                textBox.setAlignment(Pos.TOP_LEFT);
                // Tracks the list width through the binding, so resizing the list resizes the text
                // block; the 150 pixels subtracted leave room for the icon and buttons.
                textBox.prefWidthProperty().bind(fileList.widthProperty().subtract(STATUS_WIDTH + ACTION_WIDTH));
                textBox.setPrefHeight(60);

                final ActionButtons buttonBox = new ActionButtons();
                buttonBox.setPrefWidth(ACTION_WIDTH);

                final HBox listBox = new HBox(10);
                listBox.setAlignment(Pos.CENTER_LEFT);
                // Row width follows 70.2% of the list width, e.g. a 1000-pixel list gives a
                // 702-pixel row.
                listBox.prefWidthProperty().bind(fileList.widthProperty().multiply(.702));
                listBox.setPrefHeight(60);
                listBox.setPadding(new Insets(10, 10, 10, 10));

                final FileXfrIcon statusIcon = new FileXfrIcon(true);
                statusIcon.setPrefWidth(STATUS_WIDTH);

                // With mnemonic parsing off, an underscore in a file name is shown as written
                // instead of being taken as a keyboard mnemonic marker.
                fileName.setMnemonicParsing(false);

                // Set once any statistic has been added, so a vertical separator is placed only
                // between two shown statistics and never before the first; with size and rate
                // enabled the row reads size | rate.
                boolean needsSeparator = false;

                if (props.getShowFileSize()) {
                    statBox.getChildren().add(fileSize);
                    needsSeparator = true;
                }
                if (props.getShowPercentComplete()) {
                    if (needsSeparator)
                        statBox.getChildren().add(new Separator(Orientation.VERTICAL));
                    statBox.getChildren().add(percentComplete);
                    needsSeparator = true;
                }
                if (props.getShowTransferRate()) {
                    if (needsSeparator)
                        statBox.getChildren().add(new Separator(Orientation.VERTICAL));
                    statBox.getChildren().add(transferRate);
                    needsSeparator = true;
                }
                // Last statistic, so the flag is not updated; nothing can follow it.
                if (props.getShowTimeRemaining()) {
                    if (needsSeparator)
                        statBox.getChildren().add(new Separator(Orientation.VERTICAL));
                    statBox.getChildren().add(timeRemaining);
                }

                filePath.setId("file-path-field");
                filePath.setMnemonicParsing(false);
                filePath.setTooltip(folderTooltip);
                // A click on the path delegates to the action buttons, handing over the path
                // button itself.
                filePath.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent actionEvent) {
                        buttonBox.handleOpenFolder(filePath);
                    }
                });

                if (props.getShowFileName())
                    textBox.getChildren().add(fileName);
                // The statistics row is added only when at least one statistic is enabled, so
                // turning all four off leaves no empty row; the text block always stacks name,
                // statistics, path in that order.
                if (!statBox.getChildren().isEmpty())
                    textBox.getChildren().add(statBox);
                if (props.getShowFilePath())
                    textBox.getChildren().add(filePath);

                listBox.getChildren().addAll(statusIcon, textBox, buttonBox);

                return new ListCell<FileXfrStatus>() {
                    @Override
                    protected void updateItem(FileXfrStatus item, boolean empty) {
                        super.updateItem(item, empty);
                        // A null item, including an empty or recycled cell, drops the whole
                        // graphic instead of clearing each field.
                        if (item != null) {
                            fileSize.setText(item.fileSizeProperty().get().toString());
                            percentComplete.setText(item.percentCompleteProperty().get().toString());
                            transferRate.setText(item.transferRateProperty().get().toString());
                            timeRemaining.setText(item.timeRemainingProperty().get().toString());
                            fileName.setText(item.getFileName());
                            // Cells are reused for different items, so the else branch must reset
                            // the id, tooltip and handler; without it a cell that once showed a
                            // completed item would still open a file for an unfinished one.
                            if (item.getState() == XfrState.COMPLETE) {
                                fileName.setId("file-name-field-done");
                                fileName.setTooltip(fileTooltip);
                                fileName.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent actionEvent) {
                                        buttonBox.handleOpenFile(fileName);
                                    }
                                });
                            } else {
                                fileName.setId("file-name-field");
                                fileName.setTooltip(null);
                                fileName.setOnAction(null);
                            }
                            filePath.setText(item.getFilePath());
                            // Icon and action buttons both take the transfer status; the buttons
                            // also get the transaction id they act on.
                            statusIcon.populate(item.getTransferStatus());
                            buttonBox.setState(item.getTransferStatus(), item.getTransactionId());
                            setGraphic(listBox);
                        } else {
                            setGraphic(null);
                        }
                    }
                };
            }
        });

        fileList.setEditable(false);
        fileList.setPrefWidth(DMUIProperties.getInstance().getViewWidth());
        fileList.setPrefHeight(DMUIProperties.getInstance().getViewHeight());
        // Multiple selection is enabled here; the key handler below shapes how UP and DOWN change
        // it.
        fileList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        fileList.setOnKeyPressed(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent keyEvent) {
                // Only UP and DOWN are handled; any other key leaves the selection untouched.
                boolean addToSelection = ((keyEvent.getCode() == KeyCode.UP) | (keyEvent.getCode() == KeyCode.DOWN));
                if (addToSelection) {
                    //If ALT is pressed simply return nothing to do
                    if (keyEvent.isAltDown()) {
                        return;
                    }
                    //If CTRL is pressed simply return nothing to do
                    if (keyEvent.isControlDown()) {
                        return;
                    }

                    // Nothing is done when no row is selected, because get(0) on an empty selection
                    // throws IndexOutOfBoundsException.
                    ObservableList<Integer> selectedIndices = fileList.getSelectionModel().getSelectedIndices();
                    if (selectedIndices.isEmpty()) {
                        return;
                    }

                    if (keyEvent.isShiftDown()) {
                        if (keyEvent.getCode() == KeyCode.UP) {
                            // SHIFT+UP re-selects the first entry of the selected indices, and
                            // only when that entry is above index 0; on row 0 nothing happens.
                            int zeroEle = selectedIndices.get(0);
                            if (zeroEle > 0) {
                                fileList.getSelectionModel().selectIndices(zeroEle);
                            }
                        } else {
                            int elesize = selectedIndices.size();
                            int zeroEle = selectedIndices.get(0);
                            // selectRange treats its end as exclusive, hence the increment: a
                            // selection of rows 2 and 5 gives selectRange(2, 6), which selects
                            // rows 2 through 5.
                            int lstEle = selectedIndices.get(elesize - 1);
                            lstEle++;
                            fileList.getSelectionModel().selectRange(zeroEle, lstEle);
                        }
                    } else {
                        // Without SHIFT the selection collapses to one row: DOWN with several rows
                        // selected keeps the last entry, every other case keeps the first; rows
                        // {2, 5} become 5 on DOWN and 2 on UP.
                        int selectedEleSize = selectedIndices.size();
                        if (selectedEleSize > 1 && keyEvent.getCode() == KeyCode.DOWN) {
                            int lastElement = selectedIndices.get(selectedEleSize - 1);
                            fileList.getSelectionModel().clearAndSelect(lastElement);
                        } else {
                            int firstElement = selectedIndices.get(0);
                            fileList.getSelectionModel().clearSelection();
                            fileList.getSelectionModel().select(firstElement);
                        }
                    }
                }
            }
        });
        return fileList;
    }
}
