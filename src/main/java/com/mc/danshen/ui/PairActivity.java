/*
 * Drives a once-daily pairing screen from a local second counter. A Timer ticks every second, and
 * a main-thread Handler then calls updateLayout. updateLayout shows one of three panels: a
 * countdown before the pairing hour, a pair button until midnight, or the matched user's info. A
 * successful pair request stores today's date and the partner in CacheHelper. That lets the info
 * panel be chosen on later ticks, and the profile and chat actions read the stored partner from
 * it.
 */
package com.mc.danshen.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PairActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Serves both as the Handler message code and as the timer period of 1000 milliseconds.
	 */
	private final static int TIME_REFRESH = 1 * 1000;
	/**
	 * Pairing opens at this hour of the day; 22 becomes pairSecond = 79200.
	 */
	private static int PAIR_HOUR=22;
	UserInfo loginInfo;
	UserInfo pairInfo;
	ProgressDialog pd;
	RelativeLayout preWrap, pairWrap, infoWrap;
	TextView tvTime, tvRemainTime;
	ImageView btnPair;
	CircularImageView avSelf, avPair;
	Button btnProfile, btnChat;
	Context mContext;
	String nowDate;
	/**
	 * nowSecond is read from the clock only once, in initData, and then advanced by one on each
	 * tick. userUpdateTime counts calls to updateInfo so that it runs once.
	 */
	int nowSecond, pairSecond, endSecond, userUpdateTime = 0;
	Timer timer = new Timer();
	ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * It is created on the main thread, so messages sent from the Timer's background thread are
	 * handled on the UI thread, where views may be changed.
	 */
	private Handler downHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TIME_REFRESH:
				updateLayout();
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pair);
		initView();
		initData();
	}

	private void initView() {
		mContext = this;
		CacheHelper.init(mContext);
		preWrap = (RelativeLayout) findViewById(R.id.pre_wrap);
		pairWrap = (RelativeLayout) findViewById(R.id.pair_wrap);
		infoWrap = (RelativeLayout) findViewById(R.id.info_wrap);
		tvTime = (TextView) findViewById(R.id.tv_time);
		btnPair = (ImageView) findViewById(R.id.btn_pair);
		btnPair.setOnTouchListener(Utils.TouchDark);
		btnPair.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doPair();
			}
		});
		tvRemainTime = (TextView) findViewById(R.id.tv_remain_time);
		avSelf = (CircularImageView) findViewById(R.id.av_self);
		avPair = (CircularImageView) findViewById(R.id.av_pair);
		btnProfile = (Button) findViewById(R.id.btn_profile);
		btnChat = (Button) findViewById(R.id.btn_chat);
		btnProfile.setOnTouchListener(Utils.TouchDark);
		btnChat.setOnTouchListener(Utils.TouchDark);
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
	}

	private void initData() {
		// Builds nowDate as year, zero-padded month and day, for comparison with the cached pair
		// date. For example, 7 March 2021 gives "2021037".
		Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH) + 1;
		if (month < 10) {
			nowDate = String.valueOf(c.get(Calendar.YEAR)) + "0" + String.valueOf(month) + String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		} else {
			nowDate = String.valueOf(c.get(Calendar.YEAR)) + String.valueOf(month) + String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		}
		// Seconds since midnight; for example, 21:58:45 gives 79125.
		nowSecond = c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
		pairSecond =PAIR_HOUR*60*60;
		endSecond = 1 * 24 * 60 * 60;
		// tick once per second to refresh the countdown
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = downHandler.obtainMessage();
				msg.what = TIME_REFRESH;
				downHandler.sendMessage(msg);
			}
		};
		// The first tick fires at once, so the layout is filled without waiting a second.
		timer.schedule(task, 0, TIME_REFRESH);
	}

	private void updateLayout() {
		// The panel is chosen by the counter, not by a fresh clock read. If today's date and a
		// partner are cached, the info panel is shown; otherwise the pair button and the countdown
		// to midnight (86400) are shown.
		if (nowSecond < pairSecond) {
			preWrap.setVisibility(View.VISIBLE);
			pairWrap.setVisibility(View.GONE);
			infoWrap.setVisibility(View.GONE);
			tvTime.setText(getTime(pairSecond));
		} else {
			boolean isShow = false;
			if (CacheHelper.getInstance().getPairDate().equals(nowDate) && CacheHelper.getInstance().getPairInfo() != null) {
				isShow = true;
			}
			if (isShow) {
				preWrap.setVisibility(View.GONE);
				pairWrap.setVisibility(View.GONE);
				infoWrap.setVisibility(View.VISIBLE);
				// The avatars and click listeners are set only on the first tick that shows the
				// info panel.
				if (userUpdateTime == 0) {
					updateInfo();
				}
			} else {
				preWrap.setVisibility(View.GONE);
				pairWrap.setVisibility(View.VISIBLE);
				infoWrap.setVisibility(View.GONE);
				tvRemainTime.setText(getTime(endSecond));
			}
		}
		nowSecond++;
	}

	private void updateInfo() {
		pairInfo = CacheHelper.getInstance().getPairInfo();
		loginInfo = DSApplication.getInstance().getUserInfo();
		// Assumes the application already holds the logged-in user.
		imageLoader.displayImage(Utils.getAvatarUrl(loginInfo.getUid()), avSelf, DSApplication.options);
		imageLoader.displayImage(Utils.getAvatarUrl(pairInfo.getUid()), avPair, DSApplication.options);
		// Clicks are routed to onClick only from here, so pairInfo is set before any of these
		// handlers can run.
		btnProfile.setOnClickListener(this);
		btnChat.setOnClickListener(this);
		avPair.setOnClickListener(this);
		userUpdateTime++;
	}

	private void doPair() {
		RequestParams params = new RequestParams();
		// The request carries no parameters, so the server decides the match.
		HttpRequest.objAction(mContext, params, "http://app.example/index.php?r=pair/create", new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					// getString throws a JSONException if "user_info" is absent; that case is only
					// printed. The server can also send the text "null", which counts as no match.
					if (obj.getString("user_info") != null && !obj.getString("user_info").equals("null")) {
						pairInfo = Utils.readJson2Entity(obj.getString("user_info"), new UserInfo());
						CacheHelper.getInstance().setPairDate(nowDate);
						CacheHelper.getInstance().setPairInfo(pairInfo);
						// Redraws at once instead of waiting for the next tick, so the info panel
						// appears right after a match.
						updateLayout();
						Utils.showToast(mContext, R.string.pair_success);
					} else {
						Utils.showToast(mContext, R.string.pair_failure);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.av_pair:
			startActivity(new Intent(mContext, ProfileActivity.class).putExtra("p_uid", pairInfo.getUid()));
			break;
		case R.id.btn_profile:
			startActivity(new Intent(mContext, ProfileActivity.class).putExtra("p_uid", pairInfo.getUid()));
			break;
		case R.id.btn_chat:
			Intent chatIntent = new Intent(mContext, ChatActivity.class);
			chatIntent.putExtra("to_username", "user_" + pairInfo.getUid());
			chatIntent.putExtra("to_nickname", pairInfo.getNickname());
			startActivity(chatIntent);
			break;
		}
	}

	/**
	 * Formats the time left until the given second of the day as "HH : MM : SS". For example,
	 * seconds 79200 with nowSecond 75475 gives 3725, which is 1 hour, 2 minutes and 5 seconds, so
	 * "01 : 02 : 05". It returns "" once the time is reached or passed.
	 */
	private String getTime(int seconds) {
		String s = "";
		int cha = seconds - nowSecond;
		if (cha > 0) {
			int hour = cha / 60 / 60;
			int minite = (cha - hour * 60 * 60) / 60;
			int second = cha - hour * 60 * 60 - minite * 60;
			String hourS, miniteS, secondS;
			if (hour < 10) {
				hourS = "0" + hour;
			} else {
				hourS = "" + hour;
			}
			if (minite < 10) {
				miniteS = "0" + minite;
			} else {
				miniteS = "" + minite;
			}
			if (second < 10) {
				secondS = "0" + second;
			} else {
				secondS = "" + second;
			}
			s = hourS + " : " + miniteS + " : " + secondS;
		}
		return s;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticks so that no messages reach the Handler after the activity is gone.
		timer.cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is not passed to the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}
