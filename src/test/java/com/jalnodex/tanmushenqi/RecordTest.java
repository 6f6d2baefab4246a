/*
 * Drives the main marquee screen's record popup through Robolectric. Each test starts the main
 * activity, taps the record button and then a popup row, and checks what followed: the intent the
 * activity started, the popup's texts, a dialog, the preferences or the server's log. The field
 * main holds the current test's activity, so the helpers that click its views must only run after
 * startMain has set it. Recording is followed from the confirm dialog, through the screen-capture
 * request, to a result carrying a FakeProjection binder. It is judged by a display named
 * ScreenRecorder appearing and then going away.
 */
package com.jalnodex.tanmushenqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.activity.AdviceActivity;
import com.jalnodex.tanmushenqi.activity.HelpAndFeedbackActivity;
import com.jalnodex.tanmushenqi.activity.MarqueeActivity;
import com.jalnodex.tanmushenqi.activity.MyFeedBackActivity;
import com.jalnodex.tanmushenqi.activity.PhoneNumActivity;
import com.jalnodex.tanmushenqi.activity.WebViewActivity;
import com.jalnodex.tanmushenqi.openudid.OpenUdid;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Issue 8: the record popup, screen recording, help and feedback.
 */
public class RecordTest extends AppTest {

    /**
     * The activity under test, set at the start of each test and read by the helpers that click
     * its views.
     */
    private MarqueeActivity main;

    @Test
    public void recordPopupShowsTheUserAndOpensItsRows() {
        main = startMain(true);
        // openRow taps the record button before the row, so every row is reached from a freshly
        // shown popup.
        Intent market = openRow(R.id.popup_record_market);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link is built from the app's own package name, so the check holds for any
        // application id.
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());

        Intent share = openRow(R.id.popup_record_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real send intent as EXTRA_INTENT; this typed getParcelableExtra
        // overload needs API 33 or later.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(string(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));

        // The rules and privacy rows both open the web page activity with the same url extra, so
        // one loop checks both.
        for (int row : new int[] {R.id.popup_record_rules, R.id.popup_record_privacy}) {
            Intent page = openRow(row);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals("http://appsite.example/rule.html", page.getStringExtra("url"));
        }
        // Cancel starts no activity, so its effect is checked as no popup window being left on
        // top.
        openRow(R.id.popup_record_cancel);
        assertNull(topWindow());

        // a new device: not VIP, no phone, so the phone row verifies one
        main.findViewById(R.id.btn_record).performClick();
        // With no stored VIP state, the tip line shows the not-VIP text and the popup has no
        // advice row.
        assertEquals(string(R.string.user_not_vip), text(R.id.popup_tip_invalid_time));
        assertEquals(string(R.string.mmc_popup_record_no_phone_title), text(R.id.popup_record_phone_text));
        assertNull(find(R.id.popup_record_advice));
        find(R.id.popup_record_phone).performClick();
        IntentForResult phone = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhoneNumActivity.class.getName(), phone.intent.getComponent().getClassName());
        // 104 is the request code the phone row uses when it starts the phone screen for a result.
        assertEquals(104, phone.requestCode);
    }

    @Test
    public void storedPhoneShowsTheQuestionRowAndNeedsNoVerifying() {
        // A non-empty sentinel phone, so the wait below can tell when the start's check has
        // written its empty value over it.
        prefs().edit().putString("key_phone", "?").commit();
        main = startMain(true);
        // the start's VIP check has stored what the server knows of this device
        assertTrue(Host.waitFor(() -> "".equals(prefs().getString("key_phone", null))));
        // Written only after that check has finished, so its answer cannot overwrite the phone and
        // VIP end value set for the popup.
        prefs().edit().putString("key_phone", "13800138000").putString("key_uservipend", "终身会员").commit();

        main.findViewById(R.id.btn_record).performClick();
        // This end value is shown through the vip_life format; the date-shaped value set below
        // shows vip_invalid instead.
        assertEquals(string(R.string.vip_life, "终身会员"), text(R.id.popup_tip_invalid_time));
        assertEquals("13800138000", text(R.id.popup_record_phone_text));
        find(R.id.popup_record_phone).performClick();
        // With a phone stored, tapping the phone row starts no activity at all.
        assertNull(shadowOf(main).getNextStartedActivity());
        Intent advice = openRow(R.id.popup_record_advice);
        assertEquals(AdviceActivity.class.getName(), advice.getComponent().getClassName());
        // The advice row of the record popup passes intent_type 1; the help page's form, in the
        // next test, passes no such extra.
        assertEquals(1, advice.getIntExtra("intent_type", 0));

        prefs().edit().putString("key_uservipend", "2030-01-01").commit();
        main.findViewById(R.id.btn_record).performClick();
        assertEquals(string(R.string.vip_invalid), text(R.id.popup_tip_invalid_time));
    }

    @Test
    public void helpPageOpensMyAdviceAndTheAdviceForm() {
        main = startMain(true);
        Intent intent = openRow(R.id.popup_record_feedback);
        // The help activity is built from the intent the feedback row produced, so it gets the
        // same extras it would get in the app.
        HelpAndFeedbackActivity help = Robolectric.buildActivity(HelpAndFeedbackActivity.class, intent).setup().get();
        assertEquals("http://helpsite.example/tmhelp1.html",
                shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());

        TextView myAdvice = help.findViewById(R.id.tv_right);
        assertEquals(string(R.string.my_advice), myAdvice.getText().toString());
        myAdvice.performClick();
        assertEquals(MyFeedBackActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        help.findViewById(R.id.adviceLayout).performClick();
        Intent advice = shadowOf(help).getNextStartedActivity();
        assertEquals(AdviceActivity.class.getName(), advice.getComponent().getClassName());
        assertFalse(advice.hasExtra("intent_type"));
    }

    @Test
    public void recordingStartsWithTheUsersTokenAndATapStopsIt() {
        main = startMain(true);
        IntentForResult capture = askToRecord();
        Bundle token = new Bundle();
        // The OK result carries a FakeProjection binder under EXTRA_MEDIA_PROJECTION; the failure
        // test sends the same result code without it.
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new FakeProjection());
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtras(token));

        // Recording counts as started once the display list includes one named ScreenRecorder.
        assertTrue(Host.waitFor(() -> recordingDisplay() != null));
        // The tap is sent again on every check of the condition, until a dialog with the stop
        // title is showing.
        assertTrue(Host.waitFor(() -> {
            tapScreen();
            return dialogTitled(R.string.dialog_record_stop_bad);
        }));
        // Once recording has stopped, the ScreenRecorder display is gone from the list.
        assertNull(recordingDisplay());
    }

    @Test
    public void failedStartShowsTheErrorAndReportsIt() {
        main = startMain(true);
        IntentForResult capture = askToRecord();
        // a result without the user's token: there is no projection to record with
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        assertTrue(Host.waitFor(() -> dialogTitled(R.string.dialog_error)));
        // the server's console logs each report it took: "crash report #N from <device id>: ..."
        assertTrue(Host.waitFor(() -> serverLog().contains(" from " + OpenUdid.getOpenUdid() + ": ")));
        // no recording was left on: the user can try again
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 103 is the capture request code; getting it again shows the flow can start over from the
        // popup.
        assertEquals(103, askToRecord().requestCode);
    }

    @Test
    public void recordingNeedsTheConfirmAndThePermissions() {
        main = startMain(true);
        main.findViewById(R.id.btn_record).performClick();
        find(R.id.popup_record_recording).performClick();
        // Negative on the confirm dialog leads to no capture request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // the user denies the permissions
        main.findViewById(R.id.btn_record).performClick();
        find(R.id.popup_record_recording).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaves time for any asynchronous start to happen before checking that none did.
        Host.idle(100);
        // Without the permissions granted, OK must not lead to the screen-capture request.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** Record popup → recording row → confirm dialog → OK, as the user allows the permissions. */
    private IntentForResult askToRecord() {
        main.findViewById(R.id.btn_record).performClick();
        find(R.id.popup_record_recording).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.dialog_capture), shadowOf(confirm).getTitle().toString());
        // Granted before OK, so the confirm leads straight to the capture request.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peek leaves the request in place, so the get on the next line still returns it.
        assertTrue(Host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        // The expected component comes from the system's own capture intent, so the check holds
        // whatever activity the platform uses.
        Intent system = app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        assertEquals(system.getComponent(), capture.intent.getComponent());
        return capture;
    }

    /** Opens the record popup from the main screen and taps a row; the activity it started. */
    private Intent openRow(int row) {
        main.findViewById(R.id.btn_record).performClick();
        find(row).performClick();
        // Null when the row started no activity, as for the cancel row.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** The system's view of the displays: the recording mirrors the screen onto its own. */
    private Display recordingDisplay() {
        for (Display display : app.getSystemService(DisplayManager.class).getDisplays()) {
            // Matched by name; null while recording has not started or after it has stopped.
            if ("ScreenRecorder".equals(display.getName())) {
                return display;
            }
        }
        return null;
    }

    private void tapScreen() {
        View screen = main.findViewById(R.id.scroll_view);
        // Both events share one down time, so together they form a single tap at (10, 10) in the
        // scroll view's coordinates.
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private boolean dialogTitled(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // False when no dialog was ever shown, when it has been dismissed, or when its title
        // differs, so it can be polled repeatedly.
        return dialog != null && dialog.isShowing() && string(title).equals(shadowOf(dialog).getTitle().toString());
    }

    private static String serverLog() {
        try {
            // Reads the whole log on each call; a checked exception is rethrown unchecked so the
            // method can be called inside the wait lambdas.
            return new String(Files.readAllBytes(Host.serverLog().toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
