/*
 * Shows the account and settings sheet. It has a VIP status line and the stored phone number, plus
 * rows that open the app store page, help, sharing, rules, privacy and advice, or pass a recording
 * click back to the RecordListener. Each time the popup is shown through showAtLocation,
 * refreshUserInfo fills the text lines from the xml_marquee preferences; that call also loads the
 * phone field the phone row checks. Every row except the phone row dismisses the popup before
 * acting, and dismiss reports to RecordListener.onDismissed.
 */
package com.jalnodex.tanmushenqi.view.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.activity.AdviceActivity;
import com.jalnodex.tanmushenqi.activity.HelpAndFeedbackActivity;
import com.jalnodex.tanmushenqi.activity.PhoneNumActivity;
import com.jalnodex.tanmushenqi.activity.WebViewActivity;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class RecordPopup extends BasePopup {

    // Loaded from preferences by refreshUserInfo; it stays null until the popup has been shown
    // once.
    private String phone;
    private RecordListener listener;
    // Gates the onDismissed call in dismiss; it starts as true.
    private boolean notifyOnDismiss = true;
    private LinearLayout rulesLayout;
    private LinearLayout privacyLayout;
    private LinearLayout recordLayout;
    private LinearLayout shareLayout;
    private LinearLayout cancelLayout;
    private LinearLayout phoneLayout;
    private LinearLayout adviceLayout;
    private LinearLayout marketLayout;
    private LinearLayout feedbackLayout;
    // The xml_marquee preferences that refreshUserInfo reads from.
    private SharedPreferences prefs;
    private TextView vipExpiryText;
    private TextView phoneNumberText;


    public RecordPopup(Context context, RecordListener listener) {
        super((Activity) context, R.layout.popup_record);
        this.listener = listener;
        prefs = activity.getSharedPreferences("xml_marquee", Context.MODE_PRIVATE);
        phoneLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_phone);
        marketLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_market);
        feedbackLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_feedback);
        cancelLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_cancel);
        shareLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_share);
        recordLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_recording);
        privacyLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_privacy);
        rulesLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_rules);
        adviceLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_advice);
        vipExpiryText = (TextView) contentView.findViewById(R.id.popup_tip_invalid_time);
        phoneNumberText = (TextView) contentView.findViewById(R.id.popup_record_phone_text);
        TextView buyVip = (TextView) contentView.findViewById(R.id.popup_buy_vip);

        // Only when no phone is stored does a tap open PhoneNumActivity. It is started on the host
        // activity with request code 104, so the result goes to that activity's onActivityResult.
        // With a phone stored the tap does nothing, and the popup stays open either way.
        phoneLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(phone)) {
                    Intent intent = new Intent(activity, PhoneNumActivity.class);
                    activity.startActivityForResult(intent, 104);

                }
            }
        });

        marketLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                // Starting a market: URI throws ActivityNotFoundException when no app can handle
                // it; the catch keeps that from crashing the tap.
                try {
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(context, HelpAndFeedbackActivity.class);
                intent.putExtra("url", "http://helpsite.example/tmhelp1.html");
                context.startActivity(intent);
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                // Plain text is offered through the system chooser, with share_title used both as
                // the subject and as the chooser title.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.share_title));
                sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.share_content));
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.share_title)));
            }
        });
        // The popup only closes and forwards the clicked view; the recording action itself belongs
        // to the listener.
        recordLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });

        rulesLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", "http://appsite.example/rule.html");
                activity.startActivity(intent);
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", "http://appsite.example/rule.html");
                activity.startActivity(intent);
            }
        });

        adviceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(activity, AdviceActivity.class);
                intent.putExtra("intent_type", 1);
                activity.startActivity(intent);
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A finger lifted above right_content acts as a cancel tap, and all touches are consumed
        // so nothing behind the popup reacts.
        contentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View content = contentView.findViewById(R.id.right_content);
                int contentTop = content.getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < contentTop) {
                        cancelLayout.performClick();
                    }
                }
                return true;
            }

        });
    }

    // Reloads the phone and VIP expiry from preferences and redraws both lines. A non-empty expiry
    // that contains the marker text checked below shows vip_life formatted with the stored text.
    // Any other non-empty value shows vip_invalid, and an empty one shows user_not_vip. The advice
    // row is visible only while a phone number is stored.
    public void refreshUserInfo() {
        String vipExpiry = prefs.getString("key_uservipend", "");
        phone = prefs.getString("key_phone", "");
        if (!TextUtils.isEmpty(vipExpiry)) {
            if (vipExpiry.contains("终身")) {
                vipExpiryText.setText(activity.getResources().getString(R.string.vip_life, vipExpiry));
            } else {
                vipExpiryText.setText(R.string.vip_invalid);
            }
        } else {
            vipExpiryText.setText(R.string.user_not_vip);
        }
        if (!TextUtils.isEmpty(phone)) {
            phoneNumberText.setText(phone);
            adviceLayout.setVisibility(View.VISIBLE);
        } else {
            phoneNumberText.setText(R.string.mmc_popup_record_no_phone_title);
            adviceLayout.setVisibility(View.GONE);
        }
    }

    // Runs after the window closes for every dismiss path, including cancel and an outside tap, so
    // the listener hears about each close.
    @Override
    public void dismiss() {
        super.dismiss();
        if (notifyOnDismiss) {
            if (listener != null) {
                listener.onDismissed();
            }
        }
    }


    // Refreshing on each show means the lines reflect any preference changes made while the popup
    // was hidden.
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        refreshUserInfo();
    }


    // Host callbacks: onClick for the recording row, and onDismissed whenever the popup closes.
    public interface RecordListener {

        void onClick(View view);

        void onDismissed();
    }
}
