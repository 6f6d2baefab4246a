/*
 * Shows server videos, each with a remote cover, a title, a VIP badge, a progress ring shown while
 * loading, and a selection mark. createView reads everything from the VideoServerInfo at that
 * position. A caller can therefore change an item's loading state or progress and then call
 * refresh, which redraws the rows without touching the selection. setSelectedPosition changes the
 * selected index and also redraws.
 */
package com.jalnodex.tanmushenqi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.base.BaseListAdapter;
import com.jalnodex.tanmushenqi.adapter.base.ViewHolder;
import com.jalnodex.tanmushenqi.bean.VideoServerInfo;
import com.jalnodex.tanmushenqi.view.RoundProgressBar;

import java.util.List;

public class VideoServerAdapter extends BaseListAdapter<VideoServerInfo> {

    /**
     * Positions start at 0, so the initial -1 keeps every selection mark hidden.
     */
    private int selectedPosition = -1;

    public VideoServerAdapter(Context context, List<VideoServerInfo> items) {
        super(context, items);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_video_server, null);
        }
        ImageView ivPic = ViewHolder.findView(convertView, R.id.ivThumb);
        ImageView ivVip = ViewHolder.findView(convertView, R.id.ivVip);
        ImageView ivSelectedMark = ViewHolder.findView(convertView, R.id.ivSelectedMark);
        FrameLayout flProgress = ViewHolder.findView(convertView, R.id.flProgress);
        RoundProgressBar pbProgress = ViewHolder.findView(convertView, R.id.pbProgress);
        TextView tvTitle = ViewHolder.findView(convertView, R.id.tvTitle);

        VideoServerInfo data = this.getItems().get(position);
        // load the remote cover picture into ivPic
        DrawableTypeRequest<String> picBuilder = Glide.with(this.context).load(data.getPic());
        picBuilder.centerCrop();
        picBuilder.dontAnimate();
        picBuilder.into(ivPic);

        tvTitle.setText(data.getTitle());
        // The badge shows when getVID is anything but 1 and the item has not been loaded. For
        // example, VID 2 with hasLoad false shows it, while VID 1 never does.
        if (data.getVID()!=1 && !data.isHasLoad()) {
            ivVip.setVisibility(View.VISIBLE);
        } else {
            ivVip.setVisibility(View.GONE);
        }
        // Progress is written only while the item is loading. Otherwise the frame around the ring
        // is hidden, so its stale value is never seen.
        if(data.isLoading()) {
            flProgress.setVisibility(View.VISIBLE);
            pbProgress.setProgress(data.getProgress());
        } else {
            flProgress.setVisibility(View.GONE);
        }
        if(this.selectedPosition == position) {
            ivSelectedMark.setVisibility(View.VISIBLE);
        } else {
            ivSelectedMark.setVisibility(View.GONE);
        }

        return convertView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.notifyDataSetChanged();
    }

    public void refresh() {
        this.notifyDataSetChanged();
    }

}
