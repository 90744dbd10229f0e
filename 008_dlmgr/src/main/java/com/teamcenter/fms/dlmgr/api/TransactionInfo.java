/*
 * Keeps one upload or download task as a string property map mirrored into typed fields, and
 * converts it to and from a task file in XML form. Reading goes fromFile, then the parser, then
 * processRootElement, which builds the object with processElement, attaches the URL list from
 * bootstrapInfo and then calls checkForComplete to copy properties into the fields. Writing goes
 * toFile, then generateRootElement, then generateElement, which turns every property into a
 * property element. The setters update both the field and the property, so the map is what gets
 * saved. A static initializer resolves the shared default download directory once, when the class
 * loads.
 */
package com.teamcenter.fms.dlmgr.api;

import com.teamcenter.fms.dlmgr.FileUtils;
import com.teamcenter.fms.dlmgr.SafeResourceBundle;
import com.teamcenter.fms.dlmgr.transact.IFMSTransaction;
import com.teamcenter.fms.dlmgr.ui.DMUIProperties;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;
import com.teamcenter.fms.files.FileUtil;
import com.teamcenter.fms.files.FmsFilePermission;
import com.teamcenter.fms.ticket.URLUTF8Encoder;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

/**
 * One transaction as read from or written to a task file; the properties map is what gets saved,
 * and the fields are a cache of it that checkForComplete refreshes.
 */
public class TransactionInfo
{

    private static final Log DM_LOGGER = new Log( TransactionInfo.class );

    private static final String TAG_FILE              = "filePath";
    private static final String TAG_ORIGINAL_FILENAME = "originalFileName";
    private static final String TAG_FILE_SIZE         = "fileSize";
    private static final String TAG_TICKET            = "ticket";
    private static final String TAG_ENCRYPTED_TICKET  = "X-ticket";
    private static final String TAG_DATASET           = "datasetName";
    private static final String TAG_REFERENCE_NAME    = "referenceName";
    private static final String TAG_DESC              = "description";
    private static final String TAG_EXT               = "fileExtension";
    private static final String TAG_STATE             = "state";
    private static final String TAG_ERROR             = "errorText";
    private static final String TAG_ALTERNATE_ERROR   = "errorString";
    private static final String TAG_LAST_STATE_CHANGE = "lastStateChange";
    private static final String TAG_REQUEST_TIME      = "requestTime";
    private static final String TAG_NO_RETRIES        = "doNotRetry";

    /**
     * Shared counter behind makeAnErrorTransaction() when no task file exists yet, so each call
     * gets a new name: "1", then "2", and so on.
     */
    private static final AtomicInteger serialDefault        = new AtomicInteger( 0 );
    /**
     * Prefix for the ticket given to an error transaction that has none; makeAnErrorTransaction
     * appends the encoded task file name to it.
     */
    private static final String        DEFAULT_ERROR_TICKET = "0000000000000000000000000000000000000000000000000000000000000000v100zT000000000000000000000000000000002000%2f01%2f01+00%3a00%3a00VOID++++++++++++++++++++++++++++VOID++++++++++++++++++++++++++++VOID++++++++++++++++++++++++++++";

    /**
     * Every key and value here is written out by generateElement; Properties rejects null keys and
     * values, so a null passed to put throws NullPointerException.
     */
    private Properties   properties            = new Properties();

    private String       type                  = "unknown";
    private String       fileName              = null;
    private long         fileSize              = -1;

    private String       ticket                = null;
    private String       description           = null;
    private String       ext                   = null;
    private String       referenceName         = null;
    private int          state                 = IFMSTransaction.STATE_PREP;
    private long         lastStateChange       = 0;
    private long         requestTime           = 0;

    /**
     * Parsed from the bootstrapInfo element; generateRootElement returns null when it is missing
     * or empty, so no file can be written without it.
     */
    private FSCUrlList   urlList               = null;

    /**
     * Set only by setUrlList and by the error path in processRootElement; fromFile deletes the
     * file and returns null when this is false.
     */
    private boolean      valid                 = false;
    private boolean      complete              = false;
    /**
     * True when the URL list and the ticket are both present, or the state is cancelled; complete
     * also needs a file name.
     */
    private boolean      completeExceptFilename = false;

    /**
     * The task file this object was read from or last written to; toFile deletes it before writing
     * a new one.
     */
    private File         infoFile              = null;

    /**
     * Resolved once when the class loads and shared by all instances; null when the directory is
     * missing, not a directory or could not be created.
     */
    static String        downloadDir           = null;
    private static File  downloadDirFile       = null;

    static {
        downloadDir = DMUIProperties.getInstance().getDownloadDir();

        if( (downloadDir == null) || (downloadDir.length() == 0) ) {
            DM_LOGGER.error( "Missing or empty default download directory name!" );
        }
        else {
            DM_LOGGER.info( "Default download directory is " + downloadDir );
            downloadDirFile = new File( downloadDir );
            // An existing path that is not a directory disables the default, leaving both static
            // fields null.
            if( downloadDirFile.exists() ) {
                if( downloadDirFile.isDirectory() ) {
                    DM_LOGGER.info( "Default download directory exists." );
                }
                else {
                    DM_LOGGER.error( "Default download directory " + downloadDir + " is not a directory!" );
                    downloadDir = null;
                    downloadDirFile = null;
                }
            }
            else if( downloadDirFile.mkdirs() ) {
                FmsFilePermission.setDirUserOnly( downloadDir );
                DM_LOGGER.info( "Created default download directory." );
            }
            else {
                DM_LOGGER.error( "Could not create default download directory " + downloadDir + "!" );
                downloadDir = null;
                downloadDirFile = null;
            }
        }
    }

    /**
     * Re-reads filePath from the properties instead of using the field, resolves it against the
     * default download directory and writes the result back. For example, "parts/a.jt" with
     * downloadDir "/home/u/dl" becomes "/home/u/dl/parts/a.jt". An absolute path is normalised
     * through getAbsolutePath, and a null or empty path is left untouched.
     */
    public void supplyDefaultDownloadDir() {
        fileName = properties.getProperty( TAG_FILE );

        if( (fileName != null) && !("".equals( fileName )) ) {
            // A path that FileUtil rejects marks the task failed and never retryable, and clears
            // filePath to "" so no download target remains.
            if( !FileUtil.isValidPath( fileName ) ) {
                SafeResourceBundle rb = DownloadManagerUI.getInstance().getBundle();
                setErrorText( rb.getString( "DMUI.path.traversal.error" ) );
                setFileName( "" );
                setState( IFMSTransaction.STATE_FAILED );
                properties.put( TAG_NO_RETRIES, "true" );

                return;
            }

            File localFile = new File( fileName );

            // Relative paths are joined by plain string concatenation, so a null downloadDir ends
            // up as text in the path.
            if( !localFile.isAbsolute() ) {
                fileName = downloadDir + File.separator + fileName;
            }
            else {
                fileName = localFile.getAbsolutePath();
            }

            properties.put( TAG_FILE, fileName );
        }
    }

    /**
     * Clearing the reference after the delete keeps a later call from deleting the same file
     * again.
     */
    public void deleteTransFile() {
        if( infoFile != null ) {
            FileUtils.deleteFile( infoFile );
            infoFile = null;
        }
    }

    /**
     * Get the filename (and path) of the transaction file.
     * 
     * @return The filename (and path) of the transaction file (.plmt file).
     */
    public String toTransactionFile() {
        return toFile( ".plmt" );
    }

    /**
     * Get the filename (and path) of the transaction error file.
     * 
     * @return The filename (and path) of the transaction error file (.plmerr file).
     */
    public String toErrorTransactionFile() {
        return toFile( ".plmerr" );
    }

    /**
     * Writes this transaction as a UTF-8 XML file named from the ticket GUID and the given
     * extension in the task directory, then returns that name. The name is returned even when
     * nothing could be written, because write and close errors are only logged.
     */
    public String toFile( String extension ) {
        // Removes the previous task file first, so the transaction is not left on disk under two
        // names.
        deleteTransFile();

        String guid = getTicketGuid();

        // The GUID may be null (no ticket, or one that is too short); FileUtils.getNextFileName
        // receives it as it is.
        String transactionFileName = FileUtils.getNextFileName( DMAPI.getTaskDirFile(), guid, extension );
        infoFile = new File( transactionFileName );
        // Clears any file already at the chosen name; if generateRootElement then returns null, no
        // file is left at that path.
        FileUtils.deleteFile( infoFile );

        OutputStreamWriter writer = null;
        try {
            Document document = new Document();
            document.setDocType( new DocType( "plmdInfo", "plmdInfo.dtd" ) );
            Element element = generateRootElement( document );
            // A null root means the type is not upload or download, or there is no URL list; the
            // IOException routes this into the same warning as a write failure.
            if( element == null ) {
                throw new IOException( "No transaction data to write" );
            }
            document.setRootElement( element );

            // The encoding is given explicitly so the file does not depend on the platform default
            // charset.
            writer = new OutputStreamWriter( new FileOutputStream( infoFile ), "UTF-8" );
            writer.write( DMTaskParser.dumpToString( document ) );
        }
        catch( IOException ioe ) {
            DM_LOGGER.warn( "Could not write to transaction file " + infoFile + ": "
                    + ExceptionCauseFinder.describeThrowable( ioe ) );
        }
        finally {
            if( writer != null ) {
                try {
                    writer.close();
                }
                catch( IOException ioe ) {
                    DM_LOGGER.warn( "Could not close transaction file " + infoFile + ": "
                            + ExceptionCauseFinder.describeThrowable( ioe ) );
                }
            }
        }

        // infoFile now points to this path whether or not the write succeeded, so the next
        // deleteTransFile or toFile removes it.
        return transactionFileName;
    }

    /**
     * Returns the GUID part of the ticket. It is null when there is no ticket or the decoded
     * ticket is shorter than 218 characters. The version is checked on the URL-decoded ticket, but
     * the GUID is cut from the ticket as stored and then trimmed.
     */
    public String getTicketGuid() {
        final int TICKET_MIN_LENGTH = 218;

        final int TICKET_VER_OFFSET = 64;
        final int TICKET_VER_LENGTH = 4;

        final int TICKET_GUID_OFFSET = 70;
        final int TICKET_ENT_GUID_LENGTH = 36;
        final int TICKET_UA_GUID_LENGTH = 32;

        if( ticket == null ) {
            return null;
        }

        // Decoding comes first so that the length check and the version lookup work on the decoded
        // characters.
        String decodedTicket = URLUTF8Encoder.decode( ticket );

        if( decodedTicket.length() < TICKET_MIN_LENGTH ) {
            DM_LOGGER.warn( "Ticket is too short." );
            return null;
        }

        // The version is the four characters at positions 64 to 67 of the decoded ticket.
        String ticketVersion = decodedTicket.substring( TICKET_VER_OFFSET, TICKET_VER_OFFSET + TICKET_VER_LENGTH );

        // Version M050 uses a 36-character GUID (characters 70 to 105); every other version uses
        // 32 (characters 70 to 101).
        if( "M050".equals( ticketVersion ) ) {
            return ticket.substring( TICKET_GUID_OFFSET, TICKET_GUID_OFFSET + TICKET_ENT_GUID_LENGTH ).trim();
        }
        else {
            return ticket.substring( TICKET_GUID_OFFSET, TICKET_GUID_OFFSET + TICKET_UA_GUID_LENGTH ).trim();
        }
    }

    /**
     * Cuts the 32-character user field from the decoded ticket and trims it; where the field
     * starts depends on the version code at positions 64 to 67.
     */
    public String getTicketUser() {
        final int TICKET_MIN_LENGTH = 218;

        final int TICKET_VER_OFFSET = 64;
        final int TICKET_VER_LENGTH = 4;

        final int TICKET_USER_OFFSET_v100 = 153;
        final int TICKET_USER_OFFSET_F100 = 154;
        final int TICKET_USER_OFFSET_M050 = 162;
        final int TICKET_USER_LENGTH = 32;

        if( ticket == null ) {
            return null;
        }

        String decodedTicket = URLUTF8Encoder.decode( ticket );

        if( decodedTicket.length() < TICKET_MIN_LENGTH ) {
            DM_LOGGER.warn( "Ticket is too short." );
            return null;
        }

        String ticketVersion = decodedTicket.substring( TICKET_VER_OFFSET, TICKET_VER_OFFSET + TICKET_VER_LENGTH );

        // v100 and Z100 share start offset 153, F100 starts at 154 and M050 at 162; for example,
        // v100 reads characters 153 to 184.
        if( "v100".equals( ticketVersion ) || "Z100".equals( ticketVersion ) ) {
            return decodedTicket.substring( TICKET_USER_OFFSET_v100, TICKET_USER_OFFSET_v100 + TICKET_USER_LENGTH ).trim();
        }
        else if( "F100".equals( ticketVersion ) ) {
            return decodedTicket.substring( TICKET_USER_OFFSET_F100, TICKET_USER_OFFSET_F100 + TICKET_USER_LENGTH ).trim();
        }
        else if( "M050".equals( ticketVersion ) ) {
            return decodedTicket.substring( TICKET_USER_OFFSET_M050, TICKET_USER_OFFSET_M050 + TICKET_USER_LENGTH ).trim();
        }
        else {
            // An unknown version gives "" rather than null, so callers can tell an unknown version
            // from a missing or short ticket.
            return "";
        }
    }

    /**
     * Copies ticket, file name, extension, description and reference name from the properties into
     * the fields, then works out the two completeness flags. It must run after setUrlList, because
     * both flags depend on the URL list.
     */
    public void checkForComplete() {
        ticket = properties.getProperty( TAG_TICKET );
        String encryptedTicket = properties.getProperty( TAG_ENCRYPTED_TICKET );
        // An encrypted X-ticket property takes priority over a plain ticket property when both
        // exist.
        if( encryptedTicket != null ) {
            ticket = TicketEncryptor.decrypt( encryptedTicket );
        }

        fileName = properties.getProperty( TAG_FILE );
        if( fileName != null ) {
            supplyDefaultDownloadDir();
        }

        ext = properties.getProperty( TAG_EXT );
        description = properties.getProperty( TAG_DESC );
        referenceName = properties.getProperty( TAG_REFERENCE_NAME );

        // Both flags are recomputed on each call, so they can go from true back to false when data
        // is removed.
        completeExceptFilename = (urlList != null) && !urlList.isEmpty() && (ticket != null) && !(ticket.isEmpty());
        complete = completeExceptFilename && (fileName != null) && !(fileName.isEmpty());
        // A cancelled task counts as complete whatever is missing, so it is not held back waiting
        // for data.
        if( getState() == IFMSTransaction.STATE_CANCELLED ) {
            completeExceptFilename = true;
            complete = true;
        }
    }

    /**
     * Make an error transaction file to notify the end user that this file is a duplicate transaction.
     */
    public void makeAnErrorTransaction() {
        // Reuses the name of the file this transaction was read from; otherwise a name taken from
        // the shared counter is used.
        if( infoFile != null ) {
            makeAnErrorTransaction( infoFile );
        }
        else {
            // No transaction file yet; use a serial number as the task file name.
            makeAnErrorTransaction( new File( Integer.toString( serialDefault.addAndGet( 1 ) ) ) );
        }
    }

    /**
     * Marks the transaction failed and never retryable, filling in the error text, ticket and file
     * name where missing, then writes it out as a .plmt file. Text and ticket that are already
     * present are kept.
     */
    public void makeAnErrorTransaction( File taskFile ) {
        String errorText = getErrorText();
        // The duplicate-transaction message is used only when no other error text has been
        // recorded.
        if( (errorText == null) || "".equals( errorText ) ) {
            SafeResourceBundle rb = DownloadManagerUI.getInstance().getBundle();
            setErrorText( rb.getString( "DMUI.duplicate.transaction" ) );
        }

        if( (ticket == null) || "".equals( ticket ) ) {
            // Use a placeholder ticket that carries the task file name.
            ticket = DEFAULT_ERROR_TICKET + URLUTF8Encoder.encode( taskFile.getName() );
            // Written to the properties as well, because generateElement saves only the properties
            // and not the ticket field.
            properties.put( TAG_TICKET, ticket );
        }

        // FAILED is set before the file is written, so generateElement includes the error text in
        // the output.
        setState( IFMSTransaction.STATE_FAILED );

        // The task file's absolute path becomes the file name; for a relative serial name such as
        // "3", it resolves against the working directory.
        if( (fileName == null) || "".equals( fileName ) ) {
            setFileName( taskFile.getAbsolutePath() );
            properties.put( TAG_ORIGINAL_FILENAME, taskFile.getName() );
        }

        // Never retry this transaction.
        properties.put( TAG_NO_RETRIES, "true" );

        // Refreshes the fields and completeness flags from the properties just changed before the
        // file is written.
        checkForComplete();

        // Nothing is written unless a non-empty URL list is attached, because generateRootElement
        // returns null without one.
        toTransactionFile();
    }

    /**
     * Parses a task file and returns the transaction or null. Unparseable or invalid files are
     * deleted, so a bad file is never retried.
     */
    public static TransactionInfo fromFile( File transFile ) {
        DMTaskParser parser = new DMTaskParser();
        TransactionInfo transInfo = null;

        transInfo = parser.parseTransaction( transFile );

        // valid is false when no bootstrapInfo was attached or its URL list reported itself
        // invalid, unless processRootElement forced it true on the error path.
        if( (transInfo == null) || !(transInfo.isValid()) ) {
            DM_LOGGER.error( "File " + transFile.getName() + " did not parse!" );

            // The transaction file is malformed.
            FileUtils.deleteFile( transFile );

            return null;
        }
        else {
            // Remembering the source file lets a later toFile or deleteTransFile replace or remove
            // it.
            transInfo.infoFile = transFile;
            return transInfo;
        }
    }

    public boolean isCompleteExceptFilename() {
        return completeExceptFilename;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Check to see if retries are allowed on this transaction.
     * 
     * @return true (the default when no explicit tag is present in properties) if this transaction is to be retried, false otherwise.
     */
    public boolean isRetryable() {
        // Any value other than a case-insensitive "true" (per Boolean.parseBoolean) leaves the
        // task retryable.
        String retryProp = (String) properties.get( TAG_NO_RETRIES );

        if( retryProp != null ) {
            return !(Boolean.parseBoolean( retryProp ));
        }
        else {
            return true;
        }
    }

    public FSCUrlList getFscUrlList() {
        return urlList;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * fileName must not be null, because Properties.put rejects null values.
     */
    public void setFileName( String fileName ) {
        this.fileName = fileName;

        properties.put( TAG_FILE, fileName );

        // Only uploads keep originalFileName in step, set to the base name; for example,
        // "/tmp/x/a.jt" gives "a.jt".
        if( "upload".equals( type ) ) {
            File thisFile = new File( fileName );
            properties.put( TAG_ORIGINAL_FILENAME, thisFile.getName() );
        }
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize( long fileSize ) {
        // The property is written only when the size changes or the key is absent, so saving -1
        // still creates the key the first time.
        if( (this.fileSize != fileSize) || !(properties.containsKey( TAG_FILE_SIZE )) ) {
            properties.put( TAG_FILE_SIZE, Long.toString( fileSize ) );
        }

        this.fileSize = fileSize;
    }

    /**
     * Parsing path only: it sets the field but not the property, which the caller has already
     * stored; unparseable text gives -1.
     */
    private void setFileSize( String fileSizeText ) {
        try {
            this.fileSize = Long.parseLong( fileSizeText );
        }
        catch( NumberFormatException nfe ) {
            this.fileSize = -1;
        }
    }

    public String getTicket() {
        return ticket;
    }

    /**
     * ticket must not be null, because Properties.put rejects null values.
     */
    public void setTicket( String ticket ) {
        this.ticket = ticket;
        properties.put( TAG_TICKET, ticket );
    }

    /**
     * Only the first real type is kept; processElement sets the field directly and bypasses this
     * check.
     */
    public void setType( String type ) {
        // If we have already seen a type, don't override it.
        if( this.type.equals( "unknown" ) ) {
            this.type = type;
        }
    }

    public String getType() {
        return type;
    }

    public String getExtensions() {
        return ext;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public String getDescription() {
        return description;
    }

    public int getState() {
        return state;
    }

    /**
     * The property holds the decimal text of the state; for example, state 90 is stored as "90".
     */
    public void setState( int state ) {
        this.state = state;
        properties.put( TAG_STATE, "" + state );
    }

    public long getLastStateChange() {
        return lastStateChange;
    }

    public void setLastStateChange( long lastStateChange ) {
        this.lastStateChange = lastStateChange;
        properties.put( TAG_LAST_STATE_CHANGE, "" + lastStateChange );
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime( long requestTime ) {
        this.requestTime = requestTime;
        properties.put( TAG_REQUEST_TIME, "" + requestTime );
    }

    public String getProperty( String propertyName ) {
        return properties.getProperty( propertyName );
    }

    /**
     * Validity follows the URL list, and a null list makes the transaction invalid.
     */
    public void setUrlList( FSCUrlList urlList ) {
        this.urlList = urlList;

        if( urlList != null ) {
            this.valid = urlList.isValid();
        }
        else {
            this.valid = false;
        }

    }

    /**
     * Builds a transaction from a plmdInfo element by reading its children in document order. Only
     * the first uploadInfo or downloadInfo is used. A bootstrapInfo that appears before it is
     * ignored, so order matters. Without a bootstrapInfo the result keeps valid false and its
     * fields are never filled in from the properties.
     */
    protected static TransactionInfo processRootElement( Element elem, Element parent, String taskFileName ) {
        // There may be more than one uploadInfo or downloadInfo within the given element. We will ignore all but the first we find.

        TransactionInfo transInfo = null;
        String elemName = elem.getName();

        for( Object nestedElemObj : elem.getChildren() ) {
            Element nestedElem = (Element) nestedElemObj;
            String nestedName = nestedElem.getName();

            // Later info elements are logged and skipped, so a file with two tasks yields only the
            // first.
            if( "uploadInfo".equals( nestedName ) || "downloadInfo".equals( nestedName ) ) {
                if( transInfo == null ) {
                    transInfo = processElement( nestedElem, elem );
                }
                else {
                    DM_LOGGER.warn( "More than one <uploadInfo> or <downloadInfo> in the same transaction file <" + elemName
                            + ">!" );
                }
            }
            else if( "bootstrapInfo".equals( nestedName ) ) {
                if( transInfo == null ) {
                    DM_LOGGER.warn( "Transaction file has <bootstrapInfo> but no <uploadInfo> or <downloadInfo>!" );
                }
                else {
                    // Each bootstrapInfo replaces the previous URL list and recomputes validity;
                    // the last one read wins.
                    transInfo.setUrlList( FSCUrlList.processElement( nestedElem, elem, taskFileName ) );
                    if( transInfo.urlList != null ) {
                        String localError = transInfo.urlList.getLocalizedErrorText();
                        // A URL-list error turns the task into a failed, non-retryable one,
                        // keeping any existing error text or file name.
                        if( localError != null ) {
                            String currentErrorText = transInfo.getErrorText();
                            if( currentErrorText == null || "".equals( currentErrorText ) ) {
                                transInfo.setErrorText( localError );
                            }
                            String currentFileName = transInfo.getFileName();
                            if( currentFileName == null || "".equals( currentFileName ) ) {
                                transInfo.setFileName( taskFileName );
                            }
                            transInfo.setState( IFMSTransaction.STATE_FAILED );
                            transInfo.properties.put( TAG_NO_RETRIES, Boolean.toString( Boolean.TRUE ) );
                            // valid is forced true so that fromFile keeps the task and the failure
                            // can be shown to the user instead of deleting the file.
                            transInfo.valid = true;
                        }
                    }

                    // Runs after the URL list is attached so that the completeness flags can see
                    // it.
                    transInfo.checkForComplete();
                }
            }
            else {
                DM_LOGGER.warn( "Unexpected transaction element <" + nestedName + "> within <plmdInfo>!" );
            }
        }

        // Both cases are logged only; the caller decides what to do with a null or incomplete
        // result.
        if( transInfo == null ) {
            DM_LOGGER.warn( "Missing task element <uploadInfo> or <downloadInfo> in <" + elemName + ">!" );
        }
        else if( transInfo.getFscUrlList() == null ) {
            DM_LOGGER.warn( "Missing task element <bootstrapInfo> in <" + elemName + ">!" );
        }

        return transInfo;
    }

    /**
     * Reads the property children of an uploadInfo or downloadInfo element into a new transaction.
     * It decodes each value and handles special keys such as the ticket, paths and times. Missing
     * request times are then defaulted and the state is taken from the properties. The URL list is
     * attached later by the caller.
     */
    protected static TransactionInfo processElement( Element elem, Element parent ) {
        TransactionInfo transInfo = new TransactionInfo();
        String elemName = elem.getName();

        // The type comes from the element name; the parent argument is not read here.
        if( "uploadInfo".equals( elemName ) ) {
            transInfo.type = "upload";
        }
        else if( "downloadInfo".equals( elemName ) ) {
            transInfo.type = "download";
        }
        else {
            DM_LOGGER.error( "Unexpected transaction element <" + elemName + "> where <uploadInfo> or <downloadInfo> was expected!" );
            // Any other element name becomes the type, and generateElement later refuses to write
            // it.
            transInfo.type = elemName;
        }

        for( Object nestedElemObj : elem.getChildren() ) {
            Element nestedElem = (Element) nestedElemObj;
            String nestedName = nestedElem.getName();

            if( "property".equals( nestedName ) ) {
                // <property name="...name..." value="...value..." />
                String name = nestedElem.getAttributeValue( "name" );
                // Values are URL-decoded here and encoded again by generateElement, so the file
                // always holds the encoded form.
                String value = URLUTF8Encoder.decode( nestedElem.getAttributeValue( "value" ) );
                // The encrypted ticket is stored decrypted under the plain ticket key, and the
                // X-ticket key itself is not kept.
                if( TAG_ENCRYPTED_TICKET.equals( name ) ) {
                    // <property name="X-ticket" value="??????" />
                    transInfo.properties.put( TAG_TICKET, TicketEncryptor.decrypt( value ) );
                }
                else if( TAG_ORIGINAL_FILENAME.equals( name ) ) {
                    // <property name="originalFileName" value="JUNK" />
                    transInfo.properties.put( name, value );
                    // For downloads, originalFileName fills in filePath only while none has been
                    // read, so an explicit filePath seen first takes priority.
                    if( "download".equals( transInfo.type ) && !transInfo.properties.containsKey( TAG_FILE ) ) {
                        transInfo.properties.put( TAG_FILE, value );
                        transInfo.supplyDefaultDownloadDir();
                    }
                }
                else if( TAG_DATASET.equals( name ) ) {
                    transInfo.properties.put( name, value );
                    // datasetName becomes the description when no description has been read yet.
                    if( !transInfo.properties.containsKey( TAG_DESC ) ) {
                        transInfo.properties.put( TAG_DESC, value );
                        transInfo.supplyDefaultDownloadDir();
                    }
                }
                else if( TAG_FILE.equals( name ) ) {
                    // The path is resolved against the download directory as soon as it is read,
                    // so it is stored absolute.
                    transInfo.properties.put( name, value );
                    transInfo.supplyDefaultDownloadDir();
                }
                else if( TAG_FILE_SIZE.equals( name ) ) {
                    transInfo.properties.put( name, value );
                    // The file-size property is kept as read, while the field becomes -1 if the
                    // text is not a number.
                    transInfo.setFileSize( value );
                }
                else if( TAG_ALTERNATE_ERROR.equals( name ) ) {
                    // errorString is stored under errorText, so only the errorText key reaches the
                    // output.
                    name = TAG_ERROR;
                    transInfo.properties.put( name, value );
                }
                else if( TAG_LAST_STATE_CHANGE.equals( name ) ) {
                    // The raw text is stored first; setLastStateChange then overwrites it with the
                    // parsed number, or with the current time if the text does not parse.
                    transInfo.properties.put( name, value );
                    try {
                        long lastStateChange = Long.parseLong( value );
                        // If parse goes wrong, use current time.
                        transInfo.setLastStateChange( lastStateChange );
                    }
                    catch( NumberFormatException nfe ) {
                        long lastStateChange = System.currentTimeMillis();
                        transInfo.setLastStateChange( lastStateChange );
                    }
                }
                else if( TAG_REQUEST_TIME.equals( name ) ) {
                    transInfo.properties.put( name, value );
                    try {
                        long requestTime = Long.parseLong( value );
                        transInfo.setRequestTime( requestTime );
                    }
                    catch( NumberFormatException nfe ) {
                        long requestTime = System.currentTimeMillis();
                        transInfo.setRequestTime( requestTime );
                    }
                }
                else {
                    transInfo.properties.put( name, value );
                }
            }
            else {
                DM_LOGGER.error( "Unexpected transaction element <" + nestedName + "> within <" + elemName + ">!" );
            }
        }

        // The literal comparison matches because type was assigned the literal "upload" above;
        // here originalFileName is recomputed from the resolved filePath, replacing any value
        // read.
        if( transInfo.type == "upload" ) {
            // Derive the original file name from the filePath property.

            transInfo.properties.remove( TAG_ORIGINAL_FILENAME );
            String fileName = (String) transInfo.properties.get( TAG_FILE );
            if( (fileName != null) && !"".equals( fileName ) ) {
                File file = new File( fileName );
                String oFileName = file.getName();
                transInfo.properties.put( TAG_ORIGINAL_FILENAME, oFileName );
            }
        }

        // Defensive coding in case tool client does not set these.
        if( !(transInfo.properties.containsKey( TAG_REQUEST_TIME )) ) {
            // Both times get the same current-time text; an existing lastStateChange is
            // overwritten when requestTime is absent.
            String currentTime = "" + System.currentTimeMillis();
            transInfo.properties.put( TAG_REQUEST_TIME, currentTime );
            transInfo.properties.put( TAG_LAST_STATE_CHANGE, currentTime );
        }

        // The state is already FAILED only if path validation failed during parsing; re-setting it
        // overwrites any state property that was read.
        if( transInfo.state == IFMSTransaction.STATE_FAILED ) {
            transInfo.setState( IFMSTransaction.STATE_FAILED );
        }
        else if( transInfo.properties.containsKey( TAG_STATE ) ) {
            // Only the field is set; the property keeps the text that was read.
            try {
                transInfo.state = Integer.parseInt( transInfo.getProperty( TAG_STATE ) );
            }
            catch( NumberFormatException nfe ) {
                // A non-numeric state marks the task failed, and the bad text goes into the error
                // message.
                transInfo.state = IFMSTransaction.STATE_FAILED;
                transInfo.setErrorText( "Invalid numeric state: '" + transInfo.getProperty( TAG_STATE ) + "'" );
            }
        }

        return transInfo;
    }

    /**
     * Wraps the task element and the bootstrapInfo element in a plmdInfo root; returns null when
     * either cannot be produced.
     */
    protected Element generateRootElement( Document document ) {

        Element rootElem = new Element( "plmdInfo" );

        Element newElem = generateElement( document );
        if( newElem == null ) {
            return null;
        }
        rootElem.addContent( newElem );

        // An empty URL list counts the same as a missing one, so a task is never written without
        // bootstrap data.
        if( (urlList != null) && !urlList.isEmpty() ) {
            Element childElem = urlList.generateElement( document );
            rootElem.addContent( childElem );
        }
        else {
            DM_LOGGER.error( "No <bootstrapInfo> data available for transaction file!" );
            return null;
        }

        return rootElem;
    }

    /**
     * Generate a JDOM Element representing this object (writes a transaction file).
     * 
     * @param document
     *            The JDOM object to be used to generate this element. The element will not be added into the document, however.
     * 
     * @return JDOM Element created with this transaction's data.
     */
    protected Element generateElement( Document document ) {

        Element newElem;

        // Only upload and download can be written; any other type makes the caller abandon the
        // write.
        if( "upload".equals( type ) ) {
            newElem = new Element( "uploadInfo" );
        }
        else if( "download".equals( type ) ) {
            newElem = new Element( "downloadInfo" );
        }
        else {
            DM_LOGGER.error( "Cannot write invalid transaction type (" + type + ") to file." );
            return null;
        }

        // Properties follows no fixed order, so the order of property elements in the file can
        // change between writes.
        for( Map.Entry<Object, Object> entry : properties.entrySet() ) {
            // Only write the error text property when the state is 90 or 30.
            if( TAG_ERROR.equals( entry.getKey() ) && (state != IFMSTransaction.STATE_FAILED) && (state != IFMSTransaction.STATE_METAFAILED) ) {
                continue;
            }

            Element childElem = new Element( "property" );
            // The ticket is written only in encrypted, URL-encoded form under X-ticket, which
            // processElement reverses when reading.
            if( TAG_TICKET.equals( entry.getKey() ) ) {
                childElem.setAttribute( "name", TAG_ENCRYPTED_TICKET );
                childElem.setAttribute( "value", URLUTF8Encoder.encode( TicketEncryptor.encrypt( (String) entry.getValue() ) ) );
            }
            else {
                childElem.setAttribute( "name", (String) entry.getKey() );
                // Keys are written as they are and values URL-encoded; every key and value must be
                // a String, or the cast fails.
                childElem.setAttribute( "value", URLUTF8Encoder.encode( (String) entry.getValue() ) );
            }
            newElem.addContent( childElem );
        }

        return newElem;
    }

    /**
     * Get the text describing any error that occurred.
     * 
     * @return <code>null</code> if no error occurred, otherwise the text string describing the lastest error.
     */
    public String getErrorText() {
        return (String) properties.get( TAG_ERROR );
    }

    /**
     * Set the text describing an error that occurred.
     * 
     * @param failText
     *            <code>null</code> if no error occurred, otherwise the text string describing the error.
     */
    public void setErrorText( String failText ) {
        // A null removes the key instead of storing it, because Properties does not accept null
        // values.
        if( failText == null ) {
            properties.remove( TAG_ERROR );
        }
        else {
            properties.put( TAG_ERROR, failText );
        }
    }

    /**
     * Check whether this transaction was parsed into a usable task.
     * 
     * @return true if this is a valid task.
     */
    public boolean isValid() {
        return valid;
    }
}
