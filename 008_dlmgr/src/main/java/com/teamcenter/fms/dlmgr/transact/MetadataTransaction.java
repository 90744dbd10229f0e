/*
 * Publishes a "Pending" metadata file describing an upload to the file server caches, then moves
 * the upload to PENDING and queues it with the engine. initialize must be called before run,
 * because run and runInternal read the upload, the transaction info and the ticket it stores.
 * runInternal acts only while the transaction info is in the PREP, METAPENDING or META state. It
 * marks the upload META, refreshes the FSC URL list, builds the content with buildMetafileInfo and
 * appendMetadata, and sends it under the DSM policy with the URL-encoded ticket. A failure marks
 * the upload METAFAILED with error text, unless its state already left META while the upload ran.
 */
package com.teamcenter.fms.dlmgr.transact;

import com.teamcenter.fms.config.MetaFileHelper;
import com.teamcenter.fms.dlmgr.api.FSCUrlList;
import com.teamcenter.fms.dlmgr.api.TransactionInfo;
import com.teamcenter.fms.dlmgr.engine.DMEngine;
import com.teamcenter.fms.servercache.FSCException;
import com.teamcenter.fms.servercache.proxy.CommonsFSCWholeFileIOImpl;
import com.teamcenter.fms.ticket.URLUTF8Encoder;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.io.File;
import java.net.InetAddress;

/**
 * MetadataTransaction class creates the metadata file and push to the volume so as to pass the meta data
 * info to the destination
 */
public class MetadataTransaction implements Runnable {
	private static final Log DM_LOGGER = new Log(MetadataTransaction.class);
	private static final String POLICY = "DSM";
	private static final DMEngine engine = DMEngine.getInstance();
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
		clientName = URLUTF8Encoder.encode(localClientName);
	}

	public void initialize(TransactionInfo transInfo, UploadTransaction upload) {
		this.transInfo = transInfo;
		this.upload = upload;
		this.ticket = transInfo.getTicket();
	}

	public void run() {
		Thread myThread = Thread.currentThread();
		String threadName = myThread.getName();

		String shortFileName = this.upload.getFileName();
		myThread.setName("MetadataTransaction " + shortFileName);

		if (DM_LOGGER.isDebug()) {
			DM_LOGGER.debug("Running MetadataTransaction " + shortFileName + " on thread '" + threadName + "'.");
		}

		try {
			this.runInternal();
		} catch (Throwable t) {
			DM_LOGGER.warn("Metadata Transaction crash: " + ExceptionCauseFinder.getStackTraceAsString(t));
			// A crash outside the guarded section still leaves the upload METAFAILED, with a
			// described cause as its error text.
			this.fail_generic(t);
		}

		myThread.setName(threadName);

		if (DM_LOGGER.isDebug()) {
			DM_LOGGER.debug("Completed MetadataTransaction " + shortFileName + " on thread '" + threadName + "'.");
		}
	}

	private void runInternal() {
		CommonsFSCWholeFileIOImpl cfwfii = new CommonsFSCWholeFileIOImpl();

		switch (transInfo.getState()) {

			case IFMSTransaction.STATE_PREP:
			case IFMSTransaction.STATE_METAPENDING:
			case IFMSTransaction.STATE_META:
				// Error text from an earlier failed attempt is cleared before this retry.
				transInfo.setErrorText(null);

				// META is set before any network call, so the catch blocks can detect whether the
				// state was changed while the call was running.
				upload.setState(IFMSTransaction.STATE_META);

				try {
					// initialize FSCUrlList
					FSCUrlList fscUrls = transInfo.getFscUrlList();
					// The URL list must be refreshed through init before its string form is passed
					// to uploadMetadata.
					fscUrls.setValues(cfwfii.init(clientIP, fscUrls.getAssignedFSCs(), fscUrls.toStringArray()));

					String metadataContent = buildMetafileInfo();
					cfwfii.uploadMetadata(POLICY, fscUrls.toStringArray(), URLUTF8Encoder.encode(ticket), metadataContent);
					// PENDING is set before scheduleUpload is called, so the engine receives an
					// upload that is already in the queued state.
					upload.setState(IFMSTransaction.STATE_PENDING);

					engine.scheduleUpload(this.upload);
				} catch (FSCException fsce) {
					// The failure is recorded only while the upload is still in META; if the state
					// was changed meanwhile, the stop is just logged.
					if (upload.getState() == IFMSTransaction.STATE_META) {
						this.fail(fsce);
					} else {
						DM_LOGGER.info(upload.getFileName() + " metadata upload stopped.");
					}
				} catch (Throwable t) {
					if (upload.getState() == IFMSTransaction.STATE_META) {
						this.fail_generic(t);
					} else {
						DM_LOGGER.info(upload.getFileName() + " metadata upload stopped.");
					}
				}

			// Any other state leaves the upload untouched.
			default:
		}
	}

	/**
	 * Builds the metadata file content as name=value lines, in this order: status, fileUID, originUser,
	 * originHost, originTime, fileSize, datasetName, datasetTypeName, originalFileName, referenceName.
	 * Optional entries without a value are left out.
	 */
	String buildMetafileInfo() {
		TransactionInfo info = this.upload.getInfo();

		StringBuilder metadataContent = new StringBuilder();

		metadataContent.append("status=");
		metadataContent.append("Pending");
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

		try { // Make a timestamp for the file
			metadataContent.append("originTime=");
			metadataContent.append(MetaFileHelper.getDateStringForNow());
			metadataContent.append("\n");
		} catch (Exception e) {
			DM_LOGGER.warn("Could not create time string.");
		}

		try {
			// File.length returns 0 for a path that does not exist, so a missing file gives a size
			// of 0 rather than an exception.
			long fileSize = new File(this.upload.getFilePath()).length();
			this.upload.setFileSize(fileSize);
			// The fileSize line is written only if info then holds a "fileSize" property; its
			// value is taken from that property.
			this.appendMetadata(metadataContent, "fileSize=", info);
		} catch (Exception e) {
			DM_LOGGER.warn("Could not determine file size for " + this.upload.getFilePath() + " metadata.");
		}

		this.appendMetadata(metadataContent, "datasetName=", info);
		this.appendMetadata(metadataContent, "datasetTypeName=", info);
		this.appendMetadata(metadataContent, "originalFileName=", info);
		this.appendMetadata(metadataContent, "referenceName=", info);

		return metadataContent.toString();
	}

	void appendMetadata(StringBuilder metadataContent, String parmName, TransactionInfo info) {
		// Strips the trailing '=' to form the property key: for example, "referenceName=" becomes
		// "referenceName".
		String actualParmName = parmName.substring(0, parmName.length() - 1);

		String value = info.getProperty(actualParmName);

		if (value != null) {
			metadataContent.append(parmName);
			// The value is URL-encoded, so special characters such as spaces or '=' in a dataset
			// name cannot break the name=value line format.
			metadataContent.append(URLUTF8Encoder.encode(value));
			metadataContent.append("\n");
		}
	}

	/**
	 * Records the localized message as error text and marks the upload METAFAILED before logging
	 * the stack trace.
	 */
	private void fail(FSCException fsce) {
		String errorText = fsce.getLocalizedMessage();
		this.transInfo.setErrorText(errorText);

		this.upload.setState(IFMSTransaction.STATE_METAFAILED);

		DM_LOGGER.warn(errorText + "\n" + ExceptionCauseFinder.getStackTraceAsString(fsce));
	}

	private void fail_generic(Throwable t) {
		String errorText = ExceptionCauseFinder.describeCause(t);
		this.transInfo.setErrorText(errorText);

		this.upload.setState(IFMSTransaction.STATE_METAFAILED);

		DM_LOGGER.warn(ExceptionCauseFinder.getStackTraceAsString(t));
	}

}
