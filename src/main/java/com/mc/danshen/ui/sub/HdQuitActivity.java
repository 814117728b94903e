/*
 * Runs the quit flow for the activity identified by the "hid" extra. On creation it posts that id
 * to the quit-check endpoint. On success it fills in the enrollment deadline, the matched rule and
 * an amount, and makes their container visible. The quit button posts the same id to the quit
 * endpoint. On success that request writes the returned balance into the application-wide
 * UserInfo, resets the cached join time to 0, returns RESULT_OK to the caller and closes the
 * screen.
 */
package com.mc.danshen.ui.sub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class HdQuitActivity extends BaseActivity {

	/**
	 * Assigned in initView and used by both requests and toasts, so no request may start before
	 * initView runs.
	 */
	Context mContext;

	UserInfo loginInfo;

	/**
	 * Falls back to 0 when the launching intent has no "hid" extra, and is sent unchanged in both
	 * requests.
	 */
	int hid;

	LinearLayout conWrap;

	TextView tvTimeEnroll;

	TextView tvRule;

	TextView tvMoney;

	Button btnQuit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hd_quit);

		// Must follow initView, because the request needs mContext and hid, and its callback
		// writes to the views found there.
		initView();

		initData();

	}

	private void initData() {
		RequestParams params = new RequestParams();
		params.put("hid", String.valueOf(hid));
		HttpRequest.objAction(mContext, params, "http://api.app.example/index.php?r=hdEnroll/quitCheck",
				new AbstractHttpRequestCallBack<JSONObject>(mContext) {

					@Override
					public void onSuccess(JSONObject obj) {
						try {
							// Only a return_code of 1000 reveals conWrap and fills it; any other
							// code toasts the server's return_info and leaves the container as the
							// layout defines it.
							if (obj.getInt("return_code") == 1000) {
								conWrap.setVisibility(View.VISIBLE);
								tvTimeEnroll.setText("活动报名截止时间："
										+ Utils.transTimeNormal(obj
												.getInt("hd_time_enroll")));
								tvRule.setText("符合规则：" + obj.getString("reason"));
								tvMoney.setText(obj.getLong("money") + "元");
							} else {
								Utils.showToast(mContext,
										obj.getString("return_info"));
							}
						} catch (JSONException e) {
							// A missing or mistyped key is only logged; any text views already set
							// before the failing key keep their new values.
							e.printStackTrace();
						}
					}
				});
	}

	private void initView() {
		mContext = this;

		// Initialised here so that CacheHelper.getInstance() in doQuit has a cache to work on.
		CacheHelper.init(mContext);
		hid = getIntent().getIntExtra("hid", 0);
		// The same UserInfo object is later updated in doQuit and stored back, so the balance
		// change reaches the application state.
		loginInfo = DSApplication.getInstance().getUserInfo();

		conWrap = (LinearLayout) findViewById(R.id.con_wrap);
		tvTimeEnroll = (TextView) findViewById(R.id.tv_time_enroll);
		tvRule = (TextView) findViewById(R.id.tv_rule);
		tvMoney = (TextView) findViewById(R.id.tv_money);
		btnQuit = (Button) findViewById(R.id.btn_quit);

		btnQuit.setOnTouchListener(Utils.TouchDark);
		btnQuit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doQuit();
			}
		});
	}

	private void doQuit() {
		RequestParams params = new RequestParams();
		params.put("hid", String.valueOf(hid));
		HttpRequest.objAction(mContext, params, "http://api.app.example/index.php?r=hdEnroll/quit",
				new AbstractHttpRequestCallBack<JSONObject>(mContext) {

					@Override
					public void onSuccess(JSONObject obj) {
						try {
							if (obj.getInt("return_code") == 1000) {
								// The server's money value replaces the local balance before the
								// object is handed back to DSApplication.
								loginInfo.setMoney(obj.getLong("money"));
								DSApplication.getInstance().setUserInfo(
										loginInfo);

								// Clearing the join time to 0 keeps the cache consistent with the
								// user no longer being enrolled.
								CacheHelper.getInstance().setJoinTime(0);
								Intent mIntent = new Intent();
								// The empty result intent only signals success; the caller learns
								// nothing beyond RESULT_OK.
								setResult(Activity.RESULT_OK, mIntent);

								Utils.showToast(mContext,
										R.string.huodong_quit_success);
								finish();
							} else {
								Utils.showToast(mContext,
										obj.getString("return_info"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

}
