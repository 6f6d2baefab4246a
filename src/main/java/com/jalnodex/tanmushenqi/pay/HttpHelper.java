package com.jalnodex.tanmushenqi.pay;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

    private static final int TIMEOUT = 15000;

    /**
     * POSTs the body and returns the response's bytes, or an empty array on any failure. The
     * body is sent as ISO-8859-1: WxPayManager passes its UTF-8 bytes re-read in that charset, so
     * this restores them.
     */
    public static byte[] post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml");
            OutputStream out = conn.getOutputStream();
            if (body != null) {
                out.write(body.getBytes("ISO-8859-1"));
            }
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new byte[0];
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return buf.toByteArray();
        } catch (Exception e) {
            Log.e("HttpHelper", "post failed: " + url, e);
            return new byte[0];
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
