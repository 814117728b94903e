/*
 * Hosts two pages in a ViewPager, the enroll fragment and the collect fragment, which the user
 * switches by swiping or by tapping the two header buttons. A coloured bar added to the header
 * slides between two x positions with a 300 ms translate animation whenever the selected page
 * changes, and the selected button's text takes the main colour. Entering the collect page by
 * either route calls hdCollect.activityClick().
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mc.danshen.R;
import com.mc.danshen.adapter.MyFragmentPagerAdapter;
import com.mc.danshen.fragment.HdCollectFragment;
import com.mc.danshen.fragment.HdEnrollFragment;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.utils.DensityUtil;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.DialogListener;

import java.util.ArrayList;

/**
 * 我的活动：报名与收藏
 */
public class MyHuodongActivity extends BaseActivity {

	Context mContext;
	TextView btnEnroll,btnCollect;
	int bottomLineWidth;
	// 各个界面
	ViewPager mPager;
	HdEnrollFragment hdEnroll;
	HdCollectFragment hdCollect;
	ArrayList<Fragment> fragmentsList;
	DialogListener pubListener;
	LinearLayout pubWrap;
	LinearLayout layoutSelect;
	View selectBg;

	/**
	 * offset is the bar's x position under the first button; position_one, set in initWidth, is
	 * its x position under the second button.
	 */
	int offset = 0;
	/**
	 * Last selected page; it starts at 0 to match setCurrentItem(0).
	 */
	int currIndex;
	int position_one;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_huodong);
		initView();
		// Runs after initView because it uses mContext, which initView assigns.
		initWidth();
	}

	private void initView(){
		mContext = this;
		CacheHelper.init(mContext);
		
		btnEnroll = (TextView) findViewById(R.id.btn_enroll);
		btnCollect = (TextView) findViewById(R.id.btn_collect);

		btnEnroll.setOnClickListener(new MyOnClickListener(0));
		btnCollect.setOnClickListener(new MyOnClickListener(1));

		mPager = (ViewPager) findViewById(R.id.viewPager);
		fragmentsList = new ArrayList<Fragment>();
		hdEnroll = new HdEnrollFragment();
		hdCollect = new HdCollectFragment();

		fragmentsList.add(hdEnroll);
		fragmentsList.add(hdCollect);
		
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(),fragmentsList));
		mPager.setCurrentItem(0);
		// With only two pages, this limit keeps both fragments alive, so swiping does not recreate
		// them.
		mPager.setOffscreenPageLimit(2);
	}

	private void initWidth() {
		layoutSelect = (LinearLayout) findViewById(R.id.layoutSelect);
		selectBg = new View(this);
		selectBg.setBackgroundColor(0xffff5555);
		int realWidth = DensityUtil.dip2px(mContext, 140);
		// The bar covers half of a 140dp span, one half for each button.
		LinearLayout.LayoutParams mPram = new LinearLayout.LayoutParams(realWidth / 2,LinearLayout.LayoutParams.MATCH_PARENT);
		layoutSelect.addView(selectBg, mPram);
		offset = 0;
		// Example: on a screen with density 2.0, realWidth is 280 px, so the bar is 140 px wide
		// and position_one is 140.
		position_one = offset + ((int) (realWidth / 2.0));
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Page index this button selects: 0 for enroll, 1 for collect.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
			if (index == 1) {
				hdCollect.activityClick();
			}
		}
	};

	private void updateText(TextView tv) {
		btnCollect.setTextColor(getResources().getColor(R.color.page_title));
		btnEnroll.setTextColor(getResources().getColor(R.color.page_title));
		tv.setTextColor(getResources().getColor(R.color.main));
	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int index) {
			Animation animation = null;
			// Each animation slides the bar from the old page's x position to the new one's; page
			// 0 moves it back from position_one to offset.
			switch (index) {
			case 0:
				updateText(btnEnroll);
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, offset,0,0);
				}
				break;

			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_one,0, 0);
				}
				updateText(btnCollect);
				hdCollect.activityClick();
				break;
			}
			// Stored before the animation starts, so the next selection knows which position the
			// bar moves from.
			currIndex = index;
			// A view animation does not move the view's layout position; keeping the final frame
			// leaves the bar under the selected button.
			animation.setFillAfter(true);
			animation.setDuration(300);
			selectBg.startAnimation(animation);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	}

}
