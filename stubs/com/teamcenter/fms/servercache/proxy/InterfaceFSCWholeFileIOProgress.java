/*
 * Stand-in for the vendor's transfer progress callback
 * com.teamcenter.fms.servercache.proxy.InterfaceFSCWholeFileIOProgress (no published package).
 */
package com.teamcenter.fms.servercache.proxy;

public interface InterfaceFSCWholeFileIOProgress
{
    /**
     * @return false to stop the transfer
     */
    public boolean reportProgress(Object clientObject, String fileName, long bytesDone, long totalBytes, long currentFile, long totalFiles);
}
