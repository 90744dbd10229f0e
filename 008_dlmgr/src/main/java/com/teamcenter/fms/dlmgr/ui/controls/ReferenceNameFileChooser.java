package com.teamcenter.fms.dlmgr.ui.controls;

import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.api.TaskInfo;
import com.teamcenter.fms.dlmgr.api.TransactionInfo;
import com.teamcenter.fms.dlmgr.transact.IFMSTransaction;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;
import com.teamcenter.fms.dlmgr.ui.UIUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Allows user to select a list of files to associate with TaskInfo objects where reference
 * names are set. Reference names appear as a label, with file chooser "browse" buttons and text
 * fields to manage the file associations visually. All of this is grouped in a grid pane.
 */
@SuppressWarnings("javadoc")
public class ReferenceNameFileChooser extends Stage
{
	private SafeResourceBundle rb;
	private boolean disableOK = true;
	/**
	 * There is one field per transaction, in the order of task.getTransactions(). The OK handler
	 * relies on this index correspondence.
	 */
	private RNFTextField[] textFields = null;
	private Button ok = null;
	private Button cancel = null;
	
	public ReferenceNameFileChooser(final Stage owner, final TaskInfo task)
	{
		// Captured so the anonymous browse handlers can pass this stage as the FileChooser owner.
		final ReferenceNameFileChooser instance = this;
		rb = DownloadManagerUI.getInstance().getBundle();
		
		initOwner(owner);
		initModality(Modality.APPLICATION_MODAL);
		setTitle(rb.getString("DMUI.main.app.name"));
		
		// how many rows do we need?
		final int numTransactions = task.getTransactions().size();
		
		/*
		 * Construct the grid pane, and then construct from the TaskInfo object the proper
		 * "reference name", "text field", and "browse" button, and arrange it all in a dialog. 
		 * 
		 * First, we setup all of the panes we need to control the layout.
		 */
		
		// first the title
		final Text introText = new Text(rb.getString("DMUI.chooser.ref.title"));	
		
		// Grid pane (everything goes here)
		final GridPane gridPane = new GridPane();
		gridPane.setPadding(new Insets(5));
	    gridPane.setHgap(10);
	    gridPane.setVgap(10);
	    final ColumnConstraints column0 = new ColumnConstraints();
	    final ColumnConstraints column1 = new ColumnConstraints();
	    final ColumnConstraints column2 = new ColumnConstraints();
	    // Label, field and button columns take 20 + 75 + 5 = 100 percent of the width.
	    column0.setPercentWidth(20);
	    column1.setPercentWidth(75);
	    column2.setPercentWidth(5);
	    gridPane.getColumnConstraints().addAll(column0, column1, column2);
	    GridPane.setVgrow(gridPane, Priority.ALWAYS);
	    GridPane.setHgrow(gridPane, Priority.ALWAYS);
	    
		// Intro Text
		GridPane.setConstraints(introText, 0, 0, 4, 1);
		// add() sets only the column and row, so the four-column span set above is kept.
		gridPane.add(introText, 0, 0);
		
	    // Borderpane allows us to arrange the standard stage-components
	    final BorderPane borderPane = new BorderPane()
		{
	    	@Override
			protected void layoutChildren()
			{
	    		super.layoutChildren();
			}
		};
		
		borderPane.setCenter(gridPane);
		
		/*
		 * Now begin to do some work. The reference name grids need to be set up so that we can associate each
		 * one with a browse button and a text field. 
		 * 
		 * We need to set the Dialog position here as well, to the quadrant of its owner stage
		 */
		double x = getX();
		double y = getY();
		
		// attempt to position the dialog relative to the owner, but avoid the chance of invalid quadrants
		if (owner != null)
		{
			final Scene ownerScene = owner.getScene();
			// The scene's Y offset within its window is the height of the title bar and
			// decorations.
			final double titleBarHeight = ownerScene.getY();
			// Measured before any transaction rows are added, so the size reflects only the intro
			// text. Moving this block further down would change the position.
			final double dialogWidth = borderPane.prefWidth(-1);
			final double dialogHeight = borderPane.prefHeight(-1);
			
			// an owner at negative coordinates falls back to the primary screen
			if ((owner.getX() < 0) || (owner.getY() < 0))
			{
				final Screen screen = Screen.getPrimary();
				final double maxW = screen.getVisualBounds().getWidth();
				final double maxH = screen.getVisualBounds().getHeight();
				
				// For example, a visual width of 1920 and a dialog width of 400 give x = 480 - 100
				// = 380.
				x = (maxW/4) - (dialogWidth/4);
				y = ((maxH/4) - (dialogHeight/4)) + titleBarHeight;
			}
			else
			{
				// For example, an owner at x = 100 with a scene 800 wide and a dialog 400 wide
				// gives x = 100 + 200 - 100 = 200.
				x = (owner.getX() + ownerScene.getWidth()/4) - (dialogWidth/4); 
				y = (owner.getY() + titleBarHeight + ownerScene.getHeight()/4) - (dialogHeight/4);
			}
		
			// Set only when there is an owner. Otherwise the default window placement applies.
			setX(x);
			setY(y);
		}
		
        // Buttons to exit dialog
        ok = new Button(rb.getString("DMUI.chooser.button.ok"));
        // ok is created before the rows because canEnableOk, called below and from field focus
        // changes, sets its disabled state.
        ok.setId("dialog-button");
        ok.setAlignment(Pos.CENTER_RIGHT);
        cancel = new Button(rb.getString("DMUI.chooser.button.cancel"));
        cancel.setId("dialog-button");
        cancel.setAlignment(Pos.CENTER_RIGHT);
        
		// make arrays for the controls, and then populate them for each ref name
		final Label[] labels = new Label[numTransactions];
		textFields = new RNFTextField[numTransactions];
		final RNFChooserButton[] chooserButtons = new RNFChooserButton[numTransactions];
		
		int index = 0;
		// Transactions take rows 1 to n, and the OK/Cancel box goes in the row after the last one.
		int row = 1; // intro text starts at 0
		for (final TransactionInfo transInfo : task.getTransactions())
		{
			// the reference name
			labels[index] = new Label(transInfo.getReferenceName());
			gridPane.add(labels[index], 0, row);
			
			// the text field (can validate path based on regex filters created by the extensions)
			textFields[index] = new RNFTextField(transInfo.getFileName(), transInfo.getExtensions(), rb.getString("DMUI.chooser.filepath"));
			gridPane.add(textFields[index], 1, row);
					 	
			// the browse button, which too needs to have an EventHandler associated with it
			chooserButtons[index] = new RNFChooserButton(rb.getString("DMUI.button.browse"), textFields[index]);
			chooserButtons[index].setOnAction(new EventHandler<ActionEvent>()
		    {
		       @Override
			public void handle(final ActionEvent actionEvent)
		    	{	
					final FileChooser fileChooser = new FileChooser();
					fileChooser.setTitle(rb.getString("DMUI.chooser.upload"));
					
					final String fileType = transInfo.getType();
					// The button is taken from the event because "index" changes in the loop and
					// cannot be captured by the anonymous class.
					final RNFChooserButton thisButton = (RNFChooserButton) actionEvent.getTarget();
					final ArrayList<String> extensions = thisButton.associatedTextField.getChooserList();
					// The filter is added only when there is both a type and at least one
					// extension. Otherwise the chooser lists every file.
					if ((fileType != null) && !fileType.isEmpty() && !extensions.isEmpty())
					{
						fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(fileType, extensions));
					}
	            
		            // processing
		            final File selectedFile = fileChooser.showOpenDialog(instance);
		            if (selectedFile != null)
		            {
		            	DownloadManagerUI.DMUI_LOGGER.info(rb.getString("DMUI.chooser.selectedpath") + selectedFile.getPath() + "'");
			    		// Setting the text also validates it, which can replace it with the
			    		// normalized path.
			    		thisButton.setTextField(selectedFile.getPath());
		            }
		            
		            canEnableOk();
		         }	
		    });
		    
			gridPane.add(chooserButtons[index], 2, row);
			
			index++;
			row++;
		}
		
		// Called only once every slot of textFields is filled, because canEnableOk walks the whole
		// array.
		canEnableOk();
			
		// Now we need to Prepare the button to exit dialog, 
		// based on all extension text fields being fulfilled and consistent with the chosen regexes
		ok.setOnAction(new EventHandler<ActionEvent>()
		{
           public void handle(final ActionEvent actionEvent)
		   {
        	   // first see if there are any fields left blank. If so, then we should prompt the user first
        	   int index = task.getTransactions().size();
        	   int unPopulated = 0;
			   while (index-- > 0)
			   {
				   // Blank fields count as valid, so they can reach this point even with OK
				   // enabled.
				   if (textFields[index].getText().isEmpty())
				   {
					   unPopulated++;
				   }
			   }
        	   
			   if (unPopulated > 0)
			   {
        		   final Stage stage = (Stage) getScene().getWindow();
        		   final Dialogs.DialogResponse response = Dialogs.showConfirmDialog(stage, rb.getString("DMUI.chooser.button.ok.confirm1")
        				   	   + " " + unPopulated + " " + rb.getString("DMUI.chooser.button.ok.confirm2"),
        				   	   rb.getString("DMUI.dialog.type.confirmation"));
        		   
        		   // Any answer other than YES leaves the dialog open and every transaction
        		   // untouched.
        		   if (response != Dialogs.DialogResponse.YES)
        		   {
        			   return;
        		   }
			   }
        	   
			   // store the chosen paths; blank fields mark their transaction as cancelled
			   index = 0;
			   for (final TransactionInfo transInfo : task.getTransactions())
			   {
				   if (textFields[index].getText().isEmpty())
				   {
					   // A blank row is handled the same way as Cancel: state 80 and the localized
					   // cancel text as its file name.
					   transInfo.setState(IFMSTransaction.STATE_CANCELLED);
					   transInfo.setFileName(rb.getString("DMUI.chooser.button.cancel"));
				   }
				   else
				   {
					   transInfo.setFileName(textFields[index].getText());
				   }
					
				   index++;
			   }
				
			   close();
		   }
		});
		
		cancel.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(final ActionEvent actionEvent)
			{
				for (final TransactionInfo transInfo : task.getTransactions())
				{
					transInfo.setState(IFMSTransaction.STATE_CANCELLED);
					transInfo.setFileName(rb.getString("DMUI.chooser.button.cancel"));
				}

				close();
			}
		});
			
		// And finally, plop the OK/Cancel onto the grid pane, complete with a configuration
		final HBox dialogCompleteButtons = new HBox(10);
		dialogCompleteButtons.setAlignment(Pos.CENTER);
		dialogCompleteButtons.getChildren().addAll(ok, cancel);
	    gridPane.add(dialogCompleteButtons, 1, row);
		
        final Scene scene = new Scene(borderPane);
        scene.getStylesheets().add(DownloadManagerUI.class.getResource("DownloadManagerUI.css").toExternalForm());
        setScene(scene);
        
        sizeToScene();
	}
	
	/*
	 * Encapsulated logic for whether the ok button should be enabled
	 */
	private void canEnableOk()
	{
		// calculate whether to enable ok button
		disableOK = false;
		// A single invalid field disables OK. With no transactions the loop does nothing and OK
		// stays enabled.
		for (final RNFTextField thisText : textFields)
		{
			disableOK |= !thisText.isValidPath();
		}
		
		ok.setDisable(disableOK);
	}
	
	/*
	 * Define a chooser button, related to one of the text fields which
	 * encapsulate reference names.
	 */
	private static class RNFChooserButton extends Button
	{
		private RNFTextField associatedTextField = null;
		
		public RNFChooserButton(final String buttonText, final RNFTextField textField)
		{
			super(buttonText);
			
			setId("chooser-button");
			associatedTextField = textField;
		}
		
		public void setTextField(final String theText)
		{
			associatedTextField.setText(theText);
			// Validating after the text changes keeps validPath, the clear button and the OK state
			// in step with the field.
			associatedTextField.validatePath();
		}
	}
	
	/*
	 * Define a text field, tailored to the pre-requisites of the file chooser: filter out invalid
	 * file paths.
	 */
	private class RNFTextField extends StackPane 
	{
		/**
		 * Starts false to match the clear button being added in the constructor. The invariant is
		 * that the button is a child exactly while validPath is false.
		 */
		private boolean validPath = false;
		private ArrayList<String> extensionChooserList = new ArrayList<String>();
		private ArrayList<Pattern> extensionPatternList = new ArrayList<Pattern>();
		
		private TextField textPane = new TextField();
		private Button clearButton = new Button();
		private Tooltip clearTooltip = new Tooltip(rb.getString("DMUI.chooser.warning.badpath"));
		
		// Different CSS ids are for the initial empty field and the changed clear/normal field
		private String empty = "empty-search-field";
		private String normal = "search-field";
		
		public RNFTextField(final String initialText, final String extensions, final String promptText)
		{
			textPane.setPromptText(promptText);
			if ((initialText != null) && (initialText.length() > 0))
			{
				textPane.setText(initialText);
				textPane.setId(normal);
			}
			else
			{
				textPane.setId(empty);
			}
			
			// Pre-set the chooserList with all potential extensions;
			if (extensions != null)
			{
				// add a regex for this extension
				final String[] rawExtensions = extensions.split("[;| ,]+");
				for (final String extension : rawExtensions)
				{
					String regex;
					String chooserExtension;
					// Only the part after the last dot is kept and lower-cased, so "*.DOCX"
					// becomes "docx" and "tar.gz" becomes "gz".
					final String strippedExtension = extension.substring(extension.lastIndexOf('.')+1).toLowerCase(Locale.ENGLISH);
					if (strippedExtension.isEmpty() || strippedExtension.equals("*"))
					{
						regex = ".*";
						chooserExtension = "*";
					}
					else
					{
						regex = ".*\\." + strippedExtension;
						chooserExtension = "*." + strippedExtension;
					}
					// Patterns are lower-case and the path is lower-cased before matching, so
					// extension checks ignore case.
					extensionPatternList.add(Pattern.compile(regex));
					extensionChooserList.add(chooserExtension);	
				}
			}
			else
			{
				// Without extensions any path is accepted, and the chooser gets no filter.
				extensionPatternList.add(Pattern.compile(".*"));
			}

			// add the text and the various buttons to the pane
			getChildren().addAll(textPane, clearButton);
			validatePath();

			// logic to allow field to be path-bound
			textPane.focusedProperty().addListener(new ChangeListener<Boolean>()
			{
				public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldPropertyValue, final Boolean newPropertyValue)
				{
					// Typed text is validated only when the field loses focus. Gaining focus only
					// switches the style.
					if (newPropertyValue == true)
					{
						( textPane).setId(normal);
					}
					else if (oldPropertyValue == true)
					{
						validatePath();
						( textPane).setId( textPane.getLength() == 0 ? empty : normal);
					}
					
					canEnableOk();
				}
			});
						
			/*
			 * Encapsulate the clear button logic, we will have this tooltip on it and only
			 * show it while the path is invalid, by adding it to or removing it from the pane.
			 */
			StackPane.setAlignment(clearButton, Pos.CENTER_RIGHT);	
			final Image image = new Image(DownloadManagerUI.class.getResourceAsStream("images/errorchecks_16.png"));
			final ImageView clearImage = new ImageView(image);
			clearButton.setGraphic(clearImage);
			clearButton.setTooltip(clearTooltip);
					
			clearButton.setOnAction(new EventHandler<ActionEvent>()
			{
				public void handle(final ActionEvent actionEvent)
				{
					( textPane).clear();
					// An empty field is valid, so clearing it also removes the clear button.
					validatePath();
					canEnableOk();
				}
			});
		}

		// return the text of the field
		public String getText()
		{
			return textPane.getText();
		}
		
		public void setText(final String newText)
		{
			 textPane.setId(newText.length() == 0 ? empty : normal);
			 textPane.setText(newText);
		}
		
		// return the list that the chooser will use; it is ready-to-go and already set
		public ArrayList<String> getChooserList()
		{
			return extensionChooserList;			
		}
		
		public boolean isValidPath()
		{
			return validPath;
		}
		
		/*
		 * Test that the text in this field is a valid path.
		 * If so, then get rid of the clear button (X), since it isn't needed. Otherwise, make
		 * sure that it is where it needs to be.
		 */
		private void validatePath()
		{
			boolean wasValid = validPath;
			
			// Empty counts as valid so that a blank row does not block OK. The OK handler asks for
			// confirmation instead.
			if ((getText() == null) || getText().isEmpty())
			{
				validPath = true;
		}
			else
					{
				final Path pathName = UIUtils.validFilePath(getText());
				validPath = false;
						
				if (pathName != null)
						{
					final String matchString = pathName.toString().toLowerCase(Locale.ENGLISH);
					for (final Pattern extension : extensionPatternList)
							{
						if (extension.matcher(matchString).matches())
								{
							validPath = true;
							// setText does not revalidate, so replacing the text with the
							// normalized path cannot recurse.
							setText(pathName.toString());
							break;
								}
							}
				}
			}
			
			if (validPath)
			{
				// The button is added or removed only on a change of state, because JavaFX rejects
				// a node that is added twice to the same children list.
				if (!wasValid)
						{
					getChildren().remove(clearButton);
						}
					}
			else
			{
				if (wasValid)
						{
					getChildren().add(clearButton);
						}
					}
				}
	}
}
