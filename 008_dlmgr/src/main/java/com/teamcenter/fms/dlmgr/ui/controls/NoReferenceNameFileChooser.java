package com.teamcenter.fms.dlmgr.ui.controls;

import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.api.TaskInfo;
import com.teamcenter.fms.dlmgr.api.TransactionInfo;
import com.teamcenter.fms.dlmgr.transact.IFMSTransaction;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;
import com.teamcenter.fms.dlmgr.ui.UIUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Allows user to select a list of files to associate with TaskInfo objects where no
 * file reference names are specified.
 */
@SuppressWarnings("javadoc")
public class NoReferenceNameFileChooser extends Stage
{
	/**
	 * Paths in the order they were added. OK hands them to the transactions in this same order.
	 * There are never more than numTransactions entries and never duplicates (see addValidPath).
	 */
	private ObservableList<String> validPathList = FXCollections.observableArrayList();
	private ListView<String> pathListView = new ListView<>(validPathList);
	private Button remove = null; // these are used in the update
	private Button chooser = null;
	private int numTransactions = 0;
	
	private final SafeResourceBundle rb;
	
	public NoReferenceNameFileChooser(final Stage owner, final TaskInfo task)
	{
		// Inside the anonymous handlers "this" means the handler, so the stage is captured here to
		// serve as the FileChooser's owner.
		final NoReferenceNameFileChooser instance = this;
		rb = DownloadManagerUI.getInstance().getBundle();
		
		initOwner(owner);
		initModality(Modality.APPLICATION_MODAL);
		setTitle(rb.getString("DMUI.main.app.name"));
		
		// how many files do we need?
		numTransactions = task.getTransactions().size();
		
		// This sets the list height to 30 px per transaction (4 transactions give 120 px). The
		// width set there is then replaced by the 460 below. The listener it installs reads
		// "remove" only when the selection changes, and that cannot happen before the button below
		// is assigned.
		initializeListView(pathListView);
		initializeListeners();
		pathListView.setPrefWidth(460);
		 
		final VBox masterVbox = new VBox(20);
		masterVbox.setPadding(new Insets(5));
		
		// NoRef title text
		final Text introText = new Text(rb.getString("DMUI.chooser.noref.title"));
		
		// actual path prompt
		final Text helpText = new Text(rb.getString("DMUI.chooser.pathprompt")
												+ " " + Integer.toString(numTransactions) + " "
												+ rb.getString("DMUI.chooser.file"));
		
		chooser = new Button(rb.getString("DMUI.button.browseword"));
		chooser.setId("dialog-button");
		
		chooser.setDisable(false);
		chooser.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(final ActionEvent actionEvent)
			{
					final FileChooser fileChooser = new FileChooser();
					fileChooser.setTitle(rb.getString("DMUI.chooser.multiupload"));
										
					// Blocks until the native dialog closes. Returns null when the user cancels.
					final List<File> selectedFiles = fileChooser.showOpenMultipleDialog(instance);
					boolean anyFailure = false; 
					
					// process the selected files individually, and let user know if there are any with bad extensions
					if (selectedFiles != null)
							{
						for (final File file : selectedFiles)
						{
							// Every file is tried even after a failure. Files past the limit,
							// duplicates and rejected paths all count as failures and share the
							// single warning below.
							anyFailure |= !addValidPath(file);
						}
					}
					
					if (anyFailure)
					{
						final Stage stage = (Stage) getScene().getWindow();
						Dialogs.showWarningDialog(stage, rb.getString("DMUI.chooser.warning.badfile"),
																rb.getString("DMUI.dialog.type.warning"),
																rb.getString("DMUI.main.app.name"));
					}
					
					armButtons();
				}
		});
			
		remove = new Button(rb.getString("DMUI.chooser.button.remove"));
		remove.setId("dialog-button");
		remove.setDisable(true); // starts life off disabled
		remove.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(final ActionEvent actionEvent)
			{
					// The selection is copied first because removing rows changes the live
					// selected-items list that removeAll would otherwise be walking.
					final ObservableList<String> selected = FXCollections.observableArrayList(pathListView.getSelectionModel().getSelectedItems());
					if (selected != null)
					{
						// Removal is by value. Entries are unique, so each selected path removes
						// exactly one row.
						validPathList.removeAll(selected);
						pathListView.getSelectionModel().clearSelection();
					}
					
					remove.setDisable(true);
					// Removing paths frees capacity, so Browse may need re-enabling.
					armButtons();
				}
		});
		
		final HBox textAreaButtons = new HBox(10);
		textAreaButtons.setAlignment(Pos.CENTER_RIGHT);
		textAreaButtons.getChildren().addAll(chooser, remove);

		// below ListView: the ok/cancel button logic
		final Button ok = new Button(rb.getString("DMUI.chooser.button.ok"));
		ok.setId("dialog-button");
		// OK is enabled even with an empty list. In that case every transaction gets the same
		// treatment as Cancel.
		ok.setDisable(false);
		ok.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(final ActionEvent actionEvent)
			{
				// Paths are paired with transactions by position. Once the paths run out, each
				// remaining transaction gets an empty name and state 80.
				final Iterator<String> itr = validPathList.iterator();
					for (final TransactionInfo transInfo : task.getTransactions())
					{
						if (itr.hasNext())
						{
							transInfo.setFileName(itr.next());
						}
						else
						{
							transInfo.setFileName("");
							transInfo.setState(IFMSTransaction.STATE_CANCELLED);
						}
					}
					
					close();
				}
		});
		
		final Button cancel = new Button(rb.getString("DMUI.chooser.button.cancel"));
		cancel.setId("dialog-button");
		cancel.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(final ActionEvent actionEvent)
			{
					for (final TransactionInfo transInfo : task.getTransactions())
					{
						transInfo.setFileName("");
						transInfo.setState(IFMSTransaction.STATE_CANCELLED);
					}
					
					close();
				}
		});
		
		final HBox dialogCompleteButtons = new HBox(10);
		dialogCompleteButtons.setAlignment(Pos.CENTER_RIGHT);
		dialogCompleteButtons.getChildren().addAll(ok, cancel);
		
		masterVbox.getChildren().addAll(introText, helpText, textAreaButtons, pathListView, dialogCompleteButtons);
		final Scene scene = new Scene(masterVbox);
		scene.getStylesheets().add(DownloadManagerUI.class.getResource("DownloadManagerUI.css").toExternalForm());
		setScene(scene);
		}
	
	/**
	 * Handle general bookkeeping for automatically adding valid files to the list.
	 * Encapsulates common code used by both Drag/Drop and File Chooser in same way.
	 * 
	 * @param file - File object describing file name/path to potentially add to list of files
	 * @return true if the file was successfully added; false otherwise
	 */
	private boolean addValidPath(final File file)
	{
		return addValidPath(file.getAbsolutePath());
	}
	
	/**
	 * See addValidPath, but passing filename here instead of File; reduces dependency on FS API.
	 * 
	 * @param fileName - name of file to add
	 * @return true if the file was successfully added; false otherwise
	 */
	private boolean addValidPath(final String fileName)
	{
		boolean success = false;
		
		// The capacity check comes first, so a full list rejects even a valid file and the caller
		// reports it as a failure.
		if (validPathList.size() < numTransactions)
		{
			// A null result counts as a rejected path. The stored string is the returned path's
			// form, and duplicates are detected by comparing that form.
			final Path pathName = UIUtils.validFilePath(fileName);
			if ((pathName != null) && !validPathList.contains(pathName.toString()))
			{
				validPathList.add(pathName.toString());
				success = true;
			}
		}
		
		return success;
	}

	/**
	 * Encompasses common logic for "arming" buttons based on the list size, accessible from everywhere.
	 */
	private void armButtons()
	{
		// disable the browse button once the "number of files" limit is reached
		chooser.setDisable(validPathList.size() == numTransactions);
	}
	
	/**
	 * Initialize the control surfaces to react to Drag/Drop appropriately: filter invalid files/extensions.
	 */
	private void initializeListeners()
	{
		pathListView.setOnDragEntered(new EventHandler<DragEvent>()
		{
					@Override
			public void handle(final DragEvent dragEvent)
					{
				// Highlights the list only while a drag is over it. The drag-exited handler
				// restores the normal look.
				pathListView.setBlendMode(BlendMode.DIFFERENCE);
					}
		});
					
		pathListView.setOnDragExited(new EventHandler<DragEvent>()
		{
					@Override
			public void handle(final DragEvent dragEvent)
					{
				pathListView.setBlendMode(null);
					}
		});
					
		pathListView.setOnDragOver(new EventHandler<DragEvent>()
		{
					@Override
			public void handle(final DragEvent dragEvent)
					{
				// When the list is full no transfer mode is accepted, so no drop is delivered.
				if (validPathList.size() < numTransactions)
						{
					dragEvent.acceptTransferModes(TransferMode.COPY);
						}
					}
		});
					
		pathListView.setOnDragDropped(new EventHandler<DragEvent>()
		{
					@Override
			public void handle(final DragEvent dragEvent)
					{
				final Dragboard db = dragEvent.getDragboard();
						boolean anySuccess = false;
				boolean anyFailure = false;
						
						// Drags that carry no files add nothing and end as an uncompleted drop.
						if (db.hasFiles())
						{
					for (final File file : db.getFiles())
					{
						final boolean goodFile = addValidPath(file);
						anySuccess |= goodFile;
						anyFailure |= !goodFile;
					}
				}
				
				// Reported as completed if at least one file was added, even when others were
				// rejected.
				dragEvent.setDropCompleted(anySuccess);
						dragEvent.consume();
						
				if (anyFailure)
						{
					final Stage stage = (Stage) getScene().getWindow();
					Dialogs.showWarningDialog(stage, rb.getString("DMUI.chooser.warning.badfile"),
							rb.getString("DMUI.dialog.type.warning"),
							rb.getString("DMUI.main.app.name"));
						}

				armButtons();
					}
		});
	}
	
	/**
	 * Configure the ListView that displays the list of files, based on how many files
	 * are being monitored for this dialog.
	 * 
	 * @param listView - the actual ListView to configure
	 */
	private void initializeListView(final ListView<String> listView)
	{
		// Scale size on number of transactions
		listView.setPrefSize(200, numTransactions * 30);
		listView.setEditable(false);
		listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		listView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>()
		{
			@Override
			public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue)
			{
				final ObservableList<String> items = pathListView.getSelectionModel().getSelectedItems();
					// Remove is enabled only while at least one row is selected.
					remove.setDisable(items.size() == 0);
				}
		});
		
		listView.setCellFactory(new StringListCellFactory());
	}
	
	/*
	 * Cell factory for the list view: each cell displays a file path as plain text.
	 */
	private static class StringListCellFactory implements Callback<ListView<String>, ListCell<String>>
	{
		@Override
		public ListCell<String> call(final ListView<String> pathListView)
		{
			return new StringListCell();
		}

		private static class StringListCell extends ListCell<String>
		{
			@Override
			protected void updateItem(final String filePath, final boolean empty)
			{
				super.updateItem(filePath, empty);
				
				// Cells are reused, so empty cells must clear their text or they would keep
				// showing a stale path.
				if (empty || filePath == null)
				{
					setText(null);
				}
				else
				{
					setText(filePath);
				}
			}
		}
	}
}
