package com.lanbera.quest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Provides panel for deploying applet and index files to a target directory.
 */
public class DeployPanel extends JPanel implements ActionListener
{
	JList collectionList;
	JScrollPane listScroller;
	
	JTextField targetField;
	JTextField profileField;
	JButton browseButton;
	JButton addButton;
	JComboBox templateCombo;
	JCheckBox archiveOnlyBox;
	
	IndexProfile profile;
	File profileFile;
	
	/**
	 * The three vectors are parallel: element i of each belongs to the same collection, and
	 * element 0 is the profile passed to the constructor. Only registerProfile adds to them, so
	 * they always stay the same length.
	 */
	Vector descriptions = new Vector();
	Vector profiles = new Vector();
	Vector profileFiles = new Vector();
	
	Frame parentFrame;
	RecordEntry selectedTemplate;
	/**
	 * Maps each combo item to the name handed to findTemplate when deploying. Entries are put in
	 * load order, so a later template with the same combo item replaces the earlier mapping.
	 */
	Hashtable templatesByName = new Hashtable();
	
	/**
	 * Construction always needs a frame, a profile and its file; this keeps the no-argument form
	 * unusable from outside the class.
	 */
	private DeployPanel()
	{
	}
	
	/**
	 * The profile must be non-null. When it has no deployment path, its document root must be
	 * non-null too.
	 */
	protected DeployPanel( Frame parentFrame, IndexProfile profile, File profileFile )
	{
		setLayout( new BorderLayout() );
		this.parentFrame = parentFrame;
		this.profile = profile;
		this.profileFile = profileFile;
		
		// attempt to figure out deploy when not set in profile
		String deployTarget = this.profile.getDeploymentPath();
		if (deployTarget == null) {
			String outputRoot = this.profile.getDocumentRoot();
			// The separator is added only when missing, so both "/docs" and "/docs/" become
			// "/docs/webdeploy".
			if (!outputRoot.endsWith( File.separator )){
				outputRoot = outputRoot + File.separator;
			}
			deployTarget = outputRoot + "webdeploy";
		}
		
		// Create UI
		// header
		JLabel label = new JLabel( "QuestAgent Deployment Manager" );
		label.setForeground( Color.black );
		Font font = label.getFont();
		label.setFont( new Font( font.getName(), Font.BOLD, font.getSize() + 2 ) );
		label.setHorizontalAlignment( SwingConstants.CENTER );
		label.setBorder( BorderFactory.createEmptyBorder( 5, 10, 10, 10 ) );
		
		// create template choicer
		Vector chooseTemplates = new Vector();
		Enumeration templateList = loadTemplates();
		while( templateList.hasMoreElements())
		{
			RecordEntry e = (RecordEntry)templateList.nextElement();
			chooseTemplates.addElement( e.url );
			templatesByName.put( e.url, e.name );
		}
		templateCombo = new JComboBox( chooseTemplates );
		templateCombo.setEditable( false );
		// At least one template must load, because selecting index 0 of an empty combo throws
		// IllegalArgumentException. Built-in templates are loaded first, so index 0 is the first
		// of them that could be read.
		templateCombo.setSelectedIndex( 0 );
		
		JPanel topPane = new JPanel( new BorderLayout() );
		topPane.add( "North", label );
		topPane.add( "South", new JLabel( "Use template:" ) );
		
		JPanel templatePanel = new JPanel( new BorderLayout() );
		templatePanel.add( "West", Box.createHorizontalStrut( 25 ) );
		templatePanel.add( "Center", templateCombo );
		templatePanel.add( "East", Box.createHorizontalStrut( 15 ) );
		templatePanel.add( "South", new JLabel( "Publish to directory:" ) );
		templatePanel.add( "North", topPane );
		
		JPanel archiveOptionsPanel = new JPanel( new BorderLayout() );
		
		archiveOptionsPanel.add( "North", archiveOnlyBox = new JCheckBox(
			"Deploy class archives only (for ISO-9660 CD-ROM)" ) );
		archiveOptionsPanel.add( "South", Box.createVerticalStrut( 15 ) );
		
		// target directory panel
		JPanel targetPanel = new JPanel( new BorderLayout() );
		targetPanel.add( "West", Box.createHorizontalStrut( 25 ) );
		targetPanel.add( "Center", targetField = new JTextField( deployTarget ) );
		targetPanel.add( "East", browseButton = new JButton( "Browse" ) );
		targetPanel.add( "South", archiveOptionsPanel );
		targetPanel.add( "North", templatePanel );
		add( "North", targetPanel );
		
		// Collection selection list
		collectionList = new JList();
		listScroller = new JScrollPane( collectionList );
		Dimension listDim = new Dimension( 200, 150 );
		listScroller.setMinimumSize( listDim );
		add( "Center", listScroller );
		
		// add profile panel
		JPanel addProfilePanel = new JPanel( new BorderLayout() );
		addProfilePanel.add( "North", Box.createVerticalStrut( 5 ) );
		addProfilePanel.add( "West", new JLabel( "Profile " ) );
		addProfilePanel.add( "Center", profileField = new JTextField() );
		addProfilePanel.add( "East", addButton = new JButton( "Add" ) );
		add( "South", addProfilePanel );
		
		// adjust actions
		profileField.setActionCommand( "add" );
		addButton.setActionCommand( "add" );
		browseButton.setActionCommand( "browse target" );
		
		profileField.addActionListener( this );
		browseButton.addActionListener( this );
		addButton.addActionListener( this );
		
		// register current collection
		registerProfile( this.profile, this.profileFile );
		
		setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ));
	}
	
	/**
	 * Collects templates named in the "Templates" program property, then those named in the
	 * license option of the same name. Names are separated by spaces or commas. Names whose
	 * description or file list cannot be found are skipped.
	 */
	Enumeration loadTemplates()
	{
		Vector list = new Vector();
		
		String templates = ProgramConfig.getProperty( "Templates" );
		StringTokenizer tk = new StringTokenizer( templates, " ," );
		
		while( tk.hasMoreTokens())
		{
			RecordEntry entry = readTemplate( tk.nextToken(), false );
			if( entry != null )
				list.addElement( entry );
		}
		
		// attempt to load user-defined templates
		templates = (String)ProgramConfig.getLicense().getOption( "Templates" );
		if( templates != null ){
			tk = new StringTokenizer( templates, " ," );
			while( tk.hasMoreTokens())
			{
				RecordEntry entry = readTemplate( tk.nextToken(), true );
				if( entry != null )
					list.addElement( entry );
			}
		}
		return list.elements();
	}

	/**
	 * Program properties are tried first, so a template fully defined there is read from them
	 * alone. License options only apply to names that lack a description or file list in the
	 * properties.
	 */
	RecordEntry findTemplate( String name )
	{
		RecordEntry entry = readTemplate( name, false );
		// attempt to load user-defined templates
		if( entry == null )
			entry = readTemplate( name, true );
		return entry;
	}

	/**
	 * Reads keys "template.<name>.desc", ".files", ".type", ".archive" and ".deplpath"; for
	 * template "basic" the first is "template.basic.desc". With userSettings, each license option
	 * takes precedence over the program property of the same key.
	 */
	RecordEntry readTemplate( String template, boolean userSettings )
	{
		String prefix = "template" + "." + template + ".";
		String archive = null;
		String author = null;
		String summary = null;
		String type = null;
		String deployPath = null;
		
		if( userSettings ){
			CollectionSettings license = ProgramConfig.getLicense();
			author = (String)license.getOption( prefix + "desc" );
			summary = (String)license.getOption( prefix + "files" );
			type = (String)license.getOption( prefix + "type" );
			archive = (String)license.getOption( prefix + "archive" );
			deployPath = (String)license.getOption( prefix + "deplpath");
		}
		
		// A description and a file list are required from one source or the other; without either
		// the template is dropped with null.
		if( author == null )
		{
			author = ProgramConfig.getProperty( prefix + "desc" );
			if( author == null )
				return null;
		}
		
		if( summary == null )
		{
			summary = ProgramConfig.getProperty( prefix + "files" );
			if( summary == null )
				return null;
		}
		
		// Type, archive and deployment path are optional and may stay null.
		if( type == null )
			type = ProgramConfig.getProperty( prefix + "type" );
		if( archive == null )
			archive = ProgramConfig.getProperty( prefix + "archive" );
		if( deployPath == null )
			deployPath = ProgramConfig.getProperty( prefix + "deplpath");
		
		return new RecordEntry( this, template, author, type, summary, archive, deployPath );
	}
	
	/**
	 * Process action events.
	 */
	public void actionPerformed( ActionEvent e )
	{
		String command = e.getActionCommand();
		
		// add profile as collection
		if( command.equals( "add" ))
		{
			// The field is cleared only on success, so a mistyped path remains for correction.
			if( addProfile( profileField.getText() ))
				profileField.setText( "" );
		}
		else if( command.equals( "browse target" ))
		{
			// prepare dialog, starting from current text of target field
			FileDialog browseDialog = new FileDialog( parentFrame, "Select target directory", FileDialog.LOAD );
			
			// The dialog is seeded only from a non-empty field; a target that does not exist yet
			// opens at its parent.
			if( targetField.getText().length() > 0 ) {
				File targetDir = new File( targetField.getText() );
				if( targetDir.exists() ) {
					browseDialog.setDirectory( targetField.getText());
				}
				else
					browseDialog.setDirectory( targetDir.getParent() );
				// file name does not matter for directory chooser
				browseDialog.setFile( "Directory" );
			}
			// show dialog and get return values
			browseDialog.show();
			// FileDialog is modal, so show() returns after it closes. A cancelled dialog yields
			// nulls and leaves the field unchanged.
			if( browseDialog.getDirectory() == null || browseDialog.getFile() == null )
				return;
			// if file was selected, set targetField to file's path
			File targetDir = new File( browseDialog.getDirectory(), browseDialog.getFile() );
			String dirName;
			if( targetDir.exists() && targetDir.isDirectory() )
				dirName = targetDir.toString();
			else
				dirName = targetDir.getParent();
			if( !dirName.endsWith( File.separator ))
				dirName = dirName + File.separator;
			// Accepting the "Directory" placeholder keeps just the directory, e.g. "/a/". Typing a
			// name that does not exist, such as "new", makes it a subdirectory: "/a/new".
			if( !browseDialog.getFile().equals( "Directory" ) && !( targetDir.exists() && targetDir.isDirectory() ))
				dirName = dirName + browseDialog.getFile();
			
			targetField.setText( dirName );
		}
	}
	
	/**
	 * Add index profile given its path.
	 * @param fileName file name of index profile
	 * @return result of adding
	 */
	boolean addProfile( String fileName )
	{
		// A missing or unreadable file, including an empty name, surfaces as an IOException and
		// the error dialog.
		File profile = new File( fileName );
		
		try
		{
			IndexProfile idxProfile = new IndexProfile();
			FileInputStream in = new FileInputStream( profile );
			try
			{
				idxProfile.load( in );
			}
			finally
			{
				in.close();
			}
			registerProfile( idxProfile, profile );
			return true;
		}
		catch( IOException e )
		{
			JOptionPane.showMessageDialog( parentFrame, "Failed to add collecion from profile " + fileName,
				"Error", JOptionPane.ERROR_MESSAGE );
		}
		return false;
	}

	/**
	 * Register new profile. Profile is added to the list of currently deployed profiles
	 * @param profile index profile to register
	 * @param profileFile file where profile was read from
	 */
	void registerProfile( IndexProfile profile, File profileFile )
	{
		// A null description is listed as "No description". Nothing prevents registering the same
		// file twice; each call adds another collection.
		String description = profile.getDescription();
		if( description == null)
			description = "No description";
		
		descriptions.addElement( description );
		profiles.addElement( profile );
		profileFiles.addElement( profileFile );
		
		// The list is redrawn from descriptions, so rows follow registration order.
		collectionList.setListData( descriptions );
		
		listScroller.revalidate();
		collectionList.repaint();
	}
	
	/**
	 * Deploy collection. Applet files are copied to target location and
	 * one or more sets of index files directories are created and filled with index files.
	 */
	protected boolean deploy()
	{
		String targetPath = targetField.getText();
		File targetDir = new File( targetPath );
		// target path can not be empty, make sure it exists
		if( targetPath.length() == 0 || !(targetDir.exists() || targetDir.mkdirs())){
			JOptionPane.showMessageDialog( parentFrame, "Failed to create directory " + targetDir, "Error",
				JOptionPane.ERROR_MESSAGE );
			return false;
		}
		
		// selectedTemplate must be set here, before writeIndexPages and extractArchives read it.
		selectedTemplate = findTemplate( (String)templatesByName.get( (String)templateCombo.getSelectedItem() ));
		
		// deploy
		profile.setDeploymentPath( targetPath );
		boolean archivesOnly = false;
		if( archiveOnlyBox.isSelected() ){
			profile.setDeployArchivesOnly( true );
			archivesOnly = true;
		}else
			profile.setDeployArchivesOnly( false );
		
		profile.setDeployTemplate( (String)templateCombo.getSelectedItem() );
		
		// write index pages and get top-level start page
		// this will create HTML and PRM files including
		// all deployed collections declared in collectionList
		String topPageUrl = writeIndexPages();
		
		// extract applet archives
		extractArchives( targetDir, archivesOnly );
		
		// copy index files for current profile
		boolean result = copyIndexFiles( IndexProfile.resolveFile( profileFile, profile.getOutputDir() ),
			new File( targetDir, "data" ));
		
		// Only the copy of the current profile's index files decides the return value. A failed
		// page write just withholds the success message, and archive errors are reported by their
		// own dialog.
		if( result && topPageUrl != null )
			JOptionPane.showMessageDialog( parentFrame,
				"QuestAgent applet and index files have been successfully deployed.\n" +
					"Point your web browser to " + topPageUrl + "\n" +
					"Applet settings can be found in file qagent.prm",
				"Information", JOptionPane.INFORMATION_MESSAGE );
		
		return result;
	}
	
	// write HTML and PRM files
	private String writeIndexPages()
	{
		// Builds applet param tags, matching name=value lines and a collection select list for
		// every registered profile, then fills the template's files with them. Returns the path of
		// the template's first file, or null after a write error.
		String targetPath = targetField.getText();
		File targetDir = new File( targetPath );
		File file = null;
		
		StringBuffer params = new StringBuffer(), jsParams = new StringBuffer(), options =
			new StringBuffer();
		StringBuffer htmlSelect = new StringBuffer();
		// make HTML preamble for collection combo-box
		htmlSelect.append( "    <tr>\n" );
		htmlSelect
			.append( "      <td valign=\"top\"><b>Search In</b><font size=\"-1\"><br>\n" );
		htmlSelect
			.append( "        Select content domain for your search.</font></td>\n" );
		htmlSelect.append( "      <td valign=\"top\">\n" );
		htmlSelect.append( "        <select name=\"collection\">\n" );
		// loop through all profiles and write HTML segment with collection
		// descriptions
		
		try
		{
			int index = 0;
			Enumeration e = profiles.elements();
			
			while( e.hasMoreElements())
			{
				IndexProfile iprof = (IndexProfile)e.nextElement();
				String descr = iprof.getDescription();
				String docroot = iprof.getDocumentRoot();
				String outfile = iprof.getOutputFileName();
				
				// check for home page driven deployment and
				// do the necessary adjustments
				boolean useHomePages = iprof.isHomePageRoot();
				String prefix = null;
				if( useHomePages )
					prefix = iprof.getHomePagePrefix();
				
				String dataDir;
				if( ++index > 1 )
					dataDir = "data" + index;
				else
					dataDir = "data";
				
				params
					.append( "<param name=\"IndexFile" + index + "\" " );
				jsParams.append( "IndexFile" + index + "=" );
				
				params.append( "value=\"" + dataDir + "/" );
				jsParams.append( dataDir + "/" );
				
				// index file name
				params.append( outfile );
				jsParams.append( outfile );
				
				params.append( "\">\n" );
				jsParams.append( "\n" );
				
				// emit collection descriptions
				params.append( "<param name=\"IndexDescription" + index + "\" " );
				jsParams.append( "IndexDescription" + index );
				
				params.append( "value=\"" );
				jsParams.append( "=" );
				
				params.append( descr );
				jsParams.append( descr );
				
				params.append( "\">\n" );
				jsParams.append( "\n" );
				
				// emit collection prefixes
				// if homeprefix is set use it else make one
				params.append( "<param name=\"Prefix" + index + "\" value=\"" );
				jsParams.append( "Prefix" + index + "=" );
				// A home page prefix wins; otherwise the prefix is the document root relative to
				// the target directory.
				if( prefix == null )
					prefix = IndexProfile.relativePath( targetPath, docroot );
				
				params.append( prefix );
				jsParams.append( prefix );
				params.append( "\">\n" );
				jsParams.append( "\n" );
				
				// copy pre-existing index files to this collection
				if( index > 1 )
				{
					// Collection 1 is copied by deploy() into "data", so only later ones are
					// copied here. index - 1 turns the 1-based number into the vector position.
					File profileFile = (File)profileFiles.elementAt( index - 1 );
					File indexSource = IndexProfile.resolveFile( profileFile, iprof.getOutputDir() );
					File indexDir = new File( targetDir, "data" + index );
					copyIndexFiles( indexSource, indexDir );
				}
				options.append( "<option>" + descr );
				htmlSelect.append( "          <option value=" + index + " %rt.collection"
					+ index + ".selected%>" + descr + "\n" );
			}
			htmlSelect.append( "        </select>\n" );
			htmlSelect.append( "      </td>\n" );
			htmlSelect.append( "    </tr>\n" );
			
			// now create HTML segment if more than one collection or not
			Hashtable macros = new Hashtable();
			// set parameters
			macros.put( "$PARAMS$", params.toString() );
			macros.put( "$PARAMS_EXT$", jsParams.toString() );
			// set html and javascript selection lists if more than 1 collection
			// is defined, else comment them out
			if( index > 1 )
			{
				macros.put( "$COLL_FLAG$", "var multi = true;" );
				macros.put( "$JS_SELECT$", "<select name=coll>" + options.toString() + "</select>" );
				macros.put( "$HTML_FORM_SELECT$", htmlSelect.toString() );
			}
			else
			{
				macros.put( "$COLL_FLAG$", "var multi = false;" );
				macros.put( "$JS_SELECT$", "" );
				// A single collection keeps the select markup but wraps it in an HTML comment, so
				// the browser does not show it.
				macros.put( "$HTML_FORM_SELECT$", "<!--" + htmlSelect.toString() + " -->" );
			}

			// attempt to replace macros in template pages.
			// templates are read from program resources
			String topFile = null;
			StringTokenizer tokenizer = new StringTokenizer( selectedTemplate.summary, ", " );
			while( tokenizer.hasMoreTokens()){
				
				String summary = tokenizer.nextToken();
				if( topFile == null )
					topFile = summary;
				file = new File( targetDir, summary.replace( '/', File.separatorChar ));
				File dir = new File( file.getParent());
				if( !dir.exists())
					dir.mkdirs();
				
				PrintStream ps = new PrintStream( new FileOutputStream( file ));
				
				BufferedReader reader = new BufferedReader( new InputStreamReader(
					ProgramConfig.openResource( "/" + "templates" + "/" + summary )));
				String line;
				while(( line = reader.readLine()) != null )
				{
					// Only a line that is exactly a macro name, with no leading or trailing
					// spaces, is replaced. A name missing from macros prints as "null".
					if( line.startsWith( "$" ) && line.endsWith( "$" ))
						ps.println( (String)macros.get( line ));
					else
						ps.println( line );
				}
				ps.close();
				reader.close();
			}
			return new File( targetDir, topFile ).toString();
		}
		catch( IOException e )
		{
			// file names the last output file attempted, or is null if the failure came earlier.
			JOptionPane.showMessageDialog( parentFrame, "Error writing file " + file, "Error",
				JOptionPane.ERROR_MESSAGE );
		}
		return null;
	}
	
	// extract applet archives (CAB and ZIP) from program resources
	private void extractArchives( File targetDir, boolean archivesOnly )
	{
		// The archive base name comes from the template, defaulting to "qagent"; the files are
		// <base>.cab and <base>.zip.
		String prefix = selectedTemplate.author;
		if( prefix == null )
			prefix = "qagent";

		try
		{
			InputStream inStream;
			OutputStream outStream;
			
			// CAB file name from template archive prefix
			String fileName = prefix + ".cab";
			
			// Each archive is copied only when present among the program resources.
			inStream = ProgramConfig.openResource( "/" + fileName );
			if( inStream != null )
			{
				outStream = new FileOutputStream( new File( targetDir, fileName ));
				copyStream( inStream, outStream );
				inStream.close();
				outStream.close();
			}
			
			// ZIP file name from template archive prefix
			// copy into target directory
			fileName = prefix + ".zip";
			File fileTemp = new File( targetDir, fileName );
			inStream = ProgramConfig.openResource( "/" + fileName );
			if( inStream != null )
			{
				outStream = new FileOutputStream( fileTemp );
				copyStream( inStream, outStream );
				inStream.close();
				outStream.close();
			}
			
			// if only archives are wanted, we're done
			if( archivesOnly )
				return;
			
			// write out each entry of the archive
			// read entry sizes first, since stream entries may not report their size
			Hashtable entrySizes = new Hashtable();
			Hashtable subdirs = new Hashtable();
			
			// When no zip resource was copied and no file exists at that path, this throws and the
			// error dialog is shown.
			ZipFile zipFile = new ZipFile( fileTemp );
			Enumeration list = zipFile.entries();
			while( list.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry)list.nextElement();
				// Sizes are cast to int, so entries are assumed to be smaller than 2 GB.
				entrySizes.put( entry.getName(), new Integer((int)entry.getSize()));
			}
			zipFile.close();
			
			// read entries from archive
			FileInputStream fin = new FileInputStream( fileTemp );
			BufferedInputStream bin = new BufferedInputStream( fin );
			ZipInputStream zin = new ZipInputStream( bin );
			ZipEntry ze = null;
			
			while(( ze = zin.getNextEntry()) != null )
			{
				// create sub-directory if missing
				if( ze.isDirectory())
				{
					// Directory entries create their directories; file entries are written
					// straight under the target with their stored names.
					File fileDir = new File( targetDir, ze.getName());
					if( !fileDir.exists())
						fileDir.mkdirs();
					continue;
				}
				
				int size = (int)ze.getSize();
				// -1 means unknown size.
				if( size == -1 )
					size = ((Integer)entrySizes.get( ze.getName())).intValue();
				
				byte[] b = new byte[size];
				int rb = 0;
				int chunk = 0;
				// read may return fewer bytes than asked, so reading repeats until the entry size
				// is reached or the entry ends.
				while( size - rb > 0 )
				{
					chunk = zin.read( b, rb, size - rb );
					if( chunk == -1 )
						break;
					rb += chunk;
				}
				// write entry to target directory
				FileOutputStream fos = new FileOutputStream( new File( targetDir, ze.getName()));
				fos.write( b );
				fos.close();
			}
			zin.close();
		}
		catch( IOException e )
		{
			JOptionPane.showMessageDialog( parentFrame, "Failed to deploy QuestAgent classes.\n "
				+ e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
		}
	}
	
	/**
	 *  Copy index files from source directory to specified target. Cleans
	 *  up old index files in target directory.
	 */
	protected static boolean copyIndexFiles( File srcDir, File trgDir )
	{
		// A missing or empty source directory fails with an error dialog before the target is
		// touched. Dialogs have no parent because the method is static.
		String[] fileList = srcDir.list();
		if( fileList == null || fileList.length == 0 )
		{
			JOptionPane.showMessageDialog( null,
				"Failed to deploy index files.\n Directory " + srcDir + " is empty.", "Error",
				JOptionPane.ERROR_MESSAGE );
			return false;
		}
		
		// make sure target dir exists
		if( !trgDir.exists())
			trgDir.mkdirs();
		
		// remove all old index files from target dir
		String[] oldList = trgDir.list();
		if( oldList != null )
		{
			for( int i = 0; i < oldList.length; i++ )
			{
				// Only regular files with these suffixes are deleted. Matching is by plain suffix
				// without a dot, so a file named "request" also goes; all other files stay.
				File ofile = new File( trgDir, oldList[i] );
				String oname = ofile.getName();
				// eliminate only index files themselves
				if( ofile.isFile() && (oname.endsWith( "fit" ) || oname.endsWith( "rds" ) || oname.endsWith( "que" )
					|| oname.endsWith( "quest" )))
					ofile.delete 	();
			}
		}
		
		File infile = null;
		
		// copy all files from source directory
		try
		{
			// Every source entry is copied over any file of the same name. A subdirectory in the
			// source cannot be opened as a file, so it ends the copy with an error; files copied
			// before it remain.
			for( int i = 0; i < fileList.length; i++ )
			{
				infile = new File( srcDir, fileList[i] );
				copyFile( infile, new File( trgDir, fileList[i] ));
			}
		}
		catch( IOException e )
		{
			JOptionPane.showMessageDialog( null, "Failed to copy file " + infile + "\n"
				+ "to directory " + trgDir, "Error", JOptionPane.ERROR_MESSAGE );
			return false;
		}
		return true;
	}
	
	static void copyFile( String source, String target ) throws IOException
	{
		copyFile( new File( source ), new File( target ));
	}
	
	/**
	 * copyStream closes both streams when it completes.
	 */
	static void copyFile( File source, File target ) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		in = new BufferedInputStream( new FileInputStream( source ));
		out = new BufferedOutputStream( new FileOutputStream( target ));
		copyStream( in, out );
	}
	
	/**
	 * Copies in 1024-byte chunks until end of input, then closes both streams, so callers must not
	 * use them afterwards.
	 */
	static void copyStream( InputStream in, OutputStream out )
		throws IOException
	{
		byte[] buf = new byte[1024];
		int len;
		
		while(( len = in.read( buf )) != -1 )
		{
			out.write( buf, 0, len );
		}
		in.close();
		out.close();
	}
}
