/*
 * Lets the user edit their own signature. initView prefills the field from the stored user with
 * the cursor at the end. save sends only the signature field. On success, the server's returned
 * user replaces the stored one before the screen closes.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits my signature through userInfo/update and keeps the returned user in DSApplication, where
 * ProfileMyActivity reads it again on resume.
 */
public class InfoSignatureActivity extends BaseActivity {

    Context mContext;
    EditText etSignature;
    TextView btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_signature);
        initView();
    }

    private void initView() {
        mContext = this;
        etSignature = (EditText) findViewById(R.id.et_signature);
        UserInfo loginInfo = DSApplication.getInstance().getUserInfo();
        // A missing user or signature leaves the field empty.
        if (loginInfo != null && loginInfo.getSignature() != null) {
            etSignature.setText(loginInfo.getSignature());
            // Puts the cursor after the last character so typing continues the existing text.
            etSignature.setSelection(loginInfo.getSignature().length());
        }
        btnSend = (TextView) findViewById(R.id.btn_send);
        btnSend.setOnTouchListener(Utils.TouchDark);
        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        Map<String, String> params = new HashMap<>();
        // Sent as typed and not trimmed, so an empty field goes out as an empty string.
        params.put("signature", etSignature.getText().toString());
        HttpRequest.userInfoUpdate(mContext, params, new AbstractHttpRequestCallBack<UserInfo>(mContext) {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // The whole returned user replaces the stored one, so any other field the server
                // changed is picked up as well.
                DSApplication.getInstance().setUserInfo(userInfo);
                // The screen finishes only on success; on failure it stays open with the edited
                // text intact.
                finish();
            }
        });
    }
}
