// Stand-in for the obfuscated HTTP library the app calls, written for this project: a request
// (method, URL, form params) that runs with java.net.HttpURLConnection on a background thread and
// reports to its callback on the main thread.
package b.d.a.k.c;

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

import b.d.a.d.c_2;
import b.d.a.j.e;

public class d<T, R extends d> {

    private static final int TIMEOUT_MS = 10 * 1000;

    public final String method;
    public final String url;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public d(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /** Adds a param; a key holds one value, so a later value replaces an earlier one. */
    @SuppressWarnings("unchecked")
    public R params(String key, String value, boolean... isReplace) {
        params.put(key, value);
        return (R) this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Sends the request off the main thread. The callback gets d(request) first, then c(response)
     * for a 2xx answer or b(response) with an empty body for anything else, then onFinish().
     */
    @SuppressWarnings("unchecked")
    public void execute(final c_2 callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        callback.d((d<String, ? extends d>) this);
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
                final e<String> response = new e<String>(body == null ? "" : body, status);
                final boolean ok = body != null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            callback.c(response);
                        } else {
                            callback.b(response);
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
