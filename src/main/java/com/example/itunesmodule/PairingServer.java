/*
 * Runs a small HTTP listener. start binds the port on the caller's thread, so a bind failure
 * surfaces there, and the thread then accepts connections until destroy closes the socket. Each
 * connection's request line is checked: anything but a pair request gets a 404, while a pair
 * request gets the DMAP-tagged answer built with tag and concat, and its code is reported to the
 * handler. The GUID is random for each instance.
 */
package com.example.itunesmodule;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The remote's side of pairing, on port 1024 as PairingThread advertises it: a library that the
 * user pairs with asks /pair, and gets this remote's pairing GUID in a cmpa answer (cmpg, with
 * cmnm and cmty). The handler then receives {GUID in hex, the library's address}. The PIN shown to
 * the user is not checked here.
 */
public class PairingServer extends Thread {
    public static final String TAG = PairingServer.class.toString();
    public static final int PORT = 1024;

    private final Handler paired;
    /**
     * Drawn once in the constructor, so every pairing served by this instance returns the same
     * eight bytes.
     */
    private final byte[] guid = new byte[8];
    private ServerSocket server;

    public PairingServer(Handler paired) {
        this.paired = paired;
        new SecureRandom().nextBytes(guid);
    }

    @Override
    public synchronized void start() {
        try {
            server = new ServerSocket();
            // Address reuse lets a new instance bind the port soon after an old one closed it.
            server.setReuseAddress(true);
            server.bind(new java.net.InetSocketAddress(PORT));
        } catch (IOException e) {
            // Rethrown unchecked, so the caller of start learns the port could not be bound and no
            // thread is started.
            throw new RuntimeException(e);
        }
        super.start();
    }

    @Override
    public void run() {
        // destroy closes the socket, which makes the blocked accept throw; the loop then sees the
        // socket closed and ends.
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                // Only the request line is read; the headers are never consumed.
                String request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
                Log.i(TAG, "> " + request + " from " + client.getInetAddress().getHostAddress());
                if (request == null || !request.startsWith("GET /pair?")) {
                    client.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    client.close();
                    continue;
                }
                byte[] body = tag("cmpa", concat(tag("cmpg", guid), tag("cmnm", Global.getInstance().getDeviceName().getBytes(StandardCharsets.UTF_8)),
                        tag("cmty", "Android".getBytes(StandardCharsets.UTF_8))));
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
                StringBuilder code = new StringBuilder();
                // The code is the GUID as 16 uppercase hex digits; for example, bytes 0A 1B give
                // "0A1B" at the start.
                for (byte b : guid) {
                    code.append(String.format("%02X", b));
                }
                // The message has what 0 and, as obj, the two-element array.
                paired.sendMessage(paired.obtainMessage(0, new String[] { code.toString(), client.getInetAddress().getHostAddress() }));
                client.close();
            } catch (IOException e) {
                Log.d(TAG, "> " + e);
            }
        }
    }

    static byte[] tag(String name, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the first four characters of name are written, so a shorter name throws.
        out.write(name.getBytes(StandardCharsets.US_ASCII), 0, 4);
        // The length follows as four big-endian bytes; for example, a 3-byte value gives 00 00 00
        // 03. write(int) keeps only the low eight bits of each shift.
        out.write(value.length >>> 24);
        out.write(value.length >>> 16);
        out.write(value.length >>> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    public void destroy() {
        try {
            server.close();
        } catch (IOException e) {
            Log.d(TAG, "> " + e);
        }
    }
}
