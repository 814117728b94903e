/*
 * Lists the activities the current user has published, with pull-to-refresh, paging by a last_hid
 * cursor, and per-row delete and pause actions that the adapter triggers through two
 * DialogListener callbacks. Every onResume reloads from the first page, so returning from the
 * publish, preview or detail screens shows fresh data. Tapping a row opens the preview screen for
 * entries with status 0 and the detail screen otherwise. Delete removes the row and pause changes
 * its status locally, and both happen only after the server replies with return_code 1000.
 */
package com.mc.danshen.ui.sub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.R;
import com.mc.danshen.adapter.HdMyPubAdapter;
import com.mc.danshen.domain.Huodong;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.ui.PublishActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.DialogListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyHdPubActivity extends BaseActivity {

	Context mContext;
	PullToRefreshListView listView;
	HdMyPubAdapter adapter;
	TextView btnPub;
	List<Huodong> mList = new ArrayList<Huodong>();
	ProgressDialog pd;
	View footer;
	/**
	 * Both listeners receive the row's index into mList as a String.
	 */
	DialogListener delListener;
	DialogListener pauseListener;
	/**
	 * 0 requests the first page; otherwise it is the hid of the last loaded entry.
	 */
	int last_hid = 0;
	boolean isMore = true;
	boolean isLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hd_my_pub);
		// No load here: onResume always follows onCreate and performs the first load.
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting the cursor on each resume makes the reply replace the whole list instead of
		// adding to it.
		last_hid = 0;
		initData();
	}
	
	private void initView(){
		mContext = this;
		listView= (PullToRefreshListView) findViewById(R.id.listView);
		footer = getLayoutInflater().inflate(R.layout.footer_loading, null);
		
		btnPub = (TextView) findViewById(R.id.btn_pub);
		
		delListener = new DialogListener() {
			@Override
			public void showDialog(Object obj) {
				int position = Integer.valueOf((String)obj);
				doDelete(position);
			}
		};
		
		pauseListener = new DialogListener() {
			@Override
			public void showDialog(Object obj) {
				int position = Integer.valueOf((String)obj);
				doPause(position);
			}
		};
		
		adapter = new HdMyPubAdapter(mContext, mList, delListener,pauseListener);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Positions run one ahead of mList indexes, hence position - 1. Only status 0 goes
				// to the preview screen.
				if (mList.get(position-1).getStatus()==0) {
					startActivity(new Intent(mContext,PublishPreviewActivity.class).putExtra("hid", mList.get(position-1).getHid()));
				} else {
					startActivity(new Intent(mContext,HdDetailActivity.class).putExtra("hid", mList.get(position-1).getHid()));
				}
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {	
				String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				last_hid = 0;
				initData();
			}
		});

		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Example: if the last entry has hid 42, the next request sends last_hid=42. The
				// empty check keeps get(size()-1) from running before the first page has arrived.
				if(isMore && !isLoading && !mList.isEmpty()){
					last_hid = mList.get(mList.size()-1).getHid();
					initData();
				}
			}
		});
		
		btnPub.setOnTouchListener(Utils.TouchDark);
		
		btnPub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext,PublishActivity.class));
			}
		});
		
		pd = new ProgressDialog(mContext,AlertDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));
	}
	
	private void initData(){
		// First pages use the blocking progress dialog; later pages show the footer spinner.
		if(last_hid == 0){
			isMore = true;
			pd.show();
		}else{
			listView.getRefreshableView().addFooterView(footer, null, false);
		}
		isLoading = true;
		// A reply is a first page only if its request was: a refresh may reset the cursor meanwhile.
		final boolean first = last_hid == 0;
		RequestParams params = new RequestParams();
		params.put("last_hid", String.valueOf(last_hid));
		
		HttpRequest.huodongList(mContext, params, "http://app.example/index.php?r=huodong/myPub", new AbstractHttpRequestCallBack<List<Huodong>>(mContext) {
			@Override
			public void onSuccess(List<Huodong> hdTrans) {
				if(hdTrans.size() == 0 ){	
					isMore = false;
				}
				isLoading = false;
				// Only a first-page reply clears mList, so pages fetched by scrolling are appended
				// after the existing entries.
				if(first){
					mList.clear();
					pd.dismiss();
					listView.onRefreshComplete();
				}
				// Removed on every reply, including first pages where it was never added; ListView
				// then leaves the list unchanged.
				listView.getRefreshableView().removeFooterView(footer);
				mList.addAll(hdTrans);
				adapter.notifyDataSetChanged();
			}
			@Override
			public void onFailure(String error) {
				// On failure the list and isMore stay as they were, so the same cursor can be
				// retried by scrolling.
				if(first){
					pd.dismiss();
					listView.onRefreshComplete();
				}
				listView.getRefreshableView().removeFooterView(footer);
				isLoading = false;
			}
		});
	}
	
	/**
	 * position is the mList index passed by the adapter. The row is removed only when return_code
	 * is 1000; otherwise the server's return_info is shown.
	 */
	private void doDelete(final int position){
		RequestParams params = new RequestParams();
		params.put("hid", String.valueOf(mList.get(position).getHid()));
		HttpRequest.objAction(mContext, params, "http://app.example/index.php?r=huodong/delete", new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject tran) {
				try {
					if (tran.getInt("return_code")==1000) {
						mList.remove(position);
						adapter.notifyDataSetChanged();
					}
					else{
						Utils.showToast(mContext, tran.getString("return_info"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});	
	}
	
	/**
	 * Unlike doDelete, this keeps the row and changes only its status locally, so the adapter
	 * redraws it without reloading the list.
	 */
	private void doPause(final int position){
		RequestParams params = new RequestParams();
		params.put("hid", String.valueOf(mList.get(position).getHid()));
		HttpRequest.objAction(mContext, params, "http://app.example/index.php?r=huodong/pause", new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject tran) {
				try {
					if (tran.getInt("return_code")==1000) {
						// The status is set locally to match the server's change, without waiting
						// for the next reload.
						mList.get(position).setStatus(2);
						adapter.notifyDataSetChanged();
						Utils.showToast(mContext, "活动已经取消");
					}
					else{
						Utils.showToast(mContext, tran.getString("return_info"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});	
	}
}
