/*
 * Keeps a static handle to the one application object and starts the toast helper. It also derives
 * the library and video folder paths under external storage before any activity is created. It
 * holds the list of live activities, which activities add themselves to and remove themselves
 * from.
 */
package com.jalnodex.tanmushenqi.application;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.hjq.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    private static MyApplication instance;

    /**
     * Activities that are alive, added in BaseActivity.onCreate and removed in onDestroy.
     */
    private List<Activity> activities = new ArrayList<Activity>();

    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ToastUtils.init(this);

        String root = Environment.getExternalStorageDirectory().getPath() + "/TanMuShenQi/";
        // These are only path strings; nothing here creates the folders on disk.
        AppConfig.libraryDir = root + "library/";
        AppConfig.videoDir = root + "video/";
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
