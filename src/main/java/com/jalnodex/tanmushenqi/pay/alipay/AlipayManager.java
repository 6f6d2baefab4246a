package com.jalnodex.tanmushenqi.pay.alipay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.hjq.toast.ToastUtils;
import com.jalnodex.tanmushenqi.R;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Alipay payment of one order: builds the order string, signs it with the RSA private key, hands it
 * to PayTask on a worker thread and reports a paid answer (resultStatus 9000) to the listener.
 */
public class AlipayManager {

    private Activity activity;
    private String privateKey;
    private String partner;
    private String seller;
    private String subject;
    private String orderId;
    private String price;
    private PayCallback listener;

    public AlipayManager(Activity activity, String privateKey, String partner, String seller, String subject,
                         String orderId, String price) {
        this.activity = activity;
        this.privateKey = privateKey;
        this.partner = partner;
        this.seller = seller;
        this.subject = subject;
        this.orderId = orderId;
        this.price = price;
    }

    public void setListener(PayCallback listener) {
        this.listener = listener;
    }

    /**
     * Starts the payment on a worker thread; the answer comes back on the main thread, where the
     * listener is read, so it may be set after this call.
     */
    public void pay() {
        final String payInfo = buildPayInfo();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = new PayTask(activity).pay(payInfo, true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("9000".equals(getResultStatus(result))) {
                            if (listener != null) {
                                listener.onComplete();
                            }
                        } else {
                            ToastUtils.show(R.string.pay_failed);
                        }
                    }
                });
            }
        }).start();
    }

    private String buildPayInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("partner=\"").append(partner).append("\"");
        sb.append("&seller_id=\"").append(seller).append("\"");
        sb.append("&out_trade_no=\"").append(orderId).append("\"");
        sb.append("&subject=\"").append(subject).append("\"");
        sb.append("&body=\"").append(subject).append("\"");
        sb.append("&total_fee=\"").append(price).append("\"");
        sb.append("&notify_url=\"http://notify.example/notify_url_alipay.aspx\"");
        sb.append("&service=\"mobile.securitypay.pay\"");
        sb.append("&payment_type=\"1\"");
        sb.append("&_input_charset=\"utf-8\"");
        sb.append("&it_b_pay=\"30m\"");
        String orderInfo = sb.toString();
        if (TextUtils.isEmpty(privateKey)) {
            return orderInfo;
        }
        String sign = sign(orderInfo);
        if (sign == null) {
            return orderInfo;
        }
        return orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
    }

    /**
     * SHA1withRSA signature of the order with the PKCS#8 Base64 key, Base64 and URL encoded; null
     * if the key can't be used.
     */
    private String sign(String content) {
        try {
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(spec);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            String encoded = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
            return URLEncoder.encode(encoded, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // The value inside "resultStatus={...}" of Alipay's answer, or "" if absent.
    private static String getResultStatus(String result) {
        String key = "resultStatus={";
        int start = result == null ? -1 : result.indexOf(key);
        if (start < 0) {
            return "";
        }
        start += key.length();
        int end = result.indexOf("}", start);
        return end < 0 ? "" : result.substring(start, end);
    }

    public interface PayCallback {
        void onComplete();
    }
}
