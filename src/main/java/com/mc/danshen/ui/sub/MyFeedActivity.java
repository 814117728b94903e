/*
 * Shows a paged, pull-to-refresh list of feed posts: the user's own when no p_uid extra is given,
 * or another user's when p_uid > 0. Paging uses a cursor. last_fid 0 asks for the first page;
 * otherwise it holds the fid of the last loaded post, and the server returns the posts that follow
 * it. isMore and isLoading gate the load-more trigger so that only one request runs and none runs
 * after an empty page. Delete requests come from the adapter through dListener, and the post is
 * removed locally once the server call succeeds.
 */
package com.mc.danshen.ui.sub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.R;
import com.mc.danshen.adapter.FeedAdapter;
import com.mc.danshen.domain.Feed;
import com.mc.danshen.domain.SimpleReturn;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.ui.FeedDetailActivity;
import com.mc.danshen.widget.DialogListener;

import java.util.ArrayList;
import java.util.List;

public class MyFeedActivity extends BaseActivity {

	Context mContext;
	PullToRefreshListView listView;
	FeedAdapter adapter;
	List<Feed> mList = new ArrayList<Feed>();
	ProgressDialog pd;
	View footer;
	DialogListener dListener;
	/**
	 * 0 means "first page": a refresh resets it to 0, and reaching the end of the list sets it to
	 * the last item's fid.
	 */
	int last_fid = 0;
	/**
	 * Cleared when a page comes back empty; set again only when a first-page load starts.
	 */
	boolean isMore = true;
	/**
	 * True from the start of a request until either callback runs; it stops scrolling from
	 * starting overlapping page loads.
	 */
	boolean isLoading = false;
	/**
	 * Defaults to 0 when the extra is absent, which selects the user's own feed.
	 */
	int p_uid = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_feed);
		initView();
		initData();
	}
	
	private void initView(){
		mContext = this;
		
		listView= (PullToRefreshListView) findViewById(R.id.listView);
		footer = getLayoutInflater().inflate(R.layout.footer_loading, null);
		
		p_uid = getIntent().getIntExtra("p_uid", 0);
		
		dListener = new DialogListener() {
			
			@Override
			public void showDialog(Object obj) {
				// The adapter passes the row's index into mList as a String; it is captured here
				// and used both for the fid and for the later local removal.
				final int position = Integer.valueOf((String)obj);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT);
				builder.setMessage("删除此动态？");
				builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						RequestParams params = new RequestParams();
						params.put("fid", String.valueOf(mList.get(position).getFid()));
						HttpRequest.simpleAction(mContext, params, "http://app.example/index.php?r=feed/delete", new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {
							
							@Override
							public void onSuccess(SimpleReturn tran) {
								// The index captured when the dialog opened is removed, so the
								// list must not have changed since then for the right row to go.
								mList.remove(position);
								adapter.notifyDataSetChanged();
							}
						});	
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				builder.show();
			}
		};
		// The last FeedAdapter argument is true only for the user's own feed (p_uid == 0).
		if (p_uid==0) {
			adapter = new FeedAdapter(mContext, mList, dListener,true);
		}
		else{
			adapter = new FeedAdapter(mContext, mList, dListener,false);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Item positions run one ahead of mList indexes, so position - 1 picks the tapped
				// post.
				startActivity(new Intent(mContext,FeedDetailActivity.class).putExtra("feed", mList.get(position - 1)));
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {	
				String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Resetting the cursor makes initData treat this as a first page: it shows the
				// dialog, and the reply replaces the list instead of being appended to it.
				last_fid = 0;
				initData();
			}
		});

		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Triggered each time the end becomes visible. Example: if the last loaded post
				// has fid 57, the next request sends last_fid=57. The empty check keeps
				// get(size()-1) from running before the first page has loaded.
				if(isMore && !isLoading && !mList.isEmpty()){
					last_fid = mList.get(mList.size()-1).getFid();
					initData();
				}
			}
		});
		pd = new ProgressDialog(mContext,AlertDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));
	}
	
	private void initData(){
		// First pages show the blocking progress dialog; later pages add the footer spinner, which
		// is not selectable, under the list instead.
		if(last_fid == 0){
			isMore = true;
			pd.show();
		}else{
			listView.getRefreshableView().addFooterView(footer, null, false);
		}
		isLoading = true;
		// A reply is a first page only if its request was: a refresh may reset the cursor meanwhile.
		final boolean first = last_fid == 0;
		RequestParams params = new RequestParams();
		params.put("last_fid", String.valueOf(last_fid));
		// p_uid is sent only for another user's feed; the user's own feed omits it.
		if (p_uid>0) {
			params.put("p_uid", String.valueOf(p_uid));
		}
		
		HttpRequest.getFeedList(mContext, params, "http://app.example/index.php?r=feed/oneList", new AbstractHttpRequestCallBack<List<Feed>>(mContext) {
			@Override
			public void onSuccess(List<Feed> hdTrans) {
				// An empty page ends paging until the next refresh.
				if(hdTrans.size() == 0 ){	
					isMore = false;
				}
				isLoading = false;
				// Only a first-page reply clears the list: a refresh replaces the old items, while
				// a later page with 10 posts is appended after the existing ones.
				if(first){
					mList.clear();
					pd.dismiss();
					listView.onRefreshComplete();
				}
				// Removed on every reply. On a first page it was never added, and ListView then
				// leaves the list unchanged.
				listView.getRefreshableView().removeFooterView(footer);
				mList.addAll(hdTrans);
				adapter.notifyDataSetChanged();
			}
			@Override
			public void onFailure(String error) {
				// A failed load leaves mList and isMore untouched, so scrolling to the end can
				// retry the same cursor.
				if(first){
					pd.dismiss();
					listView.onRefreshComplete();
				}
				listView.getRefreshableView().removeFooterView(footer);
				isLoading = false;
			}
		});
	}
}
