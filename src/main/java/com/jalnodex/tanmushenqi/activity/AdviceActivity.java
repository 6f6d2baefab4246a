/*
 * Runs a screen that posts user text to the server endpoint TMAddUserAdvice.ashx in one of two
 * modes, chosen by the "intent_type" extra. Type 1 shows fixed read-only text and asks for
 * confirmation before sending. Any other type lets the user type advice and a phone number.
 * onCreate reads the type first, then findById sets up the views and onClickListener wires the
 * submit button. A click copies the fields into content and phone, then submitAdvice posts them,
 * and a positive reply opens showResultDialog, which closes the screen.
 */
package com.jalnodex.tanmushenqi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.openudid.OpenUdid;
import com.jalnodex.tanmushenqi.recorder.HttpCallback;
import com.jalnodex.tanmushenqi.recorder.HttpUtils;
import com.jalnodex.tanmushenqi.recorder.StringDecoder;
import com.jalnodex.tanmushenqi.recorder.UiUtils;
import com.jalnodex.tanmushenqi.recorder.UnicodeEscaper;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class AdviceActivity extends BaseActivity {

    /**
     * Mode flag read in onCreate before findById branches on it: 1 is the confirmation mode, and
     * any other value, including the default 0 when the extra is absent, is the advice mode.
     */
    private int type;
    private EditText contentEdit;
    private EditText phoneEdit;
    private TextView tipView;
    private LinearLayout phoneLayout;
    /**
     * Snapshots taken in the submit click handler; submitAdvice reads these fields rather than the
     * EditTexts, so they must be set before it runs.
     */
    private String content = "";
    private String phone = "";

    /**
     * Uses the toolbar fields that BaseActivity binds inside setContentView, so it must be called
     * after setContentView.
     */
    private void findById() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.sub);
        toolbar_tv_right.setVisibility(View.VISIBLE);

        phoneLayout = (LinearLayout) findViewById(R.id.phoneLayout);
        contentEdit = (EditText) findViewById(R.id.contentEdit);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        tipView = (TextView) findViewById(R.id.tipView);

        // In type 1 the content is prefilled, so submit starts enabled. Focus and the key listener
        // are removed so the text can't be edited, which also stops the TextWatcher from ever
        // changing the enabled state.
        if (type == 1) {
            phoneLayout.setVisibility(View.GONE);
            tipView.setVisibility(View.VISIBLE);
            toolbar_tv_right.setEnabled(true);

            toolbar_title.setText(R.string.experience_question);
            contentEdit.setText(R.string.experience_tip);
            contentEdit.setFocusable(false);
            contentEdit.setFocusableInTouchMode(false);
            contentEdit.setKeyListener(null);

        } else {
            phoneLayout.setVisibility(View.VISIBLE);
            tipView.setVisibility(View.GONE);
            // In advice mode submit stays disabled until the TextWatcher sees non-empty content.
            toolbar_tv_right.setEnabled(false);

            toolbar_title.setText(R.string.advice);
            contentEdit.setHint(R.string.advice_hint);
        }
    }

    private void submitAdvice() {
        // The same timestamp goes into both the "timestamp" parameter and the token, so both are
        // built from one value.
        long timeMillis = new Date().getTime();
        Map<String, String> params = HttpUtils.buildCommonParams(mContext);
        params.put("timestamp", timeMillis + "");
        params.put("content", UnicodeEscaper.escapeUnicode(content));
        params.put("phone", UnicodeEscaper.escapeUnicode(phone));
        params.put("token", StringDecoder.decodeParts(timeMillis + "", OpenUdid.getOpenUdid()));

        HttpUtils.post("TMAddUserAdvice.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String result) {
                // -999 marks a reply that could not be parsed as JSON. optInt falls back to 1, so
                // a JSON object without "code" counts as success.
                int code = -999;
                String des = "";
                try {
                    JSONObject obj = new JSONObject(result);
                    code = obj.optInt("code", 1);
                    des = obj.optString("des");

                    try {
                        // On success, type 1 shows a fixed message. Otherwise the server's "des"
                        // is shown, but only when it is non-empty, so a success with an empty des
                        // leaves the screen open with no feedback.
                        if (code > 0) {
                            if (type == 1) {
                                showResultDialog(getResources().getString(R.string.recorder_sub_advice));
                            } else if (!TextUtils.isEmpty(des)) {
                                showResultDialog(des);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Negative codes toast either the generic service error (for -999) or the server's
                // des. A code of exactly 0 produces no message at all.
                if (code < 0) {
                    if (code == -999) {
                        ToastUtils.show(R.string.recorder_service_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        ToastUtils.show(des);
                    }
                }

            }
        });
    }

    /**
     * Used only in type 1. It is not cancelable, so only the two buttons close it, and only the
     * positive one sends.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = UiUtils.createAlertDialog(mContext);
        builder.setMessage(R.string.recorder_texper_confirm_modify_title)
                .setPositiveButton(R.string.recorder_sure,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                submitAdvice();
                            }
                        }).setNegativeButton(R.string.recorder_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showResultDialog(final String des) {
        // The keyboard is hidden before the dialog appears so it does not cover the message.
        UiUtils.hideCurrentFocusKeyboard(this);
        AlertDialog.Builder builder = UiUtils.createAlertDialog(mContext);
        builder.setMessage(des)
                .setPositiveButton(R.string.recorder_sure,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (type == 1) {
                                    // Type 1 clears the stored "key_phone" with commit, which
                                    // writes synchronously before finish. BaseActivity re-reads
                                    // this key on resume, so the screen underneath sees the empty
                                    // value.
                                    SharedPreferences.Editor editor = mPreferences.edit();
                                    editor.putString("key_phone", "");
                                    editor.commit();
                                } else {
                                    // Advice mode reports RESULT_OK to a caller that started this
                                    // screen for a result.
                                    setResult(Activity.RESULT_OK);
                                }
                                finish();
                            }
                        }).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        // Must run before findById, which branches on the mode.
        type = getIntent().getIntExtra("intent_type", 0);

        findById();
        onClickListener();
    }

    private void onClickListener() {
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is enabled only while the content field is non-empty; the phone field is
                // not checked.
                if (!TextUtils.isEmpty(s.toString())) {
                    toolbar_tv_right.setEnabled(true);
                } else {
                    toolbar_tv_right.setEnabled(false);
                }
            }
        });
        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at click time so the request carries what is on screen when
                // the button is pressed.
                content = contentEdit.getText().toString();
                phone = phoneEdit.getText().toString();

                if (type == 1) {
                    showConfirmDialog();
                } else {
                    submitAdvice();
                }
            }
        });
    }
}
