/*
 * Tests the VIP button and popup against the test server: the state shown at start, the plan list
 * with the server's default marked, ordering through the pay-type popup, and the outcomes of
 * Alipay and WeChat payments. Server effects are checked by reading its log from a length taken
 * before the action, so lines from earlier tests are skipped. openVipPopup sets plans, and row and
 * marked read it, so those two need the popup opened first. One test replaces PayTask's static
 * result field by reflection and restores it in a finally block.
 */
package com.jalnodex.tanmushenqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.jalnodex.tanmushenqi.activity.MarqueeActivity;
import com.jalnodex.tanmushenqi.openudid.OpenUdid;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 7: the VIP state at start, the VIP popup's plans, the order and the two payments.
 */
public class VipTest extends AppTest {

    /**
     * The popup's plan list, set by openVipPopup.
     */
    private ListView plans;
    /**
     * Kept in a field so the listener stays strongly reachable, because SharedPreferences holds
     * registered listeners weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener vipWrites;

    /** Taps the VIP button and waits for the server's plans in the popup. */
    private void openVipPopup(MarqueeActivity activity) {
        activity.findViewById(R.id.layout_vip).performClick();
        plans = find(R.id.vip_buy_list);
        // Waits for both the 终身VIP row and the buy button, meaning the server's plans have loaded
        // into the popup.
        assertTrue(Host.waitFor(() -> row("终身VIP") != null && find(R.id.vip_buy_button) != null));
    }

    private View row(String title) {
        // Only laid-out children are searched, so a row scrolled out of view gives null.
        for (int i = 0; i < plans.getChildCount(); i++) {
            TextView text = plans.getChildAt(i).findViewById(R.id.tvVipTitle);
            if (text != null && title.equals(text.getText().toString())) {
                return plans.getChildAt(i);
            }
        }
        return null;
    }

    private boolean marked(String title) {
        ImageView check = row(title).findViewById(R.id.ivSelected);
        // Compares constant states, because each getDrawable call returns a new drawable; equal
        // states mean the same resource.
        return check.getDrawable().getConstantState()
                == app.getDrawable(R.drawable.drawable_mutiple_selected).getConstantState();
    }

    private static String expiryLine() {
        return ((TextView) find(R.id.user_vip_expiration)).getText().toString();
    }

    /** What the server logged since the given length of its log. */
    private static String serverSaid(long from) throws Exception {
        byte[] log = Files.readAllBytes(Host.serverLog().toPath());
        // from is a byte offset, so the log must not shrink between the two calls or the slice
        // length turns negative.
        return new String(log, (int) from, log.length - (int) from, "UTF-8");
    }

    @Test
    public void lifetimeVipDeviceShowsBadgeAndExpiry() {
        // Stored before start: the VIP flag on, and an end value that the expiry line shows
        // through the one-line format.
        prefs().edit().putBoolean("is_vip", true).putString("key_uservipend", "终身").commit();
        MarqueeActivity activity = startMain(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_vip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_vip).getVisibility());

        activity.findViewById(R.id.layout_vip).performClick();
        assertEquals(string(R.string.user_vip_expiration_one, "终身"), expiryLine());
    }

    @Test
    public void choosePlanAndPayWithAlipayUnpaid() throws Exception {
        // The log length before start, so only lines from this test are searched.
        long log = Host.serverLog().length();
        MarqueeActivity activity = startMain(true);
        openVipPopup(activity);
        assertEquals(string(R.string.user_not_vip), expiryLine());
        // the server's DefaultID is the marked row
        assertTrue(marked("1年VIP"));
        assertFalse(marked("终身VIP"));

        View lifetime = row("终身VIP");
        plans.performItemClick(lifetime, plans.getPositionForView(lifetime), 0);
        assertTrue(Host.waitFor(() -> marked("终身VIP") && !marked("1年VIP")));

        find(R.id.vip_buy_button).performClick();
        assertNotNull(find(R.id.popup_paytype_wechat_layout)); // the server's WXPay is 1
        find(R.id.popup_paytype_alipay_layout).performClick();
        // With PayTask left unchanged, the payment comes back unpaid and the failure toast shows.
        assertTrue(Host.waitFor(() -> string(R.string.pay_failed).equals(lastToast())));
        // The order line names the plan, the price and the pay type.
        assertTrue(serverSaid(log).contains("终身VIP 68.00 via alipay"));
        // An unpaid order leaves the VIP flag false.
        assertFalse(prefs().getBoolean("is_vip", false));
    }

    @Test
    public void paidAlipayOrderStoresVipAndFetchesTheStateAgain() throws Exception {
        // The field's old value is saved and put back in finally, so other tests see it unchanged.
        Field answer = PayTask.class.getDeclaredField("result");
        answer.setAccessible(true);
        Object unpaid = answer.get(null);
        // This answer leads to the buy-success toast checked below.
        answer.set(null, "resultStatus={9000};memo={};result={}");
        try {
            List<Boolean> stored = new ArrayList<Boolean>();
            vipWrites = (prefs, key) -> {
                if ("is_vip".equals(key)) {
                    stored.add(prefs.getBoolean(key, false));
                }
            };
            // Written before the listener is registered, so only the writes the app makes are
            // recorded.
            prefs().edit().putBoolean("is_vip", false).commit();
            prefs().registerOnSharedPreferenceChangeListener(vipWrites);
            long log = Host.serverLog().length();
            MarqueeActivity activity = startMain(true);
            String device = "imei=" + OpenUdid.getOpenUdid();
            openVipPopup(activity);
            // One state request at start, before buying.
            assertTrue(Host.waitFor(() -> registers(log, device) == 1));

            find(R.id.vip_buy_button).performClick();
            find(R.id.popup_paytype_alipay_layout).performClick();
            assertTrue(Host.waitFor(() -> string(R.string.mmc_popup_vip_buy_success).equals(lastToast())));
            // stored as VIP, then the state fetched again: the server knows no payment
            assertTrue(Host.waitFor(() -> registers(log, device) == 2 && stored.size() == 2));
            // true from the payment, then false from the state fetched again.
            assertEquals(Arrays.asList(true, false), stored);
        } finally {
            answer.set(null, unpaid);
        }
    }

    /** How many VIP state requests of the device the server logged since the given length. */
    private static int registers(long log, String device) {
        try {
            int n = 0;
            for (String line : serverSaid(log).split("\n")) {
                // Counts the lines that are register requests carrying this device's imei value.
                n += line.contains("TMRegister.ashx {") && line.contains(device) ? 1 : 0;
            }
            return n;
        } catch (Exception e) {
            // Rethrown unchecked so the method can be used inside the wait lambdas.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void weChatPayWithoutWeChat() throws Exception {
        long log = Host.serverLog().length();
        openVipPopup(startMain(true));
        find(R.id.vip_buy_button).performClick();
        find(R.id.popup_paytype_wechat_layout).performClick();
        assertTrue(Host.waitFor(() -> string(R.string.wx_not_installed).equals(lastToast())));
        // The default plan is ordered before the missing WeChat app is reported.
        assertTrue(serverSaid(log).contains("1年VIP 30.00 via wechat"));
    }

    @Test
    public void closingThePopupsBringsTheToolbarBack() {
        MarqueeActivity activity = startMain(true);
        View toolbar = activity.findViewById(R.id.toolbar);
        openVipPopup(activity);
        // The toolbar hides while the VIP popup is showing.
        assertTrue(Host.waitFor(() -> toolbar.getVisibility() == View.GONE));
        find(R.id.popup_right_close).performClick();
        assertNull(topWindow());
        assertTrue(Host.waitFor(() -> toolbar.getVisibility() == View.VISIBLE));

        // buy hands over to the pay-type popup without counting as closing
        activity.findViewById(R.id.layout_vip).performClick();
        assertTrue(Host.waitFor(() -> toolbar.getVisibility() == View.GONE));
        find(R.id.vip_buy_button).performClick();
        // Buy leaves two windows open, and the toolbar stays hidden.
        assertEquals(2, Host.windows().size());
        assertEquals(View.GONE, toolbar.getVisibility());
        // The pay-type popup's cancel uses the record popup's cancel id; afterwards no window is
        // left on top.
        find(R.id.popup_record_cancel).performClick();
        assertNull(topWindow());
        assertTrue(Host.waitFor(() -> toolbar.getVisibility() == View.VISIBLE));
    }

    @Test
    public void failedOrderShowsTheNetworkMessage() {
        openVipPopup(startMain(true));
        find(R.id.vip_buy_button).performClick();
        // nothing listens on port 9: the order request fails to connect
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        try {
            find(R.id.popup_paytype_alipay_layout).performClick();
            assertTrue(Host.waitFor(() -> string(R.string.network_exception).equals(lastToast())));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
