// Stand-in for OkServer (com.lzy.okserver), which no registry here serves, written for this
// project: a task that GETs a URL into folder/fileName with java.net.HttpURLConnection on a background thread,
// reporting start, progress (at most every 200 ms), done or error to its listener on the main
// thread.
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;

public class DownloadTask {

    private static final int TIMEOUT_MS = 10 * 1000;
    private static final long PROGRESS_INTERVAL_MS = 200;
    private static final int START = 0, PROGRESS = 1, DONE = 2, ERROR = 3;

    private final String tag;
    private final String url;
    private String fileName;
    private String folder;
    private volatile DownloadListener listener;
    private volatile boolean running;

    public DownloadTask(String tag, String url) {
        this.tag = tag;
        this.url = url;
        // Until fileName() names it, the file is named after the URL's last segment.
        this.fileName = url.substring(url.lastIndexOf('/') + 1);
    }

    /** Sets the target file name. */
    public void fileName(String fileName) {
        this.fileName = fileName;
    }

    /** Sets the target folder (made if missing). */
    public void folder(String folder) {
        this.folder = folder;
    }

    /** Keeps this task in the manager under its tag. */
    public void save() {
        synchronized (OkDownload.class) {
            OkDownload.tasks.put(tag, this);
        }
    }

    /** Sets the listener (replacing an earlier one). */
    public void register(DownloadListener listener) {
        this.listener = listener;
    }

    /** Starts the download, unless it is already running. */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Downloads again from scratch: the old file is removed first. */
    public synchronized void restart() {
        if (running) {
            return;
        }
        new File(folder, fileName).delete();
        start();
    }

    private void download() {
        File file = new File(folder, fileName);
        post(START, 0, null);
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            long total = conn.getContentLengthLong();
            long received = 0;
            long lastPost = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                    received += n;
                    long now = System.currentTimeMillis();
                    if (total > 0 && now - lastPost >= PROGRESS_INTERVAL_MS) {
                        lastPost = now;
                        post(PROGRESS, (float) received / total, null);
                    }
                }
            } finally {
                out.close();
                in.close();
                conn.disconnect();
            }
            if (total > 0 && received != total) {
                throw new IOException("got " + received + " of " + total + " bytes");
            }
            running = false;
            post(PROGRESS, 1f, null);
            post(DONE, 1f, file);
        } catch (Exception ex) {
            ex.printStackTrace();
            file.delete();
            running = false;
            post(ERROR, 0, null);
        }
    }

    /** Calls the listener on the main thread with a copy of the progress. */
    private void post(final int kind, final float fraction, final File file) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DownloadListener current = listener;
                if (current == null) {
                    return;
                }
                Progress progress = new Progress();
                progress.fraction = fraction;
                if (kind == START) {
                    current.onStart(progress);
                } else if (kind == PROGRESS) {
                    current.onProgress(progress);
                } else if (kind == DONE) {
                    current.onFinish(file, progress);
                } else {
                    current.onError(progress);
                }
            }
        });
    }
}
