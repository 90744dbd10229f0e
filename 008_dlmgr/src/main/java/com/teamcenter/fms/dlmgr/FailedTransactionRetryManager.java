package com.teamcenter.fms.dlmgr;

import com.teamcenter.fms.dlmgr.engine.DMEngine;
import com.teamcenter.fms.dlmgr.engine.TransactionList;
import com.teamcenter.fms.dlmgr.transact.IFMSTransaction;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class runs in a separate thread and periodically resumes failed downloads, up to the
 * maximum number of active transactions, based on active counts and the last status change
 * times of the failed downloads.  
 */
public class FailedTransactionRetryManager implements Runnable 
{
	/**
	 * A failed transaction must have had no state change for 30 s before it is resumed.
	 */
	private static final long MINIMUM_IDLE_TIME = 30000L;
	/**
	 * Poll interval. A graceful shutdown can take up to this long to be noticed.
	 */
	private static final long SLEEP_TIME = 5000L;
	private static AtomicBoolean startup = new AtomicBoolean(false);
	private static AtomicBoolean shutdown = new AtomicBoolean(false);
    private static Thread myThread = null;
    private static TransactionComparator comparator = new TransactionComparator();
    private static DMEngine dmEngine = DMEngine.getInstance();
    private static TransactionList transactionList = dmEngine.getTransactionList();
    /**
     * The constructor must not use DM_LOGGER, which is assigned after this line.
     */
    private static FailedTransactionRetryManager instance = new FailedTransactionRetryManager();
    private static final Log DM_LOGGER = new Log(DMEngine.class);
    
	private FailedTransactionRetryManager() {
		// Singleton
	}

	public static synchronized void init() 
	{
		DM_LOGGER.info("Launching the FailedTransactionRetryManager...");
		// A second call only logs. shutdown never clears startup, so init cannot start the thread
		// again.
		if (!startup.get()) {
			myThread = new Thread(instance);
			myThread.start();
			startup.set(true);
		}
	}

	/**
	 * Main execution method.
	 * <ul>
	 * <li>Loop until shutdown.
	 * <li>Count active transactions.
	 * <li>If the active count is less than the max, tally the failed ones.
	 * <li>Resume them in order while active slots remain, as long as their last update is > 30s ago.
	 * <li>Sleep 5 seconds.
	 * </ul>
	 */
	@Override
    public void run() 
	{
	    Thread.currentThread().setName("FailedTransactionRetryManager");
	    DM_LOGGER.info("FailedTransactionRetryManager starting...");
	    try {
	    	
		    while (!shutdown.get()) {
				int activeSize;
				List<IFMSTransaction> list;
				// Read every cycle, so a changed limit applies on the next pass.
				int maxActive = DMEngine.getInstance().getMaxTransactions();
				
				// First check to see if we can restart an old download.
				list = transactionList.snapshot();
				activeSize = countActive(list);
				if (activeSize < maxActive) {
					// Next collect the failed ones.
					long threshold = System.currentTimeMillis() - MINIMUM_IDLE_TIME;
					TreeSet<IFMSTransaction> failedTransactions = findFailed(list);
					
					if (failedTransactions.size() <= 0) {
						DM_LOGGER.info(
								"NO RETRIES: There are currently no failed transactions to retry.");
					}
					for (IFMSTransaction transaction : failedTransactions) {
						if (activeSize < maxActive) {
							if (transaction.getLastStateChange() < threshold) {
								// If a download doesn't have any updates in
								// 30 seconds, retry it.
								if (DM_LOGGER.isInfo()) {
									DM_LOGGER.info("Retrying " + transaction.getFileName() + "...");
								}
								dmEngine.resume(transaction);
								// Counted locally, so one cycle resumes at most maxActive minus
								// activeSize transactions. For example, max 4 with 1 active allows
								// 3.
								activeSize++;
							} else {
								DM_LOGGER.info(
										"NO RETRIES: All failed transactions have been retried too recently.");
								// The set is sorted by oldest last state change first. Once one is
								// too recent, all that follow are too.
								break; // No need to keep checking if failed
										// transactions aren't old enough.
							}
						} else {
							break;
						}
					}
				} else {
					DM_LOGGER.info("NO RETRIES: The active transaction count is at its maximum value.");
				}

				try {
					// shutdownNow sets the flag before interrupting, so a woken sleep leads
					// straight to the loop exit.
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException ignored) {

				}
			}
	    } 
	    // Catch everything so the thread can't crash.
	    catch (Throwable t) 
	    {
	    	// Any error ends the loop for good. The thread exits and is not restarted.
	    	DM_LOGGER.error("FailedTransactionRetryManager crash: " + ExceptionCauseFinder.getStackTraceAsString(t));
	    }
		DM_LOGGER.info("FailedTransactionRetryManager exiting...");
	}

	/**
	 * Shut down and interrupt the retry thread immediately.
	 */
	public static synchronized void shutdownNow() 
	{
	    shutdown();
		if (myThread != null) {
			myThread.interrupt();
		}
	}
	
	/**
     * "Gracefully" shutdown the FailedTransactionRetryManager, with the next cycle.
     */
    public static void shutdown()
    {
        shutdown.set(true);
    }
 
	private int countActive(List<IFMSTransaction> list) {
		int activeCount = 0;
		for (IFMSTransaction transaction : list) {
			// 50 is the active transaction state.
			if (transaction.getState() == IFMSTransaction.STATE_ACTIVE) {
				activeCount++;
			}
		}
		return activeCount;
	}

	private TreeSet<IFMSTransaction> findFailed(List<IFMSTransaction> list) {
		TreeSet<IFMSTransaction> failedList = new TreeSet<IFMSTransaction>(
				comparator);
		for (IFMSTransaction transaction : list) {
			// 30 and 90 are the failed transaction states.
			switch (transaction.getState()) {
			case IFMSTransaction.STATE_METAFAILED:
			case IFMSTransaction.STATE_FAILED:
				failedList.add(transaction);
				break;
			default:
				break;
			}
		}
		return failedList;
	}

	/**
	 * Orders by last state change, request time, elapsed time and file size, all ascending. Then
	 * greater progress sorts first, and hash code breaks ties. Two transactions that compare as 0
	 * collapse to one entry in the TreeSet.
	 */
	private static final class TransactionComparator implements
			Comparator<IFMSTransaction> {
		@Override
        public int compare(IFMSTransaction trans1, IFMSTransaction trans2) {
			int result = compareLongToInt(trans1.getLastStateChange(),
					trans2.getLastStateChange());
			if (result == 0) {
				result = compareLongToInt(trans1.getRequestTime(),
						trans2.getRequestTime());
				if (result == 0) {
					result = compareLongToInt(trans1.getElapsed(),
							trans2.getElapsed());
					if (result == 0) {
						result = compareLongToInt(trans1.getFileSize(),
								trans2.getFileSize());
						if (result == 0) {
							// Arguments are swapped so more progress sorts earlier.
							result = compareLongToInt(trans2.getProgress(),
									trans1.getProgress());
							if (result == 0) {
								result = trans1.hashCode() - trans2.hashCode();
							}
						}
					}
				}
			}
			return result;
		}

		/**
		 * Compares directly instead of casting a long difference to int, which could truncate and
		 * flip the sign.
		 */
		int compareLongToInt(long l1, long l2) {
			if (l1 > l2) {
				return 1;
			}
			if (l1 == l2) {
				return 0;
			}
			return -1;
		}
	}
}
