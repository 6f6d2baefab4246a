// Stand-in for OkGo (com.lzy.okgo), which no registry here serves, written for this project: a
// response, its body and HTTP status code (-1 when no answer came).
package com.lzy.okgo.model;

public class Response<T> {

    private final T body;
    private final int code;

    public Response(T body, int code) {
        this.body = body;
        this.code = code;
    }

    public T body() {
        return body;
    }

    public int code() {
        return code;
    }
}
