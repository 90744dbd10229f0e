/*
 * Stand-in for the vendor's file server cache (FSC), which the download manager reaches through
 * CommonsFSCWholeFileIOImpl. A small HTTP/1.1 server on 127.0.0.1 (plain sockets, one connection per request) that
 * keeps its files in one folder, each named by the GUID inside the ticket (32 characters from
 * offset 70 of the decoded ticket):
 *   HEAD /file?ticket=T   X-FSC-Size: size of <folder>/<GUID>
 *   GET  /file?ticket=T   the bytes, from "Range: bytes=N-" when given (206)
 *   PUT  /file?ticket=T   stores the upload as <folder>/<GUID>; an existing file is refused with
 *                         error code 4 (not allowed to overwrite a volume file)
 *   POST /meta?ticket=T   appends the metadata text to <folder>/<GUID>.meta; "status=Deleted"
 *                         also removes an uploaded <folder>/<GUID>
 * Errors carry X-FSC-Error (code) and X-FSC-Message.
 *
 * Start: java -cp ... com.teamcenter.fms.servercache.LoopbackFSCServer <folder> [port]
 * The port may also be set with -Dfsc.port (default 4544); -Dfsc.rate=<bytes per second> slows
 * downloads so that progress, pause and resume can be watched.
 */
package com.teamcenter.fms.servercache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class LoopbackFSCServer implements Runnable
{
    private static final int GUID_OFFSET = 70;
    private static final int GUID_LENGTH = 32;

    private final File folder;
    private final long bytesPerSecond;
    private ServerSocket serverSocket;
    private volatile boolean stopped = false;

    public LoopbackFSCServer(File folder, long bytesPerSecond)
    {
        this.folder = folder;
        this.bytesPerSecond = bytesPerSecond;
    }

    /**
     * Starts serving on 127.0.0.1:port (0 picks a free port).
     */
    public static LoopbackFSCServer start(File folder, int port, long bytesPerSecond) throws IOException
    {
        LoopbackFSCServer fsc = new LoopbackFSCServer(folder, bytesPerSecond);
        folder.mkdirs();
        fsc.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(fsc, "LoopbackFSC " + fsc.getPort());
        thread.setDaemon(true);
        thread.start();
        return fsc;
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop()
    {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public void run()
    {
        while (!stopped) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread worker = new Thread("LoopbackFSC request") {
                public void run()
                {
                    try {
                        handle(socket);
                    } catch (IOException e) {
                        // The client went away.
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            // nothing more to do
                        }
                    }
                }
            };
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** One request: request line, headers, then the body of Content-Length bytes. */
    private void handle(Socket socket) throws IOException
    {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        String requestLine = readLine(in);
        if (requestLine == null)
            return;
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            error(out, 400, 3, "Bad request");
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        long length = 0;
        if (headers.containsKey("content-length"))
            length = Long.parseLong(headers.get("content-length"));
        InputStream body = new LimitedInputStream(in, length);

        String method = parts[0];
        String target = parts[1];
        int question = target.indexOf('?');
        String path = question >= 0 ? target.substring(0, question) : target;
        String guid = guidOf(question >= 0 ? target.substring(question + 1) : null);
        if (guid == null) {
            error(out, 400, 3, "Missing or malformed ticket");
        } else if (path.endsWith("/file") && ("GET".equals(method) || "HEAD".equals(method))) {
            send(out, new File(folder, guid), "HEAD".equals(method), headers.get("range"));
        } else if (path.endsWith("/file") && "PUT".equals(method)) {
            receive(out, body, new File(folder, guid));
        } else if (path.endsWith("/meta") && "POST".equals(method)) {
            metadata(out, body, guid);
        } else {
            error(out, 404, 3, "Unknown request " + method + " " + path);
        }
        out.flush();
    }

    /**
     * The ticket parameter is the URL-encoded ticket; decoding it twice gives the ticket text the
     * GUID is read from. Only letters, digits, '-' and '_' make a GUID.
     */
    static String guidOf(String rawQuery)
    {
        if (rawQuery == null)
            return null;
        String ticket = null;
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("ticket="))
                ticket = pair.substring("ticket=".length());
        }
        if (ticket == null)
            return null;
        try {
            for (int i = 0; i < 3; i++)
                ticket = URLDecoder.decode(ticket, "UTF-8");
        } catch (Exception e) {
            return null;
        }
        if (ticket.length() < GUID_OFFSET + GUID_LENGTH)
            return null;
        String guid = ticket.substring(GUID_OFFSET, GUID_OFFSET + GUID_LENGTH).trim();
        return guid.matches("[A-Za-z0-9_-]+") ? guid : null;
    }

    private void send(OutputStream out, File file, boolean headOnly, String range) throws IOException
    {
        if (!file.isFile()) {
            error(out, 404, 2, "No file for this ticket");
            return;
        }
        long size = file.length();
        long offset = 0;
        if (!headOnly && range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            try {
                offset = Math.min(size, Long.parseLong(range.substring(6, range.length() - 1)));
            } catch (NumberFormatException e) {
                offset = 0;
            }
        }
        long remaining = size - offset;
        String extra = "X-FSC-Size: " + size + "\r\n";
        if (headOnly) {
            status(out, 200, "OK", extra, 0);
            return;
        }
        status(out, offset > 0 ? 206 : 200, offset > 0 ? "Partial Content" : "OK", extra, remaining);
        RandomAccessFile data = new RandomAccessFile(file, "r");
        try {
            data.seek(offset);
            byte[] buffer = new byte[8192];
            long start = System.currentTimeMillis();
            long sent = 0;
            int count;
            while ((count = data.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                sent += count;
                throttle(start, sent);
            }
        } finally {
            data.close();
        }
    }

    private void throttle(long start, long sent)
    {
        if (bytesPerSecond <= 0)
            return;
        long due = start + sent * 1000 / bytesPerSecond;
        long wait = due - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void receive(OutputStream out, InputStream body, File file) throws IOException
    {
        if (file.exists()) {
            readAll(body);
            error(out, 409, FSCConstants.ERROR_NOT_ALLOWED_TO_OVERWRITE_VOLUME_FILE_4.errorCode,
                    "The volume file exists already");
            return;
        }
        File part = new File(folder, file.getName() + ".part");
        OutputStream data = new FileOutputStream(part);
        long received = 0;
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = body.read(buffer)) > 0) {
                data.write(buffer, 0, count);
                received += count;
            }
        } finally {
            data.close();
        }
        if (received < ((LimitedInputStream) body).length) {
            // The upload was stopped part way.
            part.delete();
            return;
        }
        if (!part.renameTo(file)) {
            error(out, 500, 3, "Cannot store the file");
            return;
        }
        status(out, 201, "Created", "", 0);
    }

    private void metadata(OutputStream out, InputStream body, String guid) throws IOException
    {
        byte[] content = readAll(body);
        FileOutputStream meta = new FileOutputStream(new File(folder, guid + ".meta"), true);
        try {
            meta.write(content);
            meta.write('\n');
        } finally {
            meta.close();
        }
        String text = new String(content, "UTF-8");
        if (text.startsWith("status=Deleted"))
            new File(folder, guid).delete();
        status(out, 200, "OK", "", 0);
    }

    private static void status(OutputStream out, int code, String reason, String extraHeaders, long length) throws IOException
    {
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n" + extraHeaders
                + "Content-Length: " + length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
    }

    private static void error(OutputStream out, int code, int fscCode, String message) throws IOException
    {
        status(out, code, "Error", "X-FSC-Error: " + fscCode + "\r\nX-FSC-Message: " + message + "\r\n", 0);
    }

    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n')
                return line.toString();
            if (c != '\r')
                line.append((char) c);
        }
        return line.length() > 0 ? line.toString() : null;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0)
            bytes.write(buffer, 0, count);
        return bytes.toByteArray();
    }

    /** Reads at most length bytes of the request body. */
    private static final class LimitedInputStream extends InputStream
    {
        private final InputStream in;
        private final long length;
        private long left;

        LimitedInputStream(InputStream in, long length)
        {
            this.in = in;
            this.length = length;
            this.left = length;
        }

        public int read() throws IOException
        {
            if (left <= 0)
                return -1;
            int c = in.read();
            if (c >= 0)
                left--;
            return c;
        }

        public int read(byte[] buffer, int offset, int count) throws IOException
        {
            if (left <= 0)
                return -1;
            int n = in.read(buffer, offset, (int) Math.min(count, left));
            if (n > 0)
                left -= n;
            return n;
        }
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 1) {
            System.out.println("Usage: LoopbackFSCServer <folder> [port]   (-Dfsc.port, -Dfsc.rate=<bytes/s>)");
            return;
        }
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("fsc.port", "4544"));
        long rate = Long.parseLong(System.getProperty("fsc.rate", "0"));
        LoopbackFSCServer fsc = start(new File(args[0]), port, rate);
        System.out.println("Loopback FSC serving " + new File(args[0]).getAbsolutePath() + " at " + fsc.getUrl());
        // The accept thread is a daemon; keep the program alive.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            fsc.stop();
        }
    }
}
