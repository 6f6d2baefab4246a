/*
 * Shows local pictures and videos as grid cells. Glide loads each item's local path into the
 * image, cropped to fill, and shows a default drawable while loading. Videos also show a duration
 * label, and pictures hide it.
 */
package com.jalnodex.tanmushenqi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.base.BaseListAdapter;
import com.jalnodex.tanmushenqi.adapter.base.ViewHolder;
import com.jalnodex.tanmushenqi.bean.PicInfo;
import com.jalnodex.tanmushenqi.recorder.UiUtils;

import java.util.List;

public class PicAdapter extends BaseListAdapter<PicInfo> {

    public PicAdapter(Context context, List<PicInfo> items) {
        super(context, items);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_pic, null);
        }
        ImageView ivPic = ViewHolder.findView(convertView, R.id.ivPic);
        TextView tvDuration = ViewHolder.findView(convertView, R.id.tvDuration);
        PicInfo data = this.getItems().get(position);
        // load the local picture into ivPic
        DrawableTypeRequest<String> builder = Glide.with(this.context).load(data.getLocalPath());
        builder.centerCrop();
        builder.placeholder(R.drawable.qs_item_default);
        builder.into(ivPic);
        // The label is shown or hidden on every bind, so a reused cell that held a video does not
        // keep its duration when it now shows a picture.
        if (!data.isVideo()) {
            tvDuration.setVisibility(View.GONE);
        } else {
            tvDuration.setVisibility(View.VISIBLE);
            // getDuration is divided by 1000 in integer arithmetic before formatting, so 65500
            // becomes 65 and the remainder is dropped.
            tvDuration.setText(UiUtils.formatDuration(data.getDuration()/1000));
        }
        return convertView;
    }
}
