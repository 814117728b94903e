/*
 * Shows the details and price of an activity passed as a serialized "huodong" extra and lets the
 * user enroll with a contact phone number. initView binds views and handlers once. initData runs
 * on every onResume, so the balance, price and recharge button refresh after returning from the
 * recharge screen. The phone number starts from CacheHelper and can be replaced through a dialog;
 * enrolling validates it again and posts it with the activity id. Success, or RESULT_OK from any
 * child screen, ends this screen with RESULT_OK for the caller.
 */
package com.mc.danshen.ui.sub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.Huodong;
import com.mc.danshen.domain.SimpleReturn;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.ui.MoneyActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;

public class HdEnrollApplyActivity extends BaseActivity{

	Context mContext;
	Huodong huoDong;
	Button btnApply;
	TextView tvTitle, tvTime, tvAddress, tvTelphone, tvPrice, btnCharge, tvAccount, timeEnrollDes;
	RelativeLayout telWrap;
	UserInfo loginInfo;
	/**
	 * Price for the current user's gender, set in initData; the recharge button uses it to work
	 * out its suggested amount.
	 */
	int hdPrice = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hd_apply);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	
	private void initData(){
		// Re-read on each resume because recharging elsewhere changes the balance held by the
		// application.
		loginInfo = DSApplication.getInstance().getUserInfo();
		tvTitle.setText(huoDong.getTitle());
		tvTime.setText(Utils.transTimeNormal(huoDong.getTime_start()) + "~" + Utils.transTimeNormal(huoDong.getTime_end()));
		tvAddress.setText(huoDong.getInfo_address());
		tvTelphone.setText(CacheHelper.getInstance().getTelphone());
		tvAccount.setText(loginInfo.getMoney() + "元");
		timeEnrollDes.setText("活动报名截止时间：" + Utils.transTimeNormal(huoDong.getTime_enroll()));
		// Gender 1 selects the boy price; any other value selects the girl price.
		if(loginInfo.getGender() == 1){
			tvPrice.setText(huoDong.getPrice_boy() + "元");
			hdPrice = huoDong.getPrice_boy();
		}else{
			tvPrice.setText(huoDong.getPrice_girl() + "元");
			hdPrice = huoDong.getPrice_girl();
		}
		
		// The recharge button shows only when the balance is below the price: a balance of 30
		// against a price of 50 shows it, and 50 against 50 hides it.
		if(loginInfo.getMoney() < hdPrice){
			btnCharge.setVisibility(View.VISIBLE);
		}else{
			btnCharge.setVisibility(View.GONE);
		}
	}
	
	private void initView(){
		mContext = this;
		// CacheHelper must be initialized before getInstance is used for the phone number in
		// initData.
		CacheHelper.init(mContext);
		huoDong = (Huodong)getIntent().getSerializableExtra("huodong");
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvAccount = (TextView) findViewById(R.id.tv_account);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvPrice = (TextView) findViewById(R.id.tv_price);
		tvTelphone = (TextView) findViewById(R.id.tv_telphone);
		btnCharge = (TextView) findViewById(R.id.btn_charge);
		timeEnrollDes = (TextView) findViewById(R.id.time_enroll_des);
		telWrap = (RelativeLayout) findViewById(R.id.tel_wrap);
		telWrap.setOnTouchListener(Utils.TouchDark);
		telWrap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final EditText editText = new EditText(mContext);
				
				editText.setBackgroundColor(Color.WHITE);
				  AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setView(editText).setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {

				   @Override
				    public void onClick(DialogInterface dialog, int which) {
				    String tel = editText.getText().toString();
				    // An invalid number leaves the displayed phone unchanged. Only a valid one
				    // replaces it, and nothing is saved to the cache here.
				    if(!Utils.isMobileNO(tel)){
				    	Utils.showToast(mContext, R.string.telphone_not_right);
				    }else{
				    	tvTelphone.setText(tel);
				    }
				  }
				  }).setNegativeButton(getString(R.string.cancel), null);
				  builder.show();
			}
		});
		btnApply = (Button) findViewById(R.id.btn_apply);
		btnApply.setOnTouchListener(Utils.TouchDark);
		btnApply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doActionApply();
			}
		});
		
		btnCharge.setOnTouchListener(Utils.TouchDark);
		btnCharge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The suggested top-up is the shortfall: a price of 50 with a balance of 30 passes
				// 20.
				startActivity(new Intent(mContext, MoneyActivity.class).putExtra("is_finish", 1).putExtra("default_money", hdPrice - loginInfo.getMoney()));
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any child result of RESULT_OK, whatever the request code, closes this screen and
		// forwards RESULT_OK.
		if (resultCode == RESULT_OK) {
			Intent mIntent = new Intent(mContext, HdDetailActivity.class);
			setResult(RESULT_OK, mIntent);
			finish();
		}
	}
	
	private void doActionApply(){
		String tel = tvTelphone.getText().toString();
		// The phone is checked again because the cached number shown at first never went through
		// the dialog's check.
		if(!Utils.isMobileNO(tel)){
			Utils.showToast(mContext, R.string.telphone_not_right);
		}else{
			RequestParams params = new RequestParams();
			params.put("telphone", tel);
			params.put("hid", String.valueOf(huoDong.getHid()));
			HttpRequest.simpleAction(mContext, params, "http://api.example/index.php?r=hdEnroll/create", new AbstractHttpRequestCallBack<SimpleReturn>(
					mContext) {
				@Override
				public void onSuccess(SimpleReturn obj) {
					if(obj.getReturn_code() == 1000){
						Utils.showToast(mContext, "报名成功！");
						// Resets the cached join time to 0 after a successful enrollment.
						CacheHelper.getInstance().setJoinTime(0);
						Intent mIntent = new Intent();
						setResult(RESULT_OK, mIntent);
						finish();
					}else{
						Utils.showToast(mContext, obj.getReturn_info());
					}
				}
			});
		}
	}

}
