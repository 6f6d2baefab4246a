// Stand-in for OkGo (com.lzy.okgo), which no registry here serves, written for this project: the
// callback for a request with a String body. Order: onStart(request) before sending, then
// onSuccess(response) or onError(response), then onFinish(), all on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public abstract class StringCallback {

    /** Called before the request is sent. */
    public void onStart(Request<String, ? extends Request> request) {
    }

    /** Called with the answer of a request that succeeded (2xx). */
    public abstract void onSuccess(Response<String> response);

    /** Called when the request failed (no connection, timeout, non-2xx); the body is "". */
    public void onError(Response<String> response) {
    }

    /** Called last, after onSuccess or onError. */
    public void onFinish() {
    }
}
