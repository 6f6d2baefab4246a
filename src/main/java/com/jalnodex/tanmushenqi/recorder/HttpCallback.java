/*
 * Receives a response body, and onStart is an optional hook that is empty by default.
 */
package com.jalnodex.tanmushenqi.recorder;

import com.lzy.okgo.request.base.Request;

public abstract class HttpCallback {

    public abstract void onResult(String response);

    public  void onStart(Request request) {

    }
}
