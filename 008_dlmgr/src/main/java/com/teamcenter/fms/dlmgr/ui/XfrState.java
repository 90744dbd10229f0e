/*
 * Lists the transfer states shown in the table. Each state carries a localized name, a tooltip, a
 * command label and icon URLs for upload and download, and overrides legalStateTransition with the
 * states it may move to. The constructors run when the enum class is first initialized, so the
 * DownloadManagerUI instance and bundle must exist by then. Each named image must also be a
 * resource reachable from DownloadManagerUI, because the result of getResource is used directly.
 */
package com.teamcenter.fms.dlmgr.ui;

public enum XfrState
{
	/**
	 * A pending transfer can only be cancelled.
	 */
	PENDING		("DMUI.state.pending", "DMUI.state.pending", "", 
				"images/upload_pending_46.png", "images/download_pending_46.png")
	{
		@Override
		public boolean legalStateTransition(XfrState newState)
		{
			return newState == XfrState.CANCEL;
		}
	},
	/**
	 * Reuses the pending labels and icons, so a deleting row looks like a pending one.
	 */
	DELETING	("DMUI.state.pending",	"DMUI.state.pending", "", 
				"images/upload_pending_46.png", "images/download_pending_46.png" )
	{
		@Override
		public boolean legalStateTransition(XfrState newState)
		{
			return newState == XfrState.CANCEL;
		}
	},
	ACTIVE		("DMUI.state.active", "DMUI.state.active", "DMUI.allaction.resume", 
				"images/upload_46.png", "images/download_46.png")
	{
		@Override
		public boolean legalStateTransition(XfrState newState)
		{
			return newState == XfrState.PAUSED || newState == XfrState.CANCEL;
		}
	},
	PAUSED		("DMUI.state.paused", "DMUI.state.paused", "DMUI.allaction.pause", 
				"images/upload_paused_user_46.png", "images/download_paused_user_46.png")
	{
		@Override
		public boolean legalStateTransition(XfrState newState)
		{
			return newState == XfrState.ACTIVE || newState == XfrState.CANCEL;
		}
	},
	/**
	 * CANCEL, DISMISS and UNKNOWN allow no further move. mapState never yields CANCEL or DISMISS;
	 * they appear only as targets.
	 */
	CANCEL		("DMUI.state.cancel", "DMUI.state.cancel", "DMUI.allaction.cancel", 
				"images/upload_46.png", "images/download_46.png")
	{
		@Override
		public boolean legalStateTransition(XfrState newState)
		{
			return false;
		}
	},
	DISMISS		("DMUI.state.dismiss", "DMUI.state.dismiss", "DMUI.allaction.dismiss", 
				"images/upload_46.png", "images/download_46.png")
	{
		@Override
		public boolean legalStateTransition(XfrState newState)
		{
			return false;
		}
	},
	ERROR		("DMUI.state.error", "DMUI.state.tooltip.error", "", 
				"images/upload_alert_46.png", "images/download_alert_46.png") 
	{
		@Override
		public boolean legalStateTransition(XfrState newState)
		{
			return newState == XfrState.DISMISS;
		}
	},
	/**
	 * Unlike ERROR, which may only be dismissed, a retryable error may return to ACTIVE or be
	 * cancelled.
	 */
	ERRORRETRYABLE("DMUI.state.error", "DMUI.state.tooltip.error", "", 
				"images/upload_alert_46.png", "images/download_alert_46.png")
	{
		@Override
		public boolean legalStateTransition(XfrState newState)
		{
			return (newState == XfrState.CANCEL || newState == XfrState.ACTIVE);
		}
	},
	COMPLETE	("DMUI.state.complete", "DMUI.state.complete", "", 
				"images/upload_completed_46.png", "images/download_completed_46.png")
	{
		@Override
		public boolean legalStateTransition(XfrState newState)
		{
			return newState == XfrState.DISMISS;
		}
	},
	UNKNOWN		("DMUI.state.unknown", "", "", 
				"images/upload_alert_46.png", "images/download_alert_46.png")
	{
		@Override
		public boolean legalStateTransition(XfrState newState)
		{
			return false;
		}
	};
		
	/**
	 * These fields are public and hold translated text, not bundle keys.
	 */
	public String stateName = null;
	public String stateTooltip = null;
	public String commandName = null;
	private String stateUploadFileName = null;
	private String stateDownloadFileName = null;

	public abstract boolean legalStateTransition(XfrState newState);

	XfrState(String stateName, String stateTooltip, String commandName, String uploadName, String downloadName)
	{
		this.stateName = DownloadManagerUI.getInstance().getBundle().getString(stateName);
		// An empty key is kept as "" and never looked up, so UNKNOWN's tooltip is blank. stateName
		// is always looked up.
		if (!stateTooltip.isEmpty())
			this.stateTooltip = DownloadManagerUI.getInstance().getBundle().getString(stateTooltip);
		else
			this.stateTooltip = stateTooltip;
		if (!commandName.isEmpty())
			this.commandName = DownloadManagerUI.getInstance().getBundle().getString(commandName);
		else
			this.commandName = commandName;
		// An empty image name leaves that icon URL null.
		if (!uploadName.isEmpty())
			this.stateUploadFileName = DownloadManagerUI.class.getResource(uploadName).toExternalForm();
		if (!downloadName.isEmpty())
			this.stateDownloadFileName = DownloadManagerUI.class.getResource(downloadName).toExternalForm();
	}

	
	public String getStateUploadFileName()
	{
		return stateUploadFileName;
	}

	public String getStateDownloadFileName()
	{
		return stateDownloadFileName;
	}

}
