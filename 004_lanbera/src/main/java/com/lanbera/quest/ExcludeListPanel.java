/*
 * Swing editor for a profile's exclusion list, which the profile holds as one string with entries
 * separated by ";". loadProfile splits that string into excludedItems and shows it in the JList.
 * The Browse, Add, Delete and Clear All buttons reach this panel through relay listener objects;
 * each one edits excludedItems and hands the vector to the list again. saveProfile joins the
 * vector back into one string. The Browse dialog uses the frame passed to setParentFrame as its
 * owner and starts in the profile's document root.
 */
package com.lanbera.quest;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Editing panel allows specify collection exclusion list.
 */
public class ExcludeListPanel extends JPanel implements ProfileEditor {
	BorderLayout layout = new BorderLayout();
  JPanel controlPanel = new JPanel();
  BorderLayout controlLayout = new BorderLayout();
  JLabel excludeLabel = new JLabel();
  JButton browseButton = new JButton();
  JTextField pathField = new JTextField();
  JPanel buttonPanel = new JPanel();
  JButton addButton = new JButton();
  JButton deleteButton = new JButton();
  JButton clearButton = new JButton();
  JScrollPane listScroll = new JScrollPane();
  JList excludeList = new JList();
  JLabel helpLabel = new JLabel();

	/**
	 * The entries being edited. It is replaced by loadProfile and changed in place by the add,
	 * remove and clear handlers.
	 */
	Vector excludedItems = new Vector();
  String lastDirectory;
  Frame frame;

  public ExcludeListPanel() {
    try {
      // If building the UI fails, the error is printed and the panel is left only partly built.
      buildUi();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
  }

   void buildUi() throws Exception{
     this.setLayout(layout);
     controlPanel.setLayout(controlLayout);
     controlLayout.setVgap(5);
     controlLayout.setHgap(5);
     excludeLabel.setText("Exclude:");
     browseButton.setText("jButton1");
     // setLabel replaces the text set just before, so the button shows "Browse"; the same holds
     // for the other buttons below.
     browseButton.setLabel("Browse");
     browseButton.addActionListener(new ExcludeBrowseActionRelay(this));
     addButton.setText("jButton1");
     addButton.setLabel("Add");
     addButton.addActionListener(new ExcludeAddActionRelay(this));

     deleteButton.setText("jButton1");
     deleteButton.setLabel("Delete");
     deleteButton.addActionListener(new ExcludeRemoveActionRelay(this));
     clearButton.setText("jButton1");
     clearButton.setLabel("Clear All");
     clearButton.addActionListener(new ExcludeClearActionRelay(this));

     helpLabel.setText("Specify resources you want to exclude.");
     this.add(controlPanel, BorderLayout.SOUTH);
     controlPanel.add(excludeLabel, BorderLayout.WEST);
     controlPanel.add(browseButton, BorderLayout.EAST);
     controlPanel.add(pathField, BorderLayout.CENTER);
     controlPanel.add(buttonPanel, BorderLayout.SOUTH);
     buttonPanel.add(addButton, null);
     buttonPanel.add(deleteButton, null);
     buttonPanel.add(clearButton, null);
     this.add(listScroll, BorderLayout.CENTER);
     listScroll.getViewport().add(excludeList, null);
     this.add(helpLabel, BorderLayout.NORTH);

  }

  /**
   * Loads editors state from profile object.
   *
   * @param p source profile object.
   * @return <tt>true</tt> always.
   */
  public boolean loadProfile(IndexProfile p) {
    // The document root becomes the starting directory of the Browse dialog.
    lastDirectory = p.getDocumentRoot();
		Vector items = new Vector();
		String list = p.getExclusionList();
		if (list != null) {
			// StringTokenizer skips empty tokens, so "a;;b;" gives two entries and the trailing
			// ";" written by saveProfile adds no empty one.
			StringTokenizer tok = new StringTokenizer(list, ";");
			while (tok.hasMoreTokens()) {
				items.addElement(tok.nextToken());
			}
		}
		// The earlier entries are discarded rather than merged.
		excludedItems = items;
		excludeList.setListData(excludedItems);
		listScroll.revalidate();
		excludeList.repaint();

		pathField.setText("");
		return true;
  }

  /**
   * Saves editor state to profile object.
   *
   * @param p receiveing profile object.
   * @return <tt>true</tt> always.
   */
  public boolean saveProfile(IndexProfile p) {
		StringBuffer output = new StringBuffer();

		// build exclusion list
		for (Enumeration items=excludedItems.elements(); items.hasMoreElements();) {
			// Every entry is followed by ";", so ["a", "b"] is saved as "a;b;".
			output.append((String) items.nextElement());
			output.append(';');
		}

		// set exclusion property.
		if (output.length() > 0) {
			p.setExclusionList(output.toString());
		}
		else {
			p.setExclusionList(null);
		}

		return true;
  }

  /**
   * Specifies owner frame for dialogs opened by the editor.
   *
   * @param f owner frame
   */
  public void setParentFrame(Frame f) {
    frame = f;
  }

  void browseForFile(ActionEvent e) {
    FileDialog fd = new FileDialog(frame, "Select file for exclusion", FileDialog.LOAD);
    if (lastDirectory != null) {
      fd.setDirectory(lastDirectory);
    }
    fd.show();
    // A cancelled dialog leaves the path field unchanged.
    if (fd.getDirectory() != null && fd.getFile() != null) {
      String tmp = fd.getDirectory();
			// A separator is added only if the directory lacks one, so the path never gets a
			// doubled separator.
			if (!tmp.endsWith(File.separator)) tmp += File.separator;
      tmp += fd.getFile();
      pathField.setText(tmp);
    }
  }

	void addItem(ActionEvent e) {
		String tmp = pathField.getText();
		// Empty text is ignored, but duplicates are added as separate entries.
		if (tmp.length() > 0) {
			excludedItems.addElement(tmp);
		}
		excludeList.setListData(excludedItems);
		listScroll.revalidate();
		excludeList.repaint();
		// The field is cleared even when nothing was added.
		pathField.setText("");
	}

	void removeSelected(ActionEvent e) {
		Object[] items = excludeList.getSelectedValues();
		for (int i=0; i <items.length; i++) {
			// removeElement drops only the first equal entry for each selected value.
			excludedItems.removeElement(items[i]);
		}
		excludeList.setListData(excludedItems);
		listScroll.revalidate();
		excludeList.repaint();
	}

	void clearAll(ActionEvent e) {
    excludedItems.removeAllElements();
		excludeList.setListData(excludedItems);
		listScroll.revalidate();
		excludeList.repaint();
	}

}
