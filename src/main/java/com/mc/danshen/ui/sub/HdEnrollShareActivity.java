/*
 * Offers an invite button that opens the invite screen for the activity id from the "hid" extra.
 * Both the hardware back key and the back(View) handler close this screen with RESULT_OK, which
 * the enroll screen treats as a signal to close as well.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.mc.danshen.R;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.utils.Utils;

public class HdEnrollShareActivity extends BaseActivity implements View.OnClickListener{

	Button btnInvite;
	Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hd_share);
		initView();
	}
	
	private void initView(){
		mContext = this;
		btnInvite = (Button) findViewById(R.id.btn_invite);
		btnInvite.setOnTouchListener(Utils.TouchDark);
		btnInvite.setOnClickListener(this);
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_invite:
			startActivity(new Intent(mContext, HdInviteActivity.class).putExtra("hid", getIntent().getIntExtra("hid", 0)));
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets RESULT_OK before finishing, so the caller gets it instead of the cancelled
		// result a plain back would give.
		if ((keyCode == KeyEvent.KEYCODE_BACK )) {
			Intent mIntent = new Intent(mContext, HdEnrollApplyActivity.class);
		setResult(RESULT_OK, mIntent);
		finish();
			return false;
        }else
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void back(View view) {
		Intent mIntent = new Intent(mContext, HdEnrollApplyActivity.class);
		setResult(RESULT_OK, mIntent);
		finish();
	}

}
