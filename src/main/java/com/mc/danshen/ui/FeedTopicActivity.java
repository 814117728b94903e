/*
 * Shows the feed posts of one topic, given by the tid and topic_name extras, as a paged
 * pull-to-refresh list, with a ViewPager of three topic fragments laid over it for the other tabs.
 * initView wires up the title, tabs, pager and list listeners, then initData fetches the first
 * page. Every later fetch also goes through initData: pull-to-refresh resets the cursor to 0, and
 * reaching the last row sets it to the last feed's fid. The fields last_fid, isMore and isLoading
 * are shared between those listeners and the request callbacks, and they decide whether a reply
 * replaces mList or extends it.
 */
package com.mc.danshen.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.FeedAdapter;
import com.mc.danshen.adapter.MyFragmentPagerAdapter;
import com.mc.danshen.domain.Feed;
import com.mc.danshen.fragment.TopicCityFragment;
import com.mc.danshen.fragment.TopicHotFragment;
import com.mc.danshen.fragment.TopicSchoolFragment;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.sub.TopicInviteActivity;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.DialogListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * 话题动态等列表
 */
public class FeedTopicActivity extends BaseActivity {

    Context mContext;
    PullToRefreshListView dListView;
    ProgressDialog pd;

    DialogListener listener;
    FeedAdapter adapter;
    List<Feed> mList = new ArrayList<Feed>();

    LinearLayout pubWrap, tabWrap;

    String city_id;

    /**
     * Paging cursor sent as last_fid: 0 asks for the first page, otherwise it holds the fid of the
     * last feed already shown.
     */
    int last_fid = 0;
    /**
     * Cleared when a page comes back empty and set again on each first-page load; load-more does
     * nothing while it is false.
     */
    boolean isMore = true;
    /**
     * True from sending a request until either callback runs, so the last-row listener starts at
     * most one page load at a time.
     */
    boolean isLoading = false;
    boolean isInit = false;

    TextView tvPageTitle;

    View footer;

    int currIndex;
    ViewPager mPager;
    TopicCityFragment topicCity;

    int tid;
    String topicName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_topic);

        initView();
        initData();
    }

    /**
     * 初始化页面基本View
     *
     * */
    private void initView(){
        mContext = this;
        CacheHelper.init(mContext);

        tid = getIntent().getIntExtra("tid", 0);
        topicName = getIntent().getStringExtra("topic_name");
        tvPageTitle = (TextView) findViewById(R.id.tv_page_title);
        // Expects the topic_name extra to be set. A 12-character name shows as '#' plus its first
        // 10 characters plus '..#'; a name of 10 or fewer characters is shown whole between '#'
        // marks.
        if(topicName.length()>10){
            tvPageTitle.setText("#"+topicName.substring(0,10)+"..#");
        }else{
            tvPageTitle.setText("#"+topicName+"#");
        }

        pubWrap = (LinearLayout) findViewById(R.id.pub_wrap);
        tabWrap = (LinearLayout) findViewById(R.id.tab_wrap);
        // Tab 0, the topic's own list, starts selected; pager page n belongs to tab n + 1, which
        // is why the page listener adds one.
        selectTab(0);

        // The hot, same-city and same-school tabs: a pager over the topic's own list, shown by tab().
        TopicHotFragment topicHot = new TopicHotFragment();
        topicCity = new TopicCityFragment();
        TopicSchoolFragment topicSchool = new TopicSchoolFragment();
        topicHot.setTid(tid);
        topicCity.setTid(tid);
        topicSchool.setTid(tid);
        mPager = (ViewPager) findViewById(R.id.viewPager);
        // With three pages, a limit of 2 keeps every fragment alive while swiping, so none is
        // rebuilt.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), new ArrayList<Fragment>(Arrays.asList(topicHot, topicCity, topicSchool))));
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                selectTab(index + 1);
                // Page 1 is the same-city fragment, kept in a field so it can be told when it is
                // opened.
                if (index == 1) {
                    topicCity.activityClick();
                }
            }
        });

        footer = getLayoutInflater().inflate(R.layout.footer_loading, null);
        dListView = (PullToRefreshListView) findViewById(R.id.listView);
        adapter = new FeedAdapter(mContext,mList,listener,false);
        dListView.setAdapter(adapter);

        dListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions here run one ahead of mList, so position - 1 is the feed's index.
                // Types 1 and 2 open the linked activity by hid; every other type opens the feed
                // detail with the whole Feed.
                if(mList.get(position-1).getType()==1 || mList.get(position-1).getType()==2){
                    Intent t = new Intent(mContext,HdDetailActivity.class);
                    t.putExtra("hid", mList.get(position - 1).getHid());
                    startActivity(t);
                }else{
                    Intent t = new Intent(mContext, FeedDetailActivity.class);
                    t.putExtra("feed", mList.get(position - 1));
                    startActivity(t);
                }

            }
        });

        dListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resetting the cursor makes initData treat this as a first page: it shows the
                // dialog, re-reads the city and replaces the list.
                last_fid = 0;
                initData();
            }
        });

        dListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Skips while a request is in flight, after an empty page, or before anything is
                // loaded, when there is no last feed to read an fid from.
                if(isMore && !isLoading && !mList.isEmpty()){
                    last_fid = mList.get(mList.size()-1).getFid();
                    initData();
                }
            }
        });

        pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
        pd.setMessage(getString(R.string.waiting));
    }

    /**
     * http请求初始化页面数据
     *
     * */
    private void initData(){
        isInit = true;
        // Only first pages show the blocking dialog and re-read the city; next pages show the
        // loading footer at the end of the list instead.
        if(last_fid==0){
            isMore = true;
            pd.show();
            String locStr = DSApplication.getInstance().getLocation();
            if(locStr != null && !locStr.equals("")){
                String[] locArr = locStr.split("\\|");
                // The location string is split on '|' and its fourth field is sent as city_id;
                // without a location, the previous city_id is sent again.
                city_id = locArr[3];
            }
        }else{
            dListView.getRefreshableView().addFooterView(footer, null, false);
        }

        isLoading = true;
        // A reply is a first page only if its request was: a refresh may reset the cursor meanwhile.
        final boolean first = last_fid==0;
        RequestParams params = new RequestParams();
        params.put("city_id", city_id);
        params.put("last_fid", String.valueOf(last_fid));
        params.put("tid", String.valueOf(tid));

        HttpRequest.getFeedList(mContext, params, "http://api.app.example/index.php?r=feed/list", new AbstractHttpRequestCallBack<List<Feed>>(mContext) {
            @Override
            public void onSuccess(List<Feed> hdTrans) {
                // An empty page stops further load-more until the next first-page load.
                if(hdTrans.size()==0){
                    isMore = false;
                }

                isLoading = false;

                // A first page replaces the list and ends both the dialog and the pull indicator;
                // a next page only appends.
                if(first){
                    mList.clear();
                    pd.dismiss();
                    dListView.onRefreshComplete();
                }

                // The footer is removed in both callbacks, matching the add made for next pages.
                dListView.getRefreshableView().removeFooterView(footer);

                mList.addAll(hdTrans);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String error) {
                if(first){
                    pd.dismiss();
                    dListView.onRefreshComplete();
                }
                dListView.getRefreshableView().removeFooterView(footer);
                isLoading = false;
            }
        });
    }

    /**
     * 页面-全部/热门/同城/同校 tab: tag 0 shows the topic's own list, 1-3 the pager's pages
     *
     * */
    public void tab(View v){
        // Integer.parseInt throws if the clicked view's tag is not a numeric string.
        currIndex = Integer.parseInt((String) v.getTag());
        // INVISIBLE hides the pager so the list beneath it is seen; the page is switched without
        // animation.
        mPager.setVisibility(currIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        if(currIndex > 0){
            mPager.setCurrentItem(currIndex - 1, false);
        }
        selectTab(currIndex);
    }

    /** Marks the switch's tab that shows as selected and the others as not. */
    private void selectTab(int index){
        // Tab views are matched to indexes by their child order in tabWrap.
        for (int i = 0; i < tabWrap.getChildCount(); i++) {
            tabWrap.getChildAt(i).setSelected(i == index);
        }
    }

    /**
     * 页面-发布话题事件
     *
     * */
    public void publish(View v){
        // Passes both the topic id and the topic name to the publish screen.
        Intent t = new Intent(mContext,DongtaiPubActivity.class);
        t.putExtra("topic_name", topicName);
        t.putExtra("tid", tid);
        startActivity(t);
    }

    /**
     * 页面-话题邀请事件
     *
     * */
    public void invite(View v){
        Intent t = new Intent(mContext,TopicInviteActivity.class);
        t.putExtra("tid",tid);
        startActivity(t);
    }
}
