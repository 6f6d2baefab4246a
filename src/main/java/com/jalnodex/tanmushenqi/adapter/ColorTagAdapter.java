/*
 * Renders a list of colour strings as swatches and outlines at most one of them. Each row fills
 * its background drawable with the parsed colour and always gets a stroke of the same width; only
 * the stroke colour depends on the selection. Callers move the outline with setSelectedPosition,
 * which redraws the list.
 */
package com.jalnodex.tanmushenqi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.base.BaseListAdapter;
import com.jalnodex.tanmushenqi.adapter.base.ViewHolder;
import com.jalnodex.tanmushenqi.recorder.UiUtils;

import java.util.List;

public class ColorTagAdapter extends BaseListAdapter<String> {

    /**
     * Index of the outlined swatch. The initial -1 matches no row, because positions start at 0,
     * so nothing is outlined until a caller picks one.
     */
    private int selectedPosition = -1;

    public ColorTagAdapter(Context context, List<String> items) {
        super(context, items);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_tag_color, null);
        }
        TextView tvTag = ViewHolder.findView(convertView, R.id.tvTag);
        String data = this.getItems().get(position);
        // The background is mutated first, so each row changes its own copy and not the state
        // that all swatches share. The layout background must be a GradientDrawable or the cast
        // fails.
        GradientDrawable drawable = (GradientDrawable) tvTag.getBackground().mutate();
        drawable.setColor(UiUtils.parseColor(data));
        // Both branches set a stroke, so a recycled view never keeps the outline of the row it
        // showed before.
        if (this.selectedPosition == position) {
            drawable.setStroke(this.context.getResources().getDimensionPixelOffset(R.dimen.pv_1), this.context.getResources().getColor(R.color.textColor));
        } else {
            drawable.setStroke(this.context.getResources().getDimensionPixelOffset(R.dimen.pv_1), Color.TRANSPARENT);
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
