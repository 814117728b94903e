/*
 * Searches topics by keyword as the user types and lets them pick one, then hands the choice to
 * DongtaiPubActivity. Text changes in etKeyword drive doSearch, which posts the keyword, fills
 * mList from the JSON "list" field and refreshes the adapter, which reads that same list. The
 * noResult and lastLength fields carry over between text changes, so once a keyword finds nothing,
 * typing more characters sends no new query until the text is shortened. Choosing a result or
 * tapping the keyword row starts the publish screen and closes this one.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.loopj.android.http.RequestParams;
import com.mc.danshen.R;
import com.mc.danshen.domain.Topic;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.ui.DongtaiPubActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicSearchActivity extends BaseActivity {

	EditText etKeyword;
	ExpandableHeightListView listView;
	/**
	 * Shared with the adapter by reference through setList, so clearing and refilling it here is
	 * what the list view shows after notifyDataSetChanged.
	 */
	List<Topic> mList = new ArrayList<Topic>();
	TopicSearchAdapter adapter;

	Context mContext;
	TextView tvKeyword, txtNoResult;
	LinearLayout topicWrap, resultWrap;
	/**
	 * Set by the last search reply; while it is true, the text watcher skips searching when the
	 * keyword grows.
	 */
	boolean noResult = false;
	/**
	 * Keyword length seen at the previous text change, compared in afterTextChanged to tell a
	 * deletion from an insertion.
	 */
	int lastLength = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_search);
		initView();
	}

	private void initView() {
		mContext = this;
		tvKeyword = (TextView) findViewById(R.id.tv_keyword);
		txtNoResult = (TextView) findViewById(R.id.txt_no_result);
		etKeyword = (EditText) findViewById(R.id.et_keyword);
		topicWrap = (LinearLayout) findViewById(R.id.topic_wrap);
		resultWrap = (LinearLayout) findViewById(R.id.result_wrap);

		etKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etKeyword.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search key searches whatever the keyword length or noResult,
				// unlike the text watcher.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
					return true;
				}
				return false;
			}
		});

		etKeyword.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable txt) {
				// A deletion may widen the results again, so it clears noResult before the search
				// check and the shorter keyword is searched.
				if (txt.toString().length() < lastLength) {
					noResult = false;
				}
				// Fewer than two characters hides both panels and sends no request. For example,
				// typing "ab" searches, and if the reply is empty noResult becomes true, so "abc"
				// does not search; deleting back to "ab" (2 < 3) clears noResult and searches "ab"
				// again.
				if (txt.toString().length() < 2) {
					topicWrap.setVisibility(View.GONE);
					resultWrap.setVisibility(View.GONE);
				} else {
					topicWrap.setVisibility(View.VISIBLE);
					resultWrap.setVisibility(View.VISIBLE);
					tvKeyword.setText("#" + txt.toString() + "#");
					if (!noResult)
						doSearch();
				}
				// Recorded after the checks so the next change is compared against this one.
				lastLength = txt.toString().length();
			}
		});

		listView = (ExpandableHeightListView) findViewById(R.id.listView);
		listView.setExpanded(true);
		adapter = new TopicSearchAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(mContext, DongtaiPubActivity.class);
				// Position indexes mList directly, because this list view has no header row to
				// offset.
				it.putExtra("tid", mList.get(position).getTid());
				it.putExtra("topic_name", mList.get(position).getTitle());
				startActivity(it);
				finish();
			}
		});

		topicWrap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, DongtaiPubActivity.class);
				// A tid of 0 with the typed text passes the keyword itself as the topic, instead
				// of a listed topic's id.
				it.putExtra("tid", 0);
				it.putExtra("topic_name", etKeyword.getText().toString());
				startActivity(it);
				finish();
			}
		});
	}

	private void doSearch() {
		String keyword = etKeyword.getText().toString();
		// An empty keyword only shows a toast; the text watcher never gets here with one, so this
		// check matters only for the keyboard search path.
		if (keyword.equals("")) {
			Utils.showToast(mContext, R.string.not_empty);
		} else {
			RequestParams params = new RequestParams();
			params.put("keyword", keyword);

			HttpRequest.objAction(mContext, params, "http://app.example/index.php?r=topic/search", new AbstractHttpRequestCallBack<JSONObject>(mContext) {
				@Override
				public void onSuccess(JSONObject obj) {
					try {
						List<Topic> ptrans = Utils.readJson2EntityList(obj.getString("list"), new Topic());
						// A null parse result leaves the previous results in place, while an empty
						// list clears them and sets noResult.
						if (ptrans != null) {
							mList.clear();
							mList.addAll(ptrans);
						}
						resultWrap.setVisibility(View.VISIBLE);
						adapter.setList(mList);
						adapter.notifyDataSetChanged();
						// noResult is set from the list as it stands after this reply, and that
						// value decides the text watcher's next search.
						if (mList.size() == 0) {
							txtNoResult.setVisibility(View.VISIBLE);
							noResult = true;
						} else {
							txtNoResult.setVisibility(View.GONE);
							noResult = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public class TopicSearchAdapter extends BaseAdapter {

		List<Topic> mData = new ArrayList<Topic>();

		/**
		 * Stores the reference, not a copy, so later changes to the caller's list show up at the
		 * next notifyDataSetChanged.
		 */
		public void setList(List<Topic> list) {
			mData = list;
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				// 获取自定义布局文件item_topic_detail.xml的布局
				rowView = LayoutInflater.from(mContext).inflate(R.layout.item_topic_detail, null);
				// 优化listview
				ViewHolder holder = new ViewHolder();
				holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
				holder.tvFeedNum = (TextView) rowView.findViewById(R.id.tv_feed_num);
				rowView.setTag(holder);
			}
			// Recycled rows carry the ViewHolder set when they were inflated, so the tag is read
			// back on both paths before binding.
			final ViewHolder holder = (ViewHolder) rowView.getTag();

			holder.tvTitle.setText("#" + mData.get(position).getTitle() + "#");
			holder.tvFeedNum.setText(mData.get(position).getFeed_num() + " 条内容");

			return rowView;
		}
	}

	static class ViewHolder {
		TextView tvTitle, tvFeedNum;
	}
}
