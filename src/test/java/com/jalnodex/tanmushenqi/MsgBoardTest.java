/*
 * Robolectric tests for MsgBoardActivity cover posting through the reply dialog, pull-to-refresh
 * and paging, parsing of the reply colour in MsgBoardAdapter, and the reply dialog's send guard
 * and dismissal. start builds the activity, sets the activity and list fields the helpers use, and
 * waits for the first load. openReply and post then drive the dialog, which they reach through
 * find. Posts carry a tag built from nanoTime, so that this run's posts can be told apart from any
 * others on the board.
 */
package com.jalnodex.tanmushenqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.activity.MsgBoardActivity;
import com.jalnodex.tanmushenqi.adapter.MsgBoardAdapter;
import com.jalnodex.tanmushenqi.bean.MsgBoardInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/**
 * Issue 9: the message board (job 17), started directly.
 */
public class MsgBoardTest extends AppTest {

    private MsgBoardActivity activity;
    private ListView list;

    private void start() {
        activity = Robolectric.buildActivity(MsgBoardActivity.class).setup().get();
        list = activity.findViewById(R.id.list_msg_board);
        // the first page, or the server's word that there is none
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() > 0 || "暂无留言".equals(lastToast())));
    }

    private String content(int position) {
        return ((MsgBoardInfo) list.getAdapter().getItem(position)).getContent();
    }

    /** Opens the reply dialog and waits until it is on the screen. */
    private EditText openReply() {
        activity.findViewById(R.id.iv_right).performClick();
        // Waits for a positive width, not just for the view to exist, so that the dialog has been
        // laid out before text goes in.
        assertTrue(Host.waitFor(() -> find(R.id.reply_edit) != null && find(R.id.reply_edit).getWidth() > 0));
        return find(R.id.reply_edit);
    }

    private void post(String text) {
        openReply().setText(text);
        find(R.id.reply_add).performClick();
        // Returns only once the new text heads the list, which keeps consecutive posts in order.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() > 0 && text.equals(content(0))));
    }

    /**
     * Sends DOWN, then ten MOVE events 16 ms apart at evenly spaced y values, then UP at 200 ms,
     * all at the horizontal centre; for example, from 100 to 600 the moves land at 150, 200, ...
     * 600.
     */
    private void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void postsShowOnTopAndPagesRefreshAndLoadMore() {
        start();
        String tag = "m" + System.nanoTime() + "-";
        // Eleven posts are one more than the page of ten that the refresh below expects, so
        // exactly one post is left over for the next page.
        for (int i = 0; i < 11; i++) {
            post(tag + i);
        }
        assertTrue(list.getAdapter().getCount() >= 11);
        assertTrue(Host.waitFor(() -> list.getChildCount() > 0 && (tag + 10).equals(
                ((TextView) list.getChildAt(0).findViewById(R.id.tvContent)).getText().toString())));

        // pull down at the top: page 0 again, newest first, from the server
        drag(list, 100, 600);
        // The refresh replaces the list with page 0: ten items, from tag+10 down to tag+1.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 10));
        for (int i = 0; i < 10; i++) {
            assertEquals(tag + (10 - i), content(i));
        }

        // scroll to the bottom: the next page follows
        list.setSelection(9);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() > 10));
        assertEquals(tag + 0, content(10));
    }

    @Test
    public void replyColourWithAlphaShowsItsColour() {
        MsgBoardInfo post = new MsgBoardInfo();
        post.setReplyContent("thanks");
        // An eight-digit #AARRGGBB value with alpha FF must render as the plain RGB colour
        // 0x3366CC.
        post.setReplyColor("#FF3366CC");
        View row = new MsgBoardAdapter(app, Collections.singletonList(post)).getView(0, null, new FrameLayout(app));
        assertEquals(Color.rgb(0x33, 0x66, 0xCC), ((TextView) row.findViewById(R.id.tvReply)).getCurrentTextColor());
    }

    @Test
    public void replyDialogNeedsTextAndClosesOnATapAbove() {
        start();
        EditText edit = openReply();
        View send = find(R.id.reply_add);
        // Whitespace-only text keeps send disabled, and any non-blank text enables it.
        edit.setText("   ");
        assertFalse(send.isEnabled());
        edit.setText("hello");
        assertTrue(send.isEnabled());

        View root = edit.getRootView();
        // A drag that starts and ends at y=20 on the dialog's root view must close the dialog and
        // leave no window on top.
        drag(root, 20, 20);
        assertTrue(Host.waitFor(() -> find(R.id.reply_edit) == null));
        assertNull(topWindow());
    }
}
