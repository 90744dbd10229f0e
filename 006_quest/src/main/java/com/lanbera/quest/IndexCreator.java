package com.lanbera.quest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Creates document indexes. IndexCreator reads its configuration
 * from an index profile that may be specified on a command line or in
 * construction arguments. Runs in a separate thread or from the command
 * line (see startIndexer() method).
 * <p>Sample usage (configuration is specified in a file named docs/index.properties):
 * <pre>
 * {@code IndexCreator indexer =
 *    new IndexCreator( new File("docs/index.properties") );
 * Thread indexerThread =
 *   new Thread( indexer );
 * indexerThread.start();
 * }
 * /// to stop it before it's done:
 * {@code
 * indexer.stop();
 * }
 * </pre>
 */

public class IndexCreator implements Runnable, MessageListener
{
  /**
   * Index writer that receives the indexed documents.
   */
  StorageEngine indexWriter;
  
 /**
  * Document root directories, separated by semicolons.
  */
  String pathPrefix;
  
  /** 
   * Directory path prefix, i.e. this is stripped off the 
   * filenames. Used to create link addresses for indexed documents.
   * For example, prefix [c:/] in path [c:/bin/doc.html]
   * is replaced with empty string.
   */
  String stripPrefix;
  
  /** 
   * <p>Directory path to add to index paths. 
   * For example, prefix [help/] will be added to
   * [stuff/doc.html] to produce [help/stuff/doc.html].</p>
   */
  String indexPaths;
  
  /**
   * Path separator in URLs used to access indexed documents. 
   */
  String urlSeparator = "/";
  
  /** Exclude these files */
  Vector excludedFiles = new Vector();

  /** Exclude files with these names */
  Vector excludedNames = new Vector();
   
  /** Total number of bytes to index */
  long totalBytes = 0L;
  
  /** Number of bytes already indexed */
  long bytesIndexed = 0L;

  /** Indexer starting time */
  long startTime;
  
  /** The most recent modification date */
  long latestModified = 0L;
  
  /** Number of files processed so far */
  long fileCount = 0L;
  
  /** Maximum number of fies to process (unless registered) */
  long fileLimit = QuestConfig.getLicense().getFileLimit();

  /** Will be set to true once initialize() has run */ 
  boolean initialized = false;
  
  /** Will be set to true to stop indexer */ 
  volatile boolean stopped = false;

  /** Index profile (settings) */
  IndexProfile profile;

  /** Index file */
  File indexFile;
  
  /** Content types */
  HandlerRegistry contentTypes;

  /** 
   * List of accepted types. Only files whose
   * content types are among accepted types are processed
   * (but directories are entered always)
   */
  Vector acceptedTypes = new Vector();

  /** Extension aliases */
  Hashtable aliasMap = new Hashtable();
  
 /**
  * Command line tool
  */ 
  public IndexCreator( String[] args )
  {
    // Both arguments are required, and the first must be "-c" in any letter case; anything else
    // only prints the usage line.
    if ( args.length != 2 || ! args[0].toLowerCase().equals("-c"))
    {
      System.out.println( "Usage: CreateIndex -c index.properties\n" );
    }
    else
    {
      try
      {
       // Registered before the first report so the banner and any errors reach System.out through
       // handleMessage().
       MessageBus.addListener( this );
                       report(new TypedValue( "QuestEngine Indexer " + 
        		"(Build:" + QuestConfig.getBuildNumber() + ")" ));

                       report(new TypedValue(
                     "Copyright 1997-1999, Example Corp. All rights reserved." ));
       
       if ( ! QuestConfig.getLicense().isRegistered() )
         report(new TypedValue( "UNREGISTERED" ));
       
       profile = new IndexProfile();
       indexFile = new File(args[1]);
       // The profile must be loaded before initialize(), which reads the document root, fields,
       // exclusions and mappings from it.
       FileInputStream fis = new FileInputStream( indexFile );
       try
       {
         profile.load( fis );
       }
       finally
       {
         fis.close();
       }
       initialize();
       // The command-line tool indexes on the calling thread; the constructor returns only when
       // the run is over.
       this.run();
      }
      catch( IOException ex )
      {
        report(new TypedValue(2048, ex));
      }
    }
  }
  
 /**
  * 
  * @param indexFile index profile file
  */
  public IndexCreator( File indexFile )
  {
    this.indexFile = indexFile;
    profile = new IndexProfile();

    try
    {
      // A load failure is only reported; initialize() still runs on whatever the profile holds.
      FileInputStream fis = new FileInputStream( indexFile );
      try
      {
        profile.load( fis );
      }
      finally
      {
        fis.close();
      }
    }
    catch( IOException ex )
    {
      report(new TypedValue(2048, ex));
    }

    initialize();
  }
  
 /**
  * Call this method before you call run(). 
  */
  protected void initialize()
  {
    contentTypes =  HandlerRegistry.fromProfile( profile );
    // A negative limit means no limit: the bound is set so high that fileCount never reaches it.
    if ( fileLimit < 0 ) fileLimit = Long.MAX_VALUE - 1;
    
    try
    {
      report(new TypedValue(0, "Initializing..." ));

      pathPrefix = profile.getDocumentRoot();

      // This throw lands in the catch below and is reported; initialized is still set to true
      // afterwards.
      if ( pathPrefix == null )
      {
        throw new IndexException( "Document root is not defined." );
      }

      int i;
      
      stripPrefix = profile.getRemovePath();

      // Only a prefix containing a backslash is resolved against the profile file and turned to
      // forward slashes; any other prefix is used as given.
      if ( stripPrefix != null && stripPrefix.indexOf('\\') != -1 )
      {
          // resolve ../
          stripPrefix = IndexProfile.resolveFile( indexFile, stripPrefix ).getAbsolutePath();
          stripPrefix = stripPrefix.replace( '\\', '/' );
      }

      // The two path and URL settings must be in place before any file is indexed; indexFile()
      // reads them for every document.
      indexPaths = profile.getAddPath();
      urlSeparator = profile.getPathSeparator();

      // Field definitions are numbered from 1, and the scan stops at the first missing number, so
      // a gap hides all later fields.
      for ( i=1; true; ++i )
      {
        DocumentType def = profile.getMimeType(i);
        
        if ( def == null ) break;
        
        if ( !def.isEnabled() )
          continue; // only index fields will be considered.
          
        String type = def.getMimeType();
        
        // Only indexed fields with a non-empty type name add an accepted type; a type named by
        // several fields is added more than once.
        if ( type != null && type.length() > 0 )
        {
          acceptedTypes.addElement(type);
        }
      }
       
       // The file is read before the inline list, and both append to the same vectors. Relative
       // entries resolve against pathPrefix, so it must be set first.
       String strExclude = profile.getFileExclusionList();
       if ( strExclude != null ) loadExclusionFile( strExclude );

       strExclude = profile.getExclusionList();
       if ( strExclude != null ) parseExclusions( strExclude );
         
       // Register extension aliases
       for( i=1; true; ++i )
       {
         // Mappings are numbered from 1 like fields. A missing target becomes "", which makes
         // replaceExtension() drop the extension: source "xml" with no target turns [a/b.xml] into
         // [a/b].
         NamedTriple map = profile.getExtMap( i );
         if ( map == null ) break;
         String ext = map.getFirst();
         String mappedExt = map.getSecond();
         if ( mappedExt == null ) mappedExt = "";
         if ( ext.length() != 0 )
          aliasMap.put(ext, mappedExt);
       }
      
       // Sums the sizes of all ';'-separated roots so updateProgress() can estimate the remaining
       // time.
       StringTokenizer tok = new StringTokenizer(pathPrefix, ";");

       totalBytes = 0L;
           
       while ( tok.hasMoreTokens() )
       {
         totalBytes += computeSize(IndexProfile.resolveFile( indexFile, tok.nextToken() ));
       }

      report(new TypedValue( 9, new Long(totalBytes) ));
      report(new TypedValue( 8, new Long(latestModified) ));
    }
    catch ( Exception ex )
    {
      report(new TypedValue(2048, ex));
    }
     
    // Set even when initialization failed; run() checks only this flag.
    initialized = true;
    stopped = false;
  }

  
 /**
  * Runs indexer until done. initialize() must have been called before.
  * When indexing completes without being stopped, the profile is saved
  * back to the index file. You may stop the indexer before it's done by
  * calling stop() method.
  */
  public void run()
  {
     // Calling run() before initialize() throws.
     if ( ! initialized ) throw new RuntimeException();
     
     try
     { 
       startTime = System.currentTimeMillis();
       
       report(new TypedValue( 1, "Indexing..." ));

       // getParent() is null when the profile name has no directory part.
       String parentDir = indexFile.getParent(); 

       if ( parentDir == null )
         // indexFile already points to the current directory
         parentDir = ".";
       
       indexWriter = new IndexEngine( profile, new File(parentDir) );

       // Also calls finishIndex() and reports any exception itself, including the one thrown by
       // stop().
       indexPath( pathPrefix );

       report(new TypedValue( 10, "Indexing finished..." ));

       long eT = System.currentTimeMillis();

       // For example, 2500 ms gives 2.5 seconds.
       double sec = (double) (eT-startTime)/1000.0;

       String stats = "Indexed" +
             " " + indexWriter.size() +
             " documents" +
             " (" +
             totalBytes/1024 +
             "KB) in " +
             sec +
             " seconds.";
       
       report(new TypedValue( stats ));

       // A stopped run still reports statistics but does not record the index time or rewrite the
       // profile.
       if
       ( 
         indexFile != null &&
         ! stopped 
       )
       {
         profile.setLastIndexed( System.currentTimeMillis() ); 
         saveProfile( indexFile );

       }

     }
     catch ( Exception ex )
     {
        report(new TypedValue(2048, ex));
     }
  }

 /**
  * 
  * Call this method to stop the indexer. 
  * 
  */
  public void stop()
  {
     // Checked only between directory entries in indexDirectory(); a root that is a single file is
     // not interrupted.
     stopped = true;
  }

 /**
  * Save profile to a file
  * @param profileFile output file
  * @return true if saved successfully
  */
  protected boolean saveProfile( File profileFile )
  {
     try
     {
       // Overwrites the file the profile was loaded from.
       FileOutputStream fos = new FileOutputStream( profileFile );
       try
       {
         profile.save( fos );
       }
       finally
       {
         fos.close();
       }
     }
     catch ( IOException ex )
     {
        report(new TypedValue(
          "Failed to save profile. " + ex.getMessage() ));
        return false;
     }
     
     return true;
  }

  
 /**
  * Message notification. Passes the message on to the logger. 
  * @param msg message object
  */
  public static void report( TypedValue msg )
  {
    MessageBus.dispatch(msg);
  }

 /**
  * A simple listener that does limited output to System.out
  * based on log level.
  */
  public void onMessage( TypedValue msg )
  {
    // Only levels 2, 3, 4 and 2048 are printed; every other level is silent.
    switch ( msg.getType() )
    {
      default:
      break;

      case 2:
       System.out.println( String.valueOf( msg.getValue() ) );
      break;


      case 2048:
        if ( msg.getValue() instanceof Exception )
          ((Exception)msg.getValue()).printStackTrace();
      break;

      case 3:

        System.out.println("In directory " + msg.getValue() );

      break;

      case 4:

        // Level 4 messages must carry a File, or this cast throws.
        File file = (File) msg.getValue();

        System.out.println("  " + file.getName() );

      break;
    }
  }
  
 /**
  * Load exclusion file: a list of file names, one per line.
  * Comment lines starting with # are ignored.
  * 
  * <p>Adds names (without directories) to excludedNames,
  * names with directories are added to excludedFiles.
  * 
  * @param fileName exclusion file spec (full path or relative to current directory)
  * @exception IOException on file read error.
  */

  protected void loadExclusionFile( String fileName ) throws IOException
  {
      report(new TypedValue( "Loading file exclusion list..." ) ); 

      File exFile = new File(fileName);

      // A missing exclusion file is logged at level 1024 rather than thrown, and initialization
      // goes on.
      if ( ! exFile.exists() || ! exFile.isFile() )
      {
        report(new TypedValue( 1024, "Can't open file " + 
	      exFile ) );
        return;
      }
      
      BufferedReader br = new BufferedReader( new FileReader( fileName ) );
      String name;
      try
      {

      // separator ? may be '\' or '/' depending on OS
      while ( ( name = br.readLine() ) != null )
      {
        name = name.trim();

        if ( name.length() <= 0 ) continue;

        if ( name.startsWith("#") ) continue;
        
        // A trailing separator is dropped so a directory entry such as [tmp/] matches the
        // directory itself.
        if ( name.endsWith( File.separator) )
        {
          name = name.substring( 0, name.length() - 1 );
        }

        if ( name.length() < 1 ) continue;
	
        // An entry with no separator matches that name in any directory. One starting with a
        // separator or a drive spec such as [C:\] is absolute. Any other entry is taken relative
        // to each root in pathPrefix.
        if ( name.indexOf(File.separator) == -1 )
          excludedNames.addElement( name );
          else
          if
          (
            name.startsWith( File.separator ) ||
            name.indexOf( ":\\" ) == 1
          )
            excludedFiles.addElement( new File( name ) );
          else
          {
            StringTokenizer roots = new StringTokenizer( pathPrefix, ";" );
            while ( roots.hasMoreTokens() )
              excludedFiles.addElement( new File( IndexProfile.resolveFile( indexFile, roots.nextToken() ), name ) );
          }
      }
      }
      finally
      {
        br.close();
      }
  }

 /**
  * Parse exclude list: a semicolon separated list of full and/or relative file names.
  * Excluded items are either added to excludedNames (if no separators found),
  * or to excludedFiles.
  */
  protected void parseExclusions( String strExclude )
  {
      // Unlike the exclusion file, tokens here are not trimmed, so a space beside ';' becomes part
      // of the name.
      if ( strExclude == null || strExclude.length() == 0 ) return;
      
      String name;
      StringTokenizer tok = new StringTokenizer(strExclude, ";");

      while( tok.hasMoreTokens() )
      {
        name = tok.nextToken();

        if ( name.endsWith(File.separator) )
        {
          name = name.substring( 0, name.length() - 1 );
        }

        if ( name.length() < 1 ) continue;
	
        if ( name.indexOf(File.separator) == -1 )
          excludedNames.addElement( name );
          else
          if
          ( 
            name.startsWith( File.separator ) ||
            name.indexOf( ":\\" ) == 1 
          )
            excludedFiles.addElement( new File( name ) );
          else
          {
            StringTokenizer roots = new StringTokenizer( pathPrefix, ";" );
            while ( roots.hasMoreTokens() )
              excludedFiles.addElement( new File( IndexProfile.resolveFile( indexFile, roots.nextToken() ), name ) );
          }
      }
  }


 /**
  * Indexes a file. Used internally.
  * @param file any File of FILE (not DIRECTORY) type.
  * @exception IndexException contains detailed error exception.
  * @exception IOException on I/O error.  
  */
  protected void indexFile( File file ) throws IOException, IndexException
  {
     // Files that are excluded or have an unaccepted type are skipped before the limit is checked.
     if ( ! isIndexable( file ) ) return;
     
     if ( fileCount >= fileLimit ) return;
   
     String absolutePath = file.getAbsolutePath();

    // Separators are converted before the prefix is stripped, so stripPrefix must use the URL
    // separator. On Windows, [C:\docs\a.html] becomes [C:/docs/a.html]; stripping [C:/docs] leaves
    // [/a.html].
    if ( urlSeparator != null && ! urlSeparator.equals(File.separator) )
    {
      absolutePath = replaceSubstring( absolutePath, File.separator, urlSeparator);
    }

    // The prefix comparison is case-sensitive.
    if ( stripPrefix != null && absolutePath.startsWith( stripPrefix ) )
      absolutePath = absolutePath.substring( stripPrefix.length() );

    // The leading slash is dropped so the link is relative; indexPaths is then prepended as given,
    // with no separator added: [help/] + [stuff/doc.html].
    if ( absolutePath.startsWith("/") )
      absolutePath = absolutePath.substring(1);

    // prepend "index paths"
    if (  indexPaths != null )
     absolutePath = indexPaths + absolutePath;
     
    // The alias is looked up by the link path's extension in its original case, while the content
    // type below uses the lower-cased file name.
    String alias = (String)aliasMap.get( getExtension( absolutePath ));
    
    if ( alias != null ) absolutePath = replaceExtension(absolutePath, alias);
    
    // The document gets the link path; the writer also receives the real absolute path to read the
    // content from.
    DefaultScoringClass doc = new DefaultScoringClass( absolutePath, null, file.length() );

    report(new TypedValue( 4, file ) );

    String ext = getExtension( file.getName().toLowerCase() );
    
    String type = contentTypes.getIdForExtension( ext );
    
    ResourceProcessor handler = contentTypes.newHandler( type );
    
    // A file without a handler is not counted towards fileCount or progress.
    if ( handler == null )
    {
      report(new TypedValue(1024, "No content handler for " + type));
      return;
    }
    
    handler.process( indexWriter.open( doc, type, file.getAbsolutePath() ));

    report(new TypedValue( 5, file ) );

    updateProgress( file );
  }

  
 /**
  * Recursively indexes a directory. 
  * @param dir any File of DIRECTORY (not FILE) type.
  * @exception IndexException contains detailed error exception.
  * @exception IOException on I/O error.  
  */
  protected void indexDirectory( File dir ) throws IOException, IndexException
  {
     if ( dir == null ) return;
     
     // An excluded directory is skipped together with its whole subtree.
     if ( ! isIndexable( dir ) ) return;
     
     if ( fileCount >= fileLimit ) return;
     
     String[] files = dir.list();

     // list() returns null when the directory cannot be read.
     if ( files == null ) return;

     if ( files.length > 0 )
      report( new TypedValue( 3, dir ));

     Vector dirList = new Vector();
     File file;

     // Files are indexed first, and subdirectories are entered only after every file in this
     // directory is done.
     for ( int i=0; i < files.length; ++i )
     {
       // The exception unwinds the whole recursion up to indexPath(String).
       if ( stopped ) throw new IndexException( "Indexing stopped." );
       file = new File ( dir, files[i] );
       
       if ( file.isDirectory() )
        dirList.addElement( file );
        else
        indexFile( file );
     }
   
     Enumeration enumeration = dirList.elements();

     while( enumeration.hasMoreElements() )
     {
      indexDirectory( (File) enumeration.nextElement() ); // recursive call
     }

  }

  
 /**
  * Indexes a file or a directory depending on its type. 
  * @param file any File ({@link java.io.File}).
  * @exception IndexException contains detailed error exception.
  * @exception IOException on I/O error.  
  */
  protected void indexPath( File file ) throws IOException, IndexException
  {
     if ( file == null ) return;

     // A path that is neither a directory nor a file is ignored.
     if ( file.isDirectory() ) indexDirectory( file );
     else if ( file.isFile() ) indexFile( file );
  }
  
 /**
  * Gets file extension from its name
  * @param fileName file name
  * @return extension (text after last dot) if any, empty string if name ends with a dot or has no extension.
  */
  protected String getExtension( String fileName )
  {
    // For example, [a.tar.gz] gives [gz], and [readme] and [a.] give "". On a full path, a dot in
    // a directory name with none in the file name yields text that contains a separator.
    int i = fileName.lastIndexOf( '.' );
    if ( i == -1 ) return "";
    return fileName.substring( i + 1 );
  }

  
 /**
  * Replaces file extension with a new extension, after removing
  * everything after the last dot.
  * @param fileName file name (with or without extension)
  * @param newExt new extension, dot not included (it is added automatically)
  * @return file name with new extension (or without it if [newExt] is null or zero length)
  */
  protected String replaceExtension( String fileName, String newExt )
  {
    // Examples: ([a/b.xml], [html]) gives [a/b.html], ([a/b.xml], "") gives [a/b], and ([readme],
    // [txt]) gives [readme.txt].
    if ( newExt == null ) newExt = "";

    int i = fileName.lastIndexOf( '.' );

    if ( i == -1 ) i = fileName.length();
    
    String output = fileName.substring(0, i );

    if ( newExt.length() > 0 )
     output += ("." + newExt);

    return output;
  }
  
 /** 
  * Returns true if given file can be indexed.
  */
  protected boolean isIndexable( File file )
  {
    // Directories skip the type test. A file's lower-cased extension must map to an accepted type,
    // and both exclusion tests ignore case.
    if ( file.isFile() )
    {
      // directories are always accepted
      
      String ext = getExtension( file.getName().toLowerCase() );
      String type = contentTypes.getIdForExtension( ext );
     
      if (  type == null || ! acceptedTypes.contains( type ) ) return false;
    }
    
    // exclusion list checks after content accept test
    
    String absPath = file.getAbsolutePath();

    Enumeration enumeration = excludedFiles.elements();
    
    while ( enumeration.hasMoreElements() )
    {
      if ( ((File)enumeration.nextElement()).getAbsolutePath().equalsIgnoreCase( absPath ) ) 
       return false;
    }
    
    absPath = file.getName();
    
    enumeration = excludedNames.elements();
    
    while ( enumeration.hasMoreElements() )
    {
      if ( absPath.equalsIgnoreCase( (String)enumeration.nextElement() ) ) return false;
    }
   
    return true;
  }
  

 /**
  * Recursively computes total size of all accepted
  * files in a directory.
  * @param f any File
  * @return size in bytes or 0 if f has no files.
  */
  protected long computeSize( File f )
  {
    if ( f == null ) return 0L;
    
    // Each child passes through isIndexable(), so the total covers only accepted, non-excluded
    // files; it is only an estimate for progress, since the file limit and handler checks are not
    // applied.
    if ( ! isIndexable( f ) ) return 0L;

    if ( f.isFile() ) return f.length();
    
    String[] files = f.list();
    
    if ( files == null ) return 0L;
    
    long t = 0L;

    for ( int i=0; i < files.length; ++i )
    {
      File child = new File ( f, files[i] );

      if ( f.isDirectory() ) t += computeSize( child ); // recursive call

      else if ( f.isFile() ) t += child.length();

      // track the most recent modification date
      if ( child.lastModified() > latestModified )
       latestModified = child.lastModified();
    }

    return t;
  }

  
 /**
  * Updates progress for statistics display. 
  */
  protected void updateProgress( File f )
  {
      bytesIndexed += f.length();

      long eT = System.currentTimeMillis();

      // Bytes are scaled by 1000 over elapsed milliseconds, which gives bytes per second: 500000
      // bytes in 2000 ms gives 250000.
      double bytesPerSec =
        bytesIndexed * 1000.0 / ( (double) (eT-startTime) );

      report(new TypedValue(6, new Long(Math.round( bytesPerSec ))));
      
      // now compute the estimated completion time, in seconds
      
      double eTA =
        (totalBytes-bytesIndexed) *
        1000.0 /
        bytesPerSec /
        1000.0;
       
      // The remaining time in seconds is remaining bytes divided by that rate: 1000000 bytes left
      // at 250000 per second gives 4.
      report(new TypedValue(7, new Long(Math.round(eTA))));
    
    ++fileCount;
    
    // indexFile() returns early once the limit is reached, so this warning is logged only once.
    if ( fileCount >= fileLimit )
    {
        report(new TypedValue( 1024, "Can't index more than " +
            fileLimit + " files with unregistered version. " +
            "Please, contact sales@vendor.example." ));
    }
    
  }
  
 /**
  * Indexes one or more paths separated by semicolons (;).
  * Each path is resolved relative to the index profile file.
  * @param paths path names
  */
  protected void indexPath( String paths )
  {
    // Each root is resolved against the profile file. A missing root is reported and skipped; the
    // remaining roots are still indexed and finishIndex() is called.
    StringTokenizer tok = new StringTokenizer( paths, ";" );
    
    try 
    {
      // finishIndex() runs only after every root is indexed; a stop or any other exception skips
      // it.
      while ( tok.hasMoreTokens() )
      {
        File topFile =
          new File(
            IndexProfile.resolveFile( indexFile, tok.nextToken() ).getAbsolutePath() 
            );

        if ( ! topFile.exists() )
        {
          report(new TypedValue(2048, "Not found " + topFile) );
          continue;
        }

        indexPath( topFile );
      }

      // all files added, now finish the index
    
      indexWriter.flush();
    }
    catch ( Exception ex )
    {
      report(new TypedValue(2048, ex));
    }
  }

  
 /**
  * Replaces all occurences of a substring in a string. 
  * @param src string to be processed
  * @param what string to be replaced.
  * @param withWhat string to insert.
  * @return modified string.
  */
  public static String replaceSubstring( String src, String what, String withWhat )
  {
     String saved = src;
     int i;

     // Each scan restarts at the beginning, so [what] must be non-empty and [withWhat] must not
     // contain it, or the loop never ends. Example: [a\b\c] with "\" and "/" gives [a/b/c].
     while( ( i = saved.indexOf(what) ) != -1 )
     {
       saved = saved.substring(0, i) +
         withWhat +
         saved.substring( i + what.length() );
     }
     return saved;
  }

  
 /**
  * Delete index files in specified directory.
  * File names ending with .quest, .que, .rds, .fit and .stp are considered as index files.
  * @param baseDir directory to process
  * @throws IOException on I/O error
  */
  protected static void deleteIndexFiles( File baseDir ) throws IOException
  {
    if ( baseDir == null ) return;

    // Only the top level is scanned, and the suffix test is case-sensitive.
    String[] files = baseDir.list();

    if ( files == null ) return;

    if ( files.length <= 0 ) return;

    for ( int i=0; i < files.length; ++i )
    {
      String name = files[i];

      if 
      ( 
        name.endsWith(".quest") ||
        name.endsWith(".que") ||
        name.endsWith(".rds") ||
        name.endsWith(".fit") ||
        name.endsWith(".stp") 
      )
      {
        File file = new File( baseDir, name );
        // A failed delete is logged and the remaining files are still tried.
        if ( ! file.delete() )
          MessageBus.dispatch(new TypedValue( 1024, "Failed to delete file " + file ));
      }
    }
  }
  
  /**
   * Command line entry point.
   */ 
   
  public static void startIndexer( String[] args )
  {
    // The constructor does all the work, including the full run.
    new  IndexCreator(args);
  }

}
