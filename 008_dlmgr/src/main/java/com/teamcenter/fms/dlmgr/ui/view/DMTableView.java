/*
 * Builds a sortable TableView over the live transaction list, with one column each for status
 * icon, file name, size, percent complete, transfer rate, time remaining and action buttons. Each
 * column pulls its value from FileXfrStatus by property name and draws it with its own cell
 * factory. The name and numeric cells look up the whole row item to colour errored transfers, and
 * the name cell turns into a link that opens the file once the transfer is complete. Status and
 * actions have fixed widths, and the other columns share the remaining width by fixed fractions.
 */
package com.teamcenter.fms.dlmgr.ui.view;

import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.ui.DMUIProperties;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;
import com.teamcenter.fms.dlmgr.ui.FileXfrStatus;
import com.teamcenter.fms.dlmgr.ui.XfrDuration;
import com.teamcenter.fms.dlmgr.ui.XfrPercent;
import com.teamcenter.fms.dlmgr.ui.XfrRate;
import com.teamcenter.fms.dlmgr.ui.XfrSize;
import com.teamcenter.fms.dlmgr.ui.XfrState;
import com.teamcenter.fms.dlmgr.ui.XfrStatus;
import com.teamcenter.fms.dlmgr.ui.controls.ActionButtons;

import java.util.Comparator;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

/**
 * Class for generating the file transfer table view.
 * This class generates the UI for viewing file transfers
 * in a table view. Refers to model for table data.
 *
 * Columns:
 *    Status
 *    File Name
 *    Size
 *    Percent Complete
 *    Transfer Rate
 *    Time Remaining
 *    Actions
 */
public class DMTableView {
    /**
     * Pinned widths of the status and actions columns; the five other columns split what is left
     * of the table width after subtracting these 122 pixels.
     */
    private static double STATUS_WIDTH = 32;           // fixed width status column
    private static double ACTION_WIDTH = 90;           // fixed width actions column

    /**
     * Given the observable transaction list this method populates
     * the Table view with this list.
     *
     * @param transactionList List of downloads
     * @return File transfer table view
     */
    public static TableView<FileXfrStatus> generateTable(ObservableList<FileXfrStatus> transactionList) {
        // Create the table
        final TableView<FileXfrStatus> fileTable = new TableView<FileXfrStatus>(transactionList);
        fileTable.setEditable(false);
        fileTable.setPrefWidth(DMUIProperties.getInstance().getViewWidth());
        fileTable.setPrefHeight(DMUIProperties.getInstance().getViewHeight());
        // Under the unconstrained policy columns keep their own widths instead of being squeezed
        // to fit the table, so the bound fractions below decide each width.
        fileTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        fileTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        SafeResourceBundle rb = DownloadManagerUI.getInstance().getBundle();

        // Status - the icon depicting the transfer state.
        TableColumn<FileXfrStatus, XfrStatus> fileTransStatCol = new TableColumn(rb.getString("DMUI.view.table.status"));
        // PropertyValueFactory finds the accessor by reflection from the given name, so renaming
        // it on FileXfrStatus leaves the column empty instead of failing to compile; the same
        // holds for every column below.
        fileTransStatCol.setCellValueFactory(new PropertyValueFactory<FileXfrStatus, XfrStatus>("transferStatus"));
        // Setting preferred, minimum and maximum to the same value stops the user resizing this
        // column.
        fileTransStatCol.setPrefWidth(STATUS_WIDTH);
        fileTransStatCol.setMinWidth(STATUS_WIDTH);
        fileTransStatCol.setMaxWidth(STATUS_WIDTH);
        fileTransStatCol.setComparator(new Comparator<XfrStatus>() {
            @Override
            public int compare(XfrStatus f1, XfrStatus f2) {
                // Sorts by the declaration order of XfrState, so reordering that enum changes how
                // the status column sorts; ordinals are small and non-negative, so the subtraction
                // cannot overflow.
                return (f1.getState().ordinal() - f2.getState().ordinal());
            }
        });
        fileTransStatCol.setCellFactory(new Callback<TableColumn<FileXfrStatus, XfrStatus>, TableCell<FileXfrStatus, XfrStatus>>() {
            @Override
            public TableCell<FileXfrStatus, XfrStatus> call(final TableColumn<FileXfrStatus, XfrStatus> param) {
                TableCell<FileXfrStatus, XfrStatus> cell = new TableCell<FileXfrStatus, XfrStatus>() {
                    // One icon per cell, repopulated on each update instead of being rebuilt.
                    private FileXfrIcon xfrIcon = new FileXfrIcon(false);
                    @Override
                    public void updateItem(XfrStatus item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            xfrIcon.populate(item);
                            setGraphic(xfrIcon);
                        } else {
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });

        // File Name - The file name.
        TableColumn<FileXfrStatus, String> fileNameCol = new TableColumn(rb.getString("DMUI.view.table.file"));
        // Gets 36.5% of the width left after the fixed columns; the five fractions add up to
        // 0.952, so in a 1000-pixel table the 878 remaining pixels give name 320, size 138, rate
        // 154, time 119 and percent 105.
        fileNameCol.prefWidthProperty().bind(fileTable.widthProperty().subtract(STATUS_WIDTH + ACTION_WIDTH).multiply(.365));
        fileNameCol.setCellValueFactory(new PropertyValueFactory<FileXfrStatus, String>("fileName"));
        fileNameCol.setCellFactory(new Callback<TableColumn<FileXfrStatus, String>, TableCell<FileXfrStatus, String>>() {
            @Override
            public TableCell<FileXfrStatus, String> call(final TableColumn<FileXfrStatus, String> param) {
                // One tooltip per cell, reused across updates; only its text changes.
                Tooltip tooltip = new Tooltip();

                TableCell<FileXfrStatus, String> cell = new TableCell<FileXfrStatus, String>() {
                    @Override
                    public void updateItem(final String item, boolean empty) {
                        super.updateItem(item, empty);
                        // The cell value is just the name string, so the transfer state has to
                        // come from the row's item.
                        final TableRow<FileXfrStatus> currentRow = getTableRow();
                        final FileXfrStatus thisRow = (FileXfrStatus) currentRow.getItem();

                        // The style class is removed before any add, because cells are reused and
                        // the style class list accepts duplicates; without the removal a row that
                        // stops being complete would keep the completed styling.
                        getStyleClass().remove("table-cell-file-name-field-done");
                        if (item != null && thisRow != null) {
                            if (thisRow.getState() == XfrState.COMPLETE) {
                                getStyleClass().add("table-cell-file-name-field-done");
                                // A new Hyperlink or Label is created on every update that has an
                                // item.
                                Hyperlink link = new Hyperlink(item);
                                link.setOnAction(new EventHandler() {
                                    @Override
                                    public void handle(Event event) {
                                        FileXfrIcon xfrIcon = new FileXfrIcon(false);
                                        // A fresh icon object is made only to run its open-file
                                        // action for the item captured for this row.
                                        xfrIcon.handleOpenFile(thisRow);
                                    }
                                });
                                link.setId("filename-text");
                                setGraphic(link);
                            } else if (thisRow.getState() == XfrState.ERROR || thisRow.getState() == XfrState.ERRORRETRYABLE) {
                                Label label = new Label(item);
                                label.setId("errored-text");
                                setGraphic(label);
                            } else {
                                Label label = new Label(item);
                                label.setId("filename-text");
                                setGraphic(label);
                            }
                            // The tooltip shows the full file name.
                            tooltip.setText(item);
                            setTooltip(tooltip);
                        } else {
                            // For an empty row the tooltip stays attached but its text is cleared.
                            setGraphic(null);
                            tooltip.setText("");
                            setTooltip(tooltip);
                        }
                    }
                };
                return cell;
            }
        });

        // File Size - The total file size.
        TableColumn<FileXfrStatus, XfrSize> fileSizeCol = new TableColumn(rb.getString("DMUI.view.table.size"));
        fileSizeCol.prefWidthProperty().bind(fileTable.widthProperty().subtract(STATUS_WIDTH + ACTION_WIDTH).multiply(.157));
        fileSizeCol.setCellValueFactory(new PropertyValueFactory<FileXfrStatus, XfrSize>("fileSize"));
        // Compares the raw values and returns only the sign of their difference, kept in a long;
        // casting that difference straight to int could lose its sign, e.g. 4,294,967,296 would
        // become 0 and report equal.
        fileSizeCol.setComparator(new Comparator<XfrSize>() {
            @Override
            public int compare(XfrSize f1, XfrSize f2) {
                long difference = f1.get() - f2.get();
                return difference < 0 ? -1 : difference > 0 ? 1 : 0;
            }
        });
        fileSizeCol.setCellFactory(new Callback<TableColumn<FileXfrStatus, XfrSize>, TableCell<FileXfrStatus, XfrSize>>() {
            @Override
            public TableCell<FileXfrStatus, XfrSize> call(final TableColumn<FileXfrStatus, XfrSize> param) {
                Tooltip tooltip = new Tooltip();

                TableCell<FileXfrStatus, XfrSize> cell = new TableCell<FileXfrStatus, XfrSize>() {
                    @Override
                    public void updateItem(XfrSize item, boolean empty) {
                        super.updateItem(item, empty);
                        TableRow<FileXfrStatus> currentRow = getTableRow();
                        FileXfrStatus thisRow = (FileXfrStatus) currentRow.getItem();

                        // The id is reset to the default on every update before the error check,
                        // so a reused cell does not keep errored styling from an earlier row.
                        setId("filename-text");
                        if (item != null && thisRow != null) {
                            if (thisRow.getState() == XfrState.ERROR || thisRow.getState() == XfrState.ERRORRETRYABLE) {
                                setId("errored-text");
                            }
                            setText(item.toString());
                            // The cell text is the value's own toString, while the tooltip shows
                            // the raw number from get().
                            tooltip.setText(Long.toString(item.get()));
                            setTooltip(tooltip);
                        } else {
                            setText("");
                            tooltip.setText("");
                            setTooltip(tooltip);
                        }
                    }
                };
                return cell;
            }
        });

        // Download Speed - The current rate of file transfer.
        TableColumn<FileXfrStatus, XfrRate> fileTransferRate = new TableColumn(rb.getString("DMUI.view.table.speed"));
        // Gets 17.5% of the width left after the fixed columns.
        fileTransferRate.prefWidthProperty().bind(fileTable.widthProperty().subtract(STATUS_WIDTH + ACTION_WIDTH).multiply(.175));
        fileTransferRate.setCellValueFactory(new PropertyValueFactory<FileXfrStatus, XfrRate>("transferRate"));
        fileTransferRate.setComparator(new Comparator<XfrRate>() {
            @Override
            public int compare(XfrRate f1, XfrRate f2) {
                long difference = f1.get() - f2.get();
                return difference < 0 ? -1 : difference > 0 ? 1 : 0;
            }
        });
        fileTransferRate.setCellFactory(new Callback<TableColumn<FileXfrStatus, XfrRate>, TableCell<FileXfrStatus, XfrRate>>() {
            @Override
            public TableCell<FileXfrStatus, XfrRate> call(final TableColumn<FileXfrStatus, XfrRate> param) {
                Tooltip tooltip = new Tooltip();

                TableCell<FileXfrStatus, XfrRate> cell = new TableCell<FileXfrStatus, XfrRate>() {
                    @Override
                    public void updateItem(XfrRate item, boolean empty) {
                        super.updateItem(item, empty);
                        TableRow<FileXfrStatus> currentRow = getTableRow();
                        FileXfrStatus thisRow = (FileXfrStatus) currentRow.getItem();

                        setId("filename-text");
                        if (item != null && thisRow != null) {
                            if (thisRow.getState() == XfrState.ERROR || thisRow.getState() == XfrState.ERRORRETRYABLE) {
                                setId("errored-text");
                            }
                            setText(item.toString());
                            tooltip.setText(Long.toString(item.get()));
                            setTooltip(tooltip);
                        } else {
                            setText("");
                            tooltip.setText("");
                            setTooltip(tooltip);
                        }
                    }
                };
                return cell;
            }
        });

        //Time Remaining - The estimated time to completion download the file.
        TableColumn<FileXfrStatus, XfrDuration> fileTimeRemaining = new TableColumn(rb.getString("DMUI.view.table.remaining"));
        // Gets 13.5% of the width left after the fixed columns.
        fileTimeRemaining.prefWidthProperty().bind(fileTable.widthProperty().subtract(STATUS_WIDTH + ACTION_WIDTH).multiply(.135));
        fileTimeRemaining.setCellValueFactory(new PropertyValueFactory<FileXfrStatus, XfrDuration>("timeRemaining"));
        fileTimeRemaining.setComparator(new Comparator<XfrDuration>() {
            @Override
            public int compare(XfrDuration f1, XfrDuration f2) {
                long difference = f1.get() - f2.get();
                return difference < 0 ? -1 : difference > 0 ? 1 : 0;
            }
        });
        fileTimeRemaining.setCellFactory(new Callback<TableColumn<FileXfrStatus, XfrDuration>, TableCell<FileXfrStatus, XfrDuration>>() {
            @Override
            public TableCell<FileXfrStatus, XfrDuration> call(final TableColumn<FileXfrStatus, XfrDuration> param) {
                // Same id and text handling as the size and rate cells, but without a tooltip.
                TableCell<FileXfrStatus, XfrDuration> cell = new TableCell<FileXfrStatus, XfrDuration>() {
                    @Override
                    public void updateItem(XfrDuration item, boolean empty) {
                        super.updateItem(item, empty);
                        TableRow<FileXfrStatus> currentRow = getTableRow();
                        FileXfrStatus thisRow = (FileXfrStatus) currentRow.getItem();

                        setId("filename-text");
                        if (item != null && thisRow != null) {
                            if (thisRow.getState() == XfrState.ERROR || thisRow.getState() == XfrState.ERRORRETRYABLE) {
                                setId("errored-text");
                            }
                            setText(item.toString());
                        } else {
                            setText("");
                        }
                    }
                };
                return cell;
            }
        });

        // Percent Complete - The current percent complete of download.
        TableColumn<FileXfrStatus, XfrPercent> fileXferPercentCol = new TableColumn(rb.getString("DMUI.view.table.pctdone"));
        // Gets 12% of the width left after the fixed columns.
        fileXferPercentCol.prefWidthProperty().bind(fileTable.widthProperty().subtract(STATUS_WIDTH + ACTION_WIDTH).multiply(.12));
        fileXferPercentCol.setCellValueFactory(new PropertyValueFactory<FileXfrStatus, XfrPercent>("percentComplete"));
        fileXferPercentCol.setComparator(new Comparator<XfrPercent>() {
            @Override
            public int compare(XfrPercent f1, XfrPercent f2) {
                long difference = f1.get() - f2.get();
                return difference < 0 ? -1 : difference > 0 ? 1 : 0;
            }
        });
        fileXferPercentCol.setCellFactory(new Callback<TableColumn<FileXfrStatus, XfrPercent>, TableCell<FileXfrStatus, XfrPercent>>() {
            @Override
            public TableCell<FileXfrStatus, XfrPercent> call(final TableColumn<FileXfrStatus, XfrPercent> param) {
                TableCell<FileXfrStatus, XfrPercent> cell = new TableCell<FileXfrStatus, XfrPercent>() {
                    @Override
                    public void updateItem(XfrPercent item, boolean empty) {
                        super.updateItem(item, empty);
                        TableRow<FileXfrStatus> currentRow = getTableRow();
                        FileXfrStatus thisRow = (FileXfrStatus) currentRow.getItem();

                        setId("filename-text");
                        if (item != null && thisRow != null) {
                            if (thisRow.getState() == XfrState.ERROR || thisRow.getState() == XfrState.ERRORRETRYABLE) {
                                setId("errored-text");
                            }
                            setText(item.toString());
                        } else {
                            setText("");
                        }
                    }
                };
                return cell;
            }
        });

        // Actions - The transfer action buttons.
        TableColumn<FileXfrStatus, XfrStatus> fileXferAction = new TableColumn(rb.getString("DMUI.view.table.actions"));
        // Not sortable and pinned to a fixed width like the status column.
        fileXferAction.setSortable(false);
        fileXferAction.setPrefWidth(ACTION_WIDTH);
        fileXferAction.setMinWidth(ACTION_WIDTH);
        fileXferAction.setMaxWidth(ACTION_WIDTH);

        // Reads the same transferStatus property as the status column; the buttons are driven by
        // the status object.
        fileXferAction.setCellValueFactory(new PropertyValueFactory<FileXfrStatus, XfrStatus>("transferStatus"));
        fileXferAction.setCellFactory(new Callback<TableColumn<FileXfrStatus, XfrStatus>, TableCell<FileXfrStatus, XfrStatus>>() {
            @Override
            public TableCell<FileXfrStatus, XfrStatus> call(final TableColumn<FileXfrStatus, XfrStatus> param) {
                TableCell<FileXfrStatus, XfrStatus> cell = new TableCell<FileXfrStatus, XfrStatus>() {
                    private ActionButtons buttons = new ActionButtons();
                    @Override
                    public void updateItem(XfrStatus item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            // One button set per cell, reused; it gets the status and the status's
                            // own ID.
                            buttons.setState(item, item.getID());
                            setGraphic(buttons);
                        } else {
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });

        // Columns appear in the order they are added, not the order they were built: percent
        // complete is placed before rate and time remaining.
        ObservableList<TableColumn<FileXfrStatus, ?>> columns = fileTable.getColumns();

        columns.add(fileTransStatCol);
        columns.add(fileNameCol);
        columns.add(fileSizeCol);
        columns.add(fileXferPercentCol);
        columns.add(fileTransferRate);
        columns.add(fileTimeRemaining);
        columns.add(fileXferAction);

        return fileTable;
    }
}
