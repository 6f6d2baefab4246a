/*
 * Robolectric tests drive MarqueeActivity through its main paths: the signature check at start,
 * the agreement dialog and its links, sending text from the input box, the free-change limit for
 * non-VIP users, teardown of scrolling and blinking, toolbar toggling by taps, and the word popup
 * with its edit menu. Every test first assigns the activity field, through startMain or a
 * controller it builds, and the private helpers read their views from that field. Helpers that
 * cause posted work call Host.idle afterwards so the state has settled before the caller asserts.
 * Scroll checks poll with Host.waitFor instead, because the marquee moves over time. Preference
 * keys such as key_is_agreement, is_vip and marquee_word_list are both seeded and asserted as the
 * screen's stored state.
 */
package com.jalnodex.tanmushenqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.activity.MarqueeActivity;
import com.jalnodex.tanmushenqi.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Issue 4: the main screen's start, agreement, text input, toolbar and word popup.
 */
public class MainScreenTest extends AppTest {

    /**
     * Screen under test; each helper below looks its views up here, so a helper called before a
     * test assigns this field fails with a NullPointerException.
     */
    private MarqueeActivity activity;

    private TextView marquee() {
        return activity.findViewById(R.id.text_marquee);
    }

    /**
     * Samples the marquee's horizontal translation once, then polls until it differs from that
     * sample; true means the text has moved, and the result is otherwise whatever Host.waitFor
     * reports for the unmet condition.
     */
    private boolean scrolls() {
        float x = marquee().getTranslationX();
        return Host.waitFor(() -> marquee().getTranslationX() != x);
    }

    /**
     * Acts like the keyboard's send key: it sets the text and fires IME_ACTION_SEND on the same
     * EditText so the activity's editor-action handling runs, then idles 100 ms so the marquee and
     * preferences are updated before the caller asserts.
     */
    private void send(String text) {
        EditText input = activity.findViewById(R.id.edit_input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Host.idle(100);
    }

    private void tapScreen() {
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (10, 10) with no preceding DOWN; the toolbar test relies on each
        // such event toggling the toolbar once.
        activity.findViewById(R.id.scroll_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private ListView wordList() {
        return find(R.id.word_list);
    }

    /**
     * Clicks the word row at position (child view, position and id are all that number), waits for
     * the menu it opens, then clicks the menu entry whose id is row; for example, tapWord(1,
     * R.id.menu_click) picks the second word. getChildAt counts only laid-out children, so
     * position must be a visible row.
     */
    private void tapWord(int position, int row) {
        ListView list = wordList();
        list.performItemClick(list.getChildAt(position), position, position);
        Host.idle(100);
        find(row).performClick();
        Host.idle(100);
    }

    private void typeInDialog(String text) {
        // Relies on the add or edit dialog being the most recently shown dialog, since it types
        // into that dialog's input_edit and confirms with dialog_ok.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_edit)).setText(text);
        dialog.findViewById(R.id.dialog_ok).performClick();
        Host.idle(100);
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void unsignedPackageClosesTheScreen() {
        // Clears both signature fields in the app's own package info before start, so the screen's
        // signature check finds no signing data; the test then expects the activity to finish
        // without leaving any window on top.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = null;
        info.signatures = null;
        activity = startMain(true);
        assertTrue(activity.isFinishing());
        assertNull(topWindow());
    }

    @Test
    public void agreeingScrollsTheDefaultWord() {
        activity = startMain(false);
        // Before agreement the marquee is empty; only the confirm click stores key_is_agreement
        // and puts the default word on the marquee and scrolling.
        assertEquals("", marquee().getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm12).performClick();

        assertTrue(prefs().getBoolean("key_is_agreement", false));
        assertEquals(string(R.string.default_word), marquee().getText().toString());
        assertTrue(scrolls());
    }

    @Test
    public void agreementLinksOpenTheirPagesAndDisagreeCloses() {
        activity = startMain(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        Set<String> words = new HashSet<>();
        // Each clickable span must start WebViewActivity with the same url extra, and building
        // that activity must load exactly that url into its WebView. The span texts are gathered
        // so that the final check proves the set of distinct link words is exactly these two.
        for (ClickableSpan link : links) {
            words.add(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
            link.onClick(content);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("http://app-host.example/rule.html", intent.getStringExtra("url"));
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(intent.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
        assertEquals(new HashSet<>(Arrays.asList("用户协议", "隐私政策")), words);

        // Declining finishes the screen and leaves key_is_agreement unwritten.
        dialog.findViewById(R.id.tv_cancel1).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("key_is_agreement", false));
    }

    @Test
    public void sentTextScrolls() {
        activity = startMain(true);
        send("前方高能");
        assertEquals("前方高能", marquee().getText().toString());
        assertEquals("前方高能", prefs().getString("marquee_word", null));
        assertTrue(scrolls());
    }

    @Test
    public void nonVipHasOneFreeChangeThenTheVipConfirm() {
        activity = startMain(true);
        // Waits until the start-up VIP check has written is_vip, so that the non-VIP limit is in
        // force before anything is sent.
        assertTrue(Host.waitFor(() -> prefs().contains("is_vip")));
        // the text already shown does not use the free change
        send(string(R.string.default_word));
        send("第一次");
        assertEquals("第一次", marquee().getText().toString());

        // A second distinct text is refused: the marquee keeps the first text, the VIP confirm
        // dialog appears, and accepting it opens the view with id vip_buy_list.
        send("第二次");
        assertEquals("第一次", marquee().getText().toString());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.vip_danmu_confirm), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertNotNull(find(R.id.vip_buy_list));
    }

    @Test
    public void closedScreenStopsScrollingAndBlinking() {
        // Seeds agreement and blinking in preferences, then builds the controller directly rather
        // than through startMain, so that the test holds the controller and can run pause, stop
        // and destroy itself.
        prefs().edit().putBoolean("key_is_agreement", true).putBoolean("marquee_twinkle", true).commit();
        ActivityController<MarqueeActivity> screen = Robolectric.buildActivity(MarqueeActivity.class).setup();
        activity = screen.get();
        assertTrue(scrolls());
        screen.pause().stop().destroy();
        Host.idle(100);
        // After destroy, the translation is sampled once and the text colour ten times at 50 ms
        // intervals; an unchanged position and a single colour show that both animations have
        // stopped.
        float x = marquee().getTranslationX();
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            Host.idle(50);
            colours.add(marquee().getCurrentTextColor());
        }
        assertEquals(x, marquee().getTranslationX(), 0f);
        assertEquals(1, colours.size());
    }

    @Test
    public void tapsHideAndShowTheToolbar() {
        activity = startMain(true);
        View toolbar = activity.findViewById(R.id.toolbar);
        // The first tap must hide the toolbar. The second must show it again and also let its
        // animation end, which is why a null getAnimation is part of the condition.
        tapScreen();
        assertTrue(Host.waitFor(() -> toolbar.getVisibility() == View.GONE));
        tapScreen();
        assertTrue(Host.waitFor(() -> toolbar.getVisibility() == View.VISIBLE && toolbar.getAnimation() == null));
    }

    @Test
    public void wordPopupChoosesAddsEditsAndDeletes() {
        activity = startMain(true);
        activity.findViewById(R.id.btn_word).performClick();
        Host.idle(100);
        // The popup lists four words by default; choosing the one at position 1 puts it on the
        // marquee and closes the popup, after which wordList() finds nothing.
        assertEquals(4, wordList().getAdapter().getCount());
        String preset = (String) wordList().getAdapter().getItem(1);
        tapWord(1, R.id.menu_click);
        assertEquals(preset, marquee().getText().toString());
        assertNull(wordList());

        activity.findViewById(R.id.btn_word).performClick();
        Host.idle(100);
        // A new word appears at position 0, so the edit and the delete both act on that row; the
        // edit must reach marquee_word_list, and the delete brings the count back to four and
        // removes the word from the stored list.
        find(R.id.word_add).performClick();
        typeInDialog("新的一句");
        assertEquals("新的一句", wordList().getAdapter().getItem(0));
        tapWord(0, R.id.menu_edit);
        typeInDialog("改过的一句");
        assertEquals("改过的一句", wordList().getAdapter().getItem(0));
        assertTrue(prefs().getString("marquee_word_list", "").contains("改过的一句"));
        tapWord(0, R.id.menu_delete);
        assertEquals(4, wordList().getAdapter().getCount());
        assertFalse(prefs().getString("marquee_word_list", "").contains("改过的一句"));
    }

    @Test
    public void nonVipGetsOneFreeOwnWordThenTheVipDialog() {
        // Seeds the stored list as a JSON array of two own words plus a third that the test below
        // treats as a preset.
        prefs().edit().putString("marquee_word_list", "[\"我的一句\",\"我的两句\",\"老司机，带带我\"]").commit();
        activity = startMain(true);
        assertTrue(Host.waitFor(() -> prefs().contains("is_vip")));
        activity.findViewById(R.id.btn_word).performClick();
        Host.idle(100);
        // The first own word uses the free choice and reaches the marquee.
        tapWord(0, R.id.menu_click);
        assertEquals("我的一句", marquee().getText().toString());

        activity.findViewById(R.id.btn_word).performClick();
        Host.idle(100);
        // preset words stay free
        tapWord(2, R.id.menu_click);
        assertEquals("老司机，带带我", marquee().getText().toString());

        activity.findViewById(R.id.btn_word).performClick();
        Host.idle(100);
        // The second own word is refused: the marquee keeps the preset, the VIP rights dialog
        // shows, and its positive button opens vip_buy_list.
        tapWord(1, R.id.menu_click);
        assertEquals("老司机，带带我", marquee().getText().toString());
        AlertDialog vip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.vip_rights_title), message(vip));
        vip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertNotNull(find(R.id.vip_buy_list));
    }
}
