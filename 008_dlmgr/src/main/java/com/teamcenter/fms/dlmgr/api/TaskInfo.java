package com.teamcenter.fms.dlmgr.api;

import com.teamcenter.fms.dlmgr.FileUtils;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Holds the transactions of one task file (.plmd, or .plmui while it waits for file names). Each
 * <bootstrapInfo> element carries the FSC URL list of the <uploadInfo> and <downloadInfo>
 * elements before it.
 */
public class TaskInfo
{
    private static final Log DM_LOGGER = new Log(TaskInfo.class);

    private List<TransactionInfo> transactions = new ArrayList<TransactionInfo>();
    private String taskFileName = null;
    private File taskFile = null;
    private boolean writeFailed = false;

    private TaskInfo()
    {
    }

    /**
     * Parses a task file. Returns null when it cannot be read or parsed; the file is left alone.
     */
    public static TaskInfo fromFile( File taskFile ) {
        DMTaskParser parser = new DMTaskParser();
        TaskInfo taskInfo = parser.parseTask( taskFile );

        if( taskInfo == null ) {
            DM_LOGGER.error( "Task file " + taskFile.getName() + " did not parse!" );
            return null;
        }
        taskInfo.taskFile = taskFile;
        return taskInfo;
    }

    /**
     * Builds the transactions from the children of the root element. A URL list that failed
     * validation passes its localized error text on to the transactions that lack one.
     */
    protected static TaskInfo processElement( Element elem, Element parent, String taskFileName ) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.taskFileName = taskFileName;
        List<TransactionInfo> waiting = new ArrayList<TransactionInfo>();

        for( Object nestedElemObj : elem.getChildren() ) {
            Element nestedElem = (Element) nestedElemObj;
            String nestedName = nestedElem.getName();

            if( "uploadInfo".equals( nestedName ) || "downloadInfo".equals( nestedName ) ) {
                TransactionInfo transInfo = TransactionInfo.processElement( nestedElem, elem );
                waiting.add( transInfo );
                taskInfo.transactions.add( transInfo );
            }
            else if( "bootstrapInfo".equals( nestedName ) ) {
                if( waiting.isEmpty() ) {
                    DM_LOGGER.warn( "Task file has <bootstrapInfo> without <uploadInfo> or <downloadInfo> before it!" );
                    continue;
                }
                FSCUrlList urlList = FSCUrlList.processElement( nestedElem, elem, taskFileName );
                String localError = urlList.getLocalizedErrorText();
                for( TransactionInfo transInfo : waiting ) {
                    transInfo.setUrlList( urlList );
                    if( localError != null ) {
                        String currentErrorText = transInfo.getErrorText();
                        if( currentErrorText == null || "".equals( currentErrorText ) ) {
                            transInfo.setErrorText( localError );
                        }
                    }
                    transInfo.checkForComplete();
                }
                waiting.clear();
            }
            else {
                DM_LOGGER.warn( "Unexpected task element <" + nestedName + "> within <plmdInfo>!" );
            }
        }

        if( !waiting.isEmpty() ) {
            DM_LOGGER.warn( "Missing task element <bootstrapInfo> after the last transaction in " + taskFileName + "!" );
        }
        return taskInfo;
    }

    public List<TransactionInfo> getTransactions() {
        return transactions;
    }

    /**
     * @return true if the task holds transactions and each of them is valid
     */
    public boolean isValid() {
        if( transactions.isEmpty() ) {
            return false;
        }
        for( TransactionInfo transInfo : transactions ) {
            if( !transInfo.isValid() ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the task as a .plmui file in the task directory, where it waits for the user to
     * choose file names.
     *
     * @return the full path of the .plmui file
     */
    public String toBrowseFile() {
        String fileName = FileUtils.getNextFileName( DMAPI.getTaskDirFile(), rootName(), ".plmui" );
        writeTo( new File( fileName ) );
        return new File( fileName ).getAbsolutePath();
    }

    /**
     * Writes the task, with the file names now chosen, back as a .plmd file for the API to pick
     * up, then, once that succeeds, deletes the .plmui file it came from. The file gets its final name only once it is
     * complete.
     */
    public void toTaskFile() {
        File taskDir = DMAPI.getTaskDirFile();
        String root = rootName();
        File tempFile = new File( FileUtils.getNextFileName( taskDir, root, ".plmd.part" ) );
        writeTo( tempFile );
        if( writeFailed ) {
            return;
        }
        File finalFile = new File( FileUtils.getNextFileName( taskDir, root, ".plmd" ) );
        try {
            Files.move( tempFile.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING );
        }
        catch( IOException ioe ) {
            DM_LOGGER.warn( "Could not rename " + tempFile + " to " + finalFile + ": "
                    + ExceptionCauseFinder.describeThrowable( ioe ) );
            return;
        }
        if( taskFile != null && taskFile.getName().endsWith( ".plmui" ) ) {
            FileUtils.deleteFile( taskFile );
        }
    }

    private String rootName() {
        String name = taskFileName;
        if( name == null || name.length() == 0 ) {
            name = "task";
        }
        int dot = name.indexOf( '.' );
        return (dot > 0) ? name.substring( 0, dot ) : name;
    }

    /**
     * Writes <plmdInfo> with each transaction element, each followed by the <bootstrapInfo> of its
     * URL list when the next transaction has another list.
     */
    private void writeTo( File file ) {
        Document document = new Document();
        document.setDocType( new DocType( "plmdInfo", "plmdInfo.dtd" ) );
        Element rootElem = new Element( "plmdInfo" );
        boolean pending = false;
        for( int i = 0; i < transactions.size(); i++ ) {
            TransactionInfo transInfo = transactions.get( i );
            Element transElem = transInfo.generateElement( document );
            if( transElem != null ) {
                rootElem.addContent( transElem );
                pending = true;
            }
            FSCUrlList urlList = transInfo.getFscUrlList();
            boolean lastOfList = (i + 1 == transactions.size()) || (transactions.get( i + 1 ).getFscUrlList() != urlList);
            if( lastOfList && pending && urlList != null && !urlList.isEmpty() ) {
                rootElem.addContent( urlList.generateElement( document ) );
            }
            if( lastOfList ) {
                pending = false;
            }
        }
        document.setRootElement( rootElem );

        writeFailed = false;
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter( new FileOutputStream( file ), "UTF-8" );
            writer.write( DMTaskParser.dumpToString( document ) );
        }
        catch( IOException ioe ) {
            DM_LOGGER.warn( "Could not write task file " + file + ": " + ExceptionCauseFinder.describeThrowable( ioe ) );
            writeFailed = true;
        }
        finally {
            if( writer != null ) {
                try {
                    writer.close();
                }
                catch( IOException ioe ) {
                    DM_LOGGER.warn( "Could not close task file " + file + ": " + ExceptionCauseFinder.describeThrowable( ioe ) );
                    writeFailed = true;
                }
            }
        }
    }
}
