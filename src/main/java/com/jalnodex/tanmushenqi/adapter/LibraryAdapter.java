/*
 * Binds saved library entries to rows. Each row shows the word, a formatted timestamp, a picture
 * or a plain colour, a marker for background types 1 and 2, and a selected state on the root
 * layout. Each createView call reads one LibraryInfo by position and sets every view it touches on
 * both branches, so recycled rows carry nothing over. setSelectedPosition stores the single
 * selected index and redraws the list.
 */
package com.jalnodex.tanmushenqi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.base.BaseListAdapter;
import com.jalnodex.tanmushenqi.adapter.base.ViewHolder;
import com.jalnodex.tanmushenqi.bean.LibraryInfo;
import com.jalnodex.tanmushenqi.recorder.DateUtils;
import com.jalnodex.tanmushenqi.recorder.UiUtils;

import java.util.List;

public class LibraryAdapter extends BaseListAdapter<LibraryInfo> {

    /**
     * Holds the row whose root layout is put in the selected state; -1 selects none.
     */
    private int selectedPosition = -1;

    public LibraryAdapter(Context context, List<LibraryInfo> items) {
        super(context, items);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_library, null);
        }
        RelativeLayout rlRoot = ViewHolder.findView(convertView, R.id.rlRoot);
        ImageView ivPic = ViewHolder.findView(convertView, R.id.ivPic);
        ImageView ivDynamic = ViewHolder.findView(convertView, R.id.ivVideoMark);
        TextView tvTitle = ViewHolder.findView(convertView, R.id.tvTitle);
        TextView tvTime = ViewHolder.findView(convertView, R.id.tvTime);

        LibraryInfo data = this.getItems().get(position);

        tvTitle.setText(data.getWord());
        tvTime.setText(DateUtils.formatTimestamp(data.getTime()));
        // prefer the thumbnail, then the full picture
        String pic = "";
        if (!TextUtils.isEmpty(data.getLocalThumbnail())) {
            pic = data.getLocalThumbnail();
        } else if (!TextUtils.isEmpty(data.getLocalPic())) {
            pic = data.getLocalPic();
        }
        // A found path is loaded as a bitmap, cropped to fill, with no animation, and shows the
        // textColor resource if loading fails. The background is made transparent so the entry's
        // colour does not show around the image.
        if (!TextUtils.isEmpty(pic)) {
            BitmapTypeRequest<String> builder = Glide.with(this.context).load(pic).asBitmap();
            builder.centerCrop();
            builder.dontAnimate();
            builder.error(R.color.textColor);
            builder.into(ivPic);
            ivPic.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // With no picture, the image is cleared so a recycled row drops the previous entry's
            // bitmap, and the entry's own background colour shows instead.
            ivPic.setImageBitmap(null);
            ivPic.setBackgroundColor(UiUtils.parseColor(data.getBgColor()));
        }
        // Only bgType 1 and 2 show the marker; any other value, including 0, hides it.
        if (data.getBgType() == 1 || data.getBgType() == 2) {
            ivDynamic.setVisibility(View.VISIBLE);
        } else {
            ivDynamic.setVisibility(View.GONE);
        }
        if (this.selectedPosition == position) {
            rlRoot.setSelected(true);
        } else {
            rlRoot.setSelected(false);
        }
        return convertView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.notifyDataSetChanged();
    }
}
