package com.example.itunesmodule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GETs of DACP addresses: the raw answer, or its DMAP parsed.
 */
public class RequestHelper {

    /**
     * keepalive is for the play status requests, which the library holds open until the status
     * changes: they get a longer read timeout.
     */
    public static byte[] request(String url, boolean keepalive) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(keepalive ? 60000 : 15000);
        c.setRequestProperty("Viewer-Only-Client", "1");
        // A non-2xx answer throws here, before any body is read, so callers get an IOException
        // instead of an error page to parse.
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads to the end of the stream, so the whole body is held in memory; for a keepalive
        // request the first read waits until the status changes.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        c.disconnect();
        return out.toByteArray();
    }

    public static Response requestParsed(String url, boolean keepalive) throws IOException {
        return Response.parse(request(url, keepalive));
    }
}
