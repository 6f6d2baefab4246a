// Stand-in for the obfuscated image-loading library the app calls, written for this project:
// a bitmap request. Decodes on a background thread (file picture, video frame or http(s)
// download) and delivers on the main thread, into an ImageView or a target.
package b.b.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class a_2 {
    private static final int DEFAULT_SIZE = 1024;
    private static final String[] VIDEO_EXTS = {".mp4", ".3gp", ".mkv", ".webm", ".mov"};

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "image-loader");
        t.setDaemon(true);
        return t;
    });
    // latest request per view, so a late result for a recycled row is dropped
    private static final Map<ImageView, Object> LATEST =
            Collections.synchronizedMap(new WeakHashMap<ImageView, Object>());

    private final Context context;
    private final String model;
    private final int resId;
    private final int placeholderRes;
    private boolean centerCrop;
    private int errorRes;

    a_2(Context context, String model, int resId, int placeholderRes) {
        this.context = context;
        this.model = model;
        this.resId = resId;
        this.placeholderRes = placeholderRes;
    }

    /** Centre-crop scaling in the ImageView. */
    public a_2 z() {
        centerCrop = true;
        return this;
    }

    /** No fade-in animation: results are always set at once, so nothing to change. */
    public a_2 A() {
        return this;
    }

    /** Error drawable, shown (or passed to the target) when the load fails. */
    public a_2 E(int res) {
        errorRes = res;
        return this;
    }

    /** Loads into the view; call on the main thread. */
    public void l(final ImageView view) {
        final Object token = new Object();
        LATEST.put(view, token);
        if (centerCrop) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (resId != 0) {
            view.setImageResource(resId);
            return;
        }
        // clear what a recycled view showed before
        if (placeholderRes != 0) {
            view.setImageResource(placeholderRes);
        } else {
            view.setImageDrawable(null);
        }
        final int size = Math.max(view.getWidth(), view.getHeight());
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = load(size > 0 ? size : DEFAULT_SIZE);
            } catch (Exception ignored) {
                // shown as the error / placeholder drawable below
            }
            final Bitmap result = bitmap;
            main.post(() -> {
                if (LATEST.get(view) != token) {
                    return;
                }
                if (result != null) {
                    view.setImageBitmap(result);
                } else if (errorRes != 0) {
                    view.setImageResource(errorRes);
                }
            });
        });
    }

    /** Loads into the target: b(bitmap, null) or e(exception, errorDrawable) on the main thread. */
    public void m(final b.b.a.q.h.g<Bitmap> target) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            Exception error = null;
            try {
                bitmap = resId != 0
                        ? BitmapFactory.decodeResource(context.getResources(), resId)
                        : load(DEFAULT_SIZE);
                if (bitmap == null) {
                    error = new IOException("cannot decode resource " + resId);
                }
            } catch (Exception e) {
                error = e;
            }
            final Bitmap result = bitmap;
            final Exception failure = error;
            main.post(() -> {
                if (failure == null) {
                    target.b(result, null);
                } else {
                    target.e(failure, errorDrawable());
                }
            });
        });
    }

    private Drawable errorDrawable() {
        int res = errorRes != 0 ? errorRes : placeholderRes;
        if (res == 0) {
            return null;
        }
        try {
            return context.getDrawable(res);
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes the model on the calling (background) thread; never returns null.
    private Bitmap load(int size) throws Exception {
        if (model == null || model.isEmpty()) {
            throw new FileNotFoundException("empty path");
        }
        String lower = model.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            byte[] data = download(model);
            Bitmap bitmap = decode(null, data, size);
            if (bitmap == null) {
                throw new IOException("cannot decode " + model);
            }
            return bitmap;
        }
        if (!new File(model).isFile()) {
            throw new FileNotFoundException(model);
        }
        Bitmap bitmap = isVideo(lower) ? null : decode(model, null, size);
        if (bitmap == null) {
            bitmap = videoFrame(model);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + model);
        }
        return bitmap;
    }

    private static boolean isVideo(String lowerPath) {
        for (String ext : VIDEO_EXTS) {
            if (lowerPath.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    // From a file path, or from bytes when path is null; sampled down to about size pixels. A file
    // is read into bytes first: BitmapFactory.decodeFile's descriptor handling fails in Robolectric
    // on JDK 17 (java.io is not opened to it).
    private static Bitmap decode(String path, byte[] data, int size) throws IOException {
        if (path != null) {
            data = java.nio.file.Files.readAllBytes(new File(path).toPath());
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= size && opts.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    private static Bitmap videoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to free
            }
        }
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }
}
