/*
 * Adds two entry points on top of WebViewActivity's screen: the right toolbar text opens
 * MyFeedBackActivity, and the advice row opens AdviceActivity.
 */
package com.jalnodex.tanmushenqi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnodex.tanmushenqi.R;

public class HelpAndFeedbackActivity extends WebViewActivity {

    private LinearLayout adviceLayout;

    private void findById() {
        toolbar_tv_right.setText(R.string.my_advice);
        toolbar_tv_right.setVisibility(View.VISIBLE);
        adviceLayout = (LinearLayout) findViewById(R.id.adviceLayout);
        adviceLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which must have inflated the layout and bound
        // toolbar_tv_right.
        findById();
        onClickListener();
    }

    private void onClickListener() {
        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, MyFeedBackActivity.class);
                startActivity(intent);
            }
        });
        adviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No "intent_type" extra is sent, so AdviceActivity defaults to 0 and opens in its
                // free-form advice mode.
                Intent intent = new Intent(mContext, AdviceActivity.class);
                startActivity(intent);
            }
        });
    }
}
