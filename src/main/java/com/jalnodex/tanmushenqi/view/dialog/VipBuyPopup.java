/*
 * Popup that sells VIP plans. The plan list and extra settings are fetched from the server when
 * the popup is constructed. The plans show in a list between a banner header and a footer holding
 * the buy button and a description. Pressing buy closes this popup without notifying the dismiss
 * callback and opens a PayTypePopup with the chosen plan, the pay type and that callback. Any other
 * dismissal notifies the callback. Each show fills the expiry line from preferences.
 */
package com.jalnodex.tanmushenqi.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.VipBuyAdapter;
import com.jalnodex.tanmushenqi.bean.VipBuyExtInfo;
import com.jalnodex.tanmushenqi.bean.VipBuyInfo;
import com.jalnodex.tanmushenqi.recorder.HttpCallback;
import com.jalnodex.tanmushenqi.recorder.HttpUtils;
import com.jalnodex.tanmushenqi.recorder.StringDecoder;
import com.jalnodex.tanmushenqi.recorder.UiUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VipBuyPopup extends BasePopup {

    private ListView vipList;
    private View headerView;
    private View footerView;

    private ImageView closeButton;
    private TextView expiryText;
    private ImageView bannerImage;
    private TextView buyButton;
    private TextView descriptionText;

    private VipBuyAdapter adapter;

    private List<VipBuyInfo> vipItems;

    private VipBuyExtInfo extInfo;

    /**
     * Adapter index of the chosen plan, header excluded. The server's default id is used directly
     * as this index.
     */
    private int selectedIndex;

    private PayTypePopup buyPopup;

    private DismissListener dismissListener;

    /**
     * Pay type taken from the server's ext data and handed to PayTypePopup.
     */
    private int payType = 0;

    /**
     * Cleared only around the dismiss done by the buy button, so switching to the payment popup
     * does not report a dismissal.
     */
    private boolean notifyOnDismiss = true;

    private SharedPreferences prefs;

    public VipBuyPopup(Context activity) {
        super((Activity) activity, R.layout.vip_buy_popup_layout);
        prefs = this.activity.getSharedPreferences("xml_marquee", Context.MODE_PRIVATE);

        initViews();
        initListeners();
        // Runs after initViews because the response handler writes to the views and adapter set up
        // there.
        loadVipItems();
    }

    private void initViews() {
        closeButton = (ImageView) contentView.findViewById(R.id.popup_right_close);
        expiryText = (TextView) contentView.findViewById(R.id.user_vip_expiration);
        vipList = (ListView) contentView.findViewById(R.id.vip_buy_list);
        headerView = LayoutInflater.from(activity).inflate(R.layout.vip_buy_header, null);
        bannerImage = (ImageView) headerView.findViewById(R.id.vip_buy_header_banner);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bannerImage.getLayoutParams();
        // Keeps the banner at the width-to-height ratio of 1242 to 992. Example: a 1080-pixel-wide
        // screen gives 1080 * 992 / 1242 = 862 after integer division.
        layoutParams.height = UiUtils.getScreenWidth(activity) * 992 / 1242;
        bannerImage.setLayoutParams(layoutParams);

        footerView = LayoutInflater.from(activity).inflate(R.layout.vip_buy_footer, null);
        buyButton = (TextView) footerView.findViewById(R.id.vip_buy_button);
        descriptionText = (TextView) footerView.findViewById(R.id.vip_buy_footer_description);
        adapter = new VipBuyAdapter(activity, vipItems);
        // Header and footer are added before setAdapter and are not selectable, so list positions
        // start at 1 for the first plan.
        vipList.addHeaderView(headerView, null, false);
        vipList.addFooterView(footerView, null, false);
        vipList.setAdapter(adapter);
    }

    private void loadVipItems() {
        long timeStamp = (new Date()).getTime();
        Map<String, String> params = HttpUtils.buildCommonParams(activity);
        params.put("timestamp", timeStamp + "");
        // The request carries the current epoch milliseconds and a token derived from that same
        // string, so both must come from timeStamp.
        params.put("token", StringDecoder.decodeParts(timeStamp + ""));

        HttpUtils.post("TMGetVipItem.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String message) {
                try {
                    int code = -999;
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        // A reply without "code" counts as 1. If the JSON fails to parse, code
                        // stays -999 and the view is left untouched.
                        code = jsonObject.optInt("code", 1);
                        extInfo = JSON.parseObject(jsonObject.optString("ext"), VipBuyExtInfo.class);
                        vipItems = JSON.parseArray(jsonObject.optString("result"), VipBuyInfo.class);

                        payType = extInfo.getWXPay();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        buyButton.setVisibility(View.VISIBLE);

                        adapter.setItems(vipItems);
                        // The server's default id becomes the highlighted plan and the one bought
                        // if the user taps nothing.
                        selectedIndex = extInfo.getDefaultID();
                        adapter.setSelectedPosition(selectedIndex);
                        // A non-empty Des3 shows the banner and runs the builder chain below on it
                        // with R.mipmap.default_vip_buy; an empty one hides it.
                        if (!TextUtils.isEmpty(extInfo.getDes3())) {
                            bannerImage.setVisibility(View.VISIBLE);
                            BitmapTypeRequest<String> builder = Glide.with(activity).load(extInfo.getDes3()).asBitmap();
                            builder.centerCrop();
                            builder.dontAnimate();
                            builder.error(R.mipmap.default_vip_buy);
                            builder.into(bannerImage);
                        } else {
                            bannerImage.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(extInfo.getDes4())) {
                            descriptionText.setText(extInfo.getDes4());
                            descriptionText.setVisibility(View.VISIBLE);
                        } else {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while applying the reply, such as missing ext data, is printed
                    // and the popup stays as laid out.
                    e.printStackTrace();
                }
            }
        });
    }

    private void initListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        vipList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                selectedIndex = position - 1;
                if (selectedIndex < 0) {
                    return;
                }
                adapter.setSelectedPosition(selectedIndex);
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyOnDismiss = false;
                dismiss();
                notifyOnDismiss = true;

                // Uses selectedIndex as set by the server default or the last row tap.
                VipBuyInfo buyInfo = adapter.getItems().get(selectedIndex);
                // dismissListener is read at click time, so setDismissCallback only needs to be
                // called before the buy button is pressed.
                buyPopup = new PayTypePopup(activity, dismissListener, buyInfo, payType);
                buyPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        // A tap above the panel closes the popup.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int top = contentView.findViewById(R.id.right_content)
                        .getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        closeButton.performClick();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void dismiss() {
        // The window closes first; the callback then fires unless the buy button suppressed it.
        super.dismiss();
        if (notifyOnDismiss && dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        String expiry = prefs.getString("key_uservipend", "");
        // An empty stored expiry leaves the text unchanged. A value containing the marker checked
        // below uses the first format string, and any other value uses the second, both with the
        // expiry as argument.
        if(!TextUtils.isEmpty(expiry)) {
            if(expiry.contains("终身")) {
                expiryText.setText(activity.getResources().getString(R.string.user_vip_expiration_one, expiry));
            } else {
                expiryText.setText(activity.getResources().getString(R.string.user_vip_expiration_two, expiry));
            }
        }
    }

    public void setDismissCallback(DismissListener listener) {
        dismissListener = listener;
    }

    public interface DismissListener {
        void onDismissed();
    }
}
