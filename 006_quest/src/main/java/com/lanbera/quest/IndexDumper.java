package com.lanbera.quest;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 *
 * Index content browser dumps index keywords to a set of html pages.
 * It can write one file per starting letter.
 */
 
public class IndexDumper
{
    /** Name of the database file. */
    String indexFilePath;
    
    /** Database of index keywords. */
    IndexFile database;
    
    /** Component that opens input streams. */
    StreamOpener storage;
    
    /** Document formatter. */
    ResultFormatter formatter;
    
    /** 
     * Template for writing index term. 
     * View template: rt.term, rt.term.upper.
     */
    Template termOpenTemplate;
    
    /**  
     * Template for writing result record.
     * View template: rt.*.
     */
    Template resourceTemplate;
    
    /** 
     * Template for writing index term. 
     * View template: rt.term, rt.term.upper.
     */
    Template termCloseTemplate;
    
    /** Location of templates. */
    static final String TEMPLATE_DIR = "/templates/indexdump/";
    
    /** Additional variables for templates. */
    Properties templateVars = new Properties();

    /** Index location. */
    String parentDir;

    /** Directory that rt.path leads to from outputDir (the extractor sets the document root). */
    String baseDir;
    
    /** Output directory; empty for the working folder. */
    String outputDir = "";
    
    /** File name prefix. */
    String filePrefix = "index_";
    
    /** 
     * File name extension, including the leading dot.
     */
    String fileExtension = ".htm";

    /** 
     * What to use as a section name to dump, usually named [body]. 
     */
    String sectionName = "body";

    /** First pass (collect data). */
    static final int PASS_TERMS = 1;

    /** Second pass (write pages). */
    static final int PASS_OUTPUT = 2;
        
    /** True to write one page per block, false to write all blocks to one page. */
    boolean filePerBlock = true;
    
    /** Include blocks whose first character is a letter. */
    boolean includeLetters = true;

    /** Include blocks whose first character is a digit. */
    boolean includeDigits = true;

    /** Include other letters. */
    boolean includeOther = false;

    /** Blocks collected in the first pass. */
    Vector blocks = new Vector();

    /** True if the current block is written. */
    boolean blockEnabled = true;
    
    /** Command line run indicator. */
    private boolean commandLine = false;
    
    /**
     * Creates an instance of index dumper. 
     * 
     * @param indexFilePath name of index file
     */
    public IndexDumper( String indexFilePath )
    {
        this.indexFilePath = indexFilePath;
        // getParent() is null when the path has no directory part; execute() recomputes the value.
        parentDir = ( new File ( indexFilePath ) ).getParent();
        // baseDir feeds only the rt.path template variable.
        baseDir = parentDir;
    }   

    /**
     * Loads templates. Sets termOpenTemplate, resourceTemplate, termCloseTemplate.
     *  
     */
    protected void loadTemplates() throws IOException
    {
        termOpenTemplate = loadTemplate( "term_open.tpl" );
        resourceTemplate = loadTemplate( "resource.tpl" );
        termCloseTemplate = loadTemplate( "term_close.tpl" );
    }

    /**
     * Loads template by file name.
     *  
     * @param templateName name of resource template to create
     */
    protected Template loadTemplate( String templateName )
        throws IOException
    {
        // Templates are read as resources under TEMPLATE_DIR.
        return Template.parse
        (
            readResource( TEMPLATE_DIR + templateName )
        );
    }
    
    /**
     * Reads a resource into a string.
     * 
     * @param resourceName name of resource to read
     * @return resource contents as a string
     */
    protected String readResource( String resourceName )
        throws IOException
    {
        StringBuffer result = new StringBuffer();

        // A missing resource raises IOException. Lines are rejoined with "\n", so line endings are
        // normalised and the text always ends with a newline.
        InputStream stream = QuestConfig.getResourceStream( resourceName );

        if ( stream != null )
        {
            try
            {
            BufferedReader reader = 
                new BufferedReader( new InputStreamReader( stream ) );

            String s;       

            while ((s = reader.readLine()) != null)
            {
                result.append(s);
                result.append("\n");
            }
            return result.toString();
            }
            finally
            {
                stream.close();
            }
        }
        
        throw new IOException( "Can't find template: " + resourceName );
    }
    
    /**
     * Write index file contents to html files.
     */
    public void execute() throws IOException, IndexException
    {
        File f = new File( indexFilePath );   
        
        // The file is checked before it is opened so a missing index gives a readable message.
        if ( ! f.exists() )
            throw 
                new IndexException( "Index file " + indexFilePath + 
                    " does not exist." );

        parentDir = f.getParent();
        // Stored resources are located relative to the index file's directory.
        storage = new ResourceFileLocator( parentDir );
                
        DataInputStream dataInput = 
                new DataInputStream( new FileInputStream( f )); 

        database = new IndexFile();
        
        try
        {
            database.load( dataInput ); 
        }
        finally
        {
            dataInput.close();
        }
        
        // Any state other than 2 is rejected as not ready for use.
        if ( database.getVersion() != 2L )
        {
            throw new IndexException
            (
                "Invalid database file (not ready for use)."
            );
        } 
        
        formatter = new ResultFormatter( database, storage );

        loadTemplates();

        if ( outputDir.length() > 0 )
        {
            // rt.path is set only when an output directory is given.
            templateVars.put( 
                "rt.path", IndexProfile.relativePath( outputDir , baseDir ));
        }
        
        // Both passes read the same stored block in the same order. The output pass relies on the
        // counts gathered by the first pass and uses them up.
        processPass( PASS_TERMS );
        processPass( PASS_OUTPUT );
    }
    
    
    /**
     * Process one pass on index keywords. 
     * Uses database and section name. 
     * The first pass collects blocks of terms by first letter,
     * the second pass writes them out.
     *      
     * @param mode processing mode (PASS_TERMS, PASS_OUTPUT)
     * @throws IOException Thrown in the case of I/O exception when writing file
     */
    protected void processPass( int mode ) 
        throws IOException, IndexException 
    {
        PrintStream output = null;
        int blockNumber = -1;
        IndexBlock currentBlock = null;
        
        if ( mode == PASS_OUTPUT )
        {
            // With no terms, nothing is written, not even the combined page.
            if ( blocks.size() == 0 ) 
                // no indexes generated 
                return;
            // In combined mode, a single page named with "az" holds every block, and the
            // navigation links to in-page anchors.
            if ( ! filePerBlock )
            {
                File f = new File( new File(outputDir).getAbsoluteFile(), 
                        filePrefix + "az" + fileExtension );
                output = new PrintStream( new FileOutputStream( f ));
                writeNavigation( output, -1 );
            }
        }
        
        // The local variable shadows the field within this method.
        String sectionName = this.sectionName;
        
        FieldEntry entry = database.getField( sectionName );
        
        long currentDocument = 0; // document number
        
        entry.getOptions();
        
        StoredBlock b = new StoredBlock( database, storage, database.getFieldFileName( sectionName ));                           
        BlockReader r = new BlockReader( b );                                                   
        DataInputStream input = new DataInputStream( r );
                
        Term rec = TermStoreFactory.createTerm( entry.getOptions() ); 
        
        Vector v = new Vector(); // for occurrences in document
        
        try
        {
        while ( true )
        {
            try 
            {
                long pos    =  b.getSize() - r.getRemaining();
                // An EOFException from read() is the only normal end of the loop.
                rec.read( input ); // next term
            }
            catch ( EOFException e )
            {    
                break;
            }
            
            ++currentDocument;
            // The occurrence vector is reused and cleared for each term.
            v.setSize( 0 );
            
            for ( ;; )
            {
                // One byte is peeked: zero ends the occurrence list, and anything else is pushed
                // back and read as an occurrence, so an occurrence can never start with a zero
                // byte.
                input.mark( 1 );
                if ( input.read() == 0 ) // end of occurrence list
                {   
                    if  ( mode == PASS_TERMS )
                    {
                        String first = firstLetter( rec.toString() ); 
                        // Consecutive terms with the same first character share a block. A
                        // character that reappears after another starts a new block with the same
                        // label and page name.
                        if 
                        (   
                            currentBlock == null || 
                            ! currentBlock.label.equals( first )
                        )     
                        {
                            currentBlock = new IndexBlock( this, first, 
                                    buildFileName( filePrefix, first.charAt(0) ));
                            blocks.addElement( currentBlock );
                        }
                        else
                        {
                            // The block's first term is not counted here, so a block of three
                            // terms ends with hitCount 2.
                            ++currentBlock.hitCount; // same block
                        }
                    }
                    else if ( mode == PASS_OUTPUT )
                    {
                        if 
                        (   
                            currentBlock == null || 
                            currentBlock.hitCount == 0 
                        )
                        {
                            // A count of 0 means the current block is used up, so this term opens
                            // the next block. With counts 2 and 0, terms 1–3 fill block 0 and term
                            // 4 opens block 1.
                            ++blockNumber;
                            currentBlock = (IndexBlock) 
                                blocks.elementAt( blockNumber );                          
                            blockEnabled =  isBlockEnabled( currentBlock.label );
                            if ( filePerBlock )
                            {
                                // Each page is closed before the next opens; a disabled block gets
                                // no page and a null output, which writeNavigation() ignores.
                                if ( output != null ) output.close();
                                output = null;
                                if ( blockEnabled )
                                {
                                    File f = new File( new File(outputDir).getAbsoluteFile(), 
                                            currentBlock.pageName );
                                    output = 
                                        new PrintStream( new FileOutputStream( f ));
                                }
                                writeNavigation( output, blockNumber );
                            }
                            if ( blockEnabled )
                            {
                                output.println
                                (
                                    "<p><a name=\"block_" + currentBlock.label + "\">"
                                );
                                output.println
                                (
                                    "<font color=red size=+1><b>" + 
                                        currentBlock.label.toUpperCase() + "</b></font></p>"
                                );
                            }
                        }
                        else
                        {
                            // Decrementing consumes the count from the first pass, so every count
                            // is zero after this pass.
                            --currentBlock.hitCount;
                        }
                        // Terms in disabled blocks are still read, which keeps the stream in step;
                        // they are just not written.
                        if ( blockEnabled )
                        {
                            writeTerm
                            ( 
                                rec.toString(), 
                                v.elements(), 
                                output 
                            );
                        }
                    }
                    break;
                }
                // Moves back to the peeked byte so the posting's read() starts with it.
                input.reset();

                ScoredPosting hit = new ScoredPosting();
                hit.read( input );
                v.addElement( hit );
            }
        }

        }
        finally
        {
        input.close();
        if ( output != null ) output.close();
        }
    }
    
    /**
     * Writes index term to to the template.
     * 
     * @param searchTerm current index for searching
     * @param iterator iterator for scanning
     * @param output file for output
     */
    protected void writeTerm( String searchTerm, Enumeration iterator,
        PrintStream output )
        throws IOException, IndexException
    {
        // templateVars is shared, so rt.path and any other variables stay visible to every
        // template.
        templateVars.put( "rt.term", searchTerm );
        templateVars.put( "rt.term.upper", searchTerm.toUpperCase() );
        
        termOpenTemplate.write
        ( 
            output, 
            null,                               
            templateVars 
        );

        writeEntries( iterator, output );

        termCloseTemplate.write
        ( 
            output, 
            null,                               
            templateVars 
        );
    }   

    /**
     * Loads entries from search results and writes them 
     * to HTML files using templates.
     * 
     * @param iterator iterator for scanning index list
     * @param output file for output
     */
    protected void writeEntries( Enumeration iterator, PrintStream output )
        throws IOException, IndexException
    {
        Document entry;
        
        long occNo = 0;
        
        Enumeration enumeration = formatter.formatEntries( iterator );
        
        while ( enumeration.hasMoreElements() )
        {
            entry = (Document) enumeration.nextElement();

            // The template is prepared once, with the first entry; a term with no entries writes
            // only the open and close templates.
            if ( occNo == 0 )
            {
                resourceTemplate.prepare( entry );
            }
            
            resourceTemplate.write
            ( 
                output, 
                entry,                                 
                templateVars 
            );
            
            ++occNo;
        }
    }
    
    /*
     * Generates new file name.
     * 
     * @param prefix file name prefix
     * @param ch starting letter
     * @return new file name generated from prefix and letter
     */
    protected String buildFileName( String prefix, char ch )
    {
        String result = null;
        
        // Lower-case ASCII letters and digits go into the name directly; any other character is
        // written as its decimal code. With prefix [index_], [b] gives [index_b.htm] and [B] gives
        // [index_66.htm].
        if ( ch >= 'a' && ch <= 'z' || Character.isDigit( ch ) )
        {
            StringBuffer b = new StringBuffer( prefix );
            b.append( ch );
            result = b.toString();
        }
        else
        {
            result = prefix + (int) ch;
        }

        return( result + fileExtension );
    }
    
    /**
     * True if block is enabled for processing (i.e. specified for inclusion).
     *  
     * @param label first letter (label) of block
     * @return true if block is enabled for processing
     */
    protected boolean isBlockEnabled( String label )
    {
        char ch = label.charAt( 0 );
        
        // isLetter() also accepts upper-case and non-ASCII letters, so a letter block can still
        // have a numeric file name.
        if ( Character.isLetter(ch) )
        {
            return includeLetters;
        }
        if ( Character.isDigit( ch ) )
        {
            return includeDigits;
        }
        return includeOther;
    }
    
    /** 
     * Writes navigation bar, for multiple files as a set of hyperlinks,
     * one for each block, else as a hyperlinks to specific blocks.
     *
     * @param current index of current block or -1 for all blocks
     * @param output file for writing navigation bar
     */
    protected void writeNavigation
    (
        PrintStream output, 
        int current
    )
    {
        // A null output comes from a disabled block and writes nothing.
        if ( output == null ) return;
        
        output.println( "<p><center>" );
        
        for ( int i = 0; i < blocks.size(); ++i ) 
        {
            IndexBlock b = (IndexBlock) blocks.elementAt( i );
            // Only enabled blocks are listed. Separate pages are linked by page name, while the
            // combined page links to the "block_" anchors written in processPass().
            if ( isBlockEnabled( b.label ) )
            {
                if ( filePerBlock )
                {
                    if ( i != current )
                    {
                        output.print
                        (
                            "<a href=\"" + b.pageName + "\">"
                        );
                        output.print
                        (
                            b.label.toUpperCase()
                        );
                        output.print
                        (
                            "</a>"
                        );
                    }
                    else
                    {
                        output.print
                        (
                            "<b>"
                        );
                        output.print
                        (
                            b.label.toUpperCase()
                        );
                        output.print
                        (
                            "</b>"
                        );
                    }
                }
                else  
                {
                    output.print
                    (
                        "<a href=\"#block_" + b.label + "\">"
                    );
                    output.print
                    (
                        b.label.toUpperCase()
                    );
                    output.print
                    (
                        "</a>"
                    );
                }
                output.print( " " );        
            }
        }
        output.println( "</center></p>" );
    }

    /**
     * Controls block selection for all blocks (pages). 
     * Currently unused.
     * 
     * @param block current page to select 
     * @return true if presented page should be included for further analysis
     */
    protected boolean acceptBlock( IndexBlock block )
    {
        return true;
    }
    
    /**
     * Returns first letter (label) of current term. 
     * 
     * @param term a string
     * @return first letter of term
     */
    protected String firstLetter( String term )
    {
        // The term must be non-empty, or charAt(0) throws.
        return ("") + term.charAt(0);
    }

  /**
   * Command line entry point: dumps the index file given as the first argument.
   */
    public static void startDump( String[] arguments )
    {
        // With no argument, the method returns without output.
        if ( arguments.length < 1 )
        {
            return;
        }

        IndexDumper dumper = null;

        try
        {
            dumper = new IndexDumper( arguments[0] );
            dumper.commandLine = true;
            dumper.execute();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

    }
}
