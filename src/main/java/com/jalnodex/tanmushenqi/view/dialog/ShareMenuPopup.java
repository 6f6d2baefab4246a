/*
 * Bottom share panel with two rows and a cancel row, all routed to the caller's clickListener. The
 * cast in the constructor requires an Activity. A finger lifted above the panel's top simulates a
 * click on cancel, and that click also reaches clickListener.
 */
package com.jalnodex.tanmushenqi.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnodex.tanmushenqi.R;

public class ShareMenuPopup extends BasePopup {

    private LinearLayout firstLayout;
    private LinearLayout secondLayout;
    private LinearLayout cancelLayout;

    public ShareMenuPopup(Context activity, final View.OnClickListener clickListener) {
        super((Activity) activity, R.layout.share_menu_layout);

        firstLayout = (LinearLayout) contentView.findViewById(R.id.share_menu_first_layout);
        secondLayout = (LinearLayout) contentView.findViewById(R.id.menu_delete);
        cancelLayout = (LinearLayout) contentView.findViewById(R.id.popup_record_cancel);

        firstLayout.setOnClickListener(clickListener);
        secondLayout.setOnClickListener(clickListener);
        cancelLayout.setOnClickListener(clickListener);

        // A tap above the panel acts as cancel.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Looks up the panel on each touch and compares the lift position, in contentView
                // coordinates, with its top.
                int top = contentView.findViewById(R.id.right_content)
                        .getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        cancelLayout.performClick();
                    }
                }
                // Consumes all touches so they never reach views behind the popup.
                return true;
            }
        });
    }
}
