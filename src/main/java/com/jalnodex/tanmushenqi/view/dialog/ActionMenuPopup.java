/*
 * Bottom action panel with two option rows and a cancel row. All three rows report to the caller's
 * clickListener, which tells them apart by view id. Taps above the panel are turned into a cancel
 * click.
 */
package com.jalnodex.tanmushenqi.view.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnodex.tanmushenqi.R;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class ActionMenuPopup extends BasePopup {

    private LinearLayout firstLayout;
    private LinearLayout secondLayout;
    private LinearLayout cancelLayout;

    public ActionMenuPopup(Context activity, final View.OnClickListener clickListener) {
        // The Context is cast to Activity, so callers must pass an Activity or construction throws
        // ClassCastException.
        super((Activity) activity, R.layout.movie_set_action_popup_layout);

        firstLayout = (LinearLayout) contentView.findViewById(R.id.ac_menu_video);
        secondLayout = (LinearLayout) contentView.findViewById(R.id.ac_menu_pic);
        cancelLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_cancel);

        cancelLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ActionMenuPopup.this.dismiss();
            }
        });
        firstLayout.setOnClickListener(clickListener);
        secondLayout.setOnClickListener(clickListener);
        // This replaces the dismiss-only listener set above, so closing on cancel is left to
        // clickListener.
        cancelLayout.setOnClickListener(clickListener);

        // A tap above the panel acts as cancel.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The panel's top is read on every touch, so it follows layout changes. The touch
                // y is relative to contentView, which makes the comparison use the same
                // coordinates.
                int top = contentView.findViewById(R.id.right_content)
                        .getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        cancelLayout.performClick();
                    }
                }
                // Every touch is consumed, so nothing under the popup receives it.
                return true;
            }
        });
    }
}
