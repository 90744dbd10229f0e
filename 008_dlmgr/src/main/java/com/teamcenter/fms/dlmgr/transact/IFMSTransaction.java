package com.teamcenter.fms.dlmgr.transact;

import com.teamcenter.fms.dlmgr.api.FSCUrlList;
import com.teamcenter.fms.dlmgr.api.TransactionInfo;
import com.teamcenter.fms.dlmgr.engine.TransactionList;
import com.teamcenter.fms.servercache.proxy.InterfaceFSCWholeFileIOProgress;

/**
 * Interface for a file transaction
 */
public interface IFMSTransaction extends Runnable, InterfaceFSCWholeFileIOProgress {
	/**
	 * Values returned by getType.
	 */
	static final int TYPE_UNKNOWN = 0;
	static final int TYPE_UPLOAD = 1;
	static final int TYPE_DOWNLOAD = 2;

	/**
	 * Lifecycle states, numbered in steps of ten in the order a transfer moves through them.
	 * STATE_UNKNOWN and STATE_SPECIAL sit outside that sequence.
	 */
	static final int STATE_UNKNOWN = -1;
	/**
	 * PREP, METAPENDING and META are the only states in which the metadata and file-size
	 * transactions do their work. Those transactions hold META while they talk to the FSCs.
	 */
	static final int STATE_PREP = 0;
	static final int STATE_METAPENDING = 10;
	static final int STATE_META = 20;
	/**
	 * Set by the metadata and file-size transactions when their request fails. Running them again
	 * in this state does nothing, since they act only on the three states above.
	 */
	static final int STATE_METAFAILED = 30;
	static final int STATE_PENDING = 40;
	static final int STATE_ACTIVE = 50;
	static final int STATE_PAUSED = 60;
	static final int STATE_COMPLETE = 70;
	static final int STATE_CANCELLED = 80;
	static final int STATE_FAILED = 90;
	static final int STATE_DELETING = 100;
	static final int STATE_SPECIAL = 2431;

	/**
	 * Results of checkDuplicates, as listed in its description.
	 */
	static final int DUPE_NEW = 0;
	static final int DUPE_DUPE = 1;
	static final int DUPE_RETICKET = 2;

	public void initialize(TransactionInfo transInfo);

	/**
	 * Called upon to compare the FMS request against the current FMS transaction list. May return
	 * <ol>
	 * <li><code>IFMSTransaction.DUPE_NEW</code> <i>(no duplicate)</i></li>
	 * <li><code>IFMSTransaction.DUPE_DUPE</code> <i>(request is a duplicate of one already in transit)</i></li>
	 * <li><code>IFMSTransaction.DUPE_RETICKET</code> <i>(request is a duplicate of one already complete; just update the ticket)</i></li>
	 * </ol>
	 * 
	 * @param transList
	 * list of transactions in memory
	 * @return int code representing whether this transaction is a duplicate.
	 */
	public int checkDuplicates(TransactionList transList);

	/**
	 * Call this and the Transaction will pause as soon as it can.
	 * 
	 * @return Boolean indicating if the pause had immediate effect.
	 */
	public boolean pause();

	/**
	 * Returns one of the IFMSTransaction.STATE constants indicating the current state of the transaction.
	 * This will be one of:
	 * <ol>
	 * <li><code>IFMSTransaction.STATE_PENDING</code> - Waiting for an open Transfer Thread</li>
	 * <li><code>IFMSTransaction.STATE_ACTIVE</code> - Uploading or Downloading file</li>
	 * <li><code>IFMSTransaction.STATE_PAUSED</code> - User paused transaction</li>
	 * <li><code>IFMSTransaction.STATE_COMPLETE</code> - The transaction has finished successfully</li>
	 * <li><code>IFMSTransaction.STATE_CANCELLED</code> - The transaction has finished in a 'cancelled'
	 * state</li>
	 * <li><code>IFMSTransaction.STATE_FAILED</code> - The transaction has failed for some reason</li>
	 * </ol>
	 * 
	 * @see IFMSTransaction
	 * @return int state code
	 */
	public int getState();

	/**
	 * Set the current state of the transaction
	 * 
	 * @param state
	 * new state of the transaction
	 */
	public void setState(int state);

	/**
	 * @return short file name of the file being transfered.
	 */
	public String getFileName();

	/**
	 * @return path of the file being transfered.
	 */
	public String getFilePath();

	/**
	 * @return millis that this transaction has been running
	 */
	public long getElapsed();

	/**
	 * @return one of the IFMSTransaction.TYPE static int codes, indicating the transfer type
	 */
	public int getType();

	/**
	 * @return progress of the transfer
	 */
	public long getProgress();

	/**
	 * @return filesize in bytes
	 */
	public long getFileSize();

	/**
	 * @return string descriptor of a failure, if one exists.
	 */
	public String getFailText();

	/**
	 * @return the TransactionInfo structure passed into the transaction at initialization
	 */
	public TransactionInfo getInfo();

	/**
	 * User flags can be used by the client for various purposes, for example to mark transactions
	 * selected by the user.
	 */
	public boolean isUserFlag();

	/**
	 * Set the user flag -- whatever that might mean to the client caller
	 * 
	 * @param userFlag
	 * new value of the user flag
	 */
	public void setUserFlag(boolean userFlag);

	/**
	 * @return the ticket that identifies this transfer.
	 */
	public String getTicket();

	/**
	 * Returns a reference to the list of FSCURLs for the full set of FSCs that may contain the file.
	 * 
	 * @return list of FSC URLs
	 * @see FSCUrlList
	 */
	public FSCUrlList getFSCList();

	public long getLastStateChange();

	public long getRequestTime();

}
