// Stand-in for OkGo (com.lzy.okgo), which no registry here serves, written for this project: the
// progress of a download.
package com.lzy.okgo.model;

public class Progress {

    /** Share of the file received, 0..1. */
    public float fraction;
}
