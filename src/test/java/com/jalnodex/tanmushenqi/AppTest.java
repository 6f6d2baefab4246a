package com.jalnodex.tanmushenqi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;

import com.jalnodex.tanmushenqi.activity.MarqueeActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the tests: the app runs in Robolectric against the server stand-in, as at the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    protected Application app;

    @Before
    public void startHost() throws Exception {
        Host.startServer();
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("xml_marquee", 0);
    }

    /**
     * The main screen, after the first-run agreement when agreed is set.
     */
    protected MarqueeActivity startMain(boolean agreed) {
        prefs().edit().putBoolean("key_is_agreement", agreed).commit();
        MarqueeActivity activity = Robolectric.buildActivity(MarqueeActivity.class).setup().get();
        Host.idle(100);
        return activity;
    }

    protected static String lastToast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    protected String string(int id, Object... args) {
        return app.getString(id, args);
    }

    /**
     * The window opened last (a dialog or a popup), or null when only the activity shows.
     */
    protected static View topWindow() {
        List<View> windows = Host.windows();
        return windows.size() > 1 ? windows.get(windows.size() - 1) : null;
    }

    /**
     * Finds a view by id in the windows on the screen, the newest first.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(int id) {
        List<View> windows = Host.windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return (T) view;
            }
        }
        return null;
    }

    /**
     * The last code the server stand-in sent to the phone, read from its console.
     */
    protected static String smsCode(String phone) throws Exception {
        String code = null;
        Matcher m = Pattern.compile("SMS to " + phone + ": \\S+ (\\d+)")
                .matcher(new String(Files.readAllBytes(Host.serverLog().toPath()), StandardCharsets.UTF_8));
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
}
