/*
 * Runs a WeChat in-app payment. startPay first checks that WeChat is installed. UnifiedOrderTask
 * then builds a signed XML order, posts it off the main thread and parses the XML reply into a
 * map. Back on the main thread, buildPayRequest fills a PayReq from the returned prepay_id, signs
 * it and hands it to the WeChat SDK. The task and buildPayRequest share responseMap and payReq, so
 * the request can only be built after the task has stored its result. The static PayCallback is
 * only stored and returned here.
 */
package com.jalnodex.tanmushenqi.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.recorder.UiUtils;
import com.hjq.toast.ToastUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.StringReader;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;


import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

/**
 * Silences lint's warning about calling toUpperCase() without a Locale in buildUpperSign.
 */
@SuppressLint("DefaultLocale")
public class WxPayManager {

    /**
     * 微信应用的partnerId
     */
    private String partnerId = "";
    /**
     * 微信传参串签名用的key
     */
    private String apiKey = "";
    /**
     * Static, so one callback is shared by every instance. Each setListener call replaces it.
     */
    private static PayCallback listener;
    private String body;
    private String outTradeNo;
    private String totalFee;
    private boolean allowCredit;
    private Activity activity;
    PayReq payReq;
    /**
     * Null until UnifiedOrderTask.onPostExecute stores the parsed reply.
     */
    Map<String, String> responseMap;
    private IWXAPI wxApi;

    /**
     * A null or empty partnerId or apiKey leaves the "" default in place. The order body, trade
     * number and fee are stored exactly as given and used later when the order XML is built.
     */
    public WxPayManager(Activity act, String partnerId, String apiKey, String body, String outTradeNo, String totalFee,
                        boolean allowCredit) {
        this.activity = act;
        act.getSharedPreferences("xml_marquee", Activity.MODE_PRIVATE);
        if (!TextUtils.isEmpty(partnerId)) {
            this.partnerId = partnerId;
        }
        if (!TextUtils.isEmpty(apiKey)) {
            this.apiKey = apiKey;
        }
        this.body = body;
        this.outTradeNo = outTradeNo;
        this.totalFee = totalFee;
        this.allowCredit = allowCredit;
        wxApi = WXAPIFactory.createWXAPI(act, null);
        payReq = new PayReq();
        wxApi.registerApp("");

    }

    /**
     * Joins the pairs as name=value& in list order, appends key=apiKey, and returns the MD5 digest
     * of that string's default-charset bytes. For [(a,1),(b,2)] and key K, it hashes
     * "a=1&b=2&key=K". Because list order changes the digest, buildPayRequest adds its pairs in
     * ascending name order.
     */
    private String buildSign(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");
        sb.append(this.apiKey);

        String sign = DigestUtil.md5(sb.toString().getBytes());
        Log.e("orion", sign);
        return sign;
    }

    /**
     * Hashes 16 fresh SecureRandom bytes, so each call yields a new nonce. The order XML and the
     * PayReq each get their own nonce.
     */
    private String createNonceStr() {
        byte[] seed = new byte[16];
        new SecureRandom().nextBytes(seed);
        return DigestUtil.md5(seed);
    }

    /**
     * Builds the same string as buildSign but upper-cases the digest. The unified order uses this
     * form.
     */
    private String buildUpperSign(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");
        sb.append(this.apiKey);

        String sign = DigestUtil.md5(sb.toString().getBytes()).toUpperCase();
        Log.e("orion", sign);
        return sign;
    }

    /**
     * Must run only after responseMap has been set. The package value is "prepay_id=" plus the
     * returned ID, so an ID of abc gives "prepay_id=abc".
     */
    private void buildPayRequest() {
        payReq.appId = "";
        payReq.partnerId = partnerId;
        payReq.prepayId = responseMap.get("prepay_id");
        payReq.packageValue = "prepay_id=" + responseMap.get("prepay_id");
        payReq.nonceStr = createNonceStr();
        payReq.timeStamp = String.valueOf(currentTimestamp());
        // The signed pairs mirror the PayReq fields. If a field above changes, its pair here must
        // change with it, or the sign no longer matches the request.
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", payReq.appId));
        signParams.add(new BasicNameValuePair("noncestr", payReq.nonceStr));
        signParams.add(new BasicNameValuePair("package", payReq.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", payReq.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", payReq.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", payReq.timeStamp));

        payReq.sign = buildSign(signParams);

        sendWxRequest();
    }

    /**
     * 为微信支付请求创建参数xml
     *
     * @return 参数xml
     */
    private String buildUnifiedOrderXml() {
        StringBuffer xml = new StringBuffer();
        try {
            String nonceStr = createNonceStr();
            xml.append("</xml>");
            List<NameValuePair> orderParams = new LinkedList<NameValuePair>();
            orderParams.add(new BasicNameValuePair("appid", ""));
            orderParams.add(new BasicNameValuePair("body", body));
            orderParams.add(new BasicNameValuePair("input_charset", "UTF-8"));
            // limit_pay=no_credit is added only when credit is not allowed. Otherwise the pair is
            // left out entirely.
            if (!allowCredit) {
                orderParams.add(new BasicNameValuePair("limit_pay", "no_credit"));
            }
            orderParams.add(new BasicNameValuePair("", partnerId));
            orderParams.add(new BasicNameValuePair("nonce_str", nonceStr));
            orderParams.add(new BasicNameValuePair("notify_url", "http://notify.example/notify_url_wx.aspx"));
            orderParams.add(new BasicNameValuePair("out_trade_no", outTradeNo));
            orderParams.add(new BasicNameValuePair("spbill_create_ip", ""));
            orderParams.add(new BasicNameValuePair("total_fee", totalFee));
            orderParams.add(new BasicNameValuePair("trade_type", "APP"));
            // The sign is computed before the "sign" pair is added, so it covers every other
            // parameter but not itself.
            String sign = buildUpperSign(orderParams);
            orderParams.add(new BasicNameValuePair("sign", sign));
            String body = toXmlString(orderParams);
            // Takes the XML's default-charset bytes and reads each byte as one ISO-8859-1 char. A
            // three-byte UTF-8 character in the body therefore becomes three chars.
            String show = new String(body.toString().getBytes(), "ISO8859-1");
            return show;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whole seconds, truncated: 12,345 ms gives 12.
     */
    private long currentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Returns whatever setListener last stored, or null if it was never called.
     */
    public static PayCallback getListener() {
        return listener;
    }

    /**
     * 请求统一下单并解析服务端返回xml
     */
    private class UnifiedOrderTask extends AsyncTask<Void, Void, Map<String, String>> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute. Both run on the main thread.
         */
        private android.app.ProgressDialog progressDialog;

        /**
         * Runs off the main thread. It posts the order XML, decodes the reply bytes with the
         * default charset and returns the parsed map, which may be null if parsing fails.
         */
        @Override
        protected Map<String, String> doInBackground(Void... params) {
            // String.format with no arguments returns the pattern unchanged.
            String url = String.format("https://api.mch.weixin.qq.com/pay/unifiedorder");
            String entity = buildUnifiedOrderXml();
            byte[] buf = HttpHelper.post(url, entity);
            String content = new String(buf);
            Log.e("orion", content);
            return parseXml(content);
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            UiUtils.dismissDialog(progressDialog);
            responseMap = result;
            buildPayRequest();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = UiUtils.showProgressDialog(activity, activity.getString(R.string.dialog_message_wait),
                    false);
        }

    }

    /**
     * 发送微信支付请求
     */
    private void sendWxRequest() {
        wxApi.sendReq(payReq);
    }

    public static void setListener(PayCallback listener) {
        WxPayManager.listener = listener;
    }

    /**
     * 根据参数生成xml字符串
     *
     * @param params 参数
     * @return xml字符串
     */
    private String toXmlString(List<NameValuePair> params) {
        // Wraps each pair as <name>value</name> inside <xml>, in list order. [(a,1),(b,2)] becomes
        // "<xml><a>1</a><b>2</b></xml>".
        StringBuilder sb = new StringBuilder();
        sb.append("<xml>");
        for (int i = 0; i < params.size(); i++) {
            sb.append("<" + params.get(i).getName() + ">");

            sb.append(params.get(i).getValue());
            sb.append("</" + params.get(i).getName() + ">");
        }
        sb.append("</xml>");

        Log.e("orion", sb.toString());
        return sb.toString();
    }

    /**
     * Walks the pull-parser events and stores each start tag other than "xml" with its text via
     * nextText. "<xml><a>1</a></xml>" gives {a=1}. A repeated tag keeps its last value. An element
     * holding child elements, or any other parse error, makes nextText or next throw, and the
     * method then returns null.
     */
    public Map<String, String> parseXml(String xml) {
        Map<String, String> map = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            map = new HashMap<String, String>();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (!"xml".equals(name)) {
                            map.put(name, parser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            return null;
        }
        return map;
    }

    /**
     * 启动支付请求
     */
    public void startPay() {
        // 检测是否安装微信
        if (!wxApi.isWXAppInstalled()) {
            // Shows a toast and stops before any order is created.
            ToastUtils.show(R.string.wx_not_installed);
            return;
        }
        // Each call starts a new task, so calling startPay twice sends two order requests.
        new UnifiedOrderTask().execute();
    }

    /**
     * 支付回调
     */
    public interface PayCallback {
        /**
         * A single no-argument hook; it carries no result or error detail.
         */
        void onComplete();
    }

}
