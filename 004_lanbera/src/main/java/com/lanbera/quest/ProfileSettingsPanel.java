/*
 * Swing panel that edits a profile's description, its document root and its home-page URL prefix.
 * loadProfile copies profile values into the fields. saveProfile checks the fields and writes them
 * back; when the root is empty, or an absolute root entry is not an existing directory, it shows
 * an error dialog and returns false. The Browse button and the web-site check box reach onBrowse
 * and onWebSiteToggled through relay listeners registered in initComponents. parentFrame owns the
 * dialogs; it is set through setParentFrame or found on the first browse.
 */
package com.lanbera.quest;

import borland.jbcl.layout.GridBagConstraints2;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Panel for settings of an Index Profile and Document Collection
*/

public class ProfileSettingsPanel 
  extends JPanel implements ProfileEditor {  
  
  /** Loads settings from profile */
  public boolean loadProfile(IndexProfile p){    
    // A null description or root leaves that field's current text as it was rather than clearing
    // it.
    String desc=p.getDescription();
    if(desc != null)
      descriptionField.setText(desc);
      
    String root=p.getDocumentRoot();
    if(root != null) 
      rootField.setText(root);
    
    String prefix=p.getHomePagePrefix();
    if(prefix==null || prefix.length()==0) 
      prefix="http://";
      
    urlField.setText(prefix);
    // The URL field is editable only while the web-site box is checked, the same rule
    // onWebSiteToggled applies.
    if(p.isHomePageRoot())
      {webSiteCheckBox.setSelected(true); 
	urlField.setEnabled(true);	
      }
      else {webSiteCheckBox.setSelected(false);
          urlField.setEnabled(false);
      }
    
    return true;
  }
  
  /** Saves settings to profile */
  public boolean saveProfile(IndexProfile p){    
    String str;
    
    str=descriptionField.getText();
    // An empty description is stored as null, which loadProfile's null check then skips.
    if(str.length()>0) p.setDescription(str);
      else p.setDescription(null);
      
    str=rootField.getText();
    // The root may list several directories separated by ";", so "C:\docs;D:\web" is checked as
    // two entries.
    if(str.length()>0) {
      StringTokenizer st = new StringTokenizer(str,";");
      
      while(st.hasMoreTokens()) {
        
        File f=new File(st.nextToken());
        // Relative entries are not checked and are saved as typed; only absolute entries must be
        // existing directories.
        if(!f.isAbsolute())
          continue;
	if(!f.exists()||!f.isDirectory()){
          JOptionPane.showMessageDialog(
             parentFrame,"Can't find directory "+f,"Error",JOptionPane.ERROR_MESSAGE);

          // Returning here leaves the root, the web-site flag and the prefix unwritten.
          return false;
        }        
      }
      
      // The whole string is stored, separators included, once every absolute entry has passed.
      p.setDocumentRoot(str); 
      
      if(webSiteCheckBox.isSelected()) p.setHomePageRoot(true);
        else p.setHomePageRoot(false);
        
      str=urlField.getText();
      if(str.length()>0) {
        
        if(!str.endsWith("/")) str+="/";
        p.setHomePagePrefix(str);
      }
      else p.setHomePagePrefix(null);
    }
    else {
      // An empty root fails the save outright.
      JOptionPane.showMessageDialog(
             parentFrame,"Document root is not specified.","Error",JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }
  
  /** Default constructor */
  public ProfileSettingsPanel(){
    // A failure while building the components is only printed; the panel is still created and
    // still gets its border.
    try {
      initComponents();
    } catch(Exception e) 
       {e.printStackTrace();}  
         
    setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
  }
  
  /** Initializes window components */
  void initComponents() throws Exception {
    descriptionLabel.setText("Profile/Collection description:");
    descriptionField.setAlignmentX(JTextField.LEFT_ALIGNMENT);
    
    
    rootLabel.setText("Document root:");
    browseButton.setLabel("Browse");
    browseButton.setAlignmentY(JButton.CENTER_ALIGNMENT);
    browseButton.addActionListener(new ProfileSettingsBrowseActionRelay(this));
    webSiteCheckBox.setLabel("This is Web Site or Home Page directory");
    webSiteCheckBox.addActionListener(new ProfileSettingsWebSiteActionRelay(this));
    
    // The URL field starts disabled to match the unchecked box; loadProfile or onWebSiteToggled
    // enable it.
    urlField.setEnabled(false);
    urlField.setText("http://");
    urlField.setAlignmentX(JTextField.LEFT_ALIGNMENT);

    setLayout(layout);    
    
    // Anchor 17 equals GridBagConstraints.WEST. Rows 0 to 2 hold the description and the root
    // label; row 4 holds the root field with the Browse button at column 4; rows 5 and 6 hold the
    // check box and the URL field.
    add(descriptionLabel,new GridBagConstraints2(0,0,2,1,0.0,0.00,17,GridBagConstraints.NONE ,new Insets(10,0,0,0),0,0));
    add(descriptionField,new GridBagConstraints2(0,1,5,1,0.0,0.0,17,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    
    add(rootLabel,new GridBagConstraints2(0,2,1,1,0.0,0.0,17,GridBagConstraints.NONE,new Insets(5,0,0,0),0,0));
    
    add(rootField,new GridBagConstraints2(0,4,4,1,1.0,0.0,GridBagConstraints.WEST , GridBagConstraints.HORIZONTAL ,new Insets(0,0,0,0),0,0));
    add(webSiteCheckBox,new GridBagConstraints2(0,5,4,1,0.0,0.00,17,GridBagConstraints.NONE  ,new Insets(5,0,0,0),0,0));
    // The large bottom inset under the URL field pushes all rows toward the top of the panel.
    add(urlField,new GridBagConstraints2(0,6,5,1,1.0,0.0,17,GridBagConstraints.HORIZONTAL,new Insets(0,0,187,0),0,0));
    
    add(browseButton,new GridBagConstraints2(4,4,1,1,0.0,0.0,10,GridBagConstraints.HORIZONTAL,new Insets(0,3,0,3),0,0));
  }

  void onWebSiteToggled(ActionEvent e)
  { if(webSiteCheckBox.isSelected()) urlField.setEnabled(true);
      else urlField.setEnabled(false);
    urlField.repaint();
  }
   
  void onBrowse(ActionEvent e){
    // With no frame from setParentFrame, the enclosing window is used, and the cast requires that
    // window to be a Frame.
    if(parentFrame == null)
      parentFrame=(Frame)SwingUtilities.windowForComponent(this);
    
    FileDialog fd = new FileDialog(parentFrame, "Select document root", FileDialog.LOAD);
    if(rootField.getText().length()>0)
      fd.setDirectory(rootField.getText());
    
    // The preset name "Directory" lets a folder be accepted. Keeping that name, or choosing an
    // existing file, yields the dialog's directory; any other name is appended, so directory
    // "C:\docs\" with name "web" gives "C:\docs\web".
    fd.setFile("Directory");
    
    // The modal dialog blocks here until closed; a cancel leaves the directory or file null, so
    // the root text stays unchanged.
    fd.show();
  
    String path=fd.getDirectory();
    String fileof=fd.getFile();
    if((path!= null) && (fileof!=null)) {   
    
      if((new File(path+fileof)).isFile()  || fileof.equals("Directory"))
        rootField.setText(path);    
      else rootField.setText(path+fileof);     
    }           
  }  
  
  JLabel descriptionLabel =  new JLabel();
  JTextField descriptionField = new JTextField();
  JLabel rootLabel = new JLabel();
  JTextField rootField = new JTextField();
  JButton browseButton = new JButton();
  JCheckBox webSiteCheckBox = new JCheckBox();
  JTextField urlField = new JTextField();
  /**
   * Owner for the error and file dialogs; it may be null until setParentFrame is called or the
   * first browse runs.
   */
  Frame parentFrame;
  GridBagLayout layout = new GridBagLayout();

  public void setParentFrame(Frame f)
  { parentFrame=f; }
  
    
}
