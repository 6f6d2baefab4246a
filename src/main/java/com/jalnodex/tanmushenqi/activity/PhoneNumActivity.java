/*
 * Verifies a phone number by SMS code and stores the VIP status the server returns. The send
 * button posts the phone to TMSetMobileCode.ashx and, on success, starts the shared
 * CountdownTimer. The timer's tick and finish callbacks relabel that button and disable or
 * re-enable it. Two text watchers enable the verify button only when both fields hold text.
 * Tapping it posts the phone and code to TMValiCode.ashx, and on success the VIP flag, phone and
 * VIP end are saved to preferences and AppConfig.isVip before the screen finishes with RESULT_OK.
 */
package com.jalnodex.tanmushenqi.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.application.AppConfig;
import com.jalnodex.tanmushenqi.bean.VipStatusInfo;
import com.jalnodex.tanmushenqi.openudid.OpenUdid;
import com.jalnodex.tanmushenqi.recorder.CountdownTimer;
import com.jalnodex.tanmushenqi.recorder.HttpCallback;
import com.jalnodex.tanmushenqi.recorder.HttpUtils;
import com.jalnodex.tanmushenqi.recorder.StringDecoder;
import com.jalnodex.tanmushenqi.recorder.UiUtils;
import com.jalnodex.tanmushenqi.view.SeparatorPhoneEditView;
import com.hjq.toast.ToastUtils;
import com.lzy.okgo.request.base.Request;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * 手机验证
 *
 */
public class PhoneNumActivity extends BaseActivity {
	
	/**
	 * Length handed to countDown.start after the server accepts a send request; the tick callback
	 * shows the seconds left.
	 */
	private static long COUNTDOWN_SECONDS = 30;
	
    private SeparatorPhoneEditView phoneEdit;
    private EditText codeEdit;
    private TextView sendCodeButton;
    private TextView verifyButton;
    /**
     * Latest trimmed phone and code text, refreshed by every watcher and click. The request
     * methods read these fields, not the views.
     */
    private String phone = "";
    private String code = "";
    /**
     * Shared instance from CountdownTimer.getInstance. Its listener is set in onClickListener and
     * cleared in onDestroy.
     */
    private CountdownTimer countDown;
    private VipStatusInfo vipStatus;

    private void sendCode() {
    	final long timestamp = new Date().getTime();
        Map<String, String> params = HttpUtils.buildCommonParams(mContext);
        params.put("timestamp", timestamp + "");
        params.put("phone", phone);
        // Unlike the message board requests, the token here is built from the timestamp, the phone
        // and the OpenUdid.
        params.put("token", StringDecoder.decodeParts(timestamp + "", phone, OpenUdid.getOpenUdid()));
        // Disabled before sending so repeated taps cannot fire more requests. It is re-enabled at
        // once only on failure; on success the countdown keeps it off until onFinish.
        sendCodeButton.setEnabled(false);
        HttpUtils.post("TMSetMobileCode.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String response) {
            	String msg_des = "";
                int code_int = -999;
                try {
                    JSONObject jObject = new JSONObject(response);
                    code_int = jObject.optInt("code", 1);
                    msg_des = jObject.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (code_int > 0) {
                    	countDown.start(COUNTDOWN_SECONDS);
                        if (!TextUtils.isEmpty(msg_des)) {
                            ToastUtils.show(msg_des);
                        }
                    } else {
                    	sendCodeButton.setEnabled(true);
                        // A network failure shows only the no-network text; otherwise the server's
                        // des is shown if present.
                        if (code_int == -999) {
                            ToastUtils.show(R.string.ET_NONETWORK);
                        } else if (!TextUtils.isEmpty(msg_des)) {
                            ToastUtils.show(msg_des);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	private void findById() {
		this.toolbar_iv_left.setVisibility(View.VISIBLE);
		countDown = CountdownTimer.getInstance();
		this.phoneEdit = (SeparatorPhoneEditView) this.findViewById(R.id.phone_num_phone_edt);
		this.codeEdit = (EditText) this.findViewById(R.id.phone_num_code_edt);
		this.sendCodeButton = (TextView) this.findViewById(R.id.phone_num_send_code_btn);
		this.verifyButton = (TextView) this.findViewById(R.id.phone_num_verify_btn);
		this.toolbar_title.setText(R.string.txt_phone_num);
		this.verifyButton.setText(R.string.txt_phone_num);
	}
	
	private void onClickListener() {
		this.phoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both watchers run the same check, so editing either field re-evaluates the
				// verify button. It is enabled only when the trimmed phone and code are both
				// non-empty.
				phone = phoneEdit.getPhoneCode().trim();
				code = codeEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)) {
					verifyButton.setEnabled(true);
				} else {
					verifyButton.setEnabled(false);
				}
			}
		});
		
		this.codeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				phone = phoneEdit.getPhoneCode().trim();
				code = codeEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)) {
					verifyButton.setEnabled(true);
				} else {
					verifyButton.setEnabled(false);
				}
			}
		});
		
		this.sendCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phone = phoneEdit.getPhoneCode().trim();
				// An empty phone stops here with a toast. No request is sent and the button stays
				// enabled.
				if (TextUtils.isEmpty(phone)) {
					ToastUtils.show(R.string.txt_phone_empty);
					return;
				}
				// Focus and keyboard move to the code field before the request, so the user can
				// type the code as soon as it arrives.
				codeEdit.requestFocus();
                UiUtils.showKeyboardDelayed(codeEdit);
				sendCode();
			}
		});
		
		this.verifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are read again at tap time rather than taken from the watchers.
				phone = phoneEdit.getPhoneCode().trim();
				code = codeEdit.getText().toString().trim();
				verifyCode();
			}
		});
		
		this.countDown.setListener(new CountdownTimer.CountdownListener() {

            @Override
            public void onTick(final long seconds) {
                // Both callbacks post to the UI thread, so the button can be changed whichever
                // thread the timer calls them from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The label is formatted with the seconds left, and the button is kept
                        // disabled on every tick.
                        sendCodeButton.setText(getResources().getString(R.string.txt_send_code_sencond, seconds));
                        sendCodeButton.setEnabled(false);
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendCodeButton.setText(getResources().getString(R.string.txt_send_code));
                        sendCodeButton.setEnabled(true);
                    }
                });
            }
        });
	}
	
	private void verifyCode() {
		final long timestamp = new Date().getTime();
        Map<String, String> params = HttpUtils.buildCommonParams(mContext);
        params.put("timestamp", timestamp + "");
        params.put("phone", phone);
        params.put("code", code);
        params.put("token", StringDecoder.decodeParts(timestamp + "", phone, OpenUdid.getOpenUdid()));
        HttpUtils.post("TMValiCode.ashx", params, new HttpCallback() {
        	@Override
            public void onStart(Request request) {
                super.onStart(request);
            }
        	
            @Override
            public void onResult(String response) {
            	String msg_des = "";
                int code_int = -999;
                try {
                    JSONObject jObject = new JSONObject(response);
                    code_int = jObject.optInt("code", 1);
                    msg_des = jObject.optString("des");
                    String resultStr = jObject.optString("result");
                    // VipStatusInfo is parsed from result on every reply, before code is checked.
                    vipStatus = JSON.parseObject(resultStr, VipStatusInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (code_int > 0) {
                    	// Any userVip above 0 counts as VIP; 0 or below clears the flag.
                    	if(vipStatus.getUserVip() > 0) {
                    		AppConfig.isVip = true;
                    	} else {
                    		AppConfig.isVip = false;
                    	}
                    	// The flag, phone and VIP end time are committed to preferences so they
                    	// remain after this screen closes. AppConfig.isVip holds the same flag in
                    	// memory.
                    	mPreferences.edit().putBoolean("is_vip", AppConfig.isVip).commit();
                    	
                    	mPreferences.edit().putString("key_phone", vipStatus.getPhone()).commit();
                    	mPreferences.edit().putString("key_uservipend", vipStatus.getUserVipEnd()).commit();
                    	
                    	// RESULT_OK tells the screen that started this one that verification
                    	// succeeded.
                    	setResult(RESULT_OK);
                    	finish();
                    } else if (code_int == -999) {
                        ToastUtils.show(R.string.ET_NONETWORK);
                    } else if (!TextUtils.isEmpty(msg_des)) {
                        ToastUtils.show(msg_des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_num);
		this.findById();
		// No request is made on open; nothing is sent until a button is tapped.
		this.onClickListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared countdown outlives this screen, so it lets go of the screen's listener.
		countDown.setListener(null);
	}
}
