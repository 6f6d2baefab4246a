/*
 * Base class for the app's slide-in popups. It inflates the given layout into contentView, spans
 * the full width and wraps the height. It takes focus and resizes the window for the soft
 * keyboard. Subclasses look up their rows through contentView after this constructor returns.
 */
package com.jalnodex.tanmushenqi.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.jalnodex.tanmushenqi.R;

public class BasePopup extends PopupWindow {
    protected Activity activity;

    protected View contentView;

    public BasePopup(Activity activity, int layoutId) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(layoutId, null);
        setContentView(contentView);

        // Full width and content height make the popup a bottom panel when a subclass shows it
        // with bottom gravity.
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.popup_window_animation_slide);
        // Sets a fully transparent background drawable, so only the inflated layout is drawn.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
