/*
 * Lets the user submit a verification code for the activity whose id arrives as the "hid" extra.
 * Clicking the button runs doVerify, which rejects an empty entry with a toast and otherwise posts
 * hid and code. When return_code is 1000, the returned money replaces the balance in the shared
 * login info, the enrollment list opens in owner mode for the same hid, and this screen closes.
 * Any other return code shows the server's return_info.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class HdCodeVerifyActivity extends BaseActivity{

	EditText etCode;
	Button btnVerify;
	/**
	 * Activity id from the launching intent; it is 0 when the extra is absent and is still sent as
	 * is.
	 */
	int hid;
	Context mContext;
	UserInfo loginInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hd_verify);
		initView();
	}
	
	private void initView(){
		mContext = this;
		etCode = (EditText) findViewById(R.id.et_code);
		// Phone input type brings up a dial-pad style keyboard for entering the code.
		etCode.setInputType(InputType.TYPE_CLASS_PHONE);
		loginInfo = DSApplication.getInstance().getUserInfo();
		btnVerify = (Button) findViewById(R.id.btn_verify);
		hid = getIntent().getIntExtra("hid", 0);
		btnVerify.setOnTouchListener(Utils.TouchDark);
		btnVerify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doVerify();
			}
		});
	}
	
	private void doVerify(){
		String code = etCode.getText().toString();
		if(code.equals("")){
			Utils.showToast(mContext, R.string.not_empty);
		}else{
			RequestParams params = new RequestParams();
			params.put("hid", String.valueOf(hid));
			params.put("code", code);
			HttpRequest.objAction(mContext, params, "http://api.example/index.php?r=hdEnroll/verify", new AbstractHttpRequestCallBack<JSONObject>(
					mContext) {
				@Override
				public void onSuccess(JSONObject obj) {
					try {
						if(obj.getInt("return_code") == 1000){
							Utils.showToast(mContext, R.string.verify_success);
							// The balance is written back to the application's UserInfo so later
							// screens see the updated money.
							loginInfo.setMoney(obj.getLong("money"));
							DSApplication.getInstance().setUserInfo(loginInfo);
							startActivity(new Intent(mContext, HdEnrollListActivity.class).putExtra("is_owner", 1).putExtra("hid", hid));
							finish();
						}else{
							Utils.showToast(mContext, obj.getString("return_info"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
