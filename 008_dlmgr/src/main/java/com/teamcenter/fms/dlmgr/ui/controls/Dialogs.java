package com.teamcenter.fms.dlmgr.ui.controls;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

/**
 * Modal message dialogs of the Download Manager UI, built on javafx.scene.control.Alert. The
 * message is the body text, the masthead the header line above it, and the title the window
 * title. Each method blocks until the user closes the dialog; call it on the JavaFX thread.
 */
public final class Dialogs
{
	/**
	 * The answer to a dialog. CLOSED means the dialog was closed without pressing a button.
	 */
	public enum DialogResponse
	{
		YES, NO, CANCEL, OK, CLOSED
	}

	private Dialogs()
	{
	}

	/**
	 * Asks a question with Yes, No and Cancel buttons.
	 */
	public static DialogResponse showConfirmDialog( Stage owner, String message, String masthead )
	{
		return showConfirmDialog( owner, message, masthead, masthead );
	}

	public static DialogResponse showConfirmDialog( Stage owner, String message, String masthead, String title )
	{
		Alert alert = createAlert( AlertType.CONFIRMATION, owner, message, masthead, title );
		alert.getButtonTypes().setAll( ButtonType.YES, ButtonType.NO, ButtonType.CANCEL );
		Optional<ButtonType> answer = alert.showAndWait();
		if ( !answer.isPresent() )
		{
			return DialogResponse.CLOSED;
		}
		if ( answer.get() == ButtonType.YES )
		{
			return DialogResponse.YES;
		}
		if ( answer.get() == ButtonType.NO )
		{
			return DialogResponse.NO;
		}
		return DialogResponse.CANCEL;
	}

	public static void showWarningDialog( Stage owner, String message, String masthead, String title )
	{
		createAlert( AlertType.WARNING, owner, message, masthead, title ).showAndWait();
	}

	public static void showInformationDialog( Stage owner, String message, String masthead, String title )
	{
		createAlert( AlertType.INFORMATION, owner, message, masthead, title ).showAndWait();
	}

	private static Alert createAlert( AlertType type, Stage owner, String message, String masthead, String title )
	{
		Alert alert = new Alert( type );
		// An owner that is not showing (the main window hidden in the tray) cannot own a dialog.
		if ( owner != null && owner.isShowing() )
		{
			alert.initOwner( owner );
		}
		alert.setTitle( title );
		alert.setHeaderText( masthead );
		alert.setContentText( message );
		return alert;
	}
}
