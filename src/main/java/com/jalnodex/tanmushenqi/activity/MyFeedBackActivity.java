/*
 * Shows the user's own feedback entries in a single unpaged list. loadFeedbacks posts to
 * TMGetMyAdvice.ashx and hands the parsed entries to a MsgBoardAdapter. It runs once from
 * onCreate. The toolbar's right button opens AdviceActivity with request code 102, and
 * loadFeedbacks runs again when that screen returns RESULT_OK.
 */
package com.jalnodex.tanmushenqi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.MsgBoardAdapter;
import com.jalnodex.tanmushenqi.bean.MsgBoardInfo;
import com.jalnodex.tanmushenqi.openudid.OpenUdid;
import com.jalnodex.tanmushenqi.recorder.HttpCallback;
import com.jalnodex.tanmushenqi.recorder.HttpUtils;
import com.jalnodex.tanmushenqi.recorder.StringDecoder;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的反馈界面
 */
public class MyFeedBackActivity extends BaseActivity {
	
	private ListView listView;
	private MsgBoardAdapter adapter;
	private List<MsgBoardInfo> feedbacks;

	/**
	 * The token is built from the timestamp string and the OpenUdid, as on the message board.
	 * There is no page parameter, so each call reloads the whole list.
	 */
	private void loadFeedbacks() {
        final long timestamp = new Date().getTime();
        Map<String, String> params = HttpUtils.buildCommonParams(mContext);
        params.put("timestamp", timestamp + "");
        params.put("token", StringDecoder.decodeParts(timestamp + "", OpenUdid.getOpenUdid()));
        HttpUtils.post("TMGetMyAdvice.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String response) {
                String des = "";
                int code = -999;
                try {
                    JSONObject json = new JSONObject(response);
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                    if (code > 0) {
                        String messageStr = json.optString("result");
                        // The parsed list is kept in feedbacks and then given to the adapter in
                        // full, replacing what was shown.
                        feedbacks = JSON.parseArray(messageStr, MsgBoardInfo.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (code > 0) {
                    	adapter.setItems(feedbacks);
                    } else {
                        if (!TextUtils.isEmpty(des)) {
                            ToastUtils.show(des);
                        }
                        if (code == -999) {
                            ToastUtils.show(R.string.ET_NONETWORK);
                        }
                        // Only an answer of code 0 clears the list. A network failure (-999) or a
                        // negative code leaves the earlier entries in place.
                        if(code == 0) {
                        	adapter.setItems(null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	private void findById() {
		this.toolbar_title.setText(R.string.txt_my_feedback);
        this.toolbar_iv_right.setImageResource(R.drawable.selector_msg_board);
        this.toolbar_iv_right.setVisibility(View.VISIBLE);
        this.toolbar_iv_left.setVisibility(View.VISIBLE);
        
        this.listView = (ListView) this.findViewById(R.id.list_my_feedback);
        
        // feedbacks is still unset here; entries reach the adapter later through setItems.
        adapter = new MsgBoardAdapter(mContext, feedbacks);
        this.listView.setAdapter(adapter);
    }
	
	private void onClickListener() {
		this.toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AdviceActivity.class);
				// Request code 102 is the one onActivityResult checks. Any other result code from
				// AdviceActivity triggers no reload.
				startActivityForResult(intent, 102);
			}
		});
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                //刷新
                loadFeedbacks();
            }
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_feedback);
		this.findById();
		this.onClickListener();
		this.loadFeedbacks();
	}
}
