/*
 * Robolectric tests walk the phone verification screen, the advice form and the feedback list
 * through to their results. Each child activity is built from the intent that the calling screen
 * recorded, and its result is handed back with receiveResult so the caller's onActivityResult
 * runs. Server answers are awaited by polling toasts, dialogs or preferences with Host.waitFor,
 * and waitLong stretches that polling for the real-time send-code countdown. newPhone gives each
 * run a random number, so a run is unlikely to reuse an earlier one.
 */
package com.jalnodex.tanmushenqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.activity.AdviceActivity;
import com.jalnodex.tanmushenqi.activity.MarqueeActivity;
import com.jalnodex.tanmushenqi.activity.MyFeedBackActivity;
import com.jalnodex.tanmushenqi.activity.PhoneNumActivity;
import com.jalnodex.tanmushenqi.bean.MsgBoardInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Issue 9: phone verification (job 13), advice (job 15) and my feedback (job 16).
 */
public class PhoneAndAdviceTest extends AppTest {

    private static String newPhone() {
        // The 139 prefix plus eight zero-padded digits always gives eleven digits; for example,
        // nextInt returning 4521 yields 13900004521.
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** Types the text key by key at the cursor, as the keyboard does. */
    private static void type(EditText edit, String text) {
        for (char c : text.toCharArray()) {
            // Inserting at the cursor one character at a time, rather than calling setText, lets
            // the field reformat itself on each key, as the spaced result checked below shows.
            edit.getText().insert(edit.getSelectionStart(), String.valueOf(c));
        }
    }

    private static AlertDialog dialogAfter(AlertDialog before) {
        // Waits for a showing dialog other than before: null accepts any showing dialog, and
        // passing a confirm dialog waits for the one that follows it.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The 30 s countdown runs on a real timer. */
    private static boolean waitLong(BooleanSupplier condition) {
        // Repeats Host.waitFor up to four times while the condition is still false, then checks it
        // once more, so the wait can last several waitFor periods.
        for (int i = 0; i < 4 && !condition.getAsBoolean(); i++) {
            Host.waitFor(condition);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void verifiedPhoneFromTheRecordPopupRefreshesTheMainScreen() throws Exception {
        MarqueeActivity main = startMain(true);
        assertTrue(Host.waitFor(() -> prefs().contains("key_phone")));
        main.findViewById(R.id.btn_record).performClick();
        TextView phoneRow = find(R.id.popup_record_phone_text);
        // Until a phone is verified, the record popup shows the no-phone title, and its phone row
        // starts PhoneNumActivity for a result with request code 104.
        assertEquals(string(R.string.mmc_popup_record_no_phone_title), phoneRow.getText().toString());
        find(R.id.popup_record_phone).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(104, started.requestCode);
        assertEquals(PhoneNumActivity.class.getName(), started.intent.getComponent().getClassName());

        PhoneNumActivity activity = Robolectric.buildActivity(PhoneNumActivity.class, started.intent).setup().get();
        EditText phoneEdit = activity.findViewById(R.id.phone_num_phone_edt);
        String phone = newPhone();
        type(phoneEdit, phone);
        // The phone field groups the number 3-4-4; for example, 13912345678 shows as "139 1234
        // 5678".
        assertEquals(phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7),
                phoneEdit.getText().toString());
        TextView send = activity.findViewById(R.id.phone_num_send_code_btn);
        send.performClick();
        // After sending, the button shows the countdown at 30 and stays disabled. smsCode must
        // find the code that was sent, and the button re-enables with its normal label only once
        // the countdown has run out.
        assertTrue(Host.waitFor(() -> string(R.string.txt_send_code_sencond, 30).equals(send.getText().toString())));
        assertFalse(send.isEnabled());
        String code = smsCode(phone);
        assertNotNull(code);
        assertTrue(waitLong(send::isEnabled));
        assertEquals(string(R.string.txt_send_code), send.getText().toString());

        type(activity.findViewById(R.id.phone_num_code_edt), code);
        activity.findViewById(R.id.phone_num_verify_btn).performClick();
        // A correct code finishes the screen with RESULT_OK, stores the phone and resets the VIP
        // fields to non-VIP.
        assertTrue(Host.waitFor(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(phone, prefs().getString("key_phone", null));
        assertFalse(prefs().getBoolean("is_vip", true));
        assertEquals("", prefs().getString("key_uservipend", null));

        // Handing the result back must refresh the popup that is still open: the phone row shows
        // the number, the advice row exists, and the VIP views switch to non-VIP.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(phone, phoneRow.getText().toString());
        assertNotNull(find(R.id.popup_record_advice));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_vip).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.img_vip).getVisibility());
    }

    @Test
    public void phoneScreenRefusesEmptyAndBadInput() {
        PhoneNumActivity activity = Robolectric.buildActivity(PhoneNumActivity.class).setup().get();
        EditText phoneEdit = activity.findViewById(R.id.phone_num_phone_edt);
        TextView send = activity.findViewById(R.id.phone_num_send_code_btn);
        TextView verify = activity.findViewById(R.id.phone_num_verify_btn);

        // An empty field is refused at once with a toast. A four-digit number is refused with a
        // format toast, after which the button is still enabled and keeps its normal label.
        send.performClick();
        assertEquals(string(R.string.txt_phone_empty), lastToast());
        type(phoneEdit, "1234");
        send.performClick();
        assertTrue(Host.waitFor(() -> "手机号码格式不正确".equals(lastToast())));
        assertTrue(send.isEnabled());
        assertEquals(string(R.string.txt_send_code), send.getText().toString());

        // a code the server never sent
        assertFalse(verify.isEnabled());
        type(activity.findViewById(R.id.phone_num_code_edt), "123456");
        assertTrue(verify.isEnabled());
        // Verify is enabled only while both fields hold text, so clearing the phone disables it
        // again.
        phoneEdit.setText("");
        assertFalse(verify.isEnabled());
        type(phoneEdit, newPhone());
        // Verifying a fresh number for which no code was requested is refused with a toast, and
        // the screen stays open.
        verify.performClick();
        assertTrue(Host.waitFor(() -> "请先获取验证码".equals(lastToast())));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void myFeedbackOpensAdviceAndListsTheSentAdvice() {
        startMain(true);
        MyFeedBackActivity feedback = Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
        // The empty list shows the no-records toast; its right icon opens the advice form for a
        // result with request code 102.
        assertTrue(Host.waitFor(() -> "暂无反馈记录".equals(lastToast())));
        ListView list = feedback.findViewById(R.id.list_my_feedback);
        assertEquals(0, list.getAdapter().getCount());
        feedback.findViewById(R.id.iv_right).performClick();
        IntentForResult started = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);

        AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class, started.intent).setup().get();
        View submit = advice.findViewById(R.id.tv_right);
        // Submit is disabled until the content has text.
        assertFalse(submit.isEnabled());
        ((EditText) advice.findViewById(R.id.contentEdit)).setText("字幕能再大一点吗");
        assertTrue(submit.isEnabled());
        ((EditText) advice.findViewById(R.id.phoneEdit)).setText("13912345678");
        submit.performClick();
        // The thanks dialog's OK finishes the form with RESULT_OK. Passing that result back makes
        // the feedback list reload with the one sent entry, whose client name is the phone that
        // was entered.
        AlertDialog answer = dialogAfter(null);
        assertEquals("感谢您的反馈，我们会尽快处理！", shadowOf(answer).getMessage().toString());
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(advice::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(advice).getResultCode());

        shadowOf(feedback).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1));
        assertEquals("字幕能再大一点吗", ((TextView) list.getChildAt(0).findViewById(R.id.tvContent)).getText().toString());
        assertEquals("13912345678", ((MsgBoardInfo) list.getAdapter().getItem(0)).getClientName());
    }

    @Test
    public void adviceTypeOneSendsTheFixedTextAndClearsThePhone() {
        prefs().edit().putString("key_phone", "13912345678").commit();
        AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class,
                new Intent(app, AdviceActivity.class).putExtra("intent_type", 1)).setup().get();
        EditText content = advice.findViewById(R.id.contentEdit);
        // intent_type 1 fills the content with a fixed tip that key presses cannot change, and
        // hides the phone field.
        assertEquals(string(R.string.experience_tip), content.getText().toString());
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        assertEquals(string(R.string.experience_tip), content.getText().toString());
        assertEquals(View.GONE, advice.findViewById(R.id.phoneLayout).getVisibility());

        // Submitting first asks for confirmation. After the answer dialog, the form finishes,
        // clears the stored phone and leaves the result as RESULT_CANCELED.
        advice.findViewById(R.id.tv_right).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.recorder_texper_confirm_modify_title), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog answer = dialogAfter(confirm);
        assertEquals(string(R.string.recorder_sub_advice), shadowOf(answer).getMessage().toString());
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(advice::isFinishing));
        assertEquals("", prefs().getString("key_phone", null));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(advice).getResultCode());
    }

    @Test
    public void blankAdviceGetsTheServersRefusal() {
        AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class).setup().get();
        EditText content = advice.findViewById(R.id.contentEdit);
        View submit = advice.findViewById(R.id.tv_right);
        // Typing and then clearing leaves submit disabled. Whitespace-only content is still sent
        // when clicked, and it is met only by the refusal toast: no dialog appears and the form
        // stays open.
        content.setText("x");
        content.setText("");
        assertFalse(submit.isEnabled());
        content.setText("   ");
        submit.performClick();
        assertTrue(Host.waitFor(() -> "请填写反馈内容".equals(lastToast())));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(advice.isFinishing());
    }
}
