/*
 * Asks the file server caches for the size of a download's file, records it on the download and
 * then queues the download with the engine. initialize must be called before run, because run and
 * runInternal read the download, the transaction info and the ticket it stores. run renames the
 * worker thread, hands off to runInternal and restores the name afterwards. runInternal acts only
 * while the transaction info is in the PREP, METAPENDING or META state. A failed size query marks
 * the download METAFAILED with error text, unless its state already left META while the query ran.
 */
package com.teamcenter.fms.dlmgr.transact;

import com.teamcenter.fms.dlmgr.api.FSCUrlList;
import com.teamcenter.fms.dlmgr.api.TransactionInfo;
import com.teamcenter.fms.dlmgr.engine.DMEngine;
import com.teamcenter.fms.servercache.FSCException;
import com.teamcenter.fms.servercache.proxy.CommonsFSCWholeFileIOImpl;
import com.teamcenter.fms.ticket.URLUTF8Encoder;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.net.InetAddress;

/**
 * FileSizeTransaction Class to get the size of a file in the Volume
 */
public class FileSizeTransaction implements Runnable {
	private static final Log DM_LOGGER = new Log(FileSizeTransaction.class);
	private static final String POLICY = "DSM";
	private static final DMEngine engine = DMEngine.getInstance();
	private DownloadTransaction download;
	private TransactionInfo transInfo;
	private String ticket = null;
	private static final String clientIP;

	static {
		String localClientIP = "127.0.0.1";

		try {
			InetAddress localhost = InetAddress.getLocalHost();
			localClientIP = localhost.getHostAddress();
		} catch (Exception e) {
			DM_LOGGER.warn("Could not determine local network node information: "
					+ ExceptionCauseFinder.getStackTraceAsString(e));
		}

		clientIP = localClientIP;
	}

	public void initialize(TransactionInfo transInfo, DownloadTransaction download) {
		this.transInfo = transInfo;
		this.download = download;
		this.ticket = transInfo.getTicket();
	}

	public void run() {
		Thread myThread = Thread.currentThread();
		String threadName = myThread.getName();

		String shortFileName = this.download.getFileName();
		// The thread name is changed only for the duration of this transaction and is put back
		// after runInternal returns or its Throwable is caught.
		myThread.setName("DownloadHeadTransaction " + shortFileName);

		if (DM_LOGGER.isDebug()) {
			DM_LOGGER.debug("Running DownloadHeadTransaction " + shortFileName + " on thread '" + threadName + "'.");
		}

		try {
			this.runInternal();
		} catch (Throwable t) {
			DM_LOGGER.error("Download Head Transaction crash: " + ExceptionCauseFinder.getStackTraceAsString(t));
			// A crash outside the guarded section is still recorded on the download as METAFAILED,
			// with a described cause as its error text.
			this.fail_generic(t);
		}

		myThread.setName(threadName);

		if (DM_LOGGER.isDebug()) {
			DM_LOGGER.debug("Completed DownloadHeadTransaction " + shortFileName + " on thread '" + threadName + "'.");
		}
	}

	private void runInternal() {
		CommonsFSCWholeFileIOImpl cfwfii = new CommonsFSCWholeFileIOImpl();

		switch (transInfo.getState()) {

		case IFMSTransaction.STATE_PREP:
		case IFMSTransaction.STATE_METAPENDING:
		case IFMSTransaction.STATE_META:
			// Any error text left by an earlier failed attempt is cleared before retrying.
			transInfo.setErrorText(null);

			// META is set before any network call, so the catch blocks below can tell whether the
			// state was changed while the call was in progress.
			download.setState(IFMSTransaction.STATE_META);

			try {
				// initialize FSCUrlList
				FSCUrlList fscUrls = transInfo.getFscUrlList();
				// The URL list is refreshed through init before the size query uses its string
				// form.
				fscUrls.setValues(cfwfii.init(clientIP, fscUrls.getAssignedFSCs(), fscUrls.toStringArray()));
				// Single-element array used as an out-parameter; if filesize never writes it, the
				// download is given -1.
				long filesizearray[] = { -1 };
				cfwfii.filesize(POLICY, fscUrls.toStringArray(), URLUTF8Encoder.encode(ticket), filesizearray);
				download.setFileSize(filesizearray[0]);
				download.setState(IFMSTransaction.STATE_PENDING);

				engine.scheduleDownload(this.download);
			} catch (FSCException fsce) {
				// A failure is recorded only if the download is still in META; if its state was
				// changed meanwhile, the stop is just logged.
				if (download.getState() == IFMSTransaction.STATE_META) {
					this.fail(fsce);
				} else {
					DM_LOGGER.info(download.getFileName() + " head download stopped.");
				}
			} catch (Throwable t) {
				if (download.getState() == IFMSTransaction.STATE_META) {
					this.fail_generic(t);
				} else {
					DM_LOGGER.info(download.getFileName() + " head download stopped.");
				}
			}

		// Any other state leaves the download untouched.
		default:
		}
	}

	private void fail(FSCException fsce) {
		String errorText = fsce.getLocalizedMessage();
		this.transInfo.setErrorText(errorText);

		this.download.setState(IFMSTransaction.STATE_METAFAILED);

		DM_LOGGER.warn(errorText + "\n" + ExceptionCauseFinder.getStackTraceAsString(fsce));
	}

	private void fail_generic(Throwable t) {
		String errorText = ExceptionCauseFinder.describeCause(t);
		this.transInfo.setErrorText(errorText);

		this.download.setState(IFMSTransaction.STATE_METAFAILED);

		DM_LOGGER.warn(ExceptionCauseFinder.getStackTraceAsString(t));
	}

}
