/*
 * Shows the signed-in user's profile summary as one tab of MainActivity and sends each row tap to
 * its own screen. initView binds the views and listeners. onResume refreshes them from the user
 * held by DSApplication through updateUi, then pings the tab host. Settings is the only screen
 * opened for a result: on RESULT_OK the user is signed out of the app, push and chat, and sent
 * back to the welcome screen.
 */
package com.mc.danshen.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.AreaSetting;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.ui.sub.FeedbackActivity;
import com.mc.danshen.ui.sub.MyFeedActivity;
import com.mc.danshen.ui.sub.MyHuodongActivity;
import com.mc.danshen.ui.sub.VisitorActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.android.tpush.XGPushManager;

public class MyActivity extends BaseActivity implements View.OnClickListener {
	Context mContext;
	RelativeLayout profileWrap;
	LinearLayout followWrap, fanWrap;
	RelativeLayout visitWrap, feedWrap, enrollWrap, settingWrap,feedbackWrap,moneyWrap,teamWrap;
	TextView tvFollowNum, tvFanNum, tvVisitNum, visitMsg,tvUsername;
	View teamLine;
	CircularImageView imagePortrait;
	/**
	 * Shared loader instance; initView initialises it with the default configuration before
	 * updateUi first displays the avatar.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The request code for SettingActivity. onActivityResult matches it against requestCode.
	 */
	private final static int REQUESTCODE_SETTING = 2001;
	UserInfo loginInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my);
		// Only binds views and listeners; the data is filled in onResume, which follows onCreate
		// and runs again on every return to this tab.
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUi();
		// Notify the hosting tab activity
		MainActivity tabHost = (MainActivity) this.getParent();
		// The message carries no what or data, so the host's handler learns only that this tab
		// resumed; the cast requires this activity to be embedded in MainActivity.
		Message message = new Message();
		tabHost.msgHandler.sendMessage(message);
	}

	private void initView() {
		mContext = this;
		// Must run before updateUi, which reads the area setting through CacheHelper.getInstance.
		CacheHelper.init(mContext);

		tvFollowNum = (TextView) findViewById(R.id.tv_follow_num);
		tvFanNum = (TextView) findViewById(R.id.tv_fan_num);
		tvVisitNum = (TextView) findViewById(R.id.tv_visit_num);
		visitMsg = (TextView) findViewById(R.id.visit_msg);
		imagePortrait = (CircularImageView) findViewById(R.id.image_portrait);

		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

		profileWrap = (RelativeLayout) findViewById(R.id.profile_wrap);
		// Every tappable row gets the same touch-darkening feedback and this activity as click
		// handler; onClick tells them apart by view id.
		profileWrap.setOnTouchListener(Utils.TouchDark);
		profileWrap.setOnClickListener(this);
		followWrap = (LinearLayout) findViewById(R.id.follow_wrap);
		followWrap.setOnTouchListener(Utils.TouchDark);
		followWrap.setOnClickListener(this);
		fanWrap = (LinearLayout) findViewById(R.id.fan_wrap);
		fanWrap.setOnTouchListener(Utils.TouchDark);
		fanWrap.setOnClickListener(this);
		visitWrap = (RelativeLayout) findViewById(R.id.visit_wrap);
		visitWrap.setOnTouchListener(Utils.TouchDark);
		visitWrap.setOnClickListener(this);
		feedWrap = (RelativeLayout) findViewById(R.id.feed_wrap);
		feedWrap.setOnTouchListener(Utils.TouchDark);
		feedWrap.setOnClickListener(this);
		enrollWrap = (RelativeLayout) findViewById(R.id.enroll_wrap);
		enrollWrap.setOnTouchListener(Utils.TouchDark);
		enrollWrap.setOnClickListener(this);
		settingWrap = (RelativeLayout) findViewById(R.id.setting_wrap);
		settingWrap.setOnTouchListener(Utils.TouchDark);
		settingWrap.setOnClickListener(this);
		feedbackWrap = (RelativeLayout) findViewById(R.id.feedback_wrap);
		feedbackWrap.setOnTouchListener(Utils.TouchDark);
		feedbackWrap.setOnClickListener(this);
		moneyWrap=(RelativeLayout) findViewById(R.id.money_wrap);
		moneyWrap.setOnTouchListener(Utils.TouchDark);
		moneyWrap.setOnClickListener(this);
		teamWrap=(RelativeLayout) findViewById(R.id.team_wrap);
		teamWrap.setOnTouchListener(Utils.TouchDark);
		teamWrap.setOnClickListener(this);
		
		tvUsername=(TextView) findViewById(R.id.my_username);
		teamLine=findViewById(R.id.team_line);
	}

	public void updateUi() {
		loginInfo = DSApplication.getInstance().getUserInfo();
		tvUsername.setText(loginInfo.getNickname());
		// Appending an empty string turns the int counts into text; an int passed straight to
		// setText would be read as a string resource id.
		tvFollowNum.setText(loginInfo.getFollow_num() + "");
		tvFanNum.setText(loginInfo.getFan_num() + "");
		tvVisitNum.setText(loginInfo.getVisit_num() + "");

		// The avatar URL is built from the user's uid and loaded asynchronously into the circular
		// view with the app-wide display options.
		imageLoader.displayImage(Utils.getAvatarUrl(DSApplication
				.getInstance().getUserInfo().getUid()), imagePortrait, DSApplication.options);

		// The badge shows the count of unseen visits (3 becomes the text 3) and is hidden entirely
		// when the count is zero or less.
		if (loginInfo.getNew_visit_num() > 0) {
			visitMsg.setText(new StringBuilder().append(loginInfo.getNew_visit_num()).toString());
			visitMsg.setVisibility(View.VISIBLE);
		} else
			visitMsg.setVisibility(View.GONE);
		
		// The team row and its divider appear only when a cached area setting exists and its
		// is_team equals 1; a missing setting or any other value hides both.
		AreaSetting areaSet = CacheHelper.getInstance().getAreaSetting();
		if (areaSet != null && areaSet.getIs_team() == 1) {
			teamWrap.setVisibility(View.VISIBLE);
			teamLine.setVisibility(View.VISIBLE);
		}
		else {
			teamWrap.setVisibility(View.GONE);
			teamLine.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enroll_wrap:
			startActivity(new Intent(mContext, MyHuodongActivity.class));
			break;
		case R.id.profile_wrap:
			startActivity(new Intent(mContext, ProfileMyActivity.class));
			break;
		case R.id.follow_wrap:
			// Follow and fan lists share FollowListActivity and differ only in the relation extra:
			// 1 for follows, 2 for fans.
			startActivity(new Intent(mContext, FollowListActivity.class)
					.putExtra("relation", 1));
			break;
		case R.id.fan_wrap:
			startActivity(new Intent(mContext, FollowListActivity.class)
					.putExtra("relation", 2));
			break;
		case R.id.visit_wrap:
			startActivity(new Intent(mContext, VisitorActivity.class));
			break;
		case R.id.feed_wrap:
			startActivity(new Intent(mContext, MyFeedActivity.class));
			break;
		case R.id.money_wrap:
			startActivity(new Intent(mContext, MoneyActivity.class));
			break;
		case R.id.feedback_wrap:
			startActivity(new Intent(mContext, FeedbackActivity.class));
			break;
		case R.id.team_wrap:
			// PageActivity sends this type extra to the server as its type parameter, so 2 selects
			// the team page list.
			startActivity(new Intent(mContext, PageActivity.class).putExtra("type", 2));
			break;
		case R.id.setting_wrap:
			Intent intent = new Intent(mContext, SettingActivity.class);
			startActivityForResult(intent, REQUESTCODE_SETTING);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as leaving settings with Back, leaves the session untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUESTCODE_SETTING:
				// The cached user is dropped first, then push and chat sessions end, and finally
				// the welcome screen starts with CLEAR_TOP and this tab finishes.
				DSApplication.getInstance().setUserInfo(null);
				XGPushManager.unregisterPush(mContext);
				EMChatManager.getInstance().logout();
				startActivity(new Intent(mContext, WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		        finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back skips the base handler, so the default handling that would close this screen never
		// runs; returning false reports the key as unhandled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
