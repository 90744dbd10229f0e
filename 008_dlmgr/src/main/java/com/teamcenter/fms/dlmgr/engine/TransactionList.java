package com.teamcenter.fms.dlmgr.engine;

import com.teamcenter.fms.dlmgr.api.TransactionInfo;
import com.teamcenter.fms.dlmgr.transact.IFMSTransaction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * TransactionList maintains the list of transactions that are being
 * tracked by the download manager, and hands out pending transactions
 * for activation.
 */
public class TransactionList {
    
    /**
     * Created eagerly when the class loads; init() only returns this instance.
     */
    private static final TransactionList instance = new TransactionList();
    
    /**
     * Flag if the TransactionList has been initialized.
     */
    private boolean initialized = false;

    /** The actual list of transactions that the transaction manager is managing */
    private LinkedList<IFMSTransaction> masterList = new LinkedList<IFMSTransaction>();

    /**
     * Clients should not be able to create new TransactionLists. The single
     * instance is obtained through {@link #init()}.
     */
    private TransactionList() { }

    /**
     * Static initialization method for obtaining the one and only TransactionList.
     * 
     * @return  This TransactionList singular instance.
     */
    public static final TransactionList init() {
        return instance.initInternal();
    }
    
    /**
     * Non-static initialization method to prevent possible multiple calls to
     * the initialization of the TransactionList.
     * 
     * @return  Initialization instance to prevent double initialization.
     */
    private final synchronized TransactionList initInternal() {
        // The flag is read nowhere else, so the list works the same whether or not init() was
        // called.
        if (!this.initialized) {
            this.initialized = true;
        }
        
        return this;
    }

    /**
     * Add the given {@link IFMSTransaction} object to the internal master list maintained
     * by this instance of the transaction list, unless it is already there.<br><br>
     * 
     * Notify all waiting threads waiting for a pending transaction to arrive
     * that we now have a transaction available.
     * 
     * @param transaction  The transaction to be added to the master list.
     */
    public synchronized void addTransaction(IFMSTransaction transaction) {
        // We only add the transaction if it isn't already on our internal list.
        if (!this.masterList.contains(transaction)) {
            // contains() compares with equals() in a linear scan, so a transaction already in the
            // list is not added twice.
            this.masterList.addLast(transaction);
            
            // Wakes threads blocked in activateNextPendingTransaction(true) so they rescan for
            // state 40.
            this.notifyAll();
        }
    }
    
    /**
     * Searches through the master list for transactions which contain the
     * given ticket GUID.
     *
     * @param guid  The guid we're searching for
     * @return  A List of Transactions with a ticket by the given GUID.
     */
    public synchronized List<IFMSTransaction> transactionsWithGuid(String guid) { 
        // A null guid returns an empty list. Matching uses equals() against each info's ticket
        // GUID, so infos with a null GUID never match.
        List<IFMSTransaction> resultsList = new LinkedList<IFMSTransaction>();
        TransactionInfo transInfo = null;
        // Search through the master transaction list for ticket GUIDs with
        // the requested value.
        if (guid != null) {
            for (IFMSTransaction transaction : this.masterList) {
                transInfo = transaction.getInfo();
                if (guid.equals(transInfo.getTicketGuid())) {
                    resultsList.add(transaction);
                }
            }
        }

        return resultsList;
    }
    
    /**
     * Removes the transaction from the Master List.
     *
     * @param transaction  The transaction to be removed from the master list.
     */
    public synchronized void removeTransaction(IFMSTransaction transaction) {
        if (this.masterList.contains(transaction)) {
            // Removal also wakes blocked activators; they rescan and wait again if nothing is
            // pending.
            this.masterList.remove(transaction);

            // Send a notification that a transaction in the queue has been removed.
            this.notifyAll();
        }
    }
    
    /**
     * Convenience method for locating an appropriate transaction.
     *
     * @return  The first pending transaction, now marked active, or null if none.
     */
    private IFMSTransaction nextPendingTransaction() {
        // The caller must hold this list's lock, so that checking for 40 and setting 50 happen
        // together and two threads never activate the same transaction. Scans in insertion order,
        // so the oldest pending transaction goes first.
        for (IFMSTransaction transaction : masterList) {
            if (transaction.getState() == IFMSTransaction.STATE_PENDING) {
                transaction.setState(IFMSTransaction.STATE_ACTIVE);
                return transaction;
            }
        }
        
        return null;
    }

    /**
     * Looks through all of the transactions for one in the pending state. When
     * one of our transactions is found in the pending state, it is transitioned
     * to the active state.<br><br>
     *
     * If block is set to true, then this function call will block until a pending
     * transaction is added to the transactionList.  This method is synchronized,
     * so the calling thread will wait within this method's scope until a value
     * is returned or the wait is interrupted.
     *
     * @param block  If True, this method blocks until a pending transaction
     *               becomes available (analogous to blocking queue) or
     *               the waiting thread is interrupted.
     * @return  The first transaction that we found that can be activated.
     *          If block is true, then this operation may return a null value
     *          only when the waiting thread has been interrupted.  Otherwise,
     *          return null if no pending transaction is available.
     */
    public synchronized IFMSTransaction activateNextPendingTransaction(boolean block) {
        IFMSTransaction transaction = this.nextPendingTransaction();

        // If there are no pending transactions and the caller requested a blocking
        // call, the thread will wait here for a new transaction to arrive.
        while (block && transaction == null) {
            try {
                // wait() releases the monitor so that add and remove can proceed. An interrupt
                // ends the wait, and the method then returns null.
                this.wait();
            } catch (InterruptedException ie) {
                // We have been flagged to wake up.
                return null;
            }

            transaction = this.nextPendingTransaction();
        }
        
        return transaction;
    }
    
    /**
     * Returns a copy of the TransactionList
     *
     * @return  A copy of the list of all transactions
     */
    public synchronized List<IFMSTransaction> snapshot() {
        // Copied under the lock, so callers can iterate over the result while the list changes.
        return new ArrayList<IFMSTransaction>(this.masterList);
    }
}
