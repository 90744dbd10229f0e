/*
 * Hosts three cards in a CardLayout: profile choice, new-profile wizard and indexer. Button
 * listeners switch between them. The intro card either builds a default IndexProfile for the
 * wizard or loads a profile file straight into the main card. Confirming the wizard saves into the
 * same profile field and then shows the main card. canExit asks the main card whether it may
 * close.
 */
package com.lanbera.quest;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CardPanel extends JPanel
{
   /**
    * The names "intro", "new" and "main" given to add are the keys later passed to tab.show.
    */
   CardLayout tab = new CardLayout();
   ProfilePanel introPanel = new ProfilePanel();
   WizardPanel newPanel = new WizardPanel();
   IndexerPanel mainPanel = new IndexerPanel();
   IndexProfile profile;
   
   /**
    * Exceptions from buildUi are only printed, so the panel may be left partly built.
    */
   public CardPanel()
   {
      try
      {
         buildUi();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }
   
   void buildUi() throws Exception
   {
      this.setLayout(tab);
      this.setEnabled(true);
      
      // Add card 1
      this.add ("intro", introPanel);
      introPanel.nextButton.addActionListener(new CardPanelStartListener(this));
      
      // Add card 2
      this.add("new", newPanel);
      newPanel.nextButton.addActionListener (new CardPanelCreateListener(this));
      newPanel.backButton.addActionListener (new BackToIntroActionForwarder(this));
      
      // Add card 3
      this.add("main", mainPanel);
   }
   
   // Called when a button on the first card is clicked.
   void onStartClicked(ActionEvent event)
   {
      if (introPanel.createRadio.isSelected())
      {
         profile = createDefaultProfile();
         newPanel.pageView.loadProfile(profile);
         tab.show(this, "new");
      }
      else
      {
         // If loading fails, openProfile returns early and the intro card stays shown.
         openProfile(introPanel.fileField.getText());
      }
   }
   
   // Loads the given profile file and shows it on the main card.
   void openProfile(String file)
   {
      IndexProfile newProfile = loadProfile(file);
      
      if (newProfile == null)
         return;
         
      // The source File is passed along, while a wizard-made profile is passed with null.
      mainPanel.loadProfile(newProfile, new File(file));
      profile = newProfile;
      tab.show(this, "main");
   }
   
   // Called when the new profile is confirmed in the wizard.
   void onCreateConfirmed(ActionEvent event)
   {
      // A failed save keeps the wizard card on screen.
      if (!newPanel.pageView.saveProfile(profile))
         return;
      
      mainPanel.loadProfile(profile, null);
      tab.show(this, "main");
   }
   
   void onBackToIntro(ActionEvent event)
   {
      tab.show(this, "intro");
   }
   
   // Attempts to load a project file into a IndexProfile object.
   protected IndexProfile loadProfile(String name)
   {
      // Returns null after an error dialog on any IOException, including a missing file. The
      // finally block closes the stream even when load throws.
      IndexProfile profile = new IndexProfile();
   
      try
      {
         File f = new File(name);
         FileInputStream in = new FileInputStream(f);
         try
         {
            profile.load(in);
         }
         finally
         {
            in.close();
         }
      }
      catch (IOException e)
      {
         JOptionPane.showMessageDialog(null, "Error loading profile " + name, "Error", JOptionPane.ERROR_MESSAGE);
         profile = null;
      }
      
      return profile;
   }
   
   // Creates a profile with default settings.
   protected IndexProfile createDefaultProfile()
   {
      IndexProfile profile = new IndexProfile();
      
      profile.setDescription("Collection Title");
      profile.setOutputFileName("index.que");
      profile.setIgnoreWords("default");
      profile.setIgnoreLimit(0L);
      profile.setIgnoreLimitPercentage(0.0);
      profile.setChunkSize(64L);
      profile.setPathSeparator("/");
      profile.setAddPath("");
      profile.setDoCleanup(true);
      profile.setAutoRunOptimization(true);
      profile.setLogMessages(true);
      profile.setAutoDeployIndexFiles(true);
      profile.setQuestTempDir("QuestTmp");
      profile.setHomePageRoot(false);
      profile.setHomePagePrefix("http://");
      
      // Create a list of processors previously registered with this program.
      if (ProgramConfig.lookupParser("HTML") != null)
         profile.addMimeType(new DocumentType("HTML documents", "text/html", "html, htm", "HTML", true));
      if (ProgramConfig.lookupParser("TEXT") != null)
         profile.addMimeType(new DocumentType("Text documents", "text/plain", "txt", "TEXT", true));
      if (ProgramConfig.lookupParser("XML") != null)
         profile.addMimeType(new DocumentType("XML documents", "application/sample-xml", "xml", "XML", false));
    
      // Create the default content field specification.
      profile.addContentField(new TagRule("Html body", "body", "text/html",
         "body", 1, null, null, null));
         
      profile.addContentField(new TagRule("\"Keywords\" meta field", "keywords",
         "text/html", "body", 20, null, "default", null));
      
      profile.addContentField(new TagRule("\"Description\" meta field", "description",
         "text/html", "body", 10, null, "default", null));
      
      profile.addContentField(new TagRule("File body", "body", "text/plain",
         "body", 1, null, null, null));
         
      return profile;
   }
   
   // Returns true if the main panel is not shown or if it allows closing.
   protected boolean canExit()
   {
      // CardLayout keeps the cards that are not shown invisible, so this asks the main card only
      // while it is showing.
      if (mainPanel != null && mainPanel.isVisible())
         return mainPanel.canClose();
      
      // Any other case the return code is true.
      return true;
   }
}
