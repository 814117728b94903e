/*
 * Lets the user invite followed contacts to a topic whose id arrives in the "tid" extra. The
 * contact list is refilled from a cached follow list on every resume, reloaded from the server
 * when pulled, and filtered by nickname as the user types. mOriginData keeps the full list, and
 * mData is the subset the adapter shows. A comma-separated string of invited uids is fetched from
 * the server, extended after each successful invite, and handed to the adapter. The adapter
 * reports a tap through the DialogListener as a position string, which starts the invite request.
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

import org.json.JSONException;
import org.json.JSONObject;

public class TopicInviteActivity extends BaseActivity {
	Context mContext;
	ExpandableHeightListView listView;
	InviteAdapter adapter;
	DialogListener listener;
	PullToRefreshScrollView scrollWrap;
	UserInfo loginInfo;
	EditText etSearch;
	/**
	 * Comma-separated uids already invited, such as "7,9". It starts empty until the server or an
	 * invite fills it.
	 */
	String invite_uids = "";
	/**
	 * Rows shown by InviteAdapter. The code only clears and refills this list in place, never
	 * replaces it, so the adapter and this activity see the same rows.
	 */
	List<ContactUser> mData = new ArrayList<ContactUser>();
	/**
	 * Full unfiltered contact list, used as the source for every search.
	 */
	List<ContactUser> mOriginData = new ArrayList<ContactUser>();
	/**
	 * Scratch list that collects search matches before they are copied into mData.
	 */
	List<ContactUser> mSearchData = new ArrayList<ContactUser>();

	int tid = 0;//话题id
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_invite);
		initView();
		// Must run after initView, because its callback uses the adapter and tid that initView
		// sets up.
		initInviteUid();
	}
	
	//获取邀请的人员列表
	private void initInviteUid() {
		RequestParams params = new RequestParams();
		params.put("tid", String.valueOf(tid));
		HttpRequest.objAction(mContext, params, "http://api.example/index.php?r=invite/topicList", new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					// Only return code 1000 counts as success. Any other code shows the server's
					// return_info and leaves invite_uids as it was.
					if(obj.getInt("return_code")==1000){
						// Replaces the local string with the server's list instead of merging the
						// two.
						invite_uids = obj.getString("invite_uids");
						
						adapter.setUids(invite_uids);
						adapter.notifyDataSetChanged();
					}else{
						Utils.showToast(mContext, obj.getString("return_info"));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void initView() {
	     mContext = this;
	     // A missing extra leaves tid at 0, which is still sent to both endpoints.
	     tid = getIntent().getIntExtra("tid", 0);
	     
		listener = new DialogListener(){

			@Override
			public void showDialog(Object value) {
				// The value is expected to be a String holding an index into mData. For example,
				// "2" invites the third contact currently shown.
				int p =Integer.valueOf((String) value); 
				
				doInvite(p);
				
			}
			
		};
		listView = (ExpandableHeightListView)findViewById(R.id.listview);
		listView.setExpanded(true);
	    adapter = new InviteAdapter(this, mData, listener);
	    // The uid string is still empty at this point, and initInviteUid supplies the real one
	    // once the server answers.
	    adapter.setUids(invite_uids);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
			}
		});
	    
	    scrollWrap = (PullToRefreshScrollView)findViewById(R.id.scroll_wrap);
	    scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadData();
			}
		});
		
		etSearch = (EditText)findViewById(R.id.et_search);
		etSearch.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				searchUser(s);
			}
			
		});
	    
	}

	@Override
	protected void onResume() {
		super.onResume();
		loginInfo = DSApplication.getInstance().getUserInfo();
		
		// Each resume shows the full cached follow list, which also covers the first display right
		// after onCreate.
		List<ContactUser> trans = CacheHelper.getInstance().getContactFollow();
		mData.clear();
		mOriginData.clear();
		mOriginData.addAll(trans);
		mData.addAll(trans);
		
		adapter.notifyDataSetChanged();
	}
	
	private void loadData() {
		// No parameters are sent. The server's answer replaces both lists the same way onResume
		// does.
		HttpRequest.getFollowList(this, "http://api.example/index.php?r=userRelation/followList", new AbstractHttpRequestCallBack<List<ContactUser>>(this){

			@Override
			public void onSuccess(List<ContactUser> data) {
				mData.clear();
				mOriginData.clear();
				mOriginData.addAll(data);
				mData.addAll(data);
				
				//缓存列表
				CacheHelper.getInstance().setContactFollow(data);
				adapter.notifyDataSetChanged();
				scrollWrap.onRefreshComplete();
			}
			
			@Override
			public void onFailure(String errorMsg) {
				super.onFailure(errorMsg);
				// The spinner is stopped on failure as well, so the pull header does not stay
				// stuck loading.
				scrollWrap.onRefreshComplete();
			}
		});
	}
	
	private void searchUser(CharSequence word) {
		mSearchData.clear();
		// When the word is not equal to "", each contact is kept if its nickname contains the
		// typed text as a case-sensitive substring. For example, "an" keeps "Dan" but not "DAN".
		if(word.equals("")){
			mSearchData.addAll(mOriginData);
		}else{
			for(int i=0;i<mOriginData.size();i++){
				if(mOriginData.get(i).getF_nickname().contains(word)){
					mSearchData.add(mOriginData.get(i));
				}
			}
		}
		// Matches are copied into mData, so the adapter shows only the filtered rows while
		// mOriginData stays whole.
		mData.clear();
		mData.addAll(mSearchData);
		adapter.notifyDataSetChanged();
	}
	
	//发送邀请
	private void doInvite(final int p){
		RequestParams params = new RequestParams();
		params.put("tid", String.valueOf(tid));
		// The uid is taken from mData by position at the tap; the list may be filtered again before the reply.
		final int f_uid = mData.get(p).getF_uid();
		params.put("f_uid", String.valueOf(f_uid));
		HttpRequest.simpleAction(mContext, params, "http://api.example/index.php?r=invite/topicCreate", new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {
			@Override
			public void onSuccess(SimpleReturn obj) {
				if(obj.getReturn_code()==1000){
					// Builds the list without a leading comma: "" plus uid 7 gives "7", and then
					// uid 9 gives "7,9".
					if(invite_uids.equals("")){
						invite_uids = "" + f_uid;
					}else{
						invite_uids = invite_uids+","+f_uid;
					}
					
					adapter.setUids(invite_uids);
					adapter.notifyDataSetChanged();
				}
				// The server's message is shown whether the code was 1000 or not.
				Utils.showToast(mContext, obj.getReturn_info());
			}
		});
	}
}
