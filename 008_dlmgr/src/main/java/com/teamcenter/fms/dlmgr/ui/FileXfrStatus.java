/*
 * Holds one table row that mirrors an IFMSTransaction as JavaFX properties. The constructor copies
 * the name, path and times, turns the transaction type into a direction and its state into an
 * XfrState, and registers the row in a shared static map keyed by the transaction's toString. It
 * then calls updateStatus. Each later call to updateStatus refreshes elapsed time, state, size,
 * progress and error text, then recomputes the derived rate, time remaining and percent, all under
 * the row's own lock. Each property is created on first access.
 */
package com.teamcenter.fms.dlmgr.ui;

import com.teamcenter.fms.dlmgr.transact.IFMSTransaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class FileXfrStatus
{
	/**
	 * One map is shared by every row and may be used from several threads; the synchronized
	 * wrapper makes each single get, put or remove atomic, but not a sequence of them.
	 */
	private static final Map<String, FileXfrStatus> rowMap = Collections.synchronizedMap(new HashMap<String, FileXfrStatus>());

	/**
	 * updateStatus sets this to true as its last step and shouldDelete clears it, so the flag
	 * records whether any update arrived since the last check.
	 */
	private boolean updated = false;
	private IFMSTransaction transaction;

	private ObjectProperty<XfrStatus>	transferStatus = null;
	private StringProperty				fileName = null;
	private StringProperty				filePath = null;
	private LongProperty				startTime = null;
	private LongProperty				elapsedTime = null;
	private LongProperty				lastStateChangeTime = null;
	private ObjectProperty<XfrSize>		fileSize = null;
	private ObjectProperty<XfrSize>		bytesTransferred = null;
	private ObjectProperty<XfrRate>		transferRate = null;
    private ObjectProperty<XfrDuration> timeRemaining = null;
    private ObjectProperty<XfrPercent>  percentComplete = null;

    // Create a table row plus the backing file transfer object the row reflects
    public FileXfrStatus(IFMSTransaction transaction)
    {
        String id = transaction.toString();
        this.transaction = transaction;
        this.setFileName(transaction.getFileName());
        this.setFilePath(transaction.getFilePath());
        this.setStartTime(transaction.getRequestTime());
        this.setLastStateChangeTime(transaction.getLastStateChange());
        // dir stays null for any transaction type other than upload or download.
        XfrDirection dir = null;
        switch (transaction.getType()) {
		case IFMSTransaction.TYPE_UPLOAD:
			dir = XfrDirection.UPLOAD;
			break;
		case IFMSTransaction.TYPE_DOWNLOAD:
			dir = XfrDirection.DOWNLOAD;
			break;
		}
        XfrState fileStatus = mapState(transaction);
        this.setTransferStatus(id, dir, fileStatus);
        // A second row built for a transaction with the same toString replaces the first one in
        // rowMap.
        this.addRow(id);
        // The state was just set from the same mapState call, so the state-change branch only runs
        // if the transaction's state changes between the two reads. This call still fills in size,
        // progress, error text and the derived values, and it sets updated to true.
        this.updateStatus(transaction);
    }

	private void addRow(String id)
	{
		rowMap.put(id, this);
	}
	
	/**
	 * STATE_META and STATE_CANCELLED both map to DELETING. Both failure codes are split by
	 * getInfo().isRetryable(). Any code not listed maps to UNKNOWN.
	 */
	private static XfrState mapState(IFMSTransaction transaction)
	{
		int ifmsState = transaction.getState();
		XfrState state = null;
        switch (ifmsState) {
            case IFMSTransaction.STATE_PENDING:   
						state	= XfrState.PENDING;
						break;
            case IFMSTransaction.STATE_ACTIVE:	
						state	= XfrState.ACTIVE;
						break;
            case IFMSTransaction.STATE_PAUSED:	
						state	= XfrState.PAUSED;
						break;
            case IFMSTransaction.STATE_COMPLETE: 
						state	= XfrState.COMPLETE;
						break;
            case IFMSTransaction.STATE_META:
            			state   = XfrState.DELETING;
            			break;
            case IFMSTransaction.STATE_CANCELLED:    
						state	= XfrState.DELETING;
						break;
            case IFMSTransaction.STATE_METAFAILED:
            case IFMSTransaction.STATE_FAILED:
            			if (transaction.getInfo().isRetryable())
            				state  = XfrState.ERRORRETRYABLE;
            			else
            				state  = XfrState.ERROR;
						break;
            default :
						state	= XfrState.UNKNOWN;
						break;
        }
        return state;		
	}

	public static XfrState getState(String id)
	{
		// If id is not in rowMap, entry is null and the next line throws NullPointerException.
		FileXfrStatus entry = rowMap.get(id);
		return entry.getTransferStatus().getState();
	}

	public static FileXfrStatus getEntry(String id)
	{
		return rowMap.get(id);
	}

	
    public IFMSTransaction getTransaction()
	{
		return transaction;
	}

    
    /**
     * Returns the removed row, or null if the id was not registered.
     */
    public static FileXfrStatus deleteRow(String id)
    {
    	return rowMap.remove(id);
    }
	
	public final synchronized String getTransactionId()
	{
		return getTransferStatus().getID();
	}
	
	/**
	 * Every xxxProperty accessor below follows this lazy pattern, so getters and setters may be
	 * called before any property exists.
	 */
	public ObjectProperty<XfrStatus> transferStatusProperty()
	{
		if (transferStatus == null)
		{
			transferStatus = new SimpleObjectProperty<XfrStatus>();
		}
		return transferStatus;
	}
	  
	public final void setTransferStatus(String id, XfrDirection dir, XfrState fileStatus)
	{
		transferStatusProperty().set(new XfrStatus(id, dir, fileStatus));
	}
	
	/**
	 * Builds a new XfrStatus that keeps the old id, direction and error-reason property. Replacing
	 * the object makes transferStatus fire a change event. A status must already exist, and the
	 * constructor ensures this.
	 */
	private final void setTransferStatus(XfrState fileStatus)
	{
		XfrStatus oldStatus = getTransferStatus();
		transferStatusProperty().set(new XfrStatus(oldStatus, fileStatus));
	}
	
	public final synchronized XfrStatus getTransferStatus()
	{
		return transferStatusProperty().get();
	}
	
	public StringProperty fileNameProperty()
	{
		if (fileName == null)
		{
			fileName = new SimpleStringProperty();
		}
		return fileName;
	}
	  
	public final void setFileName(String value)
	{
		fileNameProperty().set(value);
	}
	
	public final synchronized String getFileName()
	{
		return fileNameProperty().get();
	}
	
	public StringProperty filePathProperty()
	{
		if (filePath == null)
		{
			filePath = new SimpleStringProperty();
		}
		return filePath;
	}
	  
	public final void setFilePath(String value)
	{
		filePathProperty().set(value);
	}
	
	public final synchronized String getFilePath()
	{
		return filePathProperty().get();
	}
	
	public LongProperty startTimeProperty()
	{
		if (startTime == null)
		{
			startTime = new SimpleLongProperty(0);
		}
		return startTime;
	}
	  
	public final void setStartTime(long value)
	{
		startTimeProperty().set(value);
	}
	
	public final synchronized long getStartTime()
	{
		return startTimeProperty().get();
	}
	
	public LongProperty elapsedTimeProperty()
	{
		if (elapsedTime == null)
		{
			elapsedTime = new SimpleLongProperty(0);
		}
		return elapsedTime;
	}
	  
	public final void setElapsedTime(long value)
	{
		elapsedTimeProperty().set(value);
	}
	
	public final synchronized long getElapsedTime()
	{
		return elapsedTimeProperty().get();
	}
	
	public LongProperty lastStateChangeTimeProperty()
	{
		if (lastStateChangeTime == null)
		{
			lastStateChangeTime = new SimpleLongProperty(0);
		}
		return lastStateChangeTime;
	}
	  
	public final void setLastStateChangeTime(long value)
	{
		lastStateChangeTimeProperty().set(value);
	}
	
	public final synchronized long getLastStateChangeTime()
	{
		return lastStateChangeTimeProperty().get();
	}
	
 	public ObjectProperty<XfrSize> fileSizeProperty()
	{
		if (fileSize == null)
		{
			// Until the first update, the size is XfrSize(0).
			fileSize = new SimpleObjectProperty<XfrSize>(new XfrSize(0));
		}
		return fileSize;
	}
	
	public final void setFileSize(long value)
	{
		fileSizeProperty().set(new XfrSize(value));
	}
	
	public final synchronized long getFileSize()
	{
		return fileSizeProperty().get().get();
	}
	
 	public ObjectProperty<XfrSize> bytesTransferredProperty()
	{
		if (bytesTransferred == null)
		{
			bytesTransferred = new SimpleObjectProperty<XfrSize>(new XfrSize(0));
		}
		return bytesTransferred;
	}
	
	public final void setBytesTransferred(long value)
	{
		bytesTransferredProperty().set(new XfrSize(value));
	}
	
	public final synchronized long getBytesTransferred()
	{
		return bytesTransferredProperty().get().get();
	}
	
 	public ObjectProperty<XfrPercent> percentCompleteProperty()
	{
		if (percentComplete == null)
		{
			// The first value is computed from whatever bytes and size are stored when the
			// property is first accessed.
			percentComplete = new SimpleObjectProperty<XfrPercent>(new XfrPercent(this.getBytesTransferred(), this.getFileSize()));
		}
		return percentComplete;
	}
	
	public final void setPercentComplete()
	{
		// A COMPLETE transfer always shows 100, because XfrPercent(1,1) gives 1*100/1. This holds
		// even when the reported size is 0 or negative, which would otherwise give 0.
		if (this.getState() == XfrState.COMPLETE)
		{
			percentCompleteProperty().set(new XfrPercent(1,1));
		}
		else
		{
			percentCompleteProperty().set(new XfrPercent(getBytesTransferred(), getFileSize()));
		}
	}
	
	public final synchronized long getPercentComplete()
	{
		return percentCompleteProperty().get().get();
	}
	
 	public ObjectProperty<XfrRate> transferRateProperty()
	{
		if (transferRate == null)
		{
			transferRate = new SimpleObjectProperty<XfrRate>(new XfrRate(0, 0));
		}
		return transferRate;
	}
	
	public final void setTransferRate()
	{
		// XfrRate multiplies by 1000 and labels the result per second, so elapsed time is treated
		// as milliseconds.
		transferRateProperty().set(new XfrRate(getBytesTransferred(), getElapsedTime()));
	}
	
	private void clearTransferRate()
	{
		transferRateProperty().set(new XfrRate(0, 0));
	}

	public final synchronized long getTransferRate()
	{
		return transferRateProperty().get().get();
	}
	
 	public ObjectProperty<XfrDuration> timeRemainingProperty()
	{
		if (timeRemaining == null)
		{
			timeRemaining = new SimpleObjectProperty<XfrDuration>(new XfrDuration(0));
		}
		return timeRemaining;
	}
	
	public final void setTimeRemaining()
	{
		// Reads the rate property, so setTransferRate or clearTransferRate must run first.
		// Example: size 10,000,000, transferred 4,000,000 and rate 500,000 give
		// (10,000,000-4,000,000)/500,000 = 12 seconds.
		long fileSize = getFileSize();
		long transferRate = getTransferRate();
		long remaining = 0;
		// A negative size or a zero rate leaves remaining at 0, which XfrDuration shows as blank.
		if (fileSize > -1 && transferRate > 0)
		{
			remaining = (fileSize - getBytesTransferred()) / transferRate;
		}
		timeRemainingProperty().set(new XfrDuration(remaining));
	}
			
	public final synchronized long getTimeRemaining()
	{
		return timeRemainingProperty().get().get();
	}

	public XfrDirection getDirection()
	{
		return getTransferStatus().getDirection();
	}

	public XfrState getState()
	{
		return getTransferStatus().getState();
	}

	public final void setErrorReason(String value)
	{
		// Writes into the current XfrStatus's property. The private setTransferStatus passes that
		// property object on, so the reason survives state changes.
		getTransferStatus().setErrorReason(value);
	}
	
	public final synchronized String getErrorReason()
	{
		return getTransferStatus().getErrorReason();
	}

	
	@Override
	public String toString()
	{
		return this.fileNameProperty().get();
	}

	/**
	 * Example: after updateStatus the first call returns false, and a second call with no update
	 * in between returns true.
	 */
	public synchronized boolean shouldDelete()
	{
		boolean shouldDelete = !updated;
		updated = false;
		return shouldDelete;
	}
	
	public void updateStatus(IFMSTransaction transaction)
	{
		// This uses the same monitor as the synchronized getters, so a reader never sees a
		// half-applied update.
		synchronized (this)
		{
			this.setElapsedTime(transaction.getElapsed());
	        XfrState currentState = this.getTransferStatus().getState();
	        XfrState newState = FileXfrStatus.mapState(transaction);
	        if (currentState != newState)
	        {
	        	this.setTransferStatus(newState);
	        	this.setLastStateChangeTime(transaction.getLastStateChange());
				if (newState == XfrState.COMPLETE)
				{
					// Blanking the name and then restoring it makes listeners on the name property
					// fire when a transfer completes, even if the name has not changed.
					this.setFileName("");
					this.setFileName(transaction.getFileName());
				}
	        }
	        // Size, progress and error text are refreshed on every update, whether or not the
	        // state changed.
	        this.setFileSize(transaction.getFileSize());
			this.setBytesTransferred(transaction.getProgress());
			this.setErrorReason(transaction.getFailText());

			// ACTIVE and COMPLETE recompute rate, time remaining and percent. PENDING and PAUSED
			// zero the rate, which makes time remaining 0, and they keep the last percent. Error
			// and deleting states keep all their last values.
			switch (newState)
			{
				case ACTIVE:
				case COMPLETE:
					this.setTransferRate();
					this.setTimeRemaining();
					this.setPercentComplete();
					break;
				case PENDING:
				case PAUSED:
					this.clearTransferRate();
					this.setTimeRemaining();
					break;
				case ERROR:
				case ERRORRETRYABLE:
				case DELETING:
				default:
					break;
			}
			updated = true;
		}
	}
}
