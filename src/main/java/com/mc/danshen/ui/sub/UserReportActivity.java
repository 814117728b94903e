/*
 * Lets the user write a report about another user and send it. The target uid comes from the
 * "r_uid" intent extra and the shown name from "node_name". sendReport posts the text and the uid,
 * and it closes the screen only when the server returns code 1000.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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

public class UserReportActivity extends BaseActivity {

	Context mContext;

	EditText etReport;
	TextView tvNickname, btnSend;
	UserInfo loginInfo;

	int rUid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_report);
		initView();
	}

	private void initView() {
		mContext = this;
		// A missing extra gives 0, which is then sent as the reported uid unchanged.
		rUid = getIntent().getIntExtra("r_uid", 0);

		btnSend = (TextView) findViewById(R.id.btn_send);
		btnSend.setOnTouchListener(Utils.TouchDark);
		btnSend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendReport();
			}
		});

		etReport = (EditText) findViewById(R.id.et_report);
		tvNickname = (TextView) findViewById(R.id.tv_nickname);
		tvNickname.setText("举报：" + getIntent().getStringExtra("node_name"));
	}

	private void sendReport() {
		String txReport = etReport.getText().toString();
		// Empty text shows a toast and sends nothing.
		if (txReport.equals("")) {
			Utils.showToast(mContext, R.string.report_not_empty);
		} else {
			RequestParams params = new RequestParams();
			params.put("rp_content", txReport);
			params.put("rp_uid", String.valueOf(rUid));

			HttpRequest.simpleAction(mContext, params, "http://app.example/index.php?r=report/userReport", new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {
				@Override
				public void onSuccess(SimpleReturn obj) {
					// 1000 is the success code; any other code shows the server's return_info text
					// and leaves the screen open, so the text can be sent again.
					if (obj.getReturn_code() == 1000) {
						Utils.showToast(mContext, R.string.report_success);
						finish();
					} else
						Utils.showToast(mContext, obj.getReturn_info());
				}
			});
		}
	}
}
