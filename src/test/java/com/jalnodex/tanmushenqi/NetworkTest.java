/*
 * Two Robolectric tests check how the app handles network answers. In the first, the VIP check at
 * main-screen start overwrites stale stored VIP data with the server's answer. In the second, a
 * failed request on the phone screen shows the no-network toast and re-enables the send button.
 * The proxy system properties set in the second test are cleared in finally, so that later tests
 * in the same JVM connect normally.
 */
package com.jalnodex.tanmushenqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.activity.MarqueeActivity;
import com.jalnodex.tanmushenqi.activity.PhoneNumActivity;
import com.jalnodex.tanmushenqi.view.SeparatorPhoneEditView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Issue 3: every server job goes through HttpUtils.post and the HTTP stand-in to the server.
 */
public class NetworkTest extends AppTest {

    @Test
    public void vipCheckAtStartStoresWhatTheServerAnswered() {
        // a stale VIP state from an earlier run; the server knows this new device as not VIP
        prefs().edit().putBoolean("is_vip", true).putString("key_phone", "13800138000")
                .putString("key_uservipend", "2030-01-01").commit();
        // Right after start, the screen still shows the VIP icon from the stale preferences; only
        // after the check answers are is_vip, key_phone and key_uservipend reset and the views
        // switched to the non-VIP state.
        MarqueeActivity activity = startMain(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_vip).getVisibility());

        assertTrue(Host.waitFor(() -> !prefs().getBoolean("is_vip", true)));
        assertEquals("", prefs().getString("key_phone", null));
        assertEquals("", prefs().getString("key_uservipend", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_vip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.img_vip).getVisibility());
    }

    @Test
    public void failedRequestShowsTheNoNetworkMessage() {
        // nothing listens on port 9: every request of the app fails to connect
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        try {
            PhoneNumActivity activity = Robolectric.buildActivity(PhoneNumActivity.class).setup().get();
            ((SeparatorPhoneEditView) activity.findViewById(R.id.phone_num_phone_edt)).setText("13800138000");
            TextView send = activity.findViewById(R.id.phone_num_send_code_btn);
            send.performClick();
            // Send stays disabled while the request is pending and must be enabled again once the
            // failure toast has appeared.
            assertFalse(send.isEnabled());

            assertTrue(Host.waitFor(() -> string(R.string.ET_NONETWORK).equals(lastToast())));
            assertTrue(send.isEnabled());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
