/*
 * Home screen for activities: lists them in a pull-to-refresh scroll view that refreshes when
 * pulled down and loads the next page when pulled up. Both paths set the last_hid cursor and call
 * initData, which first checks the cached area setting. If the area is not open, it only shows the
 * partner area and the list and makes no request; otherwise it shows or hides the advert and
 * fetches a page. The success callback uses last_hid and the page size to decide whether to
 * replace or extend mList and whether to show the empty view.
 */
package com.mc.danshen.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.HdIndexAdapter;
import com.mc.danshen.domain.AreaSetting;
import com.mc.danshen.domain.Huodong;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.sub.HdSearchActivity;
import com.mc.danshen.ui.sub.MyHdPubActivity;
import com.mc.danshen.ui.sub.WebViewActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.ExpandableHeightListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 活动首页
 */
public class HuodongActivity extends BaseActivity {

    Context mContext;
    ProgressDialog pd;

    RelativeLayout headerWrap;
    LinearLayout partnerWrap;
    LinearLayout noWrap;

    HdIndexAdapter adapter;
    List<Huodong> mList = new ArrayList<Huodong>();
    ExpandableHeightListView listView;
    PullToRefreshScrollView scrollWrap;

    /**
     * Paging cursor: 0 for the first page, otherwise the hid of the last activity shown.
     */
    int last_hid = 0;
    /**
     * Starts false, so pulling up before the first page has loaded only shows the no-more toast;
     * each first-page load sets it to true.
     */
    boolean isMore = false;
    boolean isLoading = false;
    UserInfo loginInfo;

    Button btnPartner;

    ImageLoader imageLoader = ImageLoader.getInstance();
    ImageView imgAdvert;

    String loc_latitude;
    String loc_longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huodong);

        initView();
        initData();
    }

    private void initView(){
        mContext = this;
        CacheHelper.init(mContext);
        loginInfo = DSApplication.getInstance().getUserInfo();

        headerWrap = (RelativeLayout) findViewById(R.id.header_wrap);
        partnerWrap = (LinearLayout) findViewById(R.id.partner_wrap);

        listView = (ExpandableHeightListView) findViewById(R.id.listView);
        listView.setExpanded(true);
        adapter = new HdIndexAdapter(mContext,mList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent t = new Intent(mContext, HdDetailActivity.class);
                // Position indexes mList directly here.
                t.putExtra("hid", mList.get(position).getHid());
                startActivity(t);
            }
        });

        scrollWrap = (PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
        // BOTH lets pulling down refresh and pulling up load the next page. onRefresh tells them
        // apart with the current mode.
        scrollWrap.setMode(PullToRefreshBase.Mode.BOTH);
        scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Pulling from the start resets the cursor. Pulling from the end loads more only
                // when more may exist and the list is not empty; otherwise the pull indicator is
                // closed at once and a toast says there is no more.
                if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    last_hid = 0;
                    initData();
                } else if(isMore && !isLoading && !mList.isEmpty()){
                    last_hid = mList.get(mList.size()-1).getHid();
                    initData();
                }else{
                    scrollWrap.onRefreshComplete();
                    Utils.showToast(mContext,R.string.no_more);
                }
            }
        });

        btnPartner = (Button) findViewById(R.id.btn_partner);
        btnPartner.setOnTouchListener(Utils.TouchDark);
        btnPartner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent t = new Intent(mContext,WebViewActivity.class);
                t.putExtra("title", "招募校园合伙人");
                t.putExtra("url", "http://www.app.example/wap_cityteam.php");
                startActivity(t);
            }
        });

        imgAdvert = (ImageView) findViewById(R.id.iv_advert);
        imgAdvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The advert opens PageActivity with type 1.
                startActivity(new Intent(mContext,PageActivity.class).putExtra("type", 1));
            }
        });
        noWrap = (LinearLayout) findViewById(R.id.no_wrap);

        pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
        pd.setMessage(getString(R.string.waiting));
    }

    private void initData(){
        AreaSetting setting = CacheHelper.getInstance().getAreaSetting();
        // With no cached setting, or is_open 0, no request is made, so the refresh is ended here
        // because no callback will end it.
        if(setting==null || setting.getIs_open()==0){
            partnerWrap.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            scrollWrap.onRefreshComplete();
        }else{
            // The setting is non-null on this branch; is_advert 1 shows the banner, whose address
            // is built from the user's area id and the setting's banner image.
            if(setting!=null && setting.getIs_advert()==1){
                imgAdvert.setVisibility(View.VISIBLE);
                imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
                String imgUrl = Utils.getAdvertUrl(loginInfo.getArea_id(), setting.getBanner_img());
                imageLoader.displayImage(imgUrl,imgAdvert, DSApplication.options);
            }else{
                imgAdvert.setVisibility(View.GONE);
            }
            // Only first pages show the dialog and turn load-more back on.
            if(last_hid==0){
                pd.show();
                isMore = true;
            }
            RequestParams params = new RequestParams();
            params.put("last_hid",String.valueOf(last_hid));
            String locStr = DSApplication.getInstance().getLocation();
            // When a location is known, it is split on '|' and fields 0 and 1 are sent as latitude
            // and longitude; without it, both are left out of the request.
            if(locStr != null && !locStr.equals("")){
                String[] locArr = locStr.split("\\|");
                loc_latitude = locArr[0];
                loc_longitude = locArr[1];
                params.put("loc_latitude",loc_latitude);
                params.put("loc_longitude",loc_longitude);
            }

            HttpRequest.huodongList(mContext,params,"http://api.app.example/index.php?r=huodong/index", new AbstractHttpRequestCallBack<List<Huodong>>(mContext) {
                @Override
                public void onSuccess(List<Huodong> hdTrans) {
                    pd.dismiss();
                    scrollWrap.onRefreshComplete();
                    // A successful load resets the user's new-activity count and stores the
                    // updated user info.
                    loginInfo.setNew_hd_num(0);
                    DSApplication.getInstance().setUserInfo(loginInfo);
                    // Cases by example: a first page with 0 items shows the empty view and stops
                    // paging; any non-empty page shows the list; a later page with 0 items stops
                    // paging and shows the no-more toast, keeping the current list.
                    if(hdTrans.size()==0 && last_hid == 0){
                        noWrap.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        isMore = false;
                    }
                    if(hdTrans.size()>0){
                        noWrap.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    // Clearing happens only after the reply, so the old list stays on screen while
                    // a refresh is pending.
                    if(last_hid == 0)
                        mList.clear();
                    if(hdTrans.size()==0 && last_hid>0){
                        isMore = false;
                        Utils.showToast(mContext,R.string.no_more);
                    }
                    mList.addAll(hdTrans);
                    adapter.notifyDataSetChanged();
                    isLoading = false;
                }

                @Override
                public void onFailure(String error) {
                    pd.dismiss();
                    isLoading = false;
                    // Ending the refresh here as well keeps a failed pull from leaving the
                    // indicator spinning.
                    scrollWrap.onRefreshComplete();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns without calling super, so the back key does not close this screen through
        // Activity's default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        return super.onKeyDown(keyCode, event);
    }

    public void goSearch(View v) {
        startActivity(new Intent(mContext, HdSearchActivity.class));
    }

    public void goMyPub(View v) {
        startActivity(new Intent(mContext, MyHdPubActivity.class));
    }
}
