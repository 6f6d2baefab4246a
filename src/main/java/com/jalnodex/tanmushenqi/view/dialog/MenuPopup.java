/*
 * Bottom panel with three option rows and a cancel row. Every row, cancel included, calls the
 * caller's clickListener, so that listener must check the view id and dismiss the popup itself.
 * The popup never closes by itself on cancel; a finger lifted above the panel only triggers the
 * cancel click.
 */
package com.jalnodex.tanmushenqi.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnodex.tanmushenqi.R;

public class MenuPopup extends BasePopup {

    private LinearLayout firstLayout;
    private LinearLayout secondLayout;
    private LinearLayout thirdLayout;
    private LinearLayout cancelLayout;

    public MenuPopup(Context activity, final View.OnClickListener clickListener) {
        // Requires an Activity, because BasePopup receives the Context cast to Activity.
        super((Activity) activity, R.layout.horizontal_menu_layout);

        firstLayout = (LinearLayout) contentView.findViewById(R.id.menu_click);
        secondLayout = (LinearLayout) contentView.findViewById(R.id.menu_edit);
        thirdLayout = (LinearLayout) contentView.findViewById(R.id.menu_delete);
        cancelLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_cancel);

        firstLayout.setOnClickListener(clickListener);
        secondLayout.setOnClickListener(clickListener);
        thirdLayout.setOnClickListener(clickListener);
        cancelLayout.setOnClickListener(clickListener);

        // A tap above the panel acts as cancel.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The top edge is re-read on each event. Lifting above it (a smaller y) counts as
                // cancel.
                int top = contentView.findViewById(R.id.right_content)
                        .getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        cancelLayout.performClick();
                    }
                }
                return true;
            }
        });
    }
}
