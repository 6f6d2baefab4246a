// Stand-in for OkServer (com.lzy.okserver), which no registry here serves, written for this
// project: the manager that hands out download tasks by tag.
package com.lzy.okserver;

import java.util.HashMap;
import java.util.Map;

import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.download.DownloadTask;

public class OkDownload {

    /** Tasks kept by their tag (DownloadTask.save() puts a task here). */
    public static final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

    /** The kept task for tag, or a new one that downloads request's URL. */
    public static synchronized DownloadTask request(String tag, Request<?, ?> request) {
        DownloadTask task = tasks.get(tag);
        return task != null ? task : new DownloadTask(tag, request.url);
    }
}
