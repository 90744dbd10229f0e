/*
 * Declares two UI callbacks: one queues a task-file path for name resolution, and one reacts to a
 * new task.
 */
package com.teamcenter.fms.dlmgr.ui;

public interface InterfaceDownloadManagerUI
{
	void resolveLocalFileName(String plmuiFileName);
	void onNewTaskEvent();
}
