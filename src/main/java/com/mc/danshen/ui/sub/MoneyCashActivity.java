/*
 * Lets the signed-in user withdraw part of their balance to the account entered on screen. On
 * creation it asks the server for the saved account details and the current balance, fills the
 * account and name fields, and shows the balance in the amount hint. Pressing the cash button
 * checks that all three fields are filled and that the amount is an integer, then posts them. On a
 * successful reply it writes the new balance into the application-wide UserInfo and closes the
 * screen.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

/**
 * 提现
 */
public class MoneyCashActivity extends BaseActivity implements View.OnClickListener{
	
	Context mContext;
	TextView  btnCash;
	EditText etAccount,etName,etMoney;
	/**
	 * Shared user object fetched once in initView; doApply changes its money field and hands the
	 * same object back to DSApplication.
	 */
	UserInfo loginInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_money_cash);
		// initView must run first: initData passes mContext and writes into etAccount, etName and
		// etMoney, and all of these are assigned there.
		initView();
		initData();
	}
	
	private void initData(){
		RequestParams params = new RequestParams();
		HttpRequest.objAction(mContext, params, "http://app.example/index.php?r=money/cashCheck", new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					// Only a return_code of 1000 fills the form; any other code shows the server's
					// return_info. A missing key throws JSONException, which is only logged, so
					// the fields stay as they were.
					if (obj.getInt("return_code")==1000) {
						etAccount.setText(obj.getString("alipay_account"));
						etName.setText(obj.getString("alipay_name"));
						etMoney.setHint("提现余额，正整数，目前余额为"+obj.getString("money")+"元");
					}
					else{
						Utils.showToast(mContext, obj.getString("return_info"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void initView(){
		mContext = this;
		// Read once here; a successful withdrawal changes this object's balance rather than
		// fetching a new one.
		loginInfo = DSApplication.getInstance().getUserInfo();
		btnCash = (TextView) findViewById(R.id.btn_cash);
		btnCash.setOnTouchListener(Utils.TouchDark);
		btnCash.setOnClickListener(this);
		
		etAccount = (EditText) findViewById(R.id.et_account);
		etName = (EditText) findViewById(R.id.et_name);
		
		etMoney = (EditText) findViewById(R.id.et_money);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_cash:
				doApply();
				break;
		}
	}
	
	private void doApply(){
		
		String account = etAccount.getText().toString();
		String name = etName.getText().toString();
		String money = etMoney.getText().toString();
		// Only a fully empty string is rejected, so whitespace counts as input here.
		if(account.equals("") || name.equals("") || money.equals("")){
			Utils.showToast(mContext, R.string.not_empty);
		}
		else{
			
			// The amount is sent exactly as typed, as a string, once Utils.isInteger accepts it.
			if(Utils.isInteger(money)){
				
				RequestParams params = new RequestParams();
				params.put("alipay_account", account);
				params.put("alipay_name", name);
				params.put("money", money);
				HttpRequest.objAction(mContext, params, "http://app.example/index.php?r=money/cash", new AbstractHttpRequestCallBack<JSONObject>(mContext) {
					@Override
					public void onSuccess(JSONObject obj) {
						try {
							if (obj.getInt("return_code")==1000) {
								// The reply carries the new balance as a string. It is parsed and
								// stored back into the application's UserInfo so that other
								// screens reading it see the updated amount.
								loginInfo.setMoney(Integer.valueOf(obj.getString("money")));
								DSApplication.getInstance().setUserInfo(loginInfo);
								finish();
								Utils.showToast(mContext, R.string.cash_finish);
							}
							else{
								Utils.showToast(mContext, obj.getString("return_info"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}else{
				Utils.showToast(mContext, R.string.pay_not_int);
			}
			
		}
	}
}
