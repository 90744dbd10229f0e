package com.teamcenter.fms.dlmgr.ui.controls;

import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.ui.DMUIProperties;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

/**
 * Implements selector that allows the user to change the user interface between
 * a vertical list and a ui table with horizontal list.
 */
public class ViewSelector extends ComboBox< ImageView >
{
	// User interface of DM
	private DownloadManagerUI dmUI = null;

	// icon representing the "list" view
	private ImageView listImage = null;

	// icon representing the "table" view
	private ImageView tableImage = null;

	// properties of the user interface
	private DMUIProperties props = DMUIProperties.getInstance();

	// tooltip to use
	private Tooltip tooltip = new Tooltip();

	/**
	 * Creates an instance of {@link ViewSelector} class.
	 * 
	 * @param dmUI
	 *            the user interface that provides both "list" view (vertical
	 *            list) and "table" view (horizontal list)
	 */
	public ViewSelector( DownloadManagerUI dmUI ) {
		this.dmUI = dmUI;

		// load the icons for both views
		Image image = new Image( this.dmUI.getClass().getResourceAsStream( "images/table.png" ) );
		// Item order matters: the table icon must stay at index 0, because the selection listener
		// treats index 0 as the table view.
		tableImage = new ImageView( image );

		image = new Image( this.dmUI.getClass().getResourceAsStream( "images/list.png" ) );
		listImage = new ImageView( image );

		// if "table" view is active, use appropriate icon
		setValue( props.getIsTableView() ? tableImage : listImage );

		// use the id so that appropriate styles are used
		setId( "view-button" );

		// add view options to the combo box
		setItems( FXCollections.observableArrayList( tableImage, listImage ) );

		// set tooltip
		setTooltip( tooltip );

		// custom rendering of the combo box cells
		setCellFactory( new Callback< ListView< ImageView >, ListCell< ImageView >>() {
			@Override
			public ListCell< ImageView > call( ListView< ImageView > listView ) {
				return new ListCell< ImageView >()
				{
					{
						super.setContentDisplay( ContentDisplay.GRAPHIC_ONLY );
					}

					// Each cell shows its own ImageView that copies only the image. A JavaFX node
					// can have just one parent, so placing the item itself in the cell would pull
					// it out of the combo box's button area.
					private final ImageView rectangle;
					{
						rectangle = new ImageView();
					}

					@Override
					protected void updateItem( ImageView item, boolean empty ) {
						super.updateItem( item, empty );

						// Reused cells must drop their graphic when empty, or they keep showing a
						// previous item's icon.
						if ( item == null || empty )
						{
							setGraphic( null );
						}
						else
						{
							rectangle.setImage( item.getImage() );
							setGraphic( rectangle );
						}
					}
				};
			}
		} );

		// check which option was selected and take appropriate action
		getSelectionModel().selectedIndexProperty().addListener( new ChangeListener< Number >() {
			@Override
			public void changed( ObservableValue< ? extends Number > observable, Number value, Number newValue ) {
				if ( value != newValue )
				{
					// Index 0 means the table view; any other index, including -1 when the
					// selection is cleared, selects the list view.
					ViewSelector.this.setActiveView( newValue.equals( 0 ) );
				}
			}
		} );
	}

	/**
	 * Sets the active view of the user interface to the one selected by the
	 * user.
	 * 
	 * @param isTable
	 *            indicates whether "table" view is selected, if false, then
	 *            "list" view is selected
	 */
	private void setActiveView( boolean isTable )
	{
		// tell the application about the new setting selected by the user
		props.setIsTableView( isTable );
		// now display the selected view
		displayActiveView();
	}

	/**
	 * Sets the active view as last saved by the user.
	 */
	public void setActiveViewInitially()
	{
		// This writes back the stored setting unchanged, so that the tooltip and the view are
		// brought in line with it at startup.
		if ( props.getIsTableView() )
			setActiveView( true );
		else
			setActiveView( false );
	}

	/**
	 * Displays the active view which is changed by the user.
	 */
	public void displayActiveView()
	{
		// The tooltip always names the view the user can switch to, not the view currently shown.
		SafeResourceBundle rb = dmUI.getBundle();

		// the tooltip names the other view

		if ( props.getIsTableView() )
		{
			tooltip.setText( rb.getString( "DMUI.view.selector.list" ) );
			dmUI.selectTableView();
		}
		else
		{
			tooltip.setText( rb.getString( "DMUI.view.selector.table" ) );
			dmUI.selectListView();
		}
	}
}
