/*
 * Hosts the follow feed (page 0) and the city feed (page 1) in a ViewPager. The two tab buttons
 * switch pages, and a red indicator view slides between them. initWidth must run after initView,
 * because it sets offset and position_one, which onPageSelected then reads as the indicator's two
 * x positions. The publish button opens a selection dialog whose result starts either the post
 * screen or the topic list.
 */
package com.mc.danshen.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mc.danshen.R;
import com.mc.danshen.adapter.MyFragmentPagerAdapter;
import com.mc.danshen.fragment.FeedFollowFragment;
import com.mc.danshen.fragment.FeedSchoolFragment;
import com.mc.danshen.ui.sub.TopicListActivity;
import com.mc.danshen.utils.DensityUtil;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.CustomDialog;
import com.mc.danshen.widget.DialogListener;

import java.util.ArrayList;

/**
 * Feed tab: the follow feed and the city feed in a ViewPager, and the publish entry.
 */
public class FeedActivity extends BaseActivity {

    Context mContext;
    TextView btnFollow, btnSchool, btnPub;
    ViewPager mPager;
    FeedFollowFragment feedFollow;
    FeedSchoolFragment feedSchool;
    ArrayList<Fragment> fragmentsList;
    DialogListener pubListener;
    LinearLayout layoutSelect;
    View selectBg;

    /**
     * offset and position_one are the indicator's x in pixels for page 0 and page 1; currIndex
     * records the last selected page.
     */
    int offset = 0;
    int currIndex;
    int position_one;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        initView();
        initWidth();
    }

    private void initView() {
        mContext = this;
        // Runs first in initView, before any fragment is created.
        CacheHelper.init(mContext);

        btnFollow = (TextView) findViewById(R.id.btn_follow);
        btnSchool = (TextView) findViewById(R.id.btn_school);
        btnFollow.setOnClickListener(new MyOnClickListener(0));
        btnSchool.setOnClickListener(new MyOnClickListener(1));

        pubListener = new DialogListener() {
            @Override
            public void showDialog(Object obj) {
                String msg = (String) obj;
                // Any dialog result other than "dongtai" or "topic" does nothing.
                if (msg.equals("dongtai")) {
                    // tid 0 without a topic_name is a plain post.
                    startActivity(new Intent(mContext, DongtaiPubActivity.class).putExtra("tid", 0));
                } else if (msg.equals("topic")) {
                    startActivity(new Intent(mContext, TopicListActivity.class));
                }
            }
        };
        btnPub = (TextView) findViewById(R.id.btn_pub);
        btnPub.setOnTouchListener(Utils.TouchDark);
        btnPub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog.createPubSelectDialog(mContext, pubListener).show();
            }
        });

        mPager = (ViewPager) findViewById(R.id.viewPager);
        fragmentsList = new ArrayList<Fragment>();
        feedFollow = new FeedFollowFragment();
        feedSchool = new FeedSchoolFragment();
        fragmentsList.add(feedFollow);
        fragmentsList.add(feedSchool);

        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
        mPager.setCurrentItem(0);
        // With only two pages, a limit of 2 means neither fragment is ever destroyed while
        // swiping.
        mPager.setOffscreenPageLimit(2);
    }

    private void initWidth() {
        layoutSelect = (LinearLayout) findViewById(R.id.layoutSelect);
        selectBg = new View(this);
        selectBg.setBackgroundColor(0xffff5555);
        // The tab strip is taken as 140dp with the indicator half as wide. At density 2, realWidth
        // is 280px, so the indicator is 140px and position_one is 140.
        int realWidth = DensityUtil.dip2px(mContext, 140);
        LinearLayout.LayoutParams mPram = new LinearLayout.LayoutParams(realWidth / 2, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutSelect.addView(selectBg, mPram);
        offset = 0;
        // offset is 0, so page 1's position is just half the strip width.
        position_one = offset + ((int) (realWidth / 2.0));
    }

    public class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            mPager.setCurrentItem(index);
            // Tapping tab 1 while page 1 is already showing does not trigger onPageSelected, so
            // activityClick is called here as well.
            if (index == 1) {
                feedSchool.activityClick();
            }
        }
    }

    private void updateText(TextView tv) {
        // Both tabs are reset to page_title before the chosen one is coloured main, so only one
        // tab is ever highlighted.
        btnFollow.setTextColor(getResources().getColor(R.color.page_title));
        btnSchool.setTextColor(getResources().getColor(R.color.page_title));
        tv.setTextColor(getResources().getColor(R.color.main));
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int index) {
            Animation animation = null;
            switch (index) {
            case 0:
                updateText(btnFollow);
                // The indicator view never moves in layout. The animation only shifts its drawing,
                // and setFillAfter below keeps it at the end position; without it the bar would
                // jump back to x 0.
                animation = new TranslateAnimation(position_one, offset, 0, 0);
                break;
            case 1:
                updateText(btnSchool);
                animation = new TranslateAnimation(offset, position_one, 0, 0);
                feedSchool.activityClick();
                break;
            }
            currIndex = index;
            if (animation != null) {
                animation.setFillAfter(true);
                animation.setDuration(300);
                selectBg.startAnimation(animation);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to MainActivity's double-back exit, as on the other tabs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
