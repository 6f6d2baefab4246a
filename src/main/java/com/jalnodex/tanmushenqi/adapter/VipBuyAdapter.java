/*
 * Lists VIP purchase options, each with a title, sale text, price, optional vision and summary
 * lines, a select icon and a divider. The row at selectedPosition shows the selected icon and all
 * others the unselected one; setSelectedPosition stores the index and redraws. The icon and each
 * visibility are set on both branches, so reused rows keep nothing from their last item.
 */
package com.jalnodex.tanmushenqi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.base.BaseListAdapter;
import com.jalnodex.tanmushenqi.adapter.base.ViewHolder;
import com.jalnodex.tanmushenqi.bean.VipBuyInfo;

import java.util.List;

public class VipBuyAdapter extends BaseListAdapter<VipBuyInfo> {

    /**
     * -1 means no option is chosen, so every row starts with the unselected icon.
     */
    private int selectedPosition = -1;

    public VipBuyAdapter(Context context, List<VipBuyInfo> items) {
        super(context, items);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_vip_buy, null);
        }
        ImageView ivSelected = ViewHolder.findView(convertView, R.id.ivSelected);
        TextView tvVision = ViewHolder.findView(convertView, R.id.tvVision);
        TextView tvSummary = ViewHolder.findView(convertView, R.id.tvSummary);
        TextView tvTitle = ViewHolder.findView(convertView, R.id.tvVipTitle);
        TextView tvSale = ViewHolder.findView(convertView, R.id.tvSale);
        TextView tvPrice = ViewHolder.findView(convertView, R.id.tvPrice);
        ImageView ivLine = ViewHolder.findView(convertView, R.id.ivLine);

        VipBuyInfo data = this.getItems().get(position);

        if(this.selectedPosition == position) {
            ivSelected.setImageResource(R.drawable.drawable_mutiple_selected);
        } else {
            ivSelected.setImageResource(R.drawable.drawable_mutiple_select);
        }
        tvTitle.setText(data.getVipTitle());
        tvSale.setText(data.getVipSale());
        tvPrice.setText(data.getVipPrice());
        // An optional line is hidden when its text is null or empty, which leaves no blank gap.
        // The summary below follows the same rule.
        if(!TextUtils.isEmpty(data.getVipVision())) {
            tvVision.setVisibility(View.VISIBLE);
            tvVision.setText(data.getVipVision());
        } else {
            tvVision.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(data.getVipSummary())) {
            tvSummary.setVisibility(View.VISIBLE);
            tvSummary.setText(data.getVipSummary());
        } else {
            tvSummary.setVisibility(View.GONE);
        }
        // divider under every item except the last
        if(this.getCount()>1 && position!=this.getCount()-1) {
            ivLine.setVisibility(View.VISIBLE);
        } else {
            ivLine.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.notifyDataSetChanged();
    }
}
