/*
 * Drives one file download through its lifecycle states and records each state change in its
 * TransactionInfo. initialize must run first: it loads the name, ticket, server URLs, size and
 * state, and recovers progress from a .dmpart partial file or from the finished file. run, on a
 * worker thread, performs the download through CommonsFSCWholeFileIOImpl, which is given this
 * object for progress callbacks. When reportProgress returns false the transfer stops, which is
 * how pause and cancel requests from other threads take effect. setState updates the state
 * together with the transaction file and file cleanup, and checkDuplicates compares this request
 * with other transactions that share its ticket guid.
 */
package com.teamcenter.fms.dlmgr.transact;

import com.teamcenter.fms.dlmgr.api.FSCUrlList;
import com.teamcenter.fms.dlmgr.api.TransactionInfo;
import com.teamcenter.fms.dlmgr.engine.DMEngine;
import com.teamcenter.fms.dlmgr.engine.TransactionList;
import com.teamcenter.fms.dlmgr.ui.DMUIProperties;
import com.teamcenter.fms.servercache.FSCException;
import com.teamcenter.fms.servercache.proxy.CommonsFSCWholeFileIOImpl;
import com.teamcenter.fms.ticket.URLUTF8Encoder;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadTransaction implements IFMSTransaction
{
    private static final Log DM_LOGGER = new Log(DownloadTransaction.class);
    private static final String POLICY = "DSM";
    /**
     * Local host address passed to the server cache at init; it stays null if the lookup fails.
     */
    private static final String clientIP;
    static {
        String localClientIP = null;
        try {
            localClientIP = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            DM_LOGGER.warn(ExceptionCauseFinder.getStackTraceAsString(e));
        }
        clientIP = localClientIP;
    }
	private TransactionInfo transInfo = null;
	private FSCUrlList fscUrls = null;
	private String ticket = null;
	private String localFileName = null;
	private String shortFileName = null;
	/**
	 * Bytes downloaded so far; it is restored from disk at initialize and again at the start of
	 * each run.
	 */
	private final AtomicLong progress = new AtomicLong(0);
	/**
	 * Wall-clock time at which the current run started; added to priorElapsed, it yields elapsed.
	 */
	private final AtomicLong lastRestart = new AtomicLong(0);
	/**
	 * Progress at the moment the current run began.
	 */
	private final AtomicLong startpoint = new AtomicLong(0);
	private final AtomicLong priorElapsed = new AtomicLong(0); // elapsed time through the last checkpoint
	/**
	 * Stays -1 until a size is known from the transaction info or from progress reports.
	 */
	private long fileSize = -1;
	private long elapsed = 0;

	private final AtomicInteger state = new AtomicInteger(STATE_UNKNOWN); // UNKNOWN
	/**
	 * Set by pause; runInternal and setState(PAUSED) act on it and clear it.
	 */
	private final AtomicBoolean pausePending = new AtomicBoolean(false);
	private final AtomicBoolean userFlag = new AtomicBoolean(false);

	public synchronized void initialize(TransactionInfo transInfo)
	{
		this.transInfo = transInfo;
		this.localFileName = transInfo.getFileName();
		if (localFileName != null)
		{
			this.shortFileName = new File(this.localFileName).getName();
			// An unfinished download keeps its bytes in <name>.dmpart, so that file's length is
			// the resume point; the finished file's length is used only when there is no partial
			// file.
			File partialFile = new File(localFileName + ".dmpart");
			if (partialFile.exists())
				progress.set(partialFile.length());
			else
			{
				File outFile = new File(localFileName);
				if (outFile.exists())
					progress.set(outFile.length());
			}
		}
		else
			this.shortFileName = "";
		this.fscUrls = transInfo.getFscUrlList();
		this.ticket = transInfo.getTicket();
		this.state.set(transInfo.getState());

		this.fileSize = transInfo.getFileSize();  // check to see if we know how big the file is from earlier data.
		// For a COMPLETE transaction, the recorded file size overrides any length read from disk.
		if (state.get() == STATE_COMPLETE) // COMPLETE
			progress.set(fileSize);
		if (DM_LOGGER.isDebug())
			DM_LOGGER.debug("Download transaction "+ shortFileName +" initializing in "+ stateAsString(state.get()) +" state.");
	}

	public void run()
	{

		final Thread myThread = Thread.currentThread();
		final String threadName = myThread.getName();
		// The thread carries the file name only while the download runs; its original name is
		// restored afterwards, even when runInternal throws.
		synchronized(this) { myThread.setName("DownloadTransaction " + shortFileName); }
		try {
			runInternal();
		} catch (Throwable t) {
			DM_LOGGER.error("DownloadTransaction crash: " + ExceptionCauseFinder.getStackTraceAsString(t));
			// Any throwable that escapes runInternal marks the transaction FAILED, so the worker
			// thread does not die without a recorded error.
			fail_generic(t);
		}
		myThread.setName(threadName);
	}
	private void runInternal()
	{
		CommonsFSCWholeFileIOImpl cfwfii = new CommonsFSCWholeFileIOImpl();
		synchronized (this)
		{
			// If no progress is known yet, take it from the size of the partial download file.
			if (progress.get() <= 0)
			{
				File tempFile = new File(localFileName + ".dmpart");
				if (tempFile.exists() && tempFile.isFile())
					progress.set(tempFile.length());
			}

			// startpoint marks where this run began. The total elapsed time so far becomes
			// priorElapsed. Example: elapsed 5000, then 2000 ms into this run elapsed becomes
			// 7000.
			startpoint.set(progress.get());
			priorElapsed.set(Math.max(priorElapsed.get(), elapsed));
			elapsed = 0;

			// Reset the last restart time.
			lastRestart.set(System.currentTimeMillis());

		}

		switch (state.get())
		{
			case STATE_PENDING: // PENDING
			case STATE_ACTIVE: // ACTIVE
			{
				transInfo.setErrorText(null); // No longer a failure.

				// A pause requested before the worker started takes effect without contacting a
				// server.
				if (pausePending.get())
				{
					setState(STATE_PAUSED);
				}
				else
				{
					setState(STATE_ACTIVE);
					try
					{
						try {
							// init refreshes the server cache URL list before each attempt.
							// downloadManaged then blocks until the transfer ends, reporting
							// progress back to this object.
							fscUrls.setValues(cfwfii.init(clientIP, fscUrls.getAssignedFSCs(), fscUrls.toStringArray()));
							cfwfii.downloadManaged(POLICY, this, this, fscUrls.toStringArray(), URLUTF8Encoder.encode(ticket), localFileName, DMUIProperties.getInstance().getThrottledMaxSockets());
							// downloadManaged also returns early when reportProgress asked it to
							// stop, so the download counts as complete only if no pause or cancel
							// happened meanwhile. The final size is then read from the file on
							// disk.
							if (state.intValue() == STATE_ACTIVE && !pausePending.get())
							{
								this.progress.set(this.fileSize = new File(localFileName).length());
								transInfo.setFileSize(fileSize);
								elapsed = priorElapsed.get() + System.currentTimeMillis() - lastRestart.get();
								setState(STATE_COMPLETE);
							}
						}
						catch (FSCException fsce)
						{
							// An exception after a pause or cancel request is the expected result
							// of stopping the transfer, so it is only logged and not recorded as a
							// failure.
							if (state.get() == STATE_ACTIVE)
							{
								if (!pausePending.get())
									fail(fsce);
							}
							else
								DM_LOGGER.info(getFileName() +" download stopped.");
						}
						catch (Throwable t)
						{
							if (state.get() == STATE_ACTIVE)
							{
								if (!pausePending.get())
									fail_generic(t);
							}
							else
								DM_LOGGER.info(getFileName() +" download stopped.");
						}
					}
					finally
					{
						// Runs on every exit path: a cancelled download removes its files, a
						// pending pause becomes PAUSED, and elapsed is brought up to date either
						// way.
						if (state.get() == STATE_CANCELLED)
						{
							cleanup(STATE_CANCELLED);
						}
						else if(pausePending.get())
						{
							setState(STATE_PAUSED);
							pausePending.set(false);
						}
						elapsed = priorElapsed.get() + System.currentTimeMillis() - lastRestart.get();
					}
				}
				break;
			}
			case STATE_COMPLETE: // COMPLETE
			case STATE_PAUSED: // PAUSED
			case STATE_FAILED: // FAILED
			{
				break;
			}
			// States this switch does not expect, such as UNKNOWN, PREP or META, hand the
			// transaction info to toErrorTransactionFile instead of downloading.
			default:
			{
				transInfo.toErrorTransactionFile();
				break;
			}
			case STATE_CANCELLED:  // CANCELED
			// A cancel or delete that arrived before the run removes the transaction file and the
			// downloaded files.
			case STATE_DELETING: // DELETING
			{
				transInfo.deleteTransFile();
				cleanup(state.get());
				break;
			}
		}
	}

	/**
	 * Claims a free local name. createNewFile tests and creates in one step, so a name is taken
	 * only if this call created it. Example: if out.txt exists, out(2).txt, out(3).txt and so on
	 * are tried, and the first one created becomes the file name here and in transInfo.
	 */
	public void makeUniqueFilename()
	{
		final File localFile = new File(localFileName);
		try {
			File parentFile = localFile.getParentFile();
			if (parentFile != null && !parentFile.exists()) {
				if (!parentFile.mkdirs()) {
					throw new FileNotFoundException(parentFile.getAbsolutePath());
				}
			}
			if (localFile.createNewFile())
				return;
			String extension = "";
			String directory = localFile.getParent();
			String fileRootName = localFile.getName();
			String rootName = fileRootName;

			// The extension starts at the last dot, so archive.tar.gz keeps .gz as its extension,
			// and a name without a dot gets the counter at its end.
			int lastPeriod = fileRootName.lastIndexOf('.');
			if (lastPeriod >= 0) {
				rootName = fileRootName.substring(0, lastPeriod);
				extension = fileRootName.substring(lastPeriod);
			}
			if (directory == null)
				directory = "";
			for (long counter = 2; counter < Long.MAX_VALUE; ++counter) {
				String shortCandidate = rootName + "(" + counter + ")" + extension;
				String candidateFileName = directory + File.separator + shortCandidate;
				File candidateFile = new File(candidateFileName);
				if (candidateFile.createNewFile()) {
					localFileName = candidateFileName;
					transInfo.setFileName(candidateFileName);
					synchronized(this) { shortFileName = shortCandidate; }
					return;
				}
			}
			String failText = "Could not find unique filename for " + localFileName;
			transInfo.setErrorText(failText);
			DM_LOGGER.warn(failText);
			setState(STATE_FAILED);
		} catch (IOException ioe) {
			fail_generic(ioe);
		}
	}
	
	/**
	 * FSC errors keep the server's localized message as the error text, whereas fail_generic uses
	 * a description of the cause instead.
	 */
	private void fail(FSCException fsce)
	{
		String failText = fsce.getLocalizedMessage();
		transInfo.setErrorText(failText);
		setState(STATE_FAILED);
		DM_LOGGER.warn(failText + "\n" + ExceptionCauseFinder.getStackTraceAsString(fsce));
	}

	private void fail_generic(Throwable t)
	{
		transInfo.setErrorText(ExceptionCauseFinder.describeCause(t));
		setState(STATE_FAILED);
		DM_LOGGER.warn(ExceptionCauseFinder.getStackTraceAsString(t));
	}

	/**
	 * Progress callback: takes cumulative bytes and the total size, and refreshes elapsed and the
	 * stored file size on each call.
	 */
	public synchronized boolean reportProgress(Object clientObject, String fileName, long bytesDownloaded, long totalBytes, long currentFile, long totalFiles)
	{
		progress.set(bytesDownloaded);
		// Example: priorElapsed 5000 with lastRestart 2000 ms ago gives elapsed 7000.
		elapsed = priorElapsed.get() + System.currentTimeMillis() - lastRestart.get();
		fileSize = totalBytes;
		transInfo.setFileSize(fileSize);

		// If false is returned, the download is terminated.
		return (state.get() == STATE_ACTIVE) && !pausePending.get();
	}

	private String stateAsString(int aState)
	{
		switch(aState)
		{
			case STATE_UNKNOWN: return "UNKNOWN";
			case STATE_PREP:   return "PREP";
			case STATE_METAPENDING: return "METAPENDING";
			case STATE_META: return "META";
			case STATE_METAFAILED: return "METAFAILED";
			case STATE_PENDING: return "PENDING";
			case STATE_ACTIVE: if (pausePending.get()) return "ACTIVE (PAUSE pending)"; else return "ACTIVE";
			case STATE_PAUSED: return "PAUSED";
			case STATE_COMPLETE: return "COMPLETE";
			case STATE_CANCELLED: return "CANCELED";
			case STATE_FAILED: return "FAILED";
			case STATE_DELETING: return "DELETING";
			case STATE_SPECIAL: return "SPECIAL";
			default: return "UNKNOWN(" + aState + ")";
		}
	}

	public synchronized void setState(int newState)
	{
		// CANCELLED is terminal: once it is reached, every later call is ignored, with a warning
		// unless the new state is CANCELLED again.
		if (state.get() == STATE_CANCELLED)
		{
			if (newState != STATE_CANCELLED)
				DM_LOGGER.warn("Illegal state change ("+ stateAsString(newState) +") on cancelled "+ shortFileName +" download transaction!");
			return;
		}
		if (DM_LOGGER.isDebug())
			DM_LOGGER.debug("Download transaction "+ shortFileName +" state change from "+ stateAsString(state.get()) +" to "+ stateAsString(newState) +"...");

		final int oldState = state.getAndSet(newState);
		// The state and the change time are copied to transInfo before the switch writes or
		// deletes the transaction file.
		transInfo.setState(state.get());
		transInfo.setLastStateChange(System.currentTimeMillis());

		switch (newState)
		{
		case(STATE_COMPLETE): // COMPLETE
		{
			transInfo.toTransactionFile();
			break;
		}
		case(STATE_CANCELLED):  // CANCELED
		case(STATE_DELETING): // DELETING
		{
			transInfo.deleteTransFile();
			// Cleanup gets the old state, so deleting a COMPLETE transaction keeps the downloaded
			// file and removes only the partial files.
			cleanup(oldState);
			break;
		}
		case(STATE_PAUSED): // PAUSED
		{
			// PAUSED clears the pending flag and then falls through to default, which writes the
			// transaction file.
			pausePending.set(false);
		}
		default:
		{
			transInfo.toTransactionFile();
			break;
		}
		}
	}

	private void cleanup(int cleanupState)
	{
		// Transactions that cannot be retried leave all their files on disk.
		if (!transInfo.isRetryable()) return;
		// Unless the cleanup state is COMPLETE, the output file is removed; the .dmpart file and
		// its align and bin companions are removed in every case.
		if (cleanupState != STATE_COMPLETE)
		{
			final File outputFile = new File(transInfo.getFileName());
			if (outputFile.exists())
			{
				if (!outputFile.delete())
					DM_LOGGER.warn("Could not delete "+ transInfo.getFileName() +"!");
			}
		}
		File outputFile = new File(transInfo.getFileName() + ".dmpart");
		if (outputFile.exists())
		{
			if (!outputFile.delete())
				DM_LOGGER.warn("Could not delete "+ outputFile.getAbsolutePath() +"!");
		}
		outputFile = new File(transInfo.getFileName() + ".dmpart" + "align");
		if (outputFile.exists())
		{
			if (!outputFile.delete())
				DM_LOGGER.warn("Could not delete "+ outputFile.getAbsolutePath() +"!");
		}
		outputFile = new File(transInfo.getFileName() + ".dmpart" + "bin");
		if (outputFile.exists())
		{
			if (!outputFile.delete())
				DM_LOGGER.warn("Could not delete "+ outputFile.getAbsolutePath() +"!");
		}
	}

	public synchronized int getState()
	{
		return state.get();
	}

	public synchronized long getProgress()
	{
		return progress.get();
	}

	/**
	 * Sets the known size of the file to download and records it in the transaction info.
	 *
	 * @param	fileSize
	 */
	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
		transInfo.setFileSize(fileSize);
	}

	public synchronized long getFileSize()
	{
		return fileSize;
	}

	public synchronized String getFailText()
	{
		return transInfo.getErrorText();
	}

	public long getElapsed()
	{
		return elapsed;
	}

	public int getType()
	{
		return TYPE_DOWNLOAD; // download
	}

	public synchronized String getFileName()
	{
		return shortFileName;
	}

	public String getFilePath() {
		return localFileName;
	}
	
	public String getTicket()
	{
		return ticket;
	}

	public FSCUrlList getFSCList()
	{
		return fscUrls;
	}

	public TransactionInfo getInfo()
	{
		return transInfo;
	}

	public void setUserFlag(boolean flag)
	{
		userFlag.set(flag);
	}

	public boolean isUserFlag()
	{
		return userFlag.get();
	}

	public long getLastStateChange()
	{
		return transInfo.getLastStateChange();
	}

	public long getRequestTime()
	{
		return transInfo.getRequestTime();
	}

	/**
	 * Only ACTIVE or PENDING transactions accept a pause, and any other state returns false. The
	 * flag makes reportProgress stop the transfer, and runInternal then moves the state to PAUSED.
	 */
	public synchronized boolean pause()
	{
		long localstate = state.get();
		if (localstate == STATE_ACTIVE || localstate == STATE_PENDING)
		{
			if (DM_LOGGER.isDebug())
			{
				if (pausePending.get())
					DM_LOGGER.debug("Pause already pending "+ shortFileName);
				else
					DM_LOGGER.debug("Pause "+ shortFileName);
			}
			pausePending.set(true);
			return true;
		}
		if (DM_LOGGER.isDebug())
			DM_LOGGER.debug("Pause "+ shortFileName +" is inert, state="+ state);
		return false;
	}

	/**
	 * Returns DUPE_RETICKET when at least one matching failed download, or completed download
	 * whose file is gone, was resumed with this ticket. Otherwise it returns DUPE_DUPE when
	 * another transaction covers the same file, and DUPE_NEW when neither applies.
	 */
	public int checkDuplicates(TransactionList tList)
	{
		// A failed transaction that cannot be retried is never treated as a duplicate.
		if (state.get() == STATE_FAILED && !transInfo.isRetryable())
			return DUPE_NEW;

		boolean matchedAnotherTransaction = false;
		boolean reticketed = false;

		// Candidates are the transactions that share this ticket's guid; if there are none, the
		// request is new.
		final List<IFMSTransaction> dupes = tList.transactionsWithGuid(transInfo.getTicketGuid());
		if (dupes.isEmpty()) return DUPE_NEW;

		for(IFMSTransaction dupe : dupes)
		{
			if(dupe.getType() != TYPE_DOWNLOAD)
			{
				// Same guid on a transaction that is not a download: report a duplicate.
				matchedAnotherTransaction = true;
				continue;
			}
			int dupeState = dupe.getState();
			final TransactionInfo dupeInfo = dupe.getInfo();
		    switch(dupeState)
		    {
		    case(STATE_PREP):  // PREP
		    case(STATE_METAPENDING): // METAPENDING
		    case(STATE_META): // META
		    case(STATE_PENDING): // PENDING
		    case(STATE_ACTIVE): // ACTIVE
		    case(STATE_PAUSED): // PAUSED
		    {
				// A live transaction writing to the same target file already covers this request.
				if(this.matchesLocalFiles(dupe))
				{
					matchedAnotherTransaction = true;
				}
				// if they don't match, then the same file is being downloaded into a different location.
		    	break;
		    }
		    case(STATE_FAILED): // FAILED
		    case(STATE_METAFAILED): // METAFAILED
		    {
		    	// Reuse a matching retryable failed transaction with the new ticket.
		    	if(this.matchesLocalFiles(dupe)  && dupeInfo.isRetryable())
		    	{
		    		// The ticket field is set as well as transInfo, because runInternal downloads
		    		// with the field's value.
		    		dupeInfo.setTicket(ticket);
		    		DownloadTransaction downDupe = (DownloadTransaction)dupe;
		    		downDupe.ticket = ticket;
		    		dupeInfo.toTransactionFile();
		    		DMEngine.getInstance().resume(dupe);
		    		reticketed = true;
		    	}
		    	break;
		    }
		    case(STATE_COMPLETE): // COMPLETE
		    {
		    	if(this.matchesLocalFiles(dupe))
		    	{
		    		// The downloaded file is still there: report a duplicate.
		    		if (new File(dupe.getFilePath()).exists())
		    		{
		    			matchedAnotherTransaction = true;
		    			continue;
		    		}
		    		// The downloaded file is gone: update the ticket and download it again.
		    		dupeInfo.setTicket(ticket);
		    		DownloadTransaction downDupe = (DownloadTransaction)dupe;
		    		downDupe.ticket=ticket;
		            dupeInfo.toTransactionFile();
		            // setState(PAUSED) moves the transaction out of COMPLETE and writes the
		            // transaction file with the new ticket before the transaction is resumed.
		            dupe.setState(STATE_PAUSED);
		            DMEngine.getInstance().resume(dupe);
		            reticketed = true;
		    	}
		    	break;
		    }
		    default:
		    {
		    	break;
		    }
		    }
		}
		// Reticketing takes priority over a plain duplicate when both occur in the same list.
		if (reticketed)
			return DUPE_RETICKET;
		else if (matchedAnotherTransaction)
			return DUPE_DUPE;
		return DUPE_NEW;
	}

	/**
	 * Checks whether the other transaction downloads to the same directory under the same file name,
	 * or under this file name with a numbered suffix such as out(2).txt for out.txt.
	 */
	private boolean matchesLocalFiles(IFMSTransaction dupe)
	{
		String dupePathName = (new File(dupe.getFilePath())).getParent();
		String pathName = (new File(this.localFileName)).getParent();

		// Directories are compared case-insensitively, and file names case-sensitively.
		if (!dupePathName.equalsIgnoreCase(pathName))
			return false;

		String dupeFileName = dupe.getFileName();
		if (shortFileName.equals(dupeFileName))
			return true;

		// Check for name(n) collisions.
		String root, ext;
		int extDot = shortFileName.lastIndexOf('.');
		if (extDot >= 0)
		{
			root = shortFileName.substring(0, extDot);
			ext = shortFileName.substring(extDot);
		}
		else
		{
			root = shortFileName;
			ext = "";
		}
		String dupeRoot, dupeExt;
		int dupeExtDot = dupeFileName.lastIndexOf('.');
		if (dupeExtDot >= 0)
		{
			dupeRoot = dupeFileName.substring(0, dupeExtDot);
			dupeExt = dupeFileName.substring(dupeExtDot);
		}
		else
		{
			dupeRoot = dupeFileName;
			dupeExt = "";
		}
		if (!ext.equals(dupeExt))
			return false;
		// Only the other transaction's name may carry the counter: out(2).txt matches out.txt, but
		// out.txt does not match out(2).txt. out(2).csv never matches out.txt, because the
		// extensions differ.
		if (!dupeRoot.startsWith(root))
			return false;
		final String suffix = dupeRoot.substring(root.length());
		// The remainder must be exactly a number in parentheses, so out(2a).txt or out_2.txt are
		// rejected.
		if (!suffix.matches("[(][0-9]+[)]"))
			return false;

		return true;
	}
}
