package com.teamcenter.fms.dlmgr.engine;

import com.teamcenter.fms.dlmgr.FailedTransactionRetryManager;
import com.teamcenter.fms.dlmgr.api.DMAPI;
import com.teamcenter.fms.dlmgr.api.TransactionInfo;
import com.teamcenter.fms.dlmgr.transact.DownloadTransaction;
import com.teamcenter.fms.dlmgr.transact.FileSizeTransaction;
import com.teamcenter.fms.dlmgr.transact.IFMSTransaction;
import com.teamcenter.fms.dlmgr.transact.MetacancelTransaction;
import com.teamcenter.fms.dlmgr.transact.MetadataTransaction;
import com.teamcenter.fms.dlmgr.transact.UploadTransaction;
import com.teamcenter.fms.dlmgr.ui.DMUIProperties;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.fms.util.threads.NamedThreadFactory;
import com.teamcenter.mld.logging.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**********************
* DMAPI - DMEngine manages the allocation and resource activation of Transactions.<br>
* It queues waiting transactions and manages the pool of active threads, managing the arrival
* of new transactions and the completion or expiry of existing transactions. 
*
**********************/
public final class DMEngine {

	/** The DM Logger object */
	private static final Log DM_LOGGER = new Log(DMEngine.class);
			
    /** Static reference to the single engine */
    private static final DMEngine instance = new DMEngine();

    /** DMEngine has been initialized */
    private boolean initialized = false;

    /** DMEngine is shutting down */
    private final AtomicBoolean shutdown = new AtomicBoolean(false);
    
    /** Master list of {@link IFMSTransaction } objects this engine is tracking */
    private TransactionList transactionList;

    /** The thread pool that we submit our transaction threads on. */
    private ExecutorService threadPool = null;

    /** Pool for metadata uploads */
    private ExecutorService metaPool = null;

    /** Maximum number of active transactions settable as a GUI preference */
    private int maxTransactions = -1;
	
    /** Flag to make engine operate in test mode and does not make actual
     *  upload/download calls to the FSC server. Default value is false.
     *  If we need to set this to true for jUnit tests,
     *  it must be after {@link #init()} is done and before any upload/download
     *  is called.
     */
    private boolean testMode = false;
    
    /** 
     * Private constructor disables constructor creation. This is
     * a single instance class. 
     */
    private DMEngine() { }

    /**
     * Initialize the engine if needed.  The initInternal() method is synchronized,
     * so this method does not need to be.
     */
    public static final DMEngine init() {
        // Every call returns the same singleton, but only the first call builds the list and the
        // pools, so init() can be called repeatedly.
        return instance.initInternal();
    }
    
    /**
     * Set test mode variable.
     * @param value
     */
    public void setTestMode(boolean value) {
        // In test mode resume() changes the transaction state but returns false without queueing
        // anything.
        this.testMode = value;
    }
    /**
     * Initialize our internal member data, which for the most part is creating the
     * TransactionList and setting a few preferences.
     *
     * @return  This engine.  We are a singleton, so there is no need to return
     *          a new instance of the engine.
     */
    private final synchronized DMEngine initInternal() {
        // The flag is set inside this synchronized method, so a concurrent caller blocks until the
        // first finishes and a later call never rebuilds the pools.
        if (!this.initialized) {
            this.initialized = true;

            DM_LOGGER.info("Initializing Download Manager API...");

            // Initialize the transaction list first.
            this.transactionList = TransactionList.init();

            // Get the max number of threads from the user configured settings
            DMUIProperties dmuiProperties = DMUIProperties.getInstance();
            // This value sizes both pools below; newFixedThreadPool throws
            // IllegalArgumentException if it is zero or negative. It stays -1 until this line
            // runs.
            this.maxTransactions = dmuiProperties.getMaxTransactions();
 
            // Set up transaction thread pool
            this.threadPool = Executors.newFixedThreadPool(maxTransactions, new NamedThreadFactory("TransactionExecutor"));
            // Metadata and file-size jobs get their own pool of the same size, so they never wait
            // for a free transfer thread on threadPool.
            this.metaPool   = Executors.newFixedThreadPool(maxTransactions, new NamedThreadFactory("MetadataUploader"));
                        
            FailedTransactionRetryManager.init();

            // Wakes any thread waiting on this engine's monitor.
            this.notifyAll();
        }

        return this;
    }

    /**
     * Shutdown now immediately terminates pending transactions in the thread pools.
     */
    public synchronized void shutdownNow() {
        // init() must have run first; otherwise both pool fields are null and the calls below
        // throw NullPointerException.
        if (DM_LOGGER.isInfo()) DM_LOGGER.info("DMEngine: shutdownNow");
        
        // Flag the engine as shutting down so nobody tries to submit threads
        this.shutdown.set(true);
        
        // Unlike shutdown(), this interrupts running tasks and discards queued ones; no
        // transaction is paused or written to its transaction file.
        this.threadPool.shutdownNow();
        this.metaPool.shutdownNow();
        
        DMAPI.getInstance().shutdownNow();

        FailedTransactionRetryManager.shutdownNow();
        
        
        if (DM_LOGGER.isInfo()) DM_LOGGER.info("DMEngine: shutdownNow complete");
    }
    
    /**
     * Shut down the engine in an orderly fashion.  Pause any active transactions.
     * Then wait for the thread pools to terminate.
     */
    public synchronized void shutdown() {
        if (DM_LOGGER.isInfo()) DM_LOGGER.info("DMEngine: shutdown");

        // Flag the engine as shutting down so nobody tries to submit threads
        this.shutdown.set(true);

        // Active transactions are paused before the waits below; otherwise the waits would last
        // until every running transfer finished.
        this.shutdownActiveTransactions();

        // Wait for the queued threads to clean up and exit.
        try {
            // Long.MAX_VALUE days saturates when converted, so the wait has no practical limit. If
            // the first wait is interrupted, the metaPool wait is skipped and only a warning is
            // logged.
            this.threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            this.metaPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ie) {
        	DM_LOGGER.warn(ExceptionCauseFinder.getStackTraceAsString(ie));
        }

        if (DM_LOGGER.isInfo()) DM_LOGGER.info("DMEngine: shutdown complete");
    }
    
    /**
     * Shuts down all active transactions.  Call this only when the engine
     * is flagged as shutting down.
     */
    private void shutdownActiveTransactions() {
        
        DMAPI.getInstance().shutdown();

        // Terminate the currently active thread pool.  This causes the shutdown of any
        // runnables that are not currently active and primes the pool to terminate when
        // all of the active transactions have completed.
        this.threadPool.shutdown();
        // After shutdown(), execute() on either pool throws RejectedExecutionException, which
        // every submit method catches and logs, so transactions resumed or created from here on
        // are not run.
        this.metaPool.shutdown();
             
        // Repeats because transactions can be added while earlier ones are paused. Each pass
        // removes every snapshotted transaction from the master list, so the loop ends once a
        // snapshot comes back empty.
        List<IFMSTransaction> currentTransactionList = this.transactionList.snapshot();
        while (currentTransactionList.isEmpty() == false) {
            List<IFMSTransaction> formerlyActiveList = this.pauseAllActive(currentTransactionList);
                       
            // Keep polling the formerly active transactions until each of them
            // has left the active state.
            while (formerlyActiveList.isEmpty() == false) {
                Iterator<IFMSTransaction> iterator = formerlyActiveList.iterator();
                while (iterator.hasNext()) {
                    // checkTransactionExit calls next(), so each call advances the iterator by
                    // exactly one element, and hasNext() must be checked before each call.
                    this.checkTransactionExit(iterator);
                }
            }
            
            currentTransactionList = this.transactionList.snapshot();
        }
    }

    /**
     * Checks the completion of a transaction's pause attempt and then
     * removes it from the supplied iterator list once it has left the
     * active state.
     *
     * @param iterator
     */
    private void checkTransactionExit(Iterator<IFMSTransaction> iterator) {
        // The transaction may have completed processing while we were pausing it,
        // so its state may have moved on to some other state.
        IFMSTransaction transaction = iterator.next();
        // Any state other than 50 ends the watch; only state 60 is written back to the transaction
        // file.
        switch (transaction.getState()) {
            case IFMSTransaction.STATE_ACTIVE: 
                // Still active; the pause has not taken effect yet.
                return;
            case IFMSTransaction.STATE_PAUSED: 
                // Paused: persist it with state 50 in the transaction file.
                TransactionInfo info = transaction.getInfo();
                // A TransactionInfo in state 50 that is passed to newUpload or newDownload is
                // queued on the thread pool, whereas state 60 is left inert there.
                info.setState(IFMSTransaction.STATE_ACTIVE);
                info.toTransactionFile();
                break;
        }
        // The transaction is no longer active, so stop watching it.
        iterator.remove();
    }
    
    /**
     * Pauses all active transactions found in the supplied list, removing
     * every transaction in the list from the master list.
     *
     * @param currentTransactionList  The list of transactions to be
     *                                paused
     * @return  The list of all transactions that were active and have been paused.
     */
    private List<IFMSTransaction> pauseAllActive(List<IFMSTransaction> currentTransactionList) {
        // A LinkedList, so the iterator remove() in checkTransactionExit takes constant time.
        LinkedList<IFMSTransaction> formerlyActiveList = new LinkedList<IFMSTransaction>();
        // First we step through and pause all active transactions at the offline point.
        for (IFMSTransaction transaction : currentTransactionList) {
            // Removed whether or not it is active, so the outer loop in shutdownActiveTransactions
            // eventually sees an empty snapshot.
            this.transactionList.removeTransaction(transaction);

            if (transaction.getState() == IFMSTransaction.STATE_ACTIVE) {
                // The result of pause() is ignored; exit is detected by polling the state in
                // checkTransactionExit.
                this.pause(transaction);
                formerlyActiveList.add(transaction);
            }
        }
        return formerlyActiveList;
    }

    /**
     * Return the internal instance of the master list of transactions.
     * 
     * @return  The Master Transaction List
     */
    public synchronized TransactionList getTransactionList() {
        // Returns the live shared list, not a copy; use snapshot() to iterate over it.
        return this.transactionList;
    }

    /**
     * Uploads the file as specified by the {@link TransactionInfo} Object.  Adds the upload to the transaction list
     *
     * @param uploadInfo  The {@link TransactionInfo} Object we want to upload
     * @return  The new {@link IFMSTransaction } Object created to manage the environment for this upload
     */
    public IFMSTransaction newUpload(TransactionInfo uploadInfo) {
    	if (DM_LOGGER.isInfo()) DM_LOGGER.info("DMEngine: New Upload " + uploadInfo.getTicketGuid());

        // Create the Upload transaction.
        UploadTransaction upload = new UploadTransaction();
        upload.initialize(uploadInfo);

        // A nonzero duplicate check turns this upload into an error transaction, with its state
        // copied from uploadInfo; it is still added to the master list below.
        switch (upload.checkDuplicates(this.transactionList)) {
            case IFMSTransaction.DUPE_NEW:
                break;

            default:
                uploadInfo.makeAnErrorTransaction();

                // This is a hack to force the status of the Upload to the error that
                // was on the uploadInfo.
                upload.setState(uploadInfo.getState());
                break;
        }

        // Add the Transaction to the master transaction list.
        this.transactionList.addTransaction(upload);


        // Dispatch on the upload's current state
        switch (upload.getState()) {
            // State 0 is first persisted as 10 in the transaction file, then handled like state
            // 10.
            case IFMSTransaction.STATE_PREP:
                uploadInfo.setState(IFMSTransaction.STATE_METAPENDING);
                uploadInfo.toTransactionFile();
                // Fall through

            case IFMSTransaction.STATE_METAPENDING:
            case IFMSTransaction.STATE_META:
                if (DM_LOGGER.isDebug()) DM_LOGGER.debug("DMEngine: Queueing Metadata Upload of " 
                    + uploadInfo.getFileName() + " to " + uploadInfo.getTicketGuid());

                // This sets the TransactionInfo state to 10 and resets the upload state to 0.
                this.uploadMetadata(uploadInfo, upload);
                break;

            // These uploads are kept in the list, but nothing is submitted; they change only
            // through resume() or cancel().
            case IFMSTransaction.STATE_METAFAILED:
            case IFMSTransaction.STATE_PAUSED: 
            case IFMSTransaction.STATE_COMPLETE: 
            case IFMSTransaction.STATE_FAILED: 
            case IFMSTransaction.STATE_SPECIAL: 
                if (DM_LOGGER.isDebug()) DM_LOGGER.debug("DMEngine: Inert Upload " 
                    + uploadInfo.getFileName() + " to " + uploadInfo.getTicketGuid()
                    + ", state=" + upload.getState());
                break;

            // Pending or active uploads go straight to the thread pool.
            case IFMSTransaction.STATE_PENDING:
            // An upload read back in state 50 is queued again like a pending one. If the pool
            // rejects it, the rejection is only logged and the upload stays in the list in its
            // current state.
            case IFMSTransaction.STATE_ACTIVE:
                if (DM_LOGGER.isDebug()) DM_LOGGER.debug("DMEngine: Queueing pending Upload " 
                    + uploadInfo.getFileName() + " to " + uploadInfo.getTicketGuid());
                try {
                    this.threadPool.execute(upload);
                } catch (RejectedExecutionException ree) {
                    if (DM_LOGGER.isInfo()) DM_LOGGER.info(ExceptionCauseFinder.describeCause(ree));
                }
                break;

            // Any other state is canceled at the FSC, which also removes it from the list; the
            // upload is still returned to the caller.
            default:
                if (DM_LOGGER.isDebug()) DM_LOGGER.debug("DMEngine: Destroying Canceled Upload " 
                    + uploadInfo.getFileName() + " to " + uploadInfo.getTicketGuid() 
                    + ", state=" + upload.getState());
                this.cancelUploadAtFSC(upload);
        }

        return upload;
    }

    /**
     * Cancels an Upload that is waiting for metadata processing.  Deletes the
     * transaction info file, removes the transaction from the transaction list,
     * sets the info state to canceled and posts a Metadata Canceler to the metadata
     * pool to attempt to deliver the cancel immediately.
     *
     * @param upload  The upload transaction being canceled.
     */
    public void cancelUploadAtFSC(UploadTransaction upload) {
        
        // Retrieve the TransactionInfo from the Transaction.
        TransactionInfo transInfo = upload.getInfo();
        
        // Delete the .info file
        transInfo.deleteTransFile();

        // Remove it from the transaction list
        this.transactionList.removeTransaction(upload);

        // Set the state to canceled
        transInfo.setState(IFMSTransaction.STATE_CANCELLED);

        // Post a Metadata Canceler job to the metadata pool.
        MetacancelTransaction metaTrans = new MetacancelTransaction();
        // Initialized after the info state becomes 80 and the .info file is deleted, so the cancel
        // job is built from the canceled info.
        metaTrans.initialize(transInfo, upload);   
        try {
            // If the pool rejects the job, the cancel is not delivered, yet the .info file is
            // already deleted and the upload already removed.
            this.metaPool.execute(metaTrans);
        } catch (RejectedExecutionException ree) {
            if (DM_LOGGER.isInfo()) DM_LOGGER.debug(ExceptionCauseFinder.describeCause(ree));
        }

        // The upload transaction's own state is left untouched here.
    }

    /**
     * Posts a MetadataTransaction Runnable to the metadata pool to perform the upload
     * metadata task of parsing the header of a local file and sending the information
     * to the FSC.
     *
     * @param transInfo  The transaction info of the upload.
     * @param upload  The upload transaction.
     */
    public void uploadMetadata(TransactionInfo transInfo, UploadTransaction upload) {
        
        // The info and the upload keep separate states: the info records 10 while the upload
        // itself is reset to 0 below.
        transInfo.setState(IFMSTransaction.STATE_METAPENDING);
        
        MetadataTransaction metaTrans = new MetadataTransaction();
        metaTrans.initialize(transInfo, upload);

        // The upload itself goes back to state 0 while the metadata is processed.
        upload.setState(IFMSTransaction.STATE_PREP);
        
        try {
            // On rejection the upload stays in state 0 with nothing queued.
            metaPool.execute(metaTrans);
        } catch (RejectedExecutionException ree) {
            if (DM_LOGGER.isInfo()) DM_LOGGER.info(ExceptionCauseFinder.describeCause(ree));
        }
    }

    /**
     * Puts the upload directly on the thread pool for processing.  Assumes that the
     * requested upload has already been through the TransactionList to assign filenames
     * and ensure no duplication specifications.
     *
     * @param upload  An UploadTransaction object to schedule on the queue manager's
     *                internal thread pool.
     */
    public void scheduleUpload(UploadTransaction upload) {
        // Guarded so the info lookup and the string building happen only at debug level.
        if (DM_LOGGER.isDebug()) {
            TransactionInfo transInfo = upload.getInfo();
            DM_LOGGER.debug("DMEngine: Queueing Upload of " 
                + transInfo.getFileName() + " to " + transInfo.getTicketGuid());
        }
        
        try {
            // Neither the state nor the master list is changed here; the caller must already have
            // added the upload. A rejection is only logged.
            this.threadPool.execute(upload);
        } catch (RejectedExecutionException ree) {
            if (DM_LOGGER.isInfo()) DM_LOGGER.info(ExceptionCauseFinder.describeCause(ree));
        }
    }

    /**
     * Attempts to resume or retry a transaction.  Only retryable transactions
     * are handled.  For a metadata error we requeue the transaction on the
     * metadata pool again.  For a paused or failed transfer we set the
     * transaction state to pending and requeue the transaction on the thread
     * pool for execution.
     *
     * @param transaction  The transaction (download, upload, or metadata)
     *                     that is to be restarted/retried.
     * @return  True if the transaction is successfully queued for another
     *          transfer attempt.
     */
    public boolean resume(IFMSTransaction transaction) {
        // First get the transaction information
        TransactionInfo transInfo = transaction.getInfo();
        
        // The only errors that can be resumed are the retryable ones.
        if (!transInfo.isRetryable()) {
        	if (DM_LOGGER.isDebug()) DM_LOGGER.warn("Cannot retry error Transaction " + transaction.getFileName() + ".");
            return false;
        }
        
        // State 30 is requeued on the metadata pool; states 60 and 90 are set to 40 and requeued
        // on the thread pool.
        switch (transaction.getState()) {
            case IFMSTransaction.STATE_METAFAILED:
            	if (DM_LOGGER.isDebug()) DM_LOGGER.debug("Requeueing Upload MetadataTransaction " + transaction.getFileName() 
                        + " on metadata pool for resume/retry.");
                // In test mode the state is set to 10 and false is returned without queueing.
                if (testMode) {
                    transaction.setState(IFMSTransaction.STATE_METAPENDING);
                    return false;
                }
                // Requeue the transaction on the metadata thread pool.
                try {
                    // Type 1 is cast to UploadTransaction and any other type to
                    // DownloadTransaction; a class mismatch throws ClassCastException, which is
                    // caught below and returns false.
                    if (transaction.getType() == IFMSTransaction.TYPE_UPLOAD) {
                        UploadTransaction uploadTransaction = (UploadTransaction) transaction;
                        this.uploadMetadata(transaction.getInfo(), uploadTransaction);
                    } else {
                        DownloadTransaction downloadTransaction = (DownloadTransaction) transaction;
                        this.downloadMetadata(transaction.getInfo(), downloadTransaction);
                    }
                } catch (ClassCastException cce) {
                	if (DM_LOGGER.isWarn()) DM_LOGGER.warn("Bad transaction type on resume " + transaction.getFileName() 
                            + " transaction is of type " + transaction.getType() + ".");
                    return false;
                }

                // Successfully queued for retry
                return true;
            
            case IFMSTransaction.STATE_PAUSED:
            case IFMSTransaction.STATE_FAILED:
                // The state is set to 40 before the test-mode check, so in test mode the state
                // changes even though false is returned.
                transaction.setState(IFMSTransaction.STATE_PENDING);
                
                if (transaction.getType() == IFMSTransaction.TYPE_DOWNLOAD) {
                	if (DM_LOGGER.isDebug()) DM_LOGGER.debug("Requeueing DownloadTransaction " + transaction.getFileName() 
                        + " on thread pool for resume/retry.");
                } else {
                	if (DM_LOGGER.isDebug()) DM_LOGGER.debug("Requeueing UploadTransaction " + transaction.getFileName() 
                        + " on thread pool for resume/retry.");
                }
                if (testMode) {
                    return false;
                }
                try {
                    // Returns true even if the pool rejects the transaction, because the rejection
                    // is only logged.
                    this.threadPool.execute(transaction);
                } catch (RejectedExecutionException ree) {
                    if (DM_LOGGER.isInfo()) DM_LOGGER.info(ExceptionCauseFinder.describeCause(ree));
                }
                return true;
        }
        
        if (DM_LOGGER.isDebug()) DM_LOGGER.debug("Resume or retry " + transaction.getFileName() 
            + " is inert, state=" + transaction.getState());

        // All other states, including 40 and 50, return false and are left unchanged.
        return false;
    }
    

    /**
     * Asks the transaction to pause itself.
     *
     * @param transaction  The transaction to pause.
     * @return  The result of the transaction's pause request.
     */
    public boolean pause(IFMSTransaction transaction) {
        return transaction.pause();
    }

    /**
     * Cancels the indicated transaction and removes it from the master list,
     * which will not affect ItemInfo entries on the UI, since they are managed
     * separately.  If the transaction is an upload whose state is neither 70
     * nor 80, the cancel is also delivered to the FSC.
     *
     * @param transaction  The transaction we are to cancel
     */
    public void cancel(IFMSTransaction transaction) {
        if (DM_LOGGER.isDebug()) DM_LOGGER.debug("Cancel " + transaction.getFileName());
        // Uploads not already in state 70 or 80 are canceled at the FSC first, which also removes
        // them from the list, so the removal below then has no effect.
        if (transaction.getType() == IFMSTransaction.TYPE_UPLOAD 
            && transaction.getState() != IFMSTransaction.STATE_COMPLETE
            && transaction.getState() != IFMSTransaction.STATE_CANCELLED) {

            UploadTransaction upload = (UploadTransaction) transaction;
            this.cancelUploadAtFSC(upload);
        }
        
        // The upload's own state becomes 80 only here; cancelUploadAtFSC sets only the info state.
        transaction.setState(IFMSTransaction.STATE_CANCELLED);
        this.transactionList.removeTransaction(transaction);
    }
   
    /**
     * Downloads the file as specified by the {@link TransactionInfo} Object
     *
     * @param downloadInfo  The file we want to download
     * @return  The new {@link IFMSTransaction} Object created to manage the environment for this download
     */
    public IFMSTransaction newDownload(TransactionInfo downloadInfo) {
        // keepName is false, so a retryable download may get a unique filename.
        return this.newDownload(downloadInfo, false);
    }

    /**
     * Downloads the file as specified by the {@link TransactionInfo} Object
     *
     * @param downloadInfo  The file we want to download
     * @param keepName  If true, the filename is not made unique
     * @return  The new {@link IFMSTransaction} Object created to manage the environment for this download
     */
    public IFMSTransaction newDownload(TransactionInfo downloadInfo, boolean keepName) {
    	if (DM_LOGGER.isInfo()) DM_LOGGER.info("DMEngine: New Download " + downloadInfo.getTicketGuid());
        
        // Create the Download transaction.
        DownloadTransaction download = new DownloadTransaction();
        download.initialize(downloadInfo);

        // Result 2 deletes the transaction file and returns the download without adding it to the
        // list or queueing it. Any other nonzero result turns it into an error transaction.
        switch (download.checkDuplicates(this.transactionList)) {
            case IFMSTransaction.DUPE_NEW:
                // Retryable downloads get a unique filename unless the caller
                // asked to keep the name.
                if (download.getInfo().isRetryable() && !keepName) {
                    // Only retryable downloads are renamed; keepName lets the caller keep the
                    // requested name.
                    download.makeUniqueFilename();
                }
                break;

            case IFMSTransaction.DUPE_RETICKET:
                // Drop the transaction file and do not queue the download
                downloadInfo.deleteTransFile();
                return download;

            default:
                downloadInfo.makeAnErrorTransaction();

                // This is a hack to force the status of the transaction
                download.setState(downloadInfo.getState());
                break;
        }

        // Add the Transaction to the master transaction list.
        this.transactionList.addTransaction(download);

        // Dispatch on the download's current state
        switch (download.getState()) {
            // State 0 is first persisted as 10 in the transaction file, then handled like state
            // 10.
            case IFMSTransaction.STATE_PREP:
                downloadInfo.setState(IFMSTransaction.STATE_METAPENDING);
                downloadInfo.toTransactionFile();
                // Fall through

            case IFMSTransaction.STATE_METAPENDING:
            case IFMSTransaction.STATE_META:
                if (DM_LOGGER.isDebug()) DM_LOGGER.debug("DMEngine: Queueing Head Download of " 
                    + downloadInfo.getFileName() + " to " + downloadInfo.getTicketGuid());
                this.downloadMetadata(downloadInfo, download);
                break;

            case IFMSTransaction.STATE_METAFAILED:
            case IFMSTransaction.STATE_PAUSED: 
            case IFMSTransaction.STATE_COMPLETE: 
            case IFMSTransaction.STATE_FAILED: 
            case IFMSTransaction.STATE_SPECIAL: 
                if (DM_LOGGER.isDebug()) DM_LOGGER.debug("DMEngine: Inert Download " 
                    + downloadInfo.getFileName() + " to " + downloadInfo.getTicketGuid()
                    + ", state=" + download.getState());
                break;

            // Pending or active downloads go straight to the thread pool.
            case IFMSTransaction.STATE_PENDING:
            case IFMSTransaction.STATE_ACTIVE:
                if (DM_LOGGER.isDebug()) DM_LOGGER.debug("DMEngine: Queueing pending Download " 
                    + downloadInfo.getFileName() + " to " + downloadInfo.getTicketGuid());
                try {
                    this.threadPool.execute(download);
                } catch (RejectedExecutionException ree) {
                    if (DM_LOGGER.isInfo()) DM_LOGGER.info(ExceptionCauseFinder.describeCause(ree));
                }
                break;

            // Unlike uploads, other states are only dropped locally: the file is deleted and the
            // download removed from the list, with no FSC call.
            default:
                if (DM_LOGGER.isDebug()) DM_LOGGER.debug("DMEngine: Inert Download " 
                    + downloadInfo.getFileName() + " to " + downloadInfo.getTicketGuid()
                    + ", state=" + download.getState());
                downloadInfo.deleteTransFile();
                this.transactionList.removeTransaction(download);
        }

        return download;
    }
    
    /**
     * Posts a FileSizeTransaction Runnable to the metadata thread pool to
     * determine the size of a file at the FSC for a new download request.
     *
     * @param transInfo  The transaction info of the download.
     * @param download  The download transaction.
     */
    public void downloadMetadata(TransactionInfo transInfo, DownloadTransaction download) {
        transInfo.setState(IFMSTransaction.STATE_METAPENDING);
        FileSizeTransaction metaTrans = new FileSizeTransaction();
        metaTrans.initialize(transInfo, download);
        // As in uploadMetadata, the info records 10 while the download itself is reset to 0; a
        // rejected job leaves it that way.
        download.setState(IFMSTransaction.STATE_PREP);
        
        try {
            metaPool.execute(metaTrans);
        } catch (RejectedExecutionException ree) {
            if (DM_LOGGER.isInfo()) DM_LOGGER.info(ExceptionCauseFinder.describeCause(ree));
        }
    }
    
    /**
     * Puts the download directly on the thread pool for processing.  Assumes that the
     * requested download has already been through the TransactionList to assign filenames
     * and ensure no duplication specifications.
     *
     * @param download  A DownloadTransaction object to schedule on the queue manager's
     *                internal thread pool.
     */
    public void scheduleDownload(DownloadTransaction download) {
        if (DM_LOGGER.isDebug()) {
            TransactionInfo transInfo = download.getInfo();
            DM_LOGGER.debug("DMEngine: Queueing Download of " 
                + transInfo.getFileName() + " to " + transInfo.getTicketGuid());
        }
        
        try {
            this.threadPool.execute(download);
        } catch (RejectedExecutionException ree) {
            if (DM_LOGGER.isInfo()) DM_LOGGER.info(ExceptionCauseFinder.describeCause(ree));
        }
    }

    /**
     * Returns the singular instance of the engine.
     * 
     * @return  DMEngine singular instance.
     */
    public static synchronized DMEngine getInstance() {
        // Returns the instance even if init() has not run; the list and the pools are then still
        // null.
        return instance;
    }
    
    /**
     * Returns the max transactions value read at initialization, or -1 if the
     * engine has not been initialized.
     * 
     * @return  The max transactions value
     */
    public synchronized int getMaxTransactions() {
        return this.maxTransactions;
    }

    /**
     * Whether the DMEngine is shutting down or not.
     *
     * @return True if shutting down
     */
    public boolean isShutdown() {
        // Read without the engine lock. It becomes true at the start of shutdown() or
        // shutdownNow() and is never reset.
        return this.shutdown.get();
    }
}
