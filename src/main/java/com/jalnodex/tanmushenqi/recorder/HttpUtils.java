/*
 * Sends form POSTs through OkGo to an API base address plus an action name, and passes the body to
 * an HttpCallback. buildCommonParams supplies device and app fields that a caller merges into its
 * own map before calling post. doPost drops empty values, logs the request, and forwards start,
 * success and error events.
 */
package com.jalnodex.tanmushenqi.recorder;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import com.jalnodex.tanmushenqi.openudid.OpenUdid;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public class HttpUtils {

    public static Map<String, String> buildCommonParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        //渠道用户身份
        params.put("imei", OpenUdid.getOpenUdid());
        params.put("clientModel", android.os.Build.MODEL);
        params.put("clientBrand", android.os.Build.MANUFACTURER);
        //1为ios 2为android
        params.put("clientid", "2");
        params.put("os", android.os.Build.VERSION.RELEASE);
        // UiUtils.getVersionCode gives -1 when the package lookup fails, so -1 is sent in that
        // case.
        params.put("versionid", UiUtils.getVersionCode(context) + "");
        return params;
    }

    public static void post(String action, Map<String, String> params, HttpCallback callback) {
        String url = "http://api.example/" + action;
        doPost(url, params, callback);
    }

    private static void doPost(final String url, Map<String, String> params, final HttpCallback callback) {
        Request request = OkGo.post(url);
        for (String key : params.keySet()) {
            // Null or empty values are not sent at all.
            if (!TextUtils.isEmpty(params.get(key))) {
                request.params(key, params.get(key), new boolean[0]);
            }
        }
        LogUtils.logInfo("url", url);
        LogUtils.logInfo("请求参数", request.getParams().toString());
        request.execute(new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtils.logInfo("返回码", "error--" + response.code());
                if (callback != null) {
                    // Errors reach the callback as an empty string, the same as an empty body, so
                    // callers cannot tell the two apart.
                    callback.onResult("");
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.logInfo("返回码", "" + response.code());
                LogUtils.logInfo("postRequest_result", response.body());
                // A null callback is allowed, and the response is then only logged.
                if (callback != null)
                    callback.onResult(response.body());
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                if (callback != null) {
                    callback.onStart(request);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }
}
