/*
 * Uploads a metadata file that marks an upload as Deleted on the file server caches. initialize
 * must be called first, because run and runInternal read the upload, the transaction info and the
 * ticket it stores. runInternal does nothing for the listed states from PREP through FAILED. For
 * any other state, such as CANCELLED, DELETING, SPECIAL or UNKNOWN, it sends the metadata, but
 * only when the transaction info is retryable. buildMetafileInfo assembles name=value lines, and
 * appendMetadata adds each optional property line. Failures are only logged: neither the upload's
 * state nor the error text is changed.
 */
package com.teamcenter.fms.dlmgr.transact;

import com.teamcenter.fms.dlmgr.api.FSCUrlList;
import com.teamcenter.fms.dlmgr.api.TransactionInfo;
import com.teamcenter.fms.servercache.FSCException;
import com.teamcenter.fms.servercache.proxy.CommonsFSCWholeFileIOImpl;
import com.teamcenter.fms.ticket.URLUTF8Encoder;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * MetacancelTransaction Class to upload a metadata file marking an upload as deleted
 */
public class MetacancelTransaction	implements Runnable {
	private static final Log DM_LOGGER = new Log(MetacancelTransaction.class);
	private static final String POLICY = "DSM";	
	private UploadTransaction upload;
	private TransactionInfo transInfo;
	private String ticket = null;
	private static final String clientIP;
	private static final String clientName;
	
	static {
		String localClientIP = "127.0.0.1";
		String localClientName = "localhost";

		try {
			InetAddress localhost = InetAddress.getLocalHost();			
			localClientIP = localhost.getHostAddress();
			localClientName = localhost.getHostName();
		} catch (Exception e) {
			DM_LOGGER.warn("Could not determine local network node information: "
					+ ExceptionCauseFinder.getStackTraceAsString(e));
		}

		clientIP = localClientIP;
		clientName = localClientName;
	}

	public void initialize(TransactionInfo transInfo, UploadTransaction upload) {
		this.transInfo = transInfo;
		this.upload = upload;
		this.ticket = transInfo.getTicket();
	}
	
	public void run() {
		Thread myThread = Thread.currentThread();
		String threadName = myThread.getName();
		
		// The ticket GUID labels the thread and log lines instead of the file name.
		String guid = this.transInfo.getTicketGuid();
		myThread.setName("MetacancelTransaction " + guid);

		if (DM_LOGGER.isDebug()) {
			DM_LOGGER.debug("Running MetacancelTransaction " + guid + " on thread '"
					+ threadName + "'.");
		}

		try {
			this.runInternal();
		} catch (Throwable t) {
			DM_LOGGER.error("Metacancel " + guid + " Transaction crash: "
					+ ExceptionCauseFinder.getStackTraceAsString(t));
		}

		myThread.setName(threadName);
		
		if (DM_LOGGER.isDebug()) {
			DM_LOGGER.debug("Completed MetacancelTransaction " + guid + " on thread '"
					+ threadName + "'.");
		}		
	}

	private void runInternal() {
		CommonsFSCWholeFileIOImpl cfwfii = new CommonsFSCWholeFileIOImpl();

		// The listed states break out at once; only states outside this list reach the upload
		// below.
		switch (transInfo.getState()) {
		case IFMSTransaction.STATE_PREP:
		case IFMSTransaction.STATE_METAPENDING:
		case IFMSTransaction.STATE_META:
		case IFMSTransaction.STATE_METAFAILED:
		case IFMSTransaction.STATE_PENDING:
		case IFMSTransaction.STATE_ACTIVE:
		case IFMSTransaction.STATE_PAUSED:
		case IFMSTransaction.STATE_COMPLETE:
		case IFMSTransaction.STATE_FAILED:
			break;
		default:
			try {
				// When the info is not retryable, nothing is sent, yet the success line below is
				// still logged.
				if (transInfo.isRetryable()) {
					//initialize FSCUrlList					
					FSCUrlList fscUrls = transInfo.getFscUrlList();
					fscUrls.setValues(cfwfii.init(clientIP, fscUrls.getAssignedFSCs(), fscUrls.toStringArray()));
					String metadataContent = buildMetafileInfo();
					cfwfii.uploadMetadata(POLICY, fscUrls.toStringArray(), URLUTF8Encoder.encode(this.ticket), metadataContent);
				}
				DM_LOGGER.debug("Metacancel successful.");								
			} catch (FSCException fsce) {
				this.fail(fsce);
				DM_LOGGER.info("Metacancel stopped by FSCException.");
			} catch (Throwable t) {
				this.fail_generic(t);
				DM_LOGGER.info("Metacancel stopped by Throwable.");
			}
		}
	}
	
	String buildMetafileInfo() {
		// Dataset and file name entries come from the upload's own info, while the fileSize entry
		// is read from transInfo, the object passed to initialize.
		TransactionInfo info = this.upload.getInfo();
		
		StringBuilder metadataContent = new StringBuilder();

		metadataContent.append("status=");
		metadataContent.append("Deleted");
		metadataContent.append("\n");

		// the file UID is the ticket GUID
		metadataContent.append("fileUID=");
		metadataContent.append(info.getTicketGuid());
		metadataContent.append("\n");

		metadataContent.append("originUser=");
		metadataContent.append(info.getTicketUser());
		metadataContent.append("\n");

		metadataContent.append("originHost=");
		metadataContent.append(clientName);
		metadataContent.append("\n");

		try {
			Date now = new Date(System.currentTimeMillis());

			// Make a timestamp for the file
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
			// The timestamp is rendered in UTC as year/month/day and 24-hour time, followed by the
			// zone name. If formatting throws, the originTime line is simply left out.
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			String timeAsString = dateFormat.format(now);

			metadataContent.append("originTime=");
			metadataContent.append(timeAsString);
			metadataContent.append("\n");
		} catch (Exception e) {
			DM_LOGGER.warn("Could not create time string.");
		}

		try {	
			// a deleted file is reported with file size -1
			transInfo.setFileSize(-1);
			this.appendMetadata(metadataContent, "fileSize=", transInfo);				
		} catch (Exception e) {
			DM_LOGGER.warn("Could not determine file size for " + this.upload.getFilePath() + " metadata.");
		}

		this.appendMetadata(metadataContent, "datasetName=", info);
		this.appendMetadata(metadataContent, "datasetTypeName=", info);
		this.appendMetadata(metadataContent, "originalFileName=", info);
		this.appendMetadata(metadataContent, "referenceName=", info);

		return metadataContent.toString();
	}	
	
	void appendMetadata(StringBuilder metadataContent, String parmName,
			TransactionInfo info) {
		// Drops the trailing '=': for example, "datasetName=" becomes the property key
		// "datasetName". parmName must therefore be at least one character long.
		String actualParmName = parmName.substring(0, parmName.length() - 1);

		String value = info.getProperty(actualParmName);

		// A missing property leaves out the whole line. Unlike in MetadataTransaction, the value
		// is appended without URL encoding.
		if (value != null) {
			metadataContent.append(parmName);
			metadataContent.append(value);
			metadataContent.append("\n");
		}
	}	
	
	/**
	 * Only logs the failure; the upload's state and the error text stay as they were.
	 */
	private void fail(FSCException fsce) {
		String errorText = fsce.getLocalizedMessage();
		DM_LOGGER.warn(errorText + "\n"
				+ ExceptionCauseFinder.getStackTraceAsString(fsce));
	}

	private void fail_generic(Throwable t) {
		DM_LOGGER.warn(ExceptionCauseFinder.getStackTraceAsString(t));
	}	
	
}
