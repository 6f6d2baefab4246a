/*
 * Lets the user pay for a VIP item with Alipay or WeChat Pay, creates the order on the server and
 * hands it to the matching payment manager. A choice click dismisses the popup, which notifies the
 * DismissListener, and then calls pay. pay posts the order request, reads the reply into payInfo
 * inside the HTTP callback and starts the chosen payment. When either payment completes, the user
 * is marked as VIP in AppConfig and in the xml_marquee preferences, and MarqueeActivity, if an
 * instance exists, is asked to refetch VIP status.
 */
package com.jalnodex.tanmushenqi.view.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.activity.MarqueeActivity;
import com.jalnodex.tanmushenqi.application.AppConfig;
import com.jalnodex.tanmushenqi.bean.PayInfo;
import com.jalnodex.tanmushenqi.bean.VipBuyInfo;
import com.jalnodex.tanmushenqi.openudid.OpenUdid;
import com.jalnodex.tanmushenqi.pay.alipay.AlipayManager;
import com.jalnodex.tanmushenqi.pay.WxPayManager;
import com.jalnodex.tanmushenqi.recorder.HttpCallback;
import com.jalnodex.tanmushenqi.recorder.HttpUtils;
import com.jalnodex.tanmushenqi.recorder.StringDecoder;
import com.jalnodex.tanmushenqi.recorder.UiUtils;
import com.jalnodex.tanmushenqi.view.dialog.VipBuyPopup.DismissListener;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class PayTypePopup extends BasePopup {

    // Order details parsed from the server reply; written in the HTTP callback and read right
    // after it within the same callback.
    private PayInfo payInfo;
    private Context context;
    private LinearLayout alipayLayout;
    private LinearLayout wechatLayout;
    private LinearLayout cancelLayout;
    private DismissListener dismissListener;
    // The item being bought; supplies the itemid sent with the order and the title passed to both
    // payment managers.
    private VipBuyInfo vipInfo;

    // The context must be an Activity, since it is cast both for the popup and for the payment
    // managers. type 0 hides the WeChat row so only Alipay is offered, type 1 shows it, and any
    // other value leaves the row as the layout defines it.
    public PayTypePopup(Context context, DismissListener dismissListener, VipBuyInfo vipInfo, int type) {
        super((Activity) context, R.layout.popup_pay_type);
        this.context = context;
        context.getSharedPreferences("xml_marquee", Context.MODE_PRIVATE);
        this.dismissListener = dismissListener;
        this.vipInfo = vipInfo;
        alipayLayout = (LinearLayout) contentView.findViewById(R.id.popup_paytype_alipay_layout);
        wechatLayout = (LinearLayout) contentView.findViewById(R.id.popup_paytype_wechat_layout);
        cancelLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_cancel);
        if (type == 0) {
            wechatLayout.setVisibility(View.GONE);
        } else if (type == 1) {
            wechatLayout.setVisibility(View.VISIBLE);
        }
        // Pay type 1 is Alipay, 0 is WeChat Pay
        alipayLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing first means the DismissListener fires when the choice is made, before
                // the order request is sent.
                dismiss();
                pay(1);
            }
        });
        wechatLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                pay(0);
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A finger lifted above the top edge of right_content counts as a cancel tap. Returning
        // true consumes every touch, so none reach the views behind the popup.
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

    // Sends the common parameters plus timestamp, paytype and itemid, and a token built by
    // StringDecoder.decodeParts from the same timestamp string and the device's OpenUdid, to
    // TMAddVipOrder.ashx. Reusing one timestamp keeps the timestamp and the token in step.
    private void pay(final int type) {
        final long timestamp = new Date().getTime();
        Map<String, String> parameters = HttpUtils.buildCommonParams(context);
        parameters.put("timestamp", timestamp + "");
        parameters.put("paytype", type + "");
        parameters.put("itemid", vipInfo.getVipID());
        parameters.put("token", StringDecoder.decodeParts(timestamp + "", OpenUdid.getOpenUdid()));
        HttpUtils.post("TMAddVipOrder.ashx", parameters, new HttpCallback() {

            @Override
            public void onResult(String result) {
                try {
                    // -999 survives only if the JSONObject constructor throws, which leads to the
                    // network-error toast. If the reply parses but has no code field, optInt falls
                    // back to 1 and the reply is handled as a success.
                    int status = -999;
                    String err = "";
                    try {
                        JSONObject payJson = new JSONObject(result);
                        status = payJson.optInt("code", 1);
                        err = payJson.optString("des");
                        payInfo = JSON.parseObject(payJson.optString("result"), PayInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A positive code starts payment with the keys the server sent. -999 shows the
                    // network error. Any other code of zero or below shows the server's des text,
                    // but only when it is non-empty.
                    if (status > 0) {
                        String orderID = payInfo.getOrderID();
                        String rsaPrivate = payInfo.getPrivateKey();
                        String partnerPublic = payInfo.getPartner();
                        String sellerId = payInfo.getSeller();
                        String WX_APP_ID = payInfo.getWXPartner();
                        String PARTNER_ID = payInfo.getWXKey();
                        if (type == 1) {
                            AlipayManager pay = new AlipayManager((Activity) context, rsaPrivate, partnerPublic, sellerId,
                                    vipInfo.getVipTitle(), orderID, payInfo.getPrice());
                            pay.pay();
                            pay.setListener(new AlipayManager.PayCallback() {

                                @Override
                                public void onComplete() {
                                    ToastUtils.show(R.string.mmc_popup_vip_buy_success);
                                    // Both the in-memory flag and the is_vip preference are
                                    // updated, so the stored value matches AppConfig.
                                    AppConfig.isVip = true;
                                    context.getSharedPreferences("xml_marquee", Context.MODE_PRIVATE).edit().putBoolean("is_vip", AppConfig.isVip).commit();
                                    if (MarqueeActivity.getInstance() != null) {
                                        MarqueeActivity.getInstance().fetchVipStatus();
                                    }
                                }
                            });
                        } else if (type == 0) {
                            // If the server price is not a number, price stays 0 and an amount of
                            // 0 is passed on.
                            double price = 0;
                            try {
                                price = Double.parseDouble(payInfo.getPrice());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // WeChat receives the amount in hundredths. For example, a price of
                            // "12.5" gives 12.5 * 100 = 1250.0, which goes through
                            // UiUtils.formatDouble.
                            WxPayManager pay = new WxPayManager((Activity) context, WX_APP_ID, PARTNER_ID,
                                    vipInfo.getVipTitle(), orderID, UiUtils.formatDouble(price * 100), false);
                            // The completion listener is registered through a static setter on
                            // WxPayManager before startPay runs.
                            WxPayManager.setListener(new com.jalnodex.tanmushenqi.pay.WxPayManager.PayCallback() {

                                @Override
                                public void onComplete() {
                                    ToastUtils.show(R.string.mmc_popup_vip_buy_success);
                                    AppConfig.isVip = true;
                                    context.getSharedPreferences("xml_marquee", Context.MODE_PRIVATE).edit().putBoolean("is_vip", AppConfig.isVip).commit();
                                    if (MarqueeActivity.getInstance() != null) {
                                        MarqueeActivity.getInstance().fetchVipStatus();
                                    }
                                }
                            });
                            pay.startPay();
                        }
                    } else if (status == -999) {
                        ToastUtils.show(R.string.network_exception);
                    } else {
                        if (!TextUtils.isEmpty(err)) {
                            ToastUtils.show(err);
                        }
                    }
                } catch (Exception e) {
                    // Any other exception while building the payment, including fastjson parse
                    // errors, is only logged, so it does not escape onResult.
                    e.printStackTrace();
                }
            }
        });
    }

    // Every button and the outside tap go through here, so the DismissListener hears about the
    // close whichever option was picked.
    @Override
    public void dismiss() {
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
}
