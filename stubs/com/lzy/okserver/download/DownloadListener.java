// Stand-in for OkServer (com.lzy.okserver), which no registry here serves, written for this
// project: the listener of a download task. Its callbacks come on the main thread.
package com.lzy.okserver.download;

import java.io.File;

import com.lzy.okgo.model.Progress;

public abstract class DownloadListener {

    public final Object tag;

    public DownloadListener(Object tag) {
        this.tag = tag;
    }

    /** The download started. */
    public abstract void onStart(Progress progress);

    /** More bytes arrived. */
    public abstract void onProgress(Progress progress);

    /** The download finished into file. */
    public abstract void onFinish(File file, Progress progress);

    /** The download failed; the partial file is gone. */
    public abstract void onError(Progress progress);
}
