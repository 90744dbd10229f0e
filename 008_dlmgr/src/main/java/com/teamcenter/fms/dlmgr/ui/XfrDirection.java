/*
 * Gives the direction of a transfer; FileXfrStatus leaves it null for transaction types it does
 * not map.
 */
package com.teamcenter.fms.dlmgr.ui;

public enum XfrDirection
{
	UPLOAD,
	DOWNLOAD
}
