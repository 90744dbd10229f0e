/*
 * Stand-in for the vendor's file-server error codes com.teamcenter.fms.servercache.FSCConstants
 * (no published package). Only the codes the loopback client and server use.
 */
package com.teamcenter.fms.servercache;

public enum FSCConstants
{
    ERROR_NO_FSC_AVAILABLE_1(1),
    ERROR_FILE_NOT_FOUND_2(2),
    ERROR_TRANSFER_FAILED_3(3),
    ERROR_NOT_ALLOWED_TO_OVERWRITE_VOLUME_FILE_4(4),
    ERROR_TRANSFER_STOPPED_5(5);

    public final int errorCode;

    FSCConstants(int errorCode)
    {
        this.errorCode = errorCode;
    }
}
