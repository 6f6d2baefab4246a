/*
 * Shows a paged message board and lets the user post to it. loadMessages sends the current page
 * index to TMGetMessageList.ashx. A reply for page 0 replaces the adapter's items, and a reply for
 * any later page is appended. onRefresh resets the index and onLoadMore raises it, and both then
 * call loadMessages. The toolbar's right button opens a ReplyDialogFragment, and the text typed
 * there goes to sendMessage, which posts it to TMAddMessage.ashx and puts the returned item at the
 * top of the list.
 */
package com.jalnodex.tanmushenqi.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.MsgBoardAdapter;
import com.jalnodex.tanmushenqi.bean.MsgBoardInfo;
import com.jalnodex.tanmushenqi.openudid.OpenUdid;
import com.jalnodex.tanmushenqi.recorder.HttpCallback;
import com.jalnodex.tanmushenqi.recorder.HttpUtils;
import com.jalnodex.tanmushenqi.recorder.StringDecoder;
import com.jalnodex.tanmushenqi.view.dialog.ReplyDialogFragment;
import com.jalnodex.tanmushenqi.view.xlist.XListViewByAutoLoad;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 留言板界面
 */
public class MsgBoardActivity extends BaseActivity implements XListViewByAutoLoad.IXListViewListener {
	
	private XListViewByAutoLoad listView;
	private MsgBoardAdapter adapter;
	private List<MsgBoardInfo> messages;
	/**
	 * Index of the page being requested, starting at 0. onLoadMore raises it, onRefresh resets it,
	 * and it is stepped back when a later page fails to load.
	 */
	private int pageIndex = 0;
	private int pageCount = 0;
	
	private void findById() {
		this.toolbar_title.setText(R.string.txt_msg_borad);
        this.toolbar_iv_right.setImageResource(R.drawable.selector_msg_board);
        this.toolbar_iv_right.setVisibility(View.VISIBLE);
        this.toolbar_iv_left.setVisibility(View.VISIBLE);
        
        this.listView = (XListViewByAutoLoad) this.findViewById(R.id.list_msg_board);
        this.listView.setXListViewListener(this);
        // Load-more stays off until a page arrives, so no later page is requested before page 0.
        this.listView.setPullLoadEnable(false);
        
        // The adapter is built from the messages field before any request has filled it. Items
        // reach it later through setItems, addItems and addItem.
        adapter = new MsgBoardAdapter(mContext, messages);
        this.listView.setAdapter(adapter);
    }

    /**
     * Posts one new message. The token comes from StringDecoder.decodeParts over the timestamp
     * string and the OpenUdid, and the same timestamp is sent beside it.
     */
    private void sendMessage(final String content) {
        final long timestamp = new Date().getTime();
        Map<String, String> params = HttpUtils.buildCommonParams(mContext);
        params.put("timestamp", timestamp + "");
        params.put("token", StringDecoder.decodeParts(timestamp + "", OpenUdid.getOpenUdid()));
        params.put("content", content);
        HttpUtils.post("TMAddMessage.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String response) {
                MsgBoardInfo msg = null;
                String des = "";
                int code = -999;
                try {
                    JSONObject json = new JSONObject(response);
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                    if (code > 0) {
                        String messageStr = json.optString("result");
                        msg = JSON.parseObject(messageStr, MsgBoardInfo.class);
                        // When the result text yields no object, a local item is built from the
                        // sent text with the post time "刚刚", so the new post still shows.
                        if (msg == null) {
                            msg = new MsgBoardInfo();
                            msg.setContent(content);
                            msg.setPostTime("刚刚");
                        }
                        // Position 0 places the new message above the loaded pages.
                        adapter.addItem(0, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // code stays -999 only when the response could not be parsed as JSON, which is
                // taken as a network failure; a missing "code" counts as success (1).
                if (code <= 0) {
                    if (!TextUtils.isEmpty(des)) {
                        ToastUtils.show(des);
                    }
                    if (code == -999) {
                        ToastUtils.show(R.string.ET_NONETWORK);
                    }
                }
            }
        });
    }

    private void loadMessages() {
        final long timestamp = new Date().getTime();
        Map<String, String> params = HttpUtils.buildCommonParams(mContext);
        params.put("timestamp", timestamp + "");
        params.put("token", StringDecoder.decodeParts(timestamp + "", OpenUdid.getOpenUdid()));
        params.put("pagenum", pageIndex + "");
        // The index at send time is kept so the reply can be matched against pageIndex when it
        // arrives.
        final int page = pageIndex;
        HttpUtils.post("TMGetMessageList.ashx", params, new HttpCallback() {
        	
            @Override
            public void onResult(String response) {
                // A load-more reply for a page no longer asked for (a refresh reset the index
                // meanwhile) is dropped, so it cannot be taken for page 0.
                if (page != pageIndex) {
                    listView.stopLoadMore();
                    return;
                }
                String des = "";
                int code = -999;
                try {
                    JSONObject json = new JSONObject(response);
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                    if (pageCount == 0) {
                        pageCount = json.optInt("ext");
                    }
                    if (code > 0) {
                        String messageStr = json.optString("result");
                        // Each reply replaces messages with just the page it carried. The adapter,
                        // not this field, holds the full list.
                        messages = JSON.parseArray(messageStr, MsgBoardInfo.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (code > 0) {
                        // Page 0 replaces everything shown and any other page is appended, so a
                        // refresh drops the older pages.
                        if (pageIndex == 0) {
                            adapter.setItems(messages);
                            listView.stopRefresh();
                        } else {
                            adapter.addItems(messages);
                            listView.stopLoadMore();
                        }
                        listView.setPullLoadEnable(true);
                    } else {
                        if (!TextUtils.isEmpty(des)) {
                            ToastUtils.show(des);
                        }
                        if (code == -999) {
                            ToastUtils.show(R.string.ET_NONETWORK);
                        }
                        
                        //没有数据
                        listView.setPullLoadEnable(false);
                        // A failed later page undoes the increment from onLoadMore. If page 2
                        // fails, pageIndex goes back to 1, and the next onLoadMore asks for 2
                        // again. On page 0 the list is cleared only when the server answers code
                        // 0. A network failure (-999) or a negative code keeps what is shown.
                        if(pageIndex > 0) {
                        	pageIndex--;
                        } else if(code == 0) {
                        	adapter.setItems(null);
                        }
                        // Both are stopped because the failing request may have come from either
                        // gesture.
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	private void onClickListener() {
		this.toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReplyDialogFragment replyDialogFragment = new ReplyDialogFragment();
				replyDialogFragment.init(mContext, "", new ReplyDialogFragment.ReplyListener() {
                    @Override
                    public void onReply(String content) {
                        sendMessage(content);
                    }
                });
                replyDialogFragment.show(getFragmentManager().beginTransaction(), "reply");
			}
		});
	}

	@Override
	public void onLoadMore() {
		// Raised before the request so that loadMessages sends the next page; a failed reply
		// lowers it again.
		pageIndex++;
		loadMessages();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_board);
		this.findById();
		this.onClickListener();
		this.loadMessages();
	}

	@Override
	public void onRefresh() {
		// Load-more is turned off and the index is reset before loading. Page 0's reply then
		// replaces the list, and any load-more reply still in flight is dropped by the page check
		// in loadMessages.
		this.listView.setPullLoadEnable(false);
		pageIndex = 0;
		loadMessages();
	}
	
}
