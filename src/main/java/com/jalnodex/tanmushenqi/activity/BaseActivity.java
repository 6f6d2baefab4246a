/*
 * Common base for screens. onCreate sets the display-cutout mode on Android P and later, registers
 * the activity with MyApplication (undone in onDestroy), opens the "xml_marquee" preferences and
 * caches "key_phone" in mPhoneNum, which each resume refreshes. The setContentView override binds
 * the shared toolbar views after inflation, so subclasses can use the toolbar_* fields right after
 * calling it. The hardware back key and the left toolbar icon both end in onBack.
 */
package com.jalnodex.tanmushenqi.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.application.MyApplication;
import com.githang.statusbar.StatusBarCompat;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * ToolBar配置类
 */
@SuppressLint("NewApi")
public class BaseActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate, so it is null before super.onCreate runs.
     */
    protected Context mContext;
    protected String mPhoneNum;
    protected SharedPreferences mPreferences;

    protected ImageView toolbar_iv_left;
    protected ImageView toolbar_iv_right;
    protected TextView toolbar_title;
    protected TextView toolbar_tv_left1;
    protected TextView toolbar_tv_right;

    /**
     * setToolBar checks this, so a subclass must change it before calling setContentView.
     */
    protected boolean mIsStatusBar = true;

    /**
     * Returns true only when a running process named exactly like this package is at
     * IMPORTANCE_FOREGROUND. It returns false when the process list is null or nothing matches.
     */
    protected boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    // 重写返回键方法
    public void onBack() {
        // Default back behaviour closes the screen; subclasses override onBack to change it for
        // both the back key and the toolbar icon.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cutout layout attribute exists only from API 28 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        mContext = this;
        MyApplication.getInstance().addActivity(this);
        mPreferences = getSharedPreferences("xml_marquee", Context.MODE_PRIVATE);
        // Falls back to an empty string when no phone is stored.
        mPhoneNum = mPreferences.getString("key_phone", "");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled and consumed; auto-repeat events fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { // 重写返回键方法
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 友盟统计
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on each resume so that a change made by another screen, such as AdviceActivity
        // clearing the key, shows here on return.
        mPhoneNum = mPreferences.getString("key_phone", "");
        // 友盟统计
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Toolbar lookup must follow inflation, otherwise findViewById would find nothing.
        setToolBar();
    }

    protected void setToolBar() {
        // Any of these can be null when the layout lacks that view; only the left icon is
        // null-checked here.
        toolbar_iv_left = (ImageView) findViewById(R.id.iv_left);
        toolbar_iv_right = (ImageView) findViewById(R.id.iv_right);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_tv_left1 = (TextView) findViewById(R.id.tv_left1);
        toolbar_tv_right = (TextView) findViewById(R.id.tv_right);
        if (mIsStatusBar) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.color_128ee1));
        }

        if (toolbar_iv_left != null) {
            toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A synthetic key-down with repeat count 0 passes the check in onKeyDown, so
                    // the icon takes the same path to onBack as the hardware back key.
                    KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                    onKeyDown(KeyEvent.KEYCODE_BACK, key);
                }
            });
        }

    }

}
