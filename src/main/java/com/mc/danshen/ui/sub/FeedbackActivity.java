/*
 * Sends a typed feedback text and closes the screen on success. sendFeedback rejects blank text
 * locally, then the returned SimpleReturn decides the outcome. A return_code of 1000 thanks the
 * user and finishes. Any other code shows return_info and keeps the text so it can be sent again.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mc.danshen.R;
import com.mc.danshen.domain.SimpleReturn;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.utils.Utils;

/**
 * Sends a feedback text through setting/feedback and closes the screen on success.
 */
public class FeedbackActivity extends BaseActivity {

    Context mContext;
    EditText etFeedback;
    TextView btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
    }

    private void initView() {
        mContext = this;
        etFeedback = (EditText) findViewById(R.id.et_feedback);
        btnSend = (TextView) findViewById(R.id.btn_send);
        btnSend.setOnTouchListener(Utils.TouchDark);
        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        // Sent as typed; trim is used only for the blank check, so "  hi " goes out with its
        // spaces.
        String content = etFeedback.getText().toString();
        if (content.trim().equals("")) {
            Utils.showToast(mContext, R.string.not_empty);
            return;
        }
        // Request failures fall through to the base callback's onFailure, which is not overridden
        // here.
        HttpRequest.feedBackUpload(mContext, content, new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {
            @Override
            public void onSuccess(SimpleReturn obj) {
                // The screen finishes only on code 1000; any other code leaves it open with the
                // text still in place.
                if (obj.getReturn_code() == 1000) {
                    Utils.showToast(mContext, "感谢您的反馈");
                    finish();
                } else {
                    Utils.showToast(mContext, obj.getReturn_info());
                }
            }
        });
    }
}
