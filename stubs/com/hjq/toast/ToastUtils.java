/*
 * Stand-in for the ToastUtils library (com.hjq.toast), written for this project. It shows a short
 * framework Toast with the application context given to init, posted to the main thread when
 * called from another thread.
 */
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {

    private static Application app;
    private static Handler mainHandler;

    private ToastUtils() {
    }

    public static void init(Application application) {
        app = application;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void show(int id) {
        checkInit();
        show(app.getText(id));
    }

    public static void show(final CharSequence text) {
        checkInit();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private static void checkInit() {
        if (app == null) {
            throw new IllegalStateException("ToastUtils.init(Application) has not been called");
        }
    }
}
