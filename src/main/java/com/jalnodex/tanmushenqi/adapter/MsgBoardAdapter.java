/*
 * Fills message-board rows with a post's content, its post time and an optional reply. Each
 * createView call reads the MsgBoardInfo at the given position and sets the reply's colour, text
 * and visibility on every path, so a view reused by the list shows only the current post.
 */
package com.jalnodex.tanmushenqi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.base.BaseListAdapter;
import com.jalnodex.tanmushenqi.adapter.base.ViewHolder;
import com.jalnodex.tanmushenqi.bean.MsgBoardInfo;
import com.jalnodex.tanmushenqi.recorder.UiUtils;

import java.util.List;

public class MsgBoardAdapter extends BaseListAdapter<MsgBoardInfo> {

    public MsgBoardAdapter(Context context, List<MsgBoardInfo> items) {
        super(context, items);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when the list has no view to reuse; otherwise the old row is
        // bound again in place.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_msg_board, null);
        }
        TextView tvContent = ViewHolder.findView(convertView, R.id.tvContent);
        TextView tvReply = ViewHolder.findView(convertView, R.id.tvReply);
        TextView tvPostTime = ViewHolder.findView(convertView, R.id.tvPostTime);
        TextView tvNick = ViewHolder.findView(convertView, R.id.tvNick);
        MsgBoardInfo data = this.getItems().get(position);
        tvContent.setText(data.getContent());
        tvPostTime.setText(data.getPostTime());
        // A post without a reply colour gets the layout's, so a recycled row never keeps the
        // colour of the post it showed before.
        if (!TextUtils.isEmpty(data.getReplyColor())) {
            tvReply.setTextColor(UiUtils.parseColor(data.getReplyColor()));
        } else {
            tvReply.setTextColor(this.context.getResources().getColor(R.color.reply_text));
        }
        // A null or empty reply counts as none for TextUtils.isEmpty. It hides the reply view and
        // also clears its text.
        if (!TextUtils.isEmpty(data.getReplyContent())) {
            tvReply.setText(data.getReplyContent());
            tvReply.setVisibility(View.VISIBLE);
        } else {
            tvReply.setText("");
            tvReply.setVisibility(View.GONE);
        }

        return convertView;
    }

}
