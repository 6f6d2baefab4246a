/*
 * Static UI helpers with no shared state: keyboard control, number, duration and color formatting,
 * themed alert and progress dialogs, screen size, and name cleanup for files and text. Dialog
 * builders use the Material light alert theme from Lollipop on and the Holo light theme below it.
 * Methods that take a Context read system services or resources from it, and
 * hideCurrentFocusKeyboard casts it to Activity.
 */
package com.jalnodex.tanmushenqi.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * UI相关操作
 */
public class UiUtils {

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Rounds to two decimals and drops a zero fraction: 3.14159 gives 3.14, 2.999 gives 3, and 1.5
     * stays 1.5.
     */
    public static String formatDouble(double d) {
        d = Math.round(d * 100) / 100.0;
        if (Math.round(d) - d == 0) {
            return String.valueOf((long) d);
        }
        return String.valueOf(d);
    }


    public static String formatDuration(int duration) {
        return formatDurationPadded(duration, false);
    }

    /**
     * duration is in seconds. 3725 gives 01:02:05, and 125 gives 02:05, or 00:02:05 with
     * alwaysIncludeHours. Hours are padded but not capped, so 360000 gives 100:00:00.
     */
    public static String formatDurationPadded(int duration, boolean alwaysIncludeHours) {
        String s = "";
        int hours;
        int mins = duration / 60;
        if (mins >= 60) {
            hours = mins / 60;
            s += hours < 10 ? "0" + hours + "" : hours + "";
            s += ":";
            mins = mins%60;
            s += mins < 10 ? "0" + mins + "" : mins + "";
            s += ":";
        } else {
            s += alwaysIncludeHours ? "00:" : "";
            s += mins < 10 ? "0" + mins + "" : mins + "";
            s += ":";
        }
        int secs = duration%60;
        s += secs < 10 ? "0" + secs + "" : secs + "";
        return s;
    }

    public static AlertDialog.Builder createAlertDialog(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
    }

    /**
     * A blank string falls back to white, and a leading # is dropped. A null string throws at
     * trim.
     */
    public static int parseColor(String colorStr) {
            int result = 0x000000;
            colorStr = colorStr.trim();
            if ( TextUtils.isEmpty(colorStr) ) {
                colorStr = "#FFFFFF";
            }
            if ( colorStr.charAt(0) == '#' ) {//判断是否有“#”字符
                    colorStr = colorStr.substring(1);//去掉“#”
            }
        try {
            //将剩余字符串按16进制解析，再取出红、绿、蓝分量组成颜色
            // Read as a long, so eight digits with an alpha of 0x80 or more do not overflow an int.
            result = (int) Long.parseLong(colorStr, 16);
            // Keeps only the red, green and blue bytes and makes the color opaque, so #80FF0000
            // and FF0000 both give opaque red. Invalid hex is caught and leaves result at 0.
            result = Color.rgb(Color.red(result), Color.green(result), Color.blue(result));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns -1 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
            int versionCode = -1;
            try {
                versionCode = context.getPackageManager().getPackageInfo(
                                context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return versionCode;
    }

    /**
     * From API 17 with an Activity, the real display size including system bars is used. Otherwise
     * it uses the older Display height, which can leave those bars out.
     */
    public static int getScreenHeight(Context context) {
        int h = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context instanceof Activity) {
            //API 17及以上获取真实分辨率
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            h = dm.heightPixels;
        } else {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            h = display.getHeight();
        }
        return h;
    }

    /**
     * Same branches as getScreenHeight, for the width.
     */
    public static int getScreenWidth(Context context) {
        int width = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context instanceof Activity) {
            //API 17及以上获取真实分辨率
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            width = dm.widthPixels;
        } else {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            width = display.getWidth();
        }
        return width;
    }

    /**
     * The extension runs from the last dot to the end, dot included, and a path with no dot gets
     * no extension. Example: id 7 and a path ending in .jpg hashes the text 7 followed by the
     * path, then appends .jpg.
     */
    public static String buildFileName(int id, String filePath){
        //尝试获取扩展名
        String ext = "";
        int dot = filePath.lastIndexOf(".");
        if ( dot >= 0) {
            ext = filePath.substring(dot);
        }
        return HashUtils.hash(id+filePath) + ext;
    }

    /**
     * context must be an Activity or the cast throws. With no focused view there is nothing to
     * hide.
     */
    public static void hideCurrentFocusKeyboard(Context context) {
    	Activity activity = (Activity)context;
    	if(activity.getCurrentFocus()==null) return;
    	InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Removes every backslash, then drops each char from 55296 to 63743 inclusive and trims the
     * result.
     */
    public static String stripEmoji(String str) {
        StringBuffer ostr = new StringBuffer();
        str = str.replace("\\", "");
        char car;
        for (int i = 0; i < str.length(); i++) {
            car = str.charAt(i);
            if(car >= 55296 && car <= 63743){
                ostr.append("");
            } else {
                ostr.append(car);
            }
        }
        return ostr.toString().trim();
    }

    public static ProgressDialog showProgress(Context context, int msgRes, boolean cancelable) {
        return showProgressDialog(context, context.getResources().getString(msgRes), cancelable);
    }

    /**
     * The dialog is shown before it is returned, and cancelable only sets cancel on outside touch.
     */
    public static ProgressDialog showProgressDialog(Context context, String msg, boolean cancelable) {
       ProgressDialog dialog = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            dialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
        }
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(false);
        dialog.setMessage(msg);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        return dialog;
    }

    public static void showKeyboardDelayed(final EditText editText) {
        // The 200 ms delay lets the field get attached and focused first. The task runs on the UI
        // thread.
        editText.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }, 200);
    }

    /**
     * Returns null after dismissing, so callers write dialog = dismissDialog(dialog) to drop their
     * reference. Setting the parameter to null alone does not reach the caller.
     */
    public static Dialog dismissDialog(Dialog dialog) {
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        return dialog;
    }
}
