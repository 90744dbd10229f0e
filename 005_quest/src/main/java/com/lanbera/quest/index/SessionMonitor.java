/*
 * Collects progress statistics for one processing session: a state byte with timestamps, counts
 * and byte totals for attempts, successes and failures, retries, and the name of the current item.
 * Workers report through the synchronized record methods. Readers derive duration, success rate,
 * throughput and time remaining from the same counters. serialize and deserialize store every
 * field except currentItem.
 */
package com.lanbera.quest.index;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.content.ContentItem;
import com.lanbera.quest.content.CounterBase;

import java.io.Serializable;

public class SessionMonitor implements QSerializable, Serializable, Cloneable
	{
	/**
	 * setState accepts any byte; nothing checks that a transition between these values is valid.
	 */
	public static final byte STATE_NEW=0;
	public static final byte STATE_INITIALIZED=1;
	public static final byte STATE_PREPARED=2;

	public static final byte STATE_RUNNING=3;
	public static final byte STATE_PAUSED=4;
	public static final byte STATE_STOPPING=5;
	public static final byte STATE_STOPPED=6;

	public static final byte STATE_FAILED=10;



	byte state=STATE_NEW;
 	long startTime;	//absolute start time
	long runStartTime; //run start time (set when state = STATE_RUNNING)
	long endTime; //absolute end time

	long successCount;
	long failureCount;
	long successBytes;
	long totalCount;
	long totalBytes;
	long retryCount;
	String currentItem=null;

	/**
	 * A field-for-field copy; every field is a primitive or a String, so the copy changes
	 * independently of the original. The catch cannot fire because the class is Cloneable.
	 */
	public Object clone()
		{
		try
			{
			return super.clone();
			}
		catch(CloneNotSupportedException ex)
			{
			throw new RuntimeException(ex);
			}
		}

	public byte getState()
		{
		return state;
		}

	/**
	 * startTime is set only the first time the state leaves STATE_NEW. runStartTime resets each
	 * time RUNNING is entered, so after a pause and resume, throughput is measured from the latest
	 * resume.
	 */
	public void setState(byte state)
		{
		long l=System.currentTimeMillis();
		//if this is the first time we leave STATE_NEW, record the start time
		if(this.state == STATE_NEW && state != STATE_NEW)
			startTime=l;

		if(state==STATE_RUNNING)
			runStartTime=l;

		this.state=state;
		}

	/**
	 * Sets endTime but leaves state as it is; callers set the state separately.
	 */
	public synchronized void stop()
		{
		endTime = System.currentTimeMillis();
		currentItem=null;
		}

	public boolean hasEnded()
		{
		return endTime>0;
		}

	/**
	 * Every attempt is counted, but bytes are added only while the counter reports open.
	 */
	public synchronized void recordAttempt(ContentItem item, CounterBase counter)
		{
		totalCount++;
		if(!counter.isClosed())
			totalBytes+=item.getSize();
		}

	public synchronized void setCurrentItem(ContentItem item, CounterBase counter)
		{
		currentItem=item.getName();
		}

	public synchronized void recordSuccess(ContentItem item, CounterBase counter)
		{
		successCount++;
		if(!counter.isClosed())
			successBytes+=item.getSize();
		}

	/**
	 * Only the count is kept; cause is not stored.
	 */
	public synchronized void recordFailure(ContentItem item, CounterBase counter, Throwable cause)
		{
		failureCount++;
		}

	public synchronized void addRetries(int count)
		{
		retryCount+=count;
		}

	/**
	 * 0 before the session starts; otherwise measured from the first start, pauses included. E.g.
	 * start 1000 and end 6000 give 5000 ms.
	 */
	public synchronized long getDuration()
		{
		if(state==STATE_NEW)return 0;
		if(endTime>0) return endTime - startTime;
		return System.currentTimeMillis() - startTime;
		}

	public synchronized long getSuccessBytes()
		{
		return successBytes;
		}

	public synchronized long getProcessedCount()
		{
		return successCount + failureCount;
		}
	public synchronized long getSuccessCount()
		{
		return successCount;
		}

	/**
	 * A percentage of attempts, not of processed items: 3 successes out of 4 attempts give 75.0.
	 */
	public synchronized float getSuccessRate()
		{
		if(totalCount==0)return 0;
		else return ((float)successCount)/totalCount*100 ;
		}

	public synchronized long getRetryCount()
		{
		return retryCount;
		}

	public synchronized long getTotalBytes()
		{
		return totalBytes;
		}

	public synchronized long getTotalCount()
		{
		return totalCount;
		}

	public synchronized long getFailureCount()
		{
		return failureCount;
		}

	/**
	 * Items finished per second since the latest run start: 50 processed over 10,000 ms gives 5.0.
	 */
	public synchronized float getThroughput()
		{
		if(runStartTime==0)return 0;
		if(endTime>0)return (float) (getProcessedCount()*1000.0/(endTime-runStartTime));
		return (float) (getProcessedCount()*1000.0/(System.currentTimeMillis()-runStartTime));
		}

	/**
	 * In seconds, for items attempted but not yet resolved: total 100, processed 50, throughput
	 * 5.0 gives 10.0.
	 */
	public synchronized float getEstimatedTimeRemaining()
		{
		float f=getThroughput();
		if(f==0)return 0;
		return (getTotalCount() - getProcessedCount()) /f;
		}

	public synchronized long getEndTime()
		{
		return endTime;
		}

	public synchronized long getStartTime()
		{
		return startTime;
		}

	public synchronized String getCurrentItem()
		{
		return currentItem;
		}

	/**
	 * Uses variable-length longs; the field order must match deserialize. currentItem is not
	 * written, so deserialize leaves the value the target already holds.
	 */
	public void serialize(QuestSerializer out)
		{
		out.writeByte(state);
		out.writeVLong(startTime);
		out.writeVLong(runStartTime);
		out.writeVLong(endTime);
		out.writeVLong(successCount);
		out.writeVLong(failureCount);
		out.writeVLong(successBytes);
		out.writeVLong(totalCount);
		out.writeVLong(totalBytes);
		out.writeVLong(retryCount);
		}

	public void deserialize(QuestDeserializer in)
		{
		state=in.readByte();
		startTime=in.readVLong();
		runStartTime=in.readVLong();
		endTime=in.readVLong();
		successCount=in.readVLong();
		failureCount=in.readVLong();
		successBytes=in.readVLong();
		totalCount=in.readVLong();
		totalBytes=in.readVLong();
		retryCount=in.readVLong();
		}
	}
