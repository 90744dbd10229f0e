/*
 * Stand-in for the vendor's file-server transfer client
 * com.teamcenter.fms.servercache.proxy.CommonsFSCWholeFileIOImpl (no published package).
 * It talks plain HTTP to the loopback file server in stubs/ (LoopbackFSCServer):
 *   HEAD {fscUrl}/file?ticket=..   size of the file the ticket names
 *   GET  {fscUrl}/file?ticket=..   its bytes, from a "Range: bytes=N-" offset on resume
 *   PUT  {fscUrl}/file?ticket=..   upload
 *   POST {fscUrl}/meta?ticket=..   upload metadata text
 * The FSC URLs are tried in order until one answers. One connection per transfer: the socket
 * count is accepted and not used.
 */
package com.teamcenter.fms.servercache.proxy;

import com.teamcenter.fms.servercache.FSCConstants;
import com.teamcenter.fms.servercache.FSCException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CommonsFSCWholeFileIOImpl
{
    private static final int BUFFER_SIZE = 16384;

    public CommonsFSCWholeFileIOImpl()
    {
    }

    /**
     * @return the FSCs to use: the ones assigned before, or else the task's URL list
     */
    public String[] init(String clientIP, String[] assignedFSCs, String[] fscUrls) throws FSCException
    {
        if (assignedFSCs != null && assignedFSCs.length > 0)
            return assignedFSCs;
        if (fscUrls == null || fscUrls.length == 0)
            throw new FSCException(FSCConstants.ERROR_NO_FSC_AVAILABLE_1.errorCode, "No FSC URL given.");
        return fscUrls;
    }

    public void filesize(String policy, String[] urls, String encTicket, long[] size) throws FSCException
    {
        HttpURLConnection connection = connect(urls, "file", encTicket, "HEAD", -1);
        try {
            size[0] = sizeOf(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads into localFile + ".dmpart", going on from its length, and renames it to localFile
     * when complete (replacing an empty placeholder there).
     */
    public void downloadManaged(String policy, Object client, InterfaceFSCWholeFileIOProgress progress, String[] urls,
            String encTicket, String localFile, int maxSockets) throws FSCException
    {
        File partFile = new File(localFile + ".dmpart");
        File parent = partFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
            throw new FSCException(FSCConstants.ERROR_TRANSFER_FAILED_3.errorCode, "Cannot create folder " + parent);
        long done = partFile.isFile() ? partFile.length() : 0;
        HttpURLConnection connection = connect(urls, "file", encTicket, "GET", done);
        InputStream in = null;
        OutputStream out = null;
        try {
            boolean append = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!append)
                done = 0;
            long total = sizeOf(connection);
            in = connection.getInputStream();
            out = new FileOutputStream(partFile, append);
            done = copy(in, out, progress, client, localFile, done, total);
            out.close();
            out = null;
            if (done != total)
                throw new FSCException(FSCConstants.ERROR_TRANSFER_FAILED_3.errorCode, "Download ended after " + done + " of " + total + " bytes.");
            File target = new File(localFile);
            if (target.exists() && !target.delete())
                throw new FSCException(FSCConstants.ERROR_TRANSFER_FAILED_3.errorCode, "Cannot replace " + localFile);
            if (!partFile.renameTo(target))
                throw new FSCException(FSCConstants.ERROR_TRANSFER_FAILED_3.errorCode, "Cannot rename " + partFile + " to " + localFile);
        } catch (IOException e) {
            throw new FSCException(FSCConstants.ERROR_TRANSFER_FAILED_3.errorCode, "Download failed: " + e, e);
        } finally {
            close(in);
            close(out);
            connection.disconnect();
        }
    }

    public void uploadManaged(String policy, Object client, InterfaceFSCWholeFileIOProgress progress, String[] urls,
            String encTicket, String localFile, int maxSockets) throws FSCException
    {
        File file = new File(localFile);
        long total = file.length();
        FSCException last = null;
        for (int i = 0; i < urls.length; i++) {
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                connection = open(urls[i], "file", encTicket, "PUT");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(total);
                out = connection.getOutputStream();
            } catch (IOException e) {
                // This FSC does not answer; try the next one.
                last = new FSCException(FSCConstants.ERROR_NO_FSC_AVAILABLE_1.errorCode, "FSC " + urls[i] + " unavailable: " + e, e);
                if (connection != null)
                    connection.disconnect();
                continue;
            }
            try {
                in = new FileInputStream(file);
                copy(in, out, progress, client, localFile, 0, total);
                out.close();
                out = null;
                checkResponse(connection, urls[i]);
                return;
            } catch (IOException e) {
                throw new FSCException(FSCConstants.ERROR_TRANSFER_FAILED_3.errorCode, "Upload failed: " + e, e);
            } finally {
                close(in);
                close(out);
                connection.disconnect();
            }
        }
        throw last;
    }

    public void uploadMetadata(String policy, String[] urls, String encTicket, String content) throws FSCException
    {
        FSCException last = new FSCException(FSCConstants.ERROR_NO_FSC_AVAILABLE_1.errorCode, "No FSC URL given.");
        byte[] body;
        try {
            body = content.getBytes("UTF-8");
        } catch (IOException e) {
            throw new FSCException(FSCConstants.ERROR_TRANSFER_FAILED_3.errorCode, e.toString(), e);
        }
        for (int i = 0; urls != null && i < urls.length; i++) {
            HttpURLConnection connection = null;
            try {
                connection = open(urls[i], "meta", encTicket, "POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            } catch (IOException e) {
                last = new FSCException(FSCConstants.ERROR_NO_FSC_AVAILABLE_1.errorCode, "FSC " + urls[i] + " unavailable: " + e, e);
                if (connection != null)
                    connection.disconnect();
                continue;
            }
            try {
                checkResponse(connection, urls[i]);
                return;
            } finally {
                connection.disconnect();
            }
        }
        throw last;
    }

    /**
     * Opens the first FSC that answers and checks its response code.
     */
    private HttpURLConnection connect(String[] urls, String path, String encTicket, String method, long offset)
            throws FSCException
    {
        FSCException last = new FSCException(FSCConstants.ERROR_NO_FSC_AVAILABLE_1.errorCode, "No FSC URL given.");
        for (int i = 0; urls != null && i < urls.length; i++) {
            HttpURLConnection connection = null;
            try {
                connection = open(urls[i], path, encTicket, method);
                if (offset > 0)
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                connection.getResponseCode();
            } catch (IOException e) {
                last = new FSCException(FSCConstants.ERROR_NO_FSC_AVAILABLE_1.errorCode, "FSC " + urls[i] + " unavailable: " + e, e);
                if (connection != null)
                    connection.disconnect();
                continue;
            }
            try {
                checkResponse(connection, urls[i]);
            } catch (FSCException e) {
                connection.disconnect();
                throw e;
            }
            return connection;
        }
        throw last;
    }

    private HttpURLConnection open(String fscUrl, String path, String encTicket, String method) throws IOException
    {
        String base = fscUrl.endsWith("/") ? fscUrl : fscUrl + "/";
        URL url = new URL(base + path + "?ticket=" + URLEncoder.encode(encTicket, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Turns an error answer into an FSCException with the server's error code and message.
     */
    private void checkResponse(HttpURLConnection connection, String fscUrl) throws FSCException
    {
        try {
            int status = connection.getResponseCode();
            if (status < 300)
                return;
            int code = FSCConstants.ERROR_TRANSFER_FAILED_3.errorCode;
            String header = connection.getHeaderField("X-FSC-Error");
            if (header != null) {
                try {
                    code = Integer.parseInt(header.trim());
                } catch (NumberFormatException e) {
                    // keep the generic code
                }
            }
            String message = connection.getResponseMessage();
            String detail = connection.getHeaderField("X-FSC-Message");
            throw new FSCException(code, fscUrl + " answered " + status + " " + (detail != null ? detail : message));
        } catch (IOException e) {
            throw new FSCException(FSCConstants.ERROR_TRANSFER_FAILED_3.errorCode, fscUrl + ": " + e, e);
        }
    }

    /**
     * The whole file's size, which the server sends in X-FSC-Size (also on HEAD and ranged GET).
     */
    private static long sizeOf(HttpURLConnection connection) throws FSCException
    {
        String size = connection.getHeaderField("X-FSC-Size");
        try {
            return Long.parseLong(size.trim());
        } catch (RuntimeException e) {
            throw new FSCException(FSCConstants.ERROR_TRANSFER_FAILED_3.errorCode, "No file size in answer from " + connection.getURL());
        }
    }

    /** Copies in to out, reporting the bytes done after each block; returns the new count. */
    private static long copy(InputStream in, OutputStream out, InterfaceFSCWholeFileIOProgress progress,
            Object client, String localFile, long done, long total) throws IOException, FSCException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        if (!progress.reportProgress(client, localFile, done, total, 1, 1))
            throw stopped();
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
            done += count;
            if (!progress.reportProgress(client, localFile, done, total, 1, 1))
                throw stopped();
        }
        return done;
    }

    private static FSCException stopped()
    {
        return new FSCException(FSCConstants.ERROR_TRANSFER_STOPPED_5.errorCode, "Transfer stopped.");
    }

    private static void close(java.io.Closeable closeable)
    {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
