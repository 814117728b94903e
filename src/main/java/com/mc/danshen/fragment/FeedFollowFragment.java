/*
 * Shows a pull-to-refresh list of Feed items fetched page by page from the follow list endpoint,
 * and starts a load as soon as its view is built. initView connects the list to a FeedAdapter that
 * shares mList, so each reply is appended to that list and announced with notifyDataSetChanged.
 * last_ftime is the paging cursor: 0 asks for the first page, a pull-to-refresh resets it to 0,
 * and reaching the last row sets it to the last item's feed time. isLoading blocks overlapping
 * page loads, and isMore stops paging once a reply comes back empty.
 */
package com.mc.danshen.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.R;
import com.mc.danshen.adapter.FeedAdapter;
import com.mc.danshen.domain.Feed;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.FeedDetailActivity;
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.DialogListener;

import java.util.ArrayList;
import java.util.List;

public class FeedFollowFragment extends Fragment {
	
	Context mContext;
    View footer;
    PullToRefreshListView recListView;
    FeedAdapter adapter;
    List<Feed> mList = new ArrayList<Feed>();
    ProgressDialog pd;
    DialogListener listener;
    int last_ftime = 0;
    boolean isMore = true;
	boolean isLoading = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listview, null);
		initView(view);
		return view;
	}
	
	private void initView(View v) {
		mContext = getActivity();
		CacheHelper.init(mContext);
		footer = getActivity().getLayoutInflater().inflate(R.layout.footer_loading, null);
		recListView = (PullToRefreshListView) v.findViewById(R.id.listView);
		adapter = new FeedAdapter(mContext, mList, listener, false);
		recListView.setAdapter(adapter);
		recListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Click positions run one ahead of mList indexes, so position 1 opens
				// mList.get(0). Types 1 and 2 open HdDetailActivity with the item's hid; any other
				// type passes the whole Feed to FeedDetailActivity.
				if (mList.get(position-1).getType() == 1 || mList.get(position-1).getType() == 2) {
					Intent t = new Intent(mContext, HdDetailActivity.class);
					t.putExtra("hid", mList.get(position-1).getHid());
					startActivity(t);
				} else {
					Intent t = new Intent(mContext, FeedDetailActivity.class);
					t.putExtra("feed", mList.get(position-1));
					startActivity(t);
				}
			}
		});
		recListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mContext,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				last_ftime = 0;
				initData();
			}
		});
		recListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Requires a non-empty list because the cursor comes from its last
						// element; for example, if that item's feed_time is 1500, the next request
						// sends last_ftime=1500.
						if (isMore == true && isLoading == false && !mList.isEmpty()) {
							last_ftime = mList.get(mList.size() - 1)
									.getFeed_time();
							initData();
						}
					}
				});
		pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));
		initData();
  }
	
	private void initData() {
		// First-page loads show the blocking dialog and turn paging back on; later pages show the
		// footer row instead, added as not selectable so it cannot be clicked.
		if (last_ftime == 0) {
			pd.show();
			isMore = true;
		} else {
			recListView.getRefreshableView().addFooterView(footer, null, false);
		}
		isLoading = true;
		// A reply is a first page only if its request was: a refresh may reset the cursor meanwhile.
		final boolean first = last_ftime == 0;
		RequestParams params = new RequestParams();
		params.put("last_ftime", String.valueOf(last_ftime));
		HttpRequest.getFeedList(mContext, params, "http://api.example/index.php?r=feed/followList",
				new AbstractHttpRequestCallBack<List<Feed>>(mContext) {

					@Override
					public void onSuccess(List<Feed> hdTrans) {
						// An empty page stops paging until the next refresh resets isMore.
						if (hdTrans.size() == 0) {
							isMore = false;
						}
						isLoading = false;
						if (first) {
							// Clearing only on first-page replies makes a refresh replace the
							// list, while later pages append to it.
							mList.clear();
							pd.dismiss();
							recListView.onRefreshComplete();
							if (hdTrans.size() == 0) {
								Utils.showToast(mContext, R.string.no_feed_follow);
							}
						}
						// Removed on both paths; removing a footer that was never added, as on
						// first-page loads, has no effect.
						recListView.getRefreshableView().removeFooterView(footer);
						mList.addAll(hdTrans);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(String error) {
						if (first) {
							pd.dismiss();
							recListView.onRefreshComplete();
						}
						recListView.getRefreshableView().removeFooterView(footer);
						isLoading = false;
					}
				});
	}
}
