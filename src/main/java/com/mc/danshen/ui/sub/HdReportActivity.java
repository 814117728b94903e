/*
 * Lets the user file a complaint about an activity. The title shows the "node_name" extra. The
 * send button posts the typed text together with the "r_hid" extra. Empty input is stopped locally
 * with a toast. A return_code of 1000 shows a success toast and closes the screen; any other code
 * shows the server's return_info.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.danshen.R;
import com.mc.danshen.domain.SimpleReturn;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.utils.Utils;

public class HdReportActivity extends BaseActivity {

	Context mContext;

	/**
	 * Falls back to 0 when the intent lacks "r_hid", and is sent as rp_hid.
	 */
	int rHid;

	TextView tvTitle;

	EditText etReport;

	TextView btnSend;

	UserInfo loginInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hd_report);

		initView();
	}

	private void initView() {
		mContext = this;
		rHid = getIntent().getIntExtra("r_hid", 0);
		btnSend = (TextView) findViewById(R.id.btn_send);
		btnSend.setOnTouchListener(Utils.TouchDark);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendReport();
			}
		});

		etReport = (EditText) findViewById(R.id.et_report);

		tvTitle = (TextView) findViewById(R.id.tv_title);

		// If "node_name" is missing, string concatenation prints "null" after the prefix.
		tvTitle.setText("投诉：" + getIntent().getStringExtra("node_name"));
	}

	private void sendReport() {
		String txReport = etReport.getText().toString();

		// Only an exactly empty string is rejected; text made of spaces alone is still sent.
		if (txReport.equals("")) {
			Utils.showToast(mContext, R.string.not_empty);
		} else {
			RequestParams params = new RequestParams();
			params.put("rp_content", txReport);
			params.put("rp_hid", String.valueOf(rHid));
			HttpRequest.simpleAction(mContext, params,
					"http://api.app.example/index.php?r=report/hdReport",
					new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {

						@Override
						public void onSuccess(SimpleReturn obj) {
							// Only code 1000 closes the screen, so after a failure the user keeps
							// the typed text and can retry.
							if (obj.getReturn_code() == 1000) {
								Utils.showToast(mContext,
										R.string.hd_report_success);
								finish();
							} else {
								Utils.showToast(mContext, obj.getReturn_info());
							}
						}
					});

		}
	}

}
