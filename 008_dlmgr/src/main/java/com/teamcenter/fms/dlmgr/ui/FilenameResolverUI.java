/*
 * Runs a background thread that every five seconds takes at most one queued task-file path, reads
 * it as a TaskInfo and, if it is valid, shows a file chooser on the JavaFX thread before writing
 * the task back to its file. The userThreadBusy flag allows only one resolution at a time, from
 * dequeue until the dialog closes. Any thread may queue paths. stop sets the shutdown flag and
 * interrupts the thread.
 */
package com.teamcenter.fms.dlmgr.ui;

import com.teamcenter.fms.dlmgr.api.TaskInfo;
import com.teamcenter.fms.dlmgr.api.TransactionInfo;
import com.teamcenter.fms.dlmgr.ui.controls.NoReferenceNameFileChooser;
import com.teamcenter.fms.dlmgr.ui.controls.ReferenceNameFileChooser;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.stage.Stage;

public class FilenameResolverUI implements Runnable
{
	/**
	 * The queue itself is the lock object for every access to it.
	 */
	private final LinkedList<String> resolveQueue = new LinkedList<>();
															// all queue manipulation is done holding this lock
	private AtomicBoolean shutdown = new AtomicBoolean(false);
	private AtomicBoolean userThreadBusy = new AtomicBoolean(false);
	private Thread myThread = null;
	private Stage stage;

	public FilenameResolverUI(Stage primaryStage)
	{
		stage = primaryStage;
	}
	
	public void run()
	{
		try
		{
			runInternal();
		}
		catch (Throwable t)
		{
			DownloadManagerUI.DMUI_LOGGER.fatal(myThread.getName() + " has failed.");
			t.printStackTrace();
		}
	}

	private void runInternal()
	{
		myThread = Thread.currentThread();
		myThread.setName("FilenameResolver");

		while (! shutdown.get()) {
			try
			{
				// An interrupt from stop lands here and ends the thread at once.
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				// Stop the thread without further logging
				return;
			}
			
			// Check the queue and resolve any outstanding requests
			DownloadManagerUI.DMUI_LOGGER.debug("calling userResolve()");
			userResolve();
		}
		DownloadManagerUI.DMUI_LOGGER.info("Resolver thread exiting");
	}
	
	public void resolveLocalFileName(String filePath)
	{
		synchronized (resolveQueue)
		{
			resolveQueue.add(filePath);
		}
	}
	
	private void userResolve()
	{
		String plmuiFileName = null;
		
		// If a dialog from an earlier poll is still open, this round is skipped and the queue is
		// left unchanged.
		if (! userThreadBusy.compareAndSet(false, true))
			return;
		synchronized (resolveQueue)
		{
			if (resolveQueue.isEmpty())
			{
				userThreadBusy.set(false);
				return;
			}
			// Only one path is taken per poll, so N queued files need at least N polls of five
			// seconds.
			plmuiFileName = resolveQueue.remove();
		}
		
		DownloadManagerUI.DMUI_LOGGER.info("Resolving filenames in '" + plmuiFileName + "'");
		
		File file = new File(plmuiFileName);
		final TaskInfo task = TaskInfo.fromFile(file);
		
		if (task != null && task.isValid())
		{
			List<TransactionInfo> transInfos = task.getTransactions();		
			// Only the first transaction's reference name decides which chooser is shown.
			String referenceType = transInfos.get(0).getReferenceName();
			if (referenceType == null || referenceType.isEmpty())
			{
				Platform.runLater(new Runnable() {
					@Override public void run() {
						NoReferenceNameFileChooser chooser = new NoReferenceNameFileChooser(stage, task);	
						chooser.showAndWait();
						task.toTaskFile();
						// The busy flag is cleared on the JavaFX thread, only after the dialog has
						// closed and the task has been written.
						userThreadBusy.set(false);
					}
				});
			}	
			else
			{
				Platform.runLater(new Runnable() {
					@Override public void run() {
						ReferenceNameFileChooser chooser = new ReferenceNameFileChooser(stage, task);	
						chooser.showAndWait();
						task.toTaskFile();
						userThreadBusy.set(false);
					}
				});
			}
		}
		else
		{
			DownloadManagerUI.DMUI_LOGGER.error("Task file " + plmuiFileName + " is not valid!");
			userThreadBusy.set(false);
		}
	}

	public void stop()
	{
		shutdown.set(true);
		// Call this only after run has started, because myThread is assigned there.
		myThread.interrupt();
	}
}
