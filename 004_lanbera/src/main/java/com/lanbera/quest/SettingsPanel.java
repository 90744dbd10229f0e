/*
 * Builds the body of a tabbed settings dialog whose pages are ProfileEditor panels kept in pages
 * in tab order, with OK and Cancel buttons below. Four pages are always added; three more depend
 * on flags of the CollectionSettings from ProgramConfig.getLicense. loadProfile and saveProfile
 * visit the pages in order and stop at the first one that returns false. saveProfile writes only
 * after onOk has set the cancelled flag; cancel clears it, and both dispose the dialog.
 */
package com.lanbera.quest;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class SettingsPanel extends JPanel implements ProfileEditor
{
	BorderLayout layout = new BorderLayout () ;
	JPanel buttonPanel = new JPanel () ;
	JButton okButton = new JButton () ;
	JButton cancelButton = new JButton () ;
	JTabbedPane tabbedPane = new JTabbedPane () ;
	JDialog dialog ;
	Frame frame ;
	Vector pages = new Vector () ;
	boolean cancelled = false ;

	public SettingsPanel (JDialog dialog, Frame frame)
	{
		// A failure while building buttons and layout is printed and construction continues with
		// whatever was built.
		try
		{
			jbInit () ;
		}
		catch (Exception ex)
		{
			ex.printStackTrace () ;
		}
		this.frame = frame ;
		this.dialog = dialog ;
		// The dialog is used at once, so a null dialog throws NullPointerException here.
		this.dialog.addWindowListener (new WindowCloseListener (this)) ;
		ProfileEditor panel = null ;
		// pages
		pages.addElement (panel = new ProfileSettingsPanel ()) ;
		tabbedPane.addTab ("Basic", null, (Component) panel, "Basic settings") ;
		pages.addElement (panel = new IndexSettingsPanel ()) ;
		tabbedPane.addTab ("Advanced", null, (Component) panel, "Advanced settings") ;
		pages.addElement (panel = new StopWordsPanel ()) ;
		tabbedPane.addTab ("Stop Words", null, (Component) panel,
			"Define words you don't want to index") ;
		pages.addElement (panel = new ExcludeListPanel ()) ;
		tabbedPane.addTab ("Exclude Files", null, (Component) panel,
			"Define resources you don't want to index") ;
		CollectionSettings cs = ProgramConfig.getLicense () ;
		if (cs.isLocked ())
		{
			pages.addElement (panel = new MimeTypePanel ()) ;
			tabbedPane.addTab ("File Types", null, (Component) panel,
			"Define document types you want to index") ;
		}
		if (cs.isActive ())
		{
			pages.addElement (panel = new MappingEditorPanel ()) ;
			tabbedPane.addTab ("Data Mappings", null, (Component) panel,
			"Define data handling rules.") ;
		}
		if (cs.isReadOnly ())
		{
			pages.addElement (panel = new ExtensionMapPanel ()) ;
			tabbedPane.addTab ("Ext. Change", null, (Component) panel,
				"Define file extension changes.") ;
		}
		// Pages receive the frame only after all are added, so conditional pages get it too; a
		// later setParentFrame changes only this panel's frame, not the pages'.
		Enumeration e = pages.elements () ;
		while (e.hasMoreElements ())
		{
			((ProfileEditor) e.nextElement ()).setParentFrame (this.frame) ;
		}
		setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5)) ;
		setPreferredSize (new Dimension (430, 400)) ;
	}

	void jbInit () throws Exception
	{
		this.setLayout (layout) ;
		okButton.setLabel ("OK") ;
		okButton.addActionListener (new ConfigActionForwarder (this)) ;
		cancelButton.setLabel ("Cancel") ;
		cancelButton.addActionListener (new ButtonActionForwarder (this)) ;
		this.add (buttonPanel, BorderLayout.SOUTH) ;
		buttonPanel.add (okButton, null) ;
		buttonPanel.add (cancelButton, null) ;
		this.add (tabbedPane, BorderLayout.CENTER) ;
	}

	public boolean loadProfile (IndexProfile profile)
	{
		Enumeration e = pages.elements () ;
		while (e.hasMoreElements ())
		{
			if (!((ProfileEditor) e.nextElement ()).loadProfile (profile))
			{
				return false ;
			}
		}
		return true ;
	}

	/**
	 * When OK was not pressed this still reports success, leaving the profile untouched.
	 */
	public boolean saveProfile (IndexProfile profile)
	{
		if (!cancelled)
		{
			return true ;
		}
		Enumeration e = pages.elements () ;
		while (e.hasMoreElements ())
		{
			if (!((ProfileEditor) e.nextElement ()).saveProfile (profile))
			{
				return false ;
			}
		}
		return true ;
	}

	public void setParentFrame (Frame frame)
	{
		this.frame = frame ;
	}

	void onOk (ActionEvent e)
	{
		cancelled = true ;
		dialog.dispose () ;
	}

	void onCancel(ActionEvent e)
	{
		cancel () ;
	}

	protected void cancel ()
	{
		cancelled = false ;
		dialog.dispose () ;
	}
}
