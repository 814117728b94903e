/*
 * Shows the signed-in user's follows (relation 1) or fans (relation 2), with a search box that
 * filters them by nickname. onResume takes the list from CacheHelper when its size matches the
 * count stored in the user info, and otherwise fetches it; loadData writes a fetched list back to
 * the cache. Three lists work together: mOriginData holds the full list, searchUser filters it
 * into mSearchData, and mData is what the adapter shows and what item clicks read.
 */
package com.mc.danshen.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.ContactUserAdapter;
import com.mc.danshen.domain.ContactUser;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

public class FollowListActivity extends BaseActivity {

    Context mContext;

    PullToRefreshScrollView scrollWrap;

    ExpandableHeightListView listView;
    EditText etSearch;

    ContactUserAdapter adapter;
    List<ContactUser> mData = new ArrayList<ContactUser>();
    List<ContactUser> mOriginData = new ArrayList<ContactUser>();
    List<ContactUser> mSearchData = new ArrayList<ContactUser>();
    UserInfo loginInfo;
    TextView pageTitle;
    /**
     * Set from the relation extra, default 1: 1 means follows and 2 means fans. It picks the
     * title, the cache slot and the endpoint.
     */
    int relation = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_follow);

        initView();

    }
    private void initView(){
        mContext = this;
        CacheHelper.init(mContext);

        pageTitle = (TextView) findViewById(R.id.page_title);
        relation = getIntent().getIntExtra("relation", 1);
        if(relation==1) pageTitle.setText(getResources().getString(R.string.user_follow));
        else pageTitle.setText(getResources().getString(R.string.user_fan));

        listView = (ExpandableHeightListView) findViewById(R.id.listview);
        listView.setExpanded(true);
        adapter = new ContactUserAdapter(this,mData);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads mData, the filtered list the user sees, so a click after a search opens
                // the matching user.
                startActivity(new Intent(mContext, ProfileActivity.class).putExtra("p_uid", mData.get(position).getF_uid()));
            }
        });

        scrollWrap = (PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
        scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadData();
            }
        });

        etSearch = (EditText) findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on each change, so the list follows the text as it is typed.
                searchUser(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        loginInfo = DSApplication.getInstance().getUserInfo();
        List<ContactUser> trans = new ArrayList<ContactUser>();
        // For any other relation value the list stays empty, and the check below forces a fetch.
        if(relation==1) trans = CacheHelper.getInstance().getContactFollow();
        else if(relation==2) trans = CacheHelper.getInstance().getContactFan();
        boolean isOnload = true;
        if(relation==1){
            // The cache is used only when its size equals the count stored for the user: with 5
            // follows, a cached list of 5 is shown as is, while a cached list of 4 triggers a
            // reload.
            if(trans.size()==loginInfo.getFollow_num()){
                mData.clear();
                mOriginData.clear();
                mOriginData.addAll(trans);
                mData.addAll(trans);
                adapter.notifyDataSetChanged();
                isOnload = false;
            }
        }else if(relation==2){
            if(trans.size()==loginInfo.getFan_num()){
                mData.clear();
                mOriginData.clear();
                mOriginData.addAll(trans);
                mData.addAll(trans);
                adapter.notifyDataSetChanged();
                isOnload = false;
            }
        }

        // Runs on every resume, so a count changed elsewhere leads to a fresh fetch.
        if(isOnload) loadData();
    }

    /**
     * 后退事件
     *
     * */
    @Override
    public void back(View v){
        finish();
    }

    private void loadData(){
        String url = "";
        if(relation==1){
            url = "http://api.app.example/index.php?r=userRelation/followList";
        }else if(relation==2){
            url = "http://api.app.example/index.php?r=userRelation/fanList";
        }
        HttpRequest.getFollowList(this,url, new AbstractHttpRequestCallBack<List<ContactUser>>(this) {
            @Override
            public void onSuccess(List<ContactUser> data) {
                // Both the full list and the shown list are replaced, which also drops any search
                // filter until the text changes again.
                mData.clear();
                mOriginData.clear();
                mOriginData.addAll(data);
                mData.addAll(data);
                // Stores the result so a later resume can skip the request.
                if(relation==1) CacheHelper.getInstance().setContactFollow(data);
                else if(relation==2) CacheHelper.getInstance().setContactFan(data);
                adapter.notifyDataSetChanged();
                // Ends the pull indicator in both callbacks.
                scrollWrap.onRefreshComplete();
            }

            @Override
            public void onFailure(String errorMsg) {
                super.onFailure(errorMsg);
                scrollWrap.onRefreshComplete();
            }
        });
    }

    /**
     * Always filters mOriginData, never the current mData, so deleting characters widens the
     * result again.
     */
    private void searchUser(CharSequence word){
        mSearchData.clear();
        if(word.equals("")){
            mSearchData.addAll(mOriginData);
        }else{
            for(int i = 0;i<mOriginData.size();i++){
                // A case-sensitive substring test on the nickname; matches keep their order from
                // mOriginData.
                if(mOriginData.get(i).getF_nickname().contains(word)){
                    mSearchData.add(mOriginData.get(i));
                }
            }
        }
        mData.clear();
        mData.addAll(mSearchData);
        adapter.notifyDataSetChanged();
    }
}
