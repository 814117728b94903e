/*
 * Shows a pull-to-refresh list of Feed items for the tid set through setTid, fetched from the
 * topic hot-list endpoint. The first load runs while the view is built. After that, a pull-down
 * reloads from cursor 0, and reaching the last row requests the items after the last shown fid. A
 * tap opens HdDetailActivity for types 1 and 2, and FeedDetailActivity with the Feed otherwise; an
 * empty first page shows a toast. initData and its callbacks share mList, last_fid and the
 * isMore/isLoading flags with the list listeners.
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

public class TopicHotFragment extends Fragment {

	Context mContext;
	PullToRefreshListView recListView;
	FeedAdapter adapter;
	View footer;
	/**
	 * Sent as tid with every request. Because the first load starts in onCreateView, it must be
	 * set before the view is created.
	 */
	int tid;
	DialogListener listener;
	ProgressDialog pd;

	/**
	 * The adapter's backing list: replies modify it in place and then notify the adapter.
	 */
	List<Feed> mList = new ArrayList<Feed>();
	/**
	 * 0 requests the first page, and any other value is the fid of the last item in mList.
	 */
	int last_fid = 0;
	/**
	 * Turns false after an empty page and back to true when a first page is requested.
	 */
	boolean isMore = true;
	/**
	 * Prevents a second page request while one is pending.
	 */
	boolean isLoading = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_listview, null);
		initView(v);
		return v;
	}

	public void setTid(int t) {
		tid = t;
	}

	private void initView(View v) {
		mContext = getActivity();
		CacheHelper.init(mContext);
		footer = getActivity().getLayoutInflater().inflate(
				R.layout.footer_loading, null);
		recListView = (PullToRefreshListView) v.findViewById(R.id.listView);
		adapter = new FeedAdapter(mContext, mList, listener, false);
		recListView.setAdapter(adapter);
		recListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// types 1 and 2 are activities, the rest are plain feeds
				if (mList.get(position - 1).getType() == 1
						|| mList.get(position - 1).getType() == 2) {
					Intent t = new Intent(mContext, HdDetailActivity.class);
					// Activity items open by their hid. position - 1 maps a tap at position 2 to
					// mList.get(1).
					t.putExtra("hid", mList.get(position - 1).getHid());
					startActivity(t);
				} else {
					Intent t = new Intent(mContext, FeedDetailActivity.class);
					t.putExtra("feed", mList.get(position - 1));
					startActivity(t);
				}
			}
		});
		recListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mContext,
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A zero cursor turns the next load into a first page that replaces the list.
				last_fid = 0;
				initData();
			}
		});

		recListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Requires a non-empty list for get(size - 1). A last fid of 30 gives last_fid=30
				// on the next request.
				if (isMore && !isLoading && !mList.isEmpty()) {
					last_fid = mList.get(mList.size() - 1).getFid();
					initData();
				}
			}
		});

		pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));

		// Runs after pd, footer and recListView exist, since initData uses all three.
		initData();
	}

	private void initData() {

		if (last_fid == 0) {
			pd.show();
			isMore = true;
		} else {
			// Later pages show the non-selectable footer row instead of the dialog.
			recListView.getRefreshableView().addFooterView(footer, null, false);
		}
		isLoading = true;
		// A reply is a first page only if its request was: a refresh may reset the cursor meanwhile.
		final boolean first = last_fid == 0;
		RequestParams params = new RequestParams();
		params.put("last_fid", String.valueOf(last_fid));
		params.put("tid", String.valueOf(tid));
		HttpRequest.getFeedList(mContext, params,
				"http://api.app.example/index.php?r=topic/hotList",
				new AbstractHttpRequestCallBack<List<Feed>>(mContext) {
					@Override
					public void onSuccess(List<Feed> hdTrans) {
						if (hdTrans.size() == 0) {
							isMore = false;
						}
						isLoading = false;
						if (first) {
							mList.clear();
							pd.dismiss();
							recListView.onRefreshComplete();
							// An empty first page leaves the list blank after the clear, so the
							// toast is the only sign of it. Empty later pages only stop paging.
							if (hdTrans.size() == 0) {
								Utils.showToast(mContext,
										R.string.no_feed_follow);
							}
						}
						// Runs for every reply. On first pages the footer is normally absent, and
						// the list stays as it is.
						recListView.getRefreshableView().removeFooterView(
								footer);
						mList.addAll(hdTrans);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(String error) {
						// A failure keeps the items already shown and clears isLoading, so
						// reaching the last row again can retry the page.
						if (first) {
							pd.dismiss();
							recListView.onRefreshComplete();
						}
						recListView.getRefreshableView().removeFooterView(
								footer);
						isLoading = false;
					}
				});
	}
}
