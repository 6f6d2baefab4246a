// Stand-in for OkGo (com.lzy.okgo), which no registry here serves, written for this project: a
// request (method, URL, form params) that runs with java.net.HttpURLConnection on a background thread and
// reports to its callback on the main thread.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

public class Request<T, R extends Request> {

    private static final int TIMEOUT_MS = 10 * 1000;

    public final String method;
    public final String url;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public Request(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /** Adds a param; a key holds one value, so a later value replaces an earlier one. */
    @SuppressWarnings("unchecked")
    public R params(String key, String value, boolean... isReplace) {
        // The isReplace argument is ignored here, so a key always keeps just its latest value; in
        // OkGo, passing isReplace as false adds the value to the others already stored under that
        // key.
        params.put(key, value);
        return (R) this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Sends the request off the main thread. The callback gets onStart(request) first, then
     * onSuccess(response) for a 2xx answer or onError(response) with an empty body for anything
     * else, then onFinish().
     */
    @SuppressWarnings("unchecked")
    public void execute(final StringCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        callback.onStart((Request<String, ? extends Request>) this);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                String body = null;
                try {
                    String form = encodeForm();
                    String target = "GET".equals(method) && form.length() > 0
                            ? url + (url.contains("?") ? "&" : "?") + form : url;
                    HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setRequestMethod(method);
                    if ("POST".equals(method)) {
                        byte[] bytes = form.getBytes("UTF-8");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                        conn.setFixedLengthStreamingMode(bytes.length);
                        OutputStream out = conn.getOutputStream();
                        out.write(bytes);
                        out.close();
                    }
                    status = conn.getResponseCode();
                    if (status >= 200 && status < 300) {
                        body = readAll(conn.getInputStream());
                    }
                    conn.disconnect();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                final Response<String> response = new Response<String>(body == null ? "" : body, status);
                final boolean ok = body != null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            callback.onSuccess(response);
                        } else {
                            callback.onError(response);
                        }
                        callback.onFinish();
                    }
                });
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private String encodeForm() throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return form.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
