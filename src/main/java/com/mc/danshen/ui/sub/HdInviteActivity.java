/*
 * Lists the user's followed contacts so they can be invited to the activity given by "hid", with a
 * search box that filters by nickname. Three lists work together: mOriginData keeps the full set,
 * mSearchData is scratch space for filtering, and mData is what the adapter shows. onResume uses
 * the cached follow list when its size matches the user's follow count and otherwise fetches it;
 * pull-to-refresh always fetches. An invite tap from the adapter arrives through the
 * DialogListener and posts the contact id; on success the id is appended to a comma-joined string
 * shared with the adapter and the cache.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.InviteAdapter;
import com.mc.danshen.domain.ContactUser;
import com.mc.danshen.domain.SimpleReturn;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.DialogListener;
import com.mc.danshen.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

public class HdInviteActivity extends BaseActivity{

	PullToRefreshScrollView scrollWrap;
	ExpandableHeightListView listView;
	InviteAdapter adapter;
	Context mContext;
	List<ContactUser> mData = new ArrayList<ContactUser>();
	List<ContactUser> mOriginData = new ArrayList<ContactUser>();
	List<ContactUser> mSearchData = new ArrayList<ContactUser>();
	DialogListener listener;
	EditText etSearch;
	UserInfo loginInfo;
	int hid = 0;
	/**
	 * Comma-separated ids of contacts already invited, loaded from CacheHelper and extended after
	 * each successful invite.
	 */
	String invite_uids = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hd_invite);
		initView();
	}
	
	private void initView(){
		mContext = this;
		CacheHelper.init(mContext);
		invite_uids = CacheHelper.getInstance().getInviteUids();
		hid = getIntent().getIntExtra("hid", 0);
		listener = new DialogListener() {
			
			@Override
			public void showDialog(Object o) {
				// The adapter reports the tapped row index as a String; it indexes mData, the
				// filtered list.
				int position = Integer.valueOf((String) o);
				doInvite(position);
			}
		};
		
		listView = (ExpandableHeightListView) findViewById(R.id.listview);
		listView.setExpanded(true);
		adapter = new InviteAdapter(HdInviteActivity.this, mData, listener);
		// The adapter receives the cached ids up front, and doInvite updates them after each
		// success.
		adapter.setUids(invite_uids);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
			
		});
		
		
		scrollWrap = (PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
		scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadData();
			}
		});
		etSearch = (EditText)findViewById(R.id.et_search);
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchUser(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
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
		List<ContactUser> trans = CacheHelper.getInstance().getContactFollow();
		boolean isOnload = true;
		// The cache counts as current only when its size equals follow_num: 8 cached against 8
		// follows skips the request, while 7 against 8 reloads.
		if(trans.size() == loginInfo.getFollow_num()){
			mData.clear();
			mOriginData.clear();
			mOriginData.addAll(trans);
			mData.addAll(trans);
			adapter.notifyDataSetChanged();
			isOnload = false;
		} 
		if(isOnload){
			loadData();
		}
	}
	
	private void loadData(){
		HttpRequest.getFollowList(this, "http://api.example/index.php?r=userRelation/followList", new AbstractHttpRequestCallBack<List<ContactUser>>(this) {
			@Override
			public void onSuccess(List<ContactUser> data) {
				mData.clear();
				mOriginData.clear();
				mOriginData.addAll(data);
				mData.addAll(data);
				// Saved so the next onResume can skip the request while the count still matches.
				CacheHelper.getInstance().setContactFollow(data);
				adapter.notifyDataSetChanged();
				scrollWrap.onRefreshComplete();
			}
			@Override
			public void onFailure(String errorMsg) {
				super.onFailure(errorMsg);
				// Refresh completes on failure too, so the pull indicator stops either way.
				scrollWrap.onRefreshComplete();
			}
		});
	}
	
	private void searchUser(CharSequence word){
		mSearchData.clear();
		if(word.equals("")){
			mSearchData.addAll(mOriginData);
		}else{
			// Filtering always starts from mOriginData, so both narrowing and widening the search
			// work without refetching.
			for(int i = 0; i < mOriginData.size(); i++){
				if(mOriginData.get(i).getF_nickname().contains(word)){
					mSearchData.add(mOriginData.get(i));
				}
			}
		}
		mData.clear();
		// mData is refilled in place because the adapter holds that instance.
		mData.addAll(mSearchData);
		adapter.notifyDataSetChanged();
	}
	
	
	private void doInvite(final int position){
		RequestParams params = new RequestParams();
		params.put("hid", String.valueOf(hid));
		// Taken at the tap: the list may be filtered again before the reply.
		final int f_uid = mData.get(position).getF_uid();
		params.put("f_uid", String.valueOf(f_uid));
		HttpRequest.simpleAction(mContext, params, "http://api.example/index.php?r=invite/create", new AbstractHttpRequestCallBack<SimpleReturn>(
				mContext) {
			@Override
			public void onSuccess(SimpleReturn obj) {
				if(obj.getReturn_code() == 1000){
					if(invite_uids.equals("")){
						// Joining example: starting empty, id 12 gives "12", and adding 7 then
						// gives "12,7". The same id invited twice would appear twice.
						invite_uids = "" + f_uid;
					}else{
						invite_uids = invite_uids + "," + f_uid;
					}
					adapter.setUids(invite_uids);
					CacheHelper.getInstance().setInviteUids(invite_uids);
					adapter.notifyDataSetChanged();
				}
				// return_info is shown for every reply, whether the invite succeeded or not.
				Utils.showToast(mContext, obj.getReturn_info());
			}
		});
	}

}
