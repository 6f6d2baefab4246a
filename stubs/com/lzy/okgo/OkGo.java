// Stand-in for OkGo (com.lzy.okgo), which no registry here serves, written for this project: the
// entry point that builds requests for a URL.
package com.lzy.okgo;

import com.lzy.okgo.request.base.Request;

public class OkGo {

    /** A POST request to url; its params are sent form-encoded. */
    public static <T> Request<T, ?> post(String url) {
        return new Request<T, Request>("POST", url);
    }

    /** A GET request for url (the download code takes its address). */
    public static <T> Request<T, ?> get(String url) {
        return new Request<T, Request>("GET", url);
    }
}
