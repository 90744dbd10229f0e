package com.teamcenter.fms.dlmgr.transact;

import com.teamcenter.fms.dlmgr.api.FSCUrlList;
import com.teamcenter.fms.dlmgr.api.TransactionInfo;
import com.teamcenter.fms.dlmgr.engine.TransactionList;
import com.teamcenter.fms.dlmgr.ui.DMUIProperties;
import com.teamcenter.fms.external.hook.ExternalHookUtil;
import com.teamcenter.fms.servercache.FSCConstants;
import com.teamcenter.fms.servercache.FSCException;
import com.teamcenter.fms.servercache.proxy.CommonsFSCWholeFileIOImpl;
import com.teamcenter.fms.ticket.URLUTF8Encoder;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The <code>UploadTransaction</code> class uses an FMS
 * upload utility class to perform a single file upload.  Factors that affect how the upload
 * operates are the upload FSC list obtained from the application server and the actual file
 * to be uploaded.
 * <p>
 * The capabilities of the transaction when invoked by <code>run()</code> depend on the
 * state of this transaction.  If the state is <code>METAPENDING</code>, <code>META</code>,
 * <code>METAFAILED</code>, <code>PAUSED</code>, <code>COMPLETE</code>, or <code>FAILED</code>,
 * then nothing is done.  If the state is <code>CANCELED</code> or <code>DELETING</code>, the
 * FMS transaction cache file thereof is erased.  Any other state that is not
 * <code>PENDING</code> or <code>ACTIVE</code> turns the transaction into an error transaction file.
 * </p>
 *
 * @see IFMSTransaction
 */
public class UploadTransaction implements IFMSTransaction
{
    private static final Log DM_LOGGER = new Log(UploadTransaction.class);
    private static final String POLICY = "DSM";
    /**
     * This is null when the local host lookup fails. The null is still passed to fileIO.init.
     */
    private static final String clientIP;
    static
    {
        String localIP = null;
        try
        {
            localIP = InetAddress.getLocalHost().getHostAddress();
        }
        catch(Exception ignore)
        {
            DM_LOGGER.warn("Could not determine local network information: " +
                       ExceptionCauseFinder.getStackTraceAsString(ignore));
        }
        clientIP = localIP;
    }

    private TransactionInfo    transInfo    = null;
    private FSCUrlList         fscUrls      = null;
    private String             ticket       = null;

    private String             localFileName = null;
    private String             shortFileName = null;

    private AtomicLong         progress      = new AtomicLong(0);
    private AtomicLong         lastRestart   = new AtomicLong(0);
    private AtomicLong         priorElapsed  = new AtomicLong(0);
    private long               fileSize      = -1;
    private long               elapsed       = 0;
    private AtomicInteger      state         = new AtomicInteger(STATE_PREP);
    private AtomicBoolean      pausePending  = new AtomicBoolean(false);
    private AtomicBoolean      userFlag      = new AtomicBoolean(false);

    /**
     * Initialize this FMS upload transaction from the provided <code>TransactionInfo</code>.
     * 
     * @param transInfo the transaction information object
     */
    @Override
    public void initialize(TransactionInfo transInfo)
    {
        this.transInfo = transInfo;

        localFileName = transInfo.getFileName();
        // With no file name, the short name is empty so log text and getFileName never see null.
        if(localFileName != null)
            shortFileName = new File(localFileName).getName();
        else
            shortFileName = "";

        fscUrls = transInfo.getFscUrlList();
        ticket = transInfo.getTicket();

        state.set(transInfo.getState());
        fileSize = transInfo.getFileSize();
        // A transaction restored as COMPLETE (70) reports full progress, since no upload runs to
        // set it.
        if(state.get() == STATE_COMPLETE)
            progress.set(fileSize);

        if(DM_LOGGER.isDebug())
            DM_LOGGER.debug("Upload transaction " + shortFileName + " initializing in " +
                            stateAsString(state.get()) + " state.");
    }

    /**
     * Run this upload transaction in the calling thread.
     */
    @Override
    public void run()
    {
        Thread myThread = Thread.currentThread();
        String threadName = myThread.getName();

        // The thread is renamed for the duration of the run so log lines identify the file, and
        // the previous name is put back afterwards.
        myThread.setName("UploadTransaction " + shortFileName);
        if(DM_LOGGER.isDebug())
            DM_LOGGER.debug("Running UploadTransaction " + shortFileName +
                            " on thread '" + threadName + "'.");

        // Every Throwable is caught, so the thread name is always restored and a crash leaves the
        // transaction FAILED instead of stuck in its last state.
        try
        {
            runInternal();
        }
        catch(Throwable t)
        {
            DM_LOGGER.error("UploadTransaction crash: " +
                            ExceptionCauseFinder.getStackTraceAsString(t));
            fail_generic(t);
        }

        myThread.setName(threadName);
        if(DM_LOGGER.isDebug())
            DM_LOGGER.debug("End execution of UploadTransaction " + shortFileName +
                            " on thread '" + threadName + "', progress is " +
                            progress + "/" + fileSize + ", state is " +
                            stateAsString(state.get()) + ".");
    }

    private void runInternal()
    {
        CommonsFSCWholeFileIOImpl fileIO = new CommonsFSCWholeFileIOImpl();

        // This runs under the same lock as setState and the synchronized getters, so a reader
        // never sees the restart time and the reset elapsed value out of step.
        synchronized(this)
        {
            priorElapsed.set(Math.max(priorElapsed.get(), elapsed));
            elapsed = 0;
            lastRestart.set(System.currentTimeMillis());
        }

        // Only PENDING (40) and ACTIVE (50) start an upload. CANCELED (80) and DELETING (100)
        // erase the transaction file. Meta states, PAUSED, COMPLETE and FAILED are left as they
        // are, and any other value, PREP (0) included, is written as an error transaction file.
        switch(state.get())
        {
        case STATE_METAPENDING:
        case STATE_META:
            return;

        case STATE_METAFAILED:
        case STATE_PAUSED:
        case STATE_COMPLETE:
        case STATE_FAILED:
            return;

        case STATE_PENDING:
        case STATE_ACTIVE:
            // Error text from an earlier failed run is cleared before this attempt.
            transInfo.setErrorText(null);

            // A pause requested while PENDING takes effect here, before any connection to the FSCs
            // is made.
            if(pausePending.get())
            {
                setState(STATE_PAUSED);
                return;
            }
            setState(STATE_ACTIVE);

            try
            {
                // The list returned by init replaces the stored FSC URLs. The upload below reads
                // them back through toStringArray, so this must come first.
                fscUrls.setValues(
                    fileIO.init(clientIP, fscUrls.getAssignedFSCs(), fscUrls.toStringArray())
                );
                File sourceFile = new File(transInfo.getFileName());
                // A missing file or a directory throws here while the state is ACTIVE. The
                // Throwable catch below then marks the transaction FAILED with the cause as its
                // error text.
                if(!sourceFile.exists() || !sourceFile.isFile())
                    throw new FileNotFoundException(sourceFile.getAbsolutePath());

                fileIO.uploadManaged(
                    POLICY,
                    this,
                    this,
                    fscUrls.toStringArray(),
                    URLUTF8Encoder.encode(ticket),
                    localFileName,
                    DMUIProperties.getInstance().getThrottledMaxSockets()
                );

                // The state is rechecked because a pause or cancel can change it while
                // uploadManaged runs. Only a transaction still ACTIVE (50) is marked COMPLETE,
                // with its size taken from the local file length.
                if(state.get() == STATE_ACTIVE)
                {
                    progress.set(fileSize = new File(localFileName).length());
                    transInfo.setFileSize(fileSize);
                    setState(STATE_COMPLETE);
                }
            }
            catch(FSCException fsce)
            {
                // This error code ends the transaction as COMPLETE rather than FAILED. Progress is
                // forced to the full size and any pending pause is dropped.
                if(fsce.getErrorCode() ==
                   FSCConstants.ERROR_NOT_ALLOWED_TO_OVERWRITE_VOLUME_FILE_4.errorCode)
                {
                    progress.set(fileSize);
                    pausePending.set(false);
                    setState(STATE_COMPLETE);
                }
                else if(state.get() == STATE_ACTIVE)
                    fail(fsce);
                else
                    DM_LOGGER.info(getFileName() + " upload stopped.");
            }
            catch(Throwable t)
            {
                if(state.get() == STATE_ACTIVE)
                    fail_generic(t);
                else
                    DM_LOGGER.info(getFileName() + " upload stopped.");
            }
            finally
            {
                // A pause that stays pending through the upload call turns the transaction into
                // PAUSED (60), whatever the outcome.
                if(pausePending.get())
                {
                    setState(STATE_PAUSED);
                    // This is cleared here as well as in setState because setState returns early
                    // on a canceled transaction and would leave the flag set.
                    pausePending.set(false);
                }
            }
            elapsed = priorElapsed.get() + System.currentTimeMillis() - lastRestart.get();
            return;

        case STATE_CANCELLED:
        case STATE_DELETING:
            transInfo.deleteTransFile();
            return;

        default:
            transInfo.toErrorTransactionFile();
            return;
        }
    }

    private void fail(FSCException fsce)
    {
        String failText = fsce.getLocalizedMessage();
        transInfo.setErrorText(failText);
        setState(STATE_FAILED);
        DM_LOGGER.warn(failText + "\n" + ExceptionCauseFinder.getStackTraceAsString(fsce));

        // A failure whose code maps to scanner error info is also converted into an error
        // transaction.
        if(ExternalHookUtil.getScannerErrorInfoFromErrorCode(fsce.getErrorCode()) != null)
        {
            transInfo.makeAnErrorTransaction();
        }
    }

    private void fail_generic(Throwable t)
    {
        transInfo.setErrorText(ExceptionCauseFinder.describeCause(t));
        setState(STATE_FAILED);
        DM_LOGGER.warn(ExceptionCauseFinder.getStackTraceAsString(t));
    }

    public boolean reportProgress(Object clientObject, String fileName,
                                  long bytesUploaded, long totalBytes,
                                  long currentFile, long totalFiles)
    {
        progress.set(bytesUploaded);
        elapsed = priorElapsed.get() + System.currentTimeMillis() - lastRestart.get();
        // The total reported by the upload replaces the stored size and is pushed to the
        // transaction record on every callback.
        fileSize = totalBytes;
        transInfo.setFileSize(fileSize);

        // A pause that arrives after the last byte is dropped, so a finished upload ends as
        // COMPLETE instead of PAUSED.
        if(pausePending.get() && (progress.get() == fileSize))
        {
            DM_LOGGER.info("Late pending pause ignored due to file upload completion.");
            pausePending.set(false);
        }

        // This returns false once the state is no longer ACTIVE or a pause is pending.
        return (state.get() == STATE_ACTIVE) && !pausePending.get();
    }

    /**
     * These labels match the numeric states used throughout this class. ACTIVE also shows whether
     * a pause is pending.
     */
    private String stateAsString(int stateValue)
    {
        switch(stateValue)
        {
        case STATE_UNKNOWN:
            return "UNKNOWN";
        case STATE_PREP:
            return "PREP";
        case STATE_METAPENDING:
            return "METAPENDING";
        case STATE_META:
            return "META";
        case STATE_METAFAILED:
            return "METAFAILED";
        case STATE_PENDING:
            return "PENDING";
        case STATE_ACTIVE:
            return (pausePending.get() ? "ACTIVE (PAUSE pending)" : "ACTIVE");
        case STATE_PAUSED:
            return "PAUSED";
        case STATE_COMPLETE:
            return "COMPLETE";
        case STATE_CANCELLED:
            return "CANCELED";
        case STATE_FAILED:
            return "FAILED";
        case STATE_DELETING:
            return "DELETING";
        case STATE_SPECIAL:
            return "SPECIAL";
        default:
            return ("UNKNOWN(" + stateValue + ")");
        }
    }

    /**
     * Set the state of the upload transaction.
     * <p>
     * A canceled transaction keeps its canceled state; any other state change
     * on it is rejected.
     * </p>
     *
     * @param newState encodes the new state of the upload transaction
     */
    @Override
    public synchronized void setState(int newState)
    {
        if(DM_LOGGER.isDebug())
        {
            DM_LOGGER.debug("Upload transaction " + shortFileName + " state change from " +
                            stateAsString(state.get()) + " to " + stateAsString(newState) + "...");
        }

        // CANCELED (80) is terminal. Any later change is refused, so pause or failure handling
        // that runs after a cancel cannot revive the transaction or recreate its deleted file.
        if(state.get() == STATE_CANCELLED)
        {
            if(newState != STATE_CANCELLED)
                DM_LOGGER.warn("Illegal state change on cancelled " +
                               shortFileName + " upload transaction!");
            return;
        }

        state.set(newState);
        transInfo.setState(state.get());
        transInfo.setLastStateChange(System.currentTimeMillis());
        switch(newState)
        {
        case STATE_CANCELLED:
        case STATE_DELETING:
            transInfo.deleteTransFile();
            break;
        // There is no break here on purpose: a pause clears the pending flag and then, like every
        // other state besides CANCELED and DELETING, rewrites the transaction file.
        case STATE_PAUSED:
            pausePending.set(false);
        default:
            transInfo.toTransactionFile();
            break;
        }
    }

    /**
     * Get the FMS-defined state of the transaction.
     *
     * @return the state of the transaction object
     */
    @Override
    public synchronized int getState()
    {
        return state.get();
    }

    /**
     * Get the number of bytes transferred during this upload.
     * 
     * @return the number of bytes successfully transferred so far
     */
    @Override
    public synchronized long getProgress()
    {
        return progress.get();
    }

    /**
     * Set the size of the uploaded file in this transaction.
     * 
     * @param fileSize the total number of bytes in the file upon which this transaction operates
     */
    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
        transInfo.setFileSize(fileSize);
    }

    /**
     * Get the total number of bytes in this upload transaction.
     *
     * @return the number of bytes in the file upon which this upload transaction operates
     */
    @Override
    public synchronized long getFileSize()
    {
        return fileSize;
    }

    /**
     * If this transaction failed, get descriptive text...
     *
     * @return the failure text
     */
    @Override
    public synchronized String getFailText()
    {
        return transInfo.getErrorText();
    }

    /**
     * Get the number of milliseconds that this upload transaction has been running.
     * 
     * @return the elapsed time of this upload
     */
    @Override
    public long getElapsed()
    {
        return elapsed;
    }

    /**
     * Get the transaction type code.
     *
     * @return the transaction type code, which is always 1 for an upload
     */
    @Override
    public int getType()
    {
        // 1 is the type code for an upload.
        return TYPE_UPLOAD;
    }

    /**
     * Return the file name attached to this transaction.
     *
     * @return the file name attached to this transaction.
     */
    @Override
    public String getFileName()
    {
        return shortFileName;
    }

    /**
     * Get the local file path of the file attached to this transaction.
     *
     * @return the file path attached to this transaction
     */
    @Override
    public String getFilePath()
    {
        return localFileName;
    }

    /**
     * Get the relevant FMS ticket attached to this transaction.
     *
     * @return the FMS ticket to which this transaction correlates.
     */
    @Override
    public String getTicket()
    {
        return ticket;
    }

    /**
     * Get the FMS URLs for this upload transaction.
     *
     * @return the FMS URLs for this upload transaction.
     */
    @Override
    public FSCUrlList getFSCList()
    {
        return fscUrls;
    }

    /**
     * Get a reference to this upload transaction's information transfer object.
     *
     * @return the transaction's information record.
     */
    @Override
    public TransactionInfo getInfo()
    {
        return transInfo;
    }

    /**
     * Set a flag with respect to this upload transaction that MOST applications
     * will never want to concern themselves with.
     * <p>
     * This method is intended to provide clients with a simple, optional means
     * for putting an arbitrary boolean state with respect to upload transactions.
     * </p>
     * 
     * @param flag the desired <code>userFlag</code> state
     */
    @Override
    public void setUserFlag(boolean flag)
    {
        userFlag.set(flag);
    }

    /**
     * Query the user state flag for this upload transaction.
     *
     * @return the <code>userFlag</code> state
     */
    @Override
    public boolean isUserFlag()
    {
        return userFlag.get();
    }

    /**
     * Get the time of the most recent state change.
     * 
     * @return the last State Change time
     */
    @Override
	public long getLastStateChange()
	{
		return transInfo.getLastStateChange();
	}

    /**
     * Get the time that this transaction was requested.
     * 
     * @return the request time for this transaction
     */
    @Override
	public long getRequestTime()
	{
		return transInfo.getRequestTime();
	}

    /**
     * Set the pause flag on specific transaction.
     * If the transaction is ACTIVE or PENDING, a flag will be set so that the
     * transaction will voluntarily terminate and present itself as PAUSED.
     * Else, the pause request is allowed to fail silently.
     * 
     * @return <code>true</code> if the transaction can be paused
     */
    @Override
	public synchronized boolean pause()
    {
        int localState = state.get();
        // Only PENDING and ACTIVE accept a pause. A repeated request still returns true, and the
        // flag is acted on later by runInternal.
        if((localState == STATE_ACTIVE) ||
           (localState == STATE_PENDING))
        {
            if(DM_LOGGER.isDebug())
            {
                if(pausePending.get())
                    DM_LOGGER.debug("Pause already pending " + shortFileName);
                else
                    DM_LOGGER.debug("Pause " + shortFileName);
            }
            pausePending.set(true);
            return true;
        }
        else
        {
            if(DM_LOGGER.isDebug())
                DM_LOGGER.debug("Pause " + shortFileName + " is inert, state=" + state.get());
            return false;
        }
    }

    /**
     * Get a value indicating whether this upload transaction represents a duplicate
     * of some other requested transaction, and therefore does not need to be supported.
     *
     * @param tList the transaction list to search.
     *
     * @return 1 if another transaction having the same ticket GUID as this upload
     *         transaction exists and is not finished or can be retried, otherwise 0.
     */
    @Override
	public int checkDuplicates(TransactionList tList)
    {
        // if the transaction failed, but is not retryable, then it will not
        // be repaired, so it is treated as unique

        if((state.get() == STATE_FAILED) && !transInfo.isRetryable())
            return DUPE_NEW;

        List<IFMSTransaction> dupes = tList.transactionsWithGuid(transInfo.getTicketGuid());
        if(dupes.isEmpty())
            return DUPE_NEW;

        // The first entry whose state counts as live settles the answer. COMPLETE, PENDING,
        // PAUSED, PREP, the meta states and ACTIVE always count. FAILED and METAFAILED count only
        // when retryable. CANCELED, DELETING and other states never count.
        for(IFMSTransaction dupe : dupes)
        {
            switch(dupe.getState())
            {
            case STATE_COMPLETE:
                return DUPE_DUPE;
            case STATE_PENDING:
            case STATE_PAUSED:
                return DUPE_DUPE;
            case STATE_FAILED:
                if(dupe.getInfo().isRetryable())
                    return DUPE_DUPE;
                break;
            case STATE_METAFAILED:
                if(dupe.getInfo().isRetryable())
                    return DUPE_DUPE;
                break;
            case STATE_PREP:
            case STATE_METAPENDING:
            case STATE_META:
            case STATE_ACTIVE:
                return DUPE_DUPE;
            }
        }
        return DUPE_NEW;
    }
}
