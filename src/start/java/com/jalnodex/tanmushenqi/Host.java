package com.jalnodex.tanmushenqi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app in Robolectric, shared by the start and the tests: what
 * Android does for an installed app (its package is signed), the passing of time on the main
 * thread while the app's background work runs for real, and what a person sees on the screen.
 */
public class Host {

    private static Process server;

    /**
     * Starts the server stand-in (stubs/server) unless one already answers on port 80; it ends
     * with this JVM. Its console, where the SMS codes are printed, goes to the server log.
     */
    public static synchronized void startServer() throws Exception {
        if (server != null || serverAnswers()) {
            return;
        }
        File log = serverLog();
        log.getParentFile().mkdirs();
        server = new ProcessBuilder("java", "stubs/server/Server.java")
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 30000;
        while (!serverAnswers()) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("server stand-in did not start, see " + log);
            }
            sleep(100);
        }
    }

    public static File serverLog() {
        return new File(System.getProperty("server.log", "target/server.log"));
    }

    private static boolean serverAnswers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 80), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Readies the host for the app: its package signed, and screen frames that come with the
     * passing of time instead of moving the clock on by themselves (the marquee animates
     * without end, so frames that move the clock would never let the main thread rest).
     */
    public static void setUp() {
        signInstalledPackage();
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Android presents every installed app as signed; Robolectric's package manager has no
     * certificate for the app until the host gives it one.
     */
    public static void signInstalledPackage() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Signature[] signatures = {new Signature("3082010a0282010100c0ffee")};
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(signatures);
        info.signingInfo = signingInfo;
        info.signatures = signatures;
    }

    /**
     * Lets the main thread run for the given time of the app's clock, while the real threads
     * (network, decoding) go on.
     */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
    }

    /**
     * Runs the main thread until the condition holds or ten seconds of real time have passed.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /**
     * Every window on the screen, the activity's first, then dialogs and popups in the order
     * they opened.
     */
    public static List<View> windows() {
        List<View> windows = new ArrayList<View>(WindowManagerGlobal.getInstance().getWindowViews());
        // an activity's dialog can open before the activity's own window is added
        windows.sort(Comparator.comparing(window -> ((WindowManager.LayoutParams) window.getLayoutParams()).type
                != WindowManager.LayoutParams.TYPE_BASE_APPLICATION));
        return windows;
    }

    /**
     * Prints the text of every visible TextView, window by window.
     */
    public static void printTexts(PrintStream out) {
        for (View window : windows()) {
            out.println("== " + window.getClass().getSimpleName() + " " + ((WindowManager.LayoutParams) window.getLayoutParams()).getTitle());
            printTexts(window, out);
        }
    }

    private static void printTexts(View view, PrintStream out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Draws the screen with every window on it, each where its gravity puts it, into a PNG.
     */
    public static void saveScreen(File file) throws Exception {
        List<View> windows = windows();
        View first = windows.get(0);
        Bitmap screen = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        for (View window : windows) {
            if (window.getWidth() == 0 || window.getHeight() == 0) {
                continue;
            }
            int gravity = ((WindowManager.LayoutParams) window.getLayoutParams()).gravity;
            float x = (screen.getWidth() - window.getWidth()) / 2f;
            float y = (screen.getHeight() - window.getHeight()) / 2f;
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                y = screen.getHeight() - window.getHeight();
            } else if (window == first || (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                y = 0;
            }
            canvas.save();
            canvas.translate(x, y);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
