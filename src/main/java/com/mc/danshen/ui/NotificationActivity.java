/*
 * Lists the user's notifications page by page and opens the item each one points to. initData
 * requests a page keyed by last_nid: zero means a first page, shown with a progress dialog, while
 * any other value appends a page below a loading footer. Pull-to-refresh resets the cursor and
 * reaching the end sets it from the last item. isMore and isLoading block requests after an empty
 * page or while one is running. Each successful load also clears the stored unread count.
 */
package com.mc.danshen.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.NotificationAdapter;
import com.mc.danshen.domain.Notification;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends BaseActivity {
	/**
	 * Values of a notification's redirect field that choose the screen opened on tap; any other
	 * value makes the tap do nothing.
	 */
	private static final int REDIRECT_PROFILE = 1;
	private static final int REDIRECT_FEED = 2;
	private static final int REDIRECT_HUODONG = 3;
	private static final int REDIRECT_TOPIC = 4;
	NotificationAdapter adapter;
	View footer;
	Context mContext;
	PullToRefreshListView listView;
	ProgressDialog pd;
	/**
	 * Shared with the adapter, so it is changed in place and followed by notifyDataSetChanged.
	 */
	List<Notification> mList = new ArrayList<Notification>();
	UserInfo loginInfo;

	/**
	 * Paging cursor: 0 asks for the first page, otherwise it holds the nid of the last item
	 * already shown.
	 */
	int last_nid = 0;
	boolean isMore = true;
	boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification);
		initView();
		initData();
	}

	private void initView() {
		mContext = this;
		footer = getLayoutInflater().inflate(R.layout.footer_loading,
				null);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		adapter = new NotificationAdapter(mContext, mList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions are offset by one for the pull-to-refresh header
				if (mList.get(position - 1).getRedirect() == REDIRECT_PROFILE) {
					startActivity(new Intent(mContext, ProfileActivity.class)
							.putExtra("p_uid", mList.get(position - 1).getF_uid()));
				} else if (mList.get(position - 1).getRedirect() == REDIRECT_HUODONG) {
					startActivity(new Intent(mContext, HdDetailActivity.class)
							.putExtra("hid", mList.get(position - 1).getHid()));
				} else if (mList.get(position - 1).getRedirect() == REDIRECT_FEED) {
					startActivity(new Intent(mContext,
							FeedDetailActivity.class).putExtra("fid", mList
							.get(position - 1).getFid()));
				} else if (mList.get(position - 1).getRedirect() == REDIRECT_TOPIC) {
					startActivity(new Intent(mContext, FeedTopicActivity.class)
							.putExtra("tid", mList.get(position - 1).getTid())
							.putExtra("topic_name",
									mList.get(position - 1).getTopic_name()));
				}
			}

		});

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Resetting the cursor makes initData treat this as a first page; the old items
				// stay visible until the reply clears them.
				last_nid = 0;
				initData();
			}
		});

		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// More is loaded only when the last page was not empty, no request is running and
				// there is an item to take a cursor from.
				if ((isMore) && (!isLoading) && !mList.isEmpty()) {
					last_nid = mList.get(mList.size() - 1).getNid();
					initData();
				}
			}
		});

		pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));
	}

	private void initData() {
		if (last_nid == 0) {
			isMore = true;
			pd.show();
		} else {
			// The footer is added with no data and as not selectable; both reply paths remove it
			// again.
			listView.getRefreshableView().addFooterView(footer, null, false);
		}

		isLoading = true;

		// A reply is a first page only if its request was: a refresh may reset the cursor meanwhile.
		final boolean first = last_nid == 0;
		HttpRequest.getNotiList(mContext, last_nid,
				new AbstractHttpRequestCallBack<List<Notification>>(mContext) {
					@Override
					public void onSuccess(List<Notification> hdTrans) {
						// An empty page stops paging until a refresh sets isMore back to true.
						if (hdTrans.size() == 0) {
							isMore = false;
						}

						isLoading = false;

						if (first) {
							mList.clear();
							pd.dismiss();
							listView.onRefreshComplete();
						}

						// Also runs for first pages, where no footer was added; ListView then
						// simply returns false.
						listView.getRefreshableView().removeFooterView(footer);
						mList.addAll(hdTrans);
						adapter.notifyDataSetChanged();

						loginInfo = DSApplication.getInstance().getUserInfo();
						// Any successful load counts as reading the notifications, so the stored
						// unread count drops to zero.
						if (loginInfo.getNoti_num() > 0) {
							loginInfo.setNoti_num(0);
							DSApplication.getInstance().setUserInfo(loginInfo);
						}

					}

					@Override
					public void onFailure(String error) {
						// The list keeps its old items; only the dialog, refresh animation, footer
						// and loading flag are reset.
						if (first) {
							pd.dismiss();
							listView.onRefreshComplete();
						}

						listView.getRefreshableView().removeFooterView(footer);
						isLoading = false;
					}
				});
	}
}
