/*
 * Gathers app version data and the static fields of android.os.Build into a map, appends the
 * caller's extra text, and posts the result as a URL-encoded form to a logging endpoint on a new
 * thread. collectAndReport runs collectDeviceInfo before buildReport because the report is built
 * from the map that step fills, and buildReport hands the text to postReport. The map lives on the
 * instance, so a repeat call overwrites entries that have the same key.
 */
package com.jalnodex.tanmushenqi.recorder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import com.jalnodex.tanmushenqi.openudid.OpenUdid;

public class CrashHandler {
    private Context context;

    private Map<String, String> deviceInfo = new HashMap<String, String>();

    /**
     * Uses the default locale and time zone, and stamps the writeTime entry.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");

    private String extraInfo;

    public CrashHandler(Context context, String extraInfo) {
        this.context = context;
        this.extraInfo = extraInfo;
    }


    private void collectDeviceInfo() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                // A missing versionName is stored as the text null rather than skipped.
                String versionName = packageInfo.versionName == null ? "null" : packageInfo.versionName;
                String versionCode = packageInfo.versionCode + "";
                String writeTime = dateFormat.format(new Date());
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
                deviceInfo.put("writeTime", writeTime);
                deviceInfo.put("package", context.getPackageName());
            }
        } catch (Exception e) {
            Log.e("CrashHandler", "an error occured when collect package info", e);
        }
        // Reads every declared field of Build by reflection, and get(null) works only for static
        // fields. Any field that throws, including one whose value is null at toString, is logged
        // and skipped while the loop goes on.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                Log.d("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e("CrashHandler", "an error occured when collect crash info", e);
            }
        }
    }

    private String buildReport() {
        StringBuffer report = new StringBuffer();
        // HashMap order applies, so the key=value lines come in no fixed order. extraInfo follows
        // the last newline with no separator, and a null extraInfo appends the text null.
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            report.append(key + "=" + value + "\n");
        }
        report.append(extraInfo);

        // post
        postReport(report.toString());
        return null;
    }

    private void postReport(String error) {
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        // Concatenating with an empty string turns a null id into the text null, so the empty
        // check below never drops this field.
        params.put("imei", OpenUdid.getOpenUdid() + "");
        params.put("timestamp", timestamp + "");
        //由时间戳生成的token
        params.put("token", StringDecoder.decodeParts(timestamp + ""));
        params.put("error", error);

        // The upload runs off the calling thread because Android rejects network calls on the main
        // thread. The caller gets no result, and a failure only prints a stack trace.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpPost request = new HttpPost("http://log.example/tmelog.ashx");
                    request.addHeader("User-Agent", "android_cxr");

                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    for (String key : params.keySet()) {
                        // Null or empty values are left out of the form.
                        if (TextUtils.isEmpty(params.get(key))) {
                            continue;
                        }
                        NameValuePair pair = new BasicNameValuePair(key, params.get(key));
                        pairs.add(pair);
                    }
                    LogUtils.logInfo("url", "http://log.example/tmelog.ashx");
                    LogUtils.logInfo("请求参数", params.toString());
                    request.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));

                    BasicHttpParams basicHttpParams = new BasicHttpParams();
                    // Only the connect timeout is set, at 10 seconds.
                    HttpConnectionParams.setConnectionTimeout(basicHttpParams, 10 * 1000);
                    HttpClient client = new DefaultHttpClient(basicHttpParams);

                    HttpResponse response = client.execute(request);
                    LogUtils.logInfo("返回码", "" + response.getStatusLine().getStatusCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    public void collectAndReport() {
        collectDeviceInfo();
        buildReport();
    }


}
