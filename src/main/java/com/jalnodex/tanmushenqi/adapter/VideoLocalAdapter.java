/*
 * Shows local media items in a grid, where an item flagged as add shows a fixed drawable instead
 * of a file. Other items load their path through Glide. The video mark appears only on items that
 * are neither add nor picture, and the selected mark only on the row at selectedPosition when that
 * row is not the add item. getSelectedPosition and setSelectedPosition let callers read and change
 * that index, and the setter redraws the list.
 */
package com.jalnodex.tanmushenqi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.base.BaseListAdapter;
import com.jalnodex.tanmushenqi.adapter.base.ViewHolder;
import com.jalnodex.tanmushenqi.bean.VideoLocalInfo;

import java.util.List;

public class VideoLocalAdapter extends BaseListAdapter<VideoLocalInfo> {
    /**
     * -1 selects nothing. Even when this index equals the add item's position, that item shows no
     * mark.
     */
    private int selectedPosition = -1;

    public VideoLocalAdapter(Context context, List<VideoLocalInfo> items) {
        super(context, items);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_video_local, null);
        }
        ImageView ivVideo = ViewHolder.findView(convertView, R.id.ivVideo);
        ImageView ivSelectedMark = ViewHolder.findView(convertView, R.id.ivSelectedMark);
        ImageView ivVideoMark = ViewHolder.findView(convertView, R.id.ivVideoMark);

        VideoLocalInfo data = this.getItems().get(position);
        // the "add" item shows a fixed drawable, others show their own file
        if (data.isAdd()) {
            DrawableTypeRequest<Integer> picBuilder = Glide.with(this.context).load(R.drawable.pic_video_add);
            picBuilder.centerCrop();
            picBuilder.dontAnimate();
            picBuilder.into(ivVideo);
        } else {
            // Glide is given the video path itself and shows the default drawable while it loads.
            DrawableTypeRequest<String> picBuilder = Glide.with(this.context).load(data.getVideoPath());
            picBuilder.centerCrop();
            picBuilder.dontAnimate();
            picBuilder.placeholder(R.drawable.qs_item_default);
            picBuilder.into(ivVideo);
        }
        if(data.isAdd() || data.isPic()) {
            ivVideoMark.setVisibility(View.GONE);
        } else {
            ivVideoMark.setVisibility(View.VISIBLE);
        }
        // With selectedPosition 2, row 2 shows the mark unless it is the add item, and rows 0, 1
        // and 3 hide it.
        if(data.isAdd() || this.selectedPosition != position) {
            ivSelectedMark.setVisibility(View.GONE);
        } else {
            ivSelectedMark.setVisibility(View.VISIBLE);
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
}
