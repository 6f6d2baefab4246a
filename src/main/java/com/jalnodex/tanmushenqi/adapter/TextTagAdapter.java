/*
 * Shows word tags as text chips and highlights at most one. The selected row gets the pink
 * background and every other row the gray one; setSelectedPosition stores the index and redraws.
 */
package com.jalnodex.tanmushenqi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.base.BaseListAdapter;
import com.jalnodex.tanmushenqi.adapter.base.ViewHolder;

import java.util.List;

public class TextTagAdapter extends BaseListAdapter<String> {

    /**
     * Starts at -1, which no position equals, so every chip stays gray until a caller selects one.
     */
    private int selectedPosition = -1;

    public TextTagAdapter(Context context, List<String> items) {
        super(context, items);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_tag_text, null);
        }
        TextView tvTag = ViewHolder.findView(convertView, R.id.tvWord);
        String data = this.getItems().get(position);
        tvTag.setText(data);
        // Both backgrounds are set explicitly because views are reused and would otherwise keep
        // their last one.
        if (this.selectedPosition == position) {
            tvTag.setBackgroundResource(R.drawable.tag_bg_pink);
        } else {
            tvTag.setBackgroundResource(R.drawable.tag_bg_gray);
        }
        return convertView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.notifyDataSetChanged();
    }
}
