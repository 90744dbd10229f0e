/*
 * Entry point of the profile manager window. main shows an information dialog when the license
 * reports the copy as unregistered. It then builds a JFrame around a CardPanel, loads the window
 * icon from the class path, opens a profile when exactly one argument is given, and finally shows
 * the frame. The CardPanel is kept in a static field so other classes in the package can reach it
 * through getCardPanel.
 */
package com.lanbera.quest;

import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/** Main QuestManager class, also depicting main window.
  This is a standalone application for managing indexing profiles.
*/

public class QuestManager
{
  /**
   * Set once in main; getCardPanel returns null before then.
   */
  private static CardPanel cardPanel;

  /** Main routine, builds and shows the manager window; an optional argument names a profile to open */
  public static void main(String[] args) {
   
    ExitOnCloseListener exitListener = new ExitOnCloseListener(); 
  
    if(ProgramConfig.getLicense().isRegistered()==false) {
      String[] unregisteredMsg = new String[] {
                              "Examplesoft QuestManager",
                              "(part of Examplesoft QuestAgent software pack)         ", 
                              "Copyright 1997-1999, Examplesoft.", "All Rights Reserved.",
                              " ",
                              "THIS SOFTWARE IS NOT REGISTERED", 
                              " ",
                              "To register QuestAgent visit:", 
                              "http://www.examplesoft.example/products/questagent         "};

      // The modal message holds up startup until it is dismissed.
      JOptionPane.showMessageDialog(null,unregisteredMsg,"Information",JOptionPane.INFORMATION_MESSAGE);
    }

    JFrame frame = new JFrame("Examplesoft QuestManager");
    
    cardPanel = new CardPanel();
    frame.setContentPane(cardPanel);

    frame.addWindowListener(exitListener);   
    frame.pack();
 
    // Load the window icon
    String iconLoc = "questrs/qmicon.gif";
    Toolkit tk;
    InputStream stream;

    // A null class loader means the bootstrap loader, so the system loader is asked for the icon
    // instead.
    ClassLoader cl = cardPanel.getClass().getClassLoader();
    if(cl != null)  
      stream = cl.getResourceAsStream(iconLoc);    
    else    
      stream = ClassLoader.getSystemResourceAsStream(iconLoc);
    
    if(stream != null) {
      try {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
      
        int curc;
        // The icon is copied byte by byte into memory because createImage takes a byte array; a
        // missing resource simply leaves the default icon.
        while((curc = stream.read())!= -1) 
          bout.write(curc);

        tk = Toolkit.getDefaultToolkit();
        if(tk != null) frame.setIconImage(tk.createImage(bout.toByteArray()));        
      } catch(IOException e)  
          { e.printStackTrace();  }     
      finally {
        // Closing in finally releases the stream even when a read fails.
        try { stream.close(); } catch(IOException e) { e.printStackTrace(); }
      }
    }
    
    if(args.length==1) {
      File f=new File(args[0]);
      // The argument is made absolute before opening, so "site.profile" run from "/home/q" becomes
      // "/home/q/site.profile"; any other argument count opens nothing.
      cardPanel.openProfile(f.getAbsolutePath());
    }

    frame.show();
  }

  static CardPanel getCardPanel(){ return cardPanel; }
}
