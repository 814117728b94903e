/*
 * Fetches topics from the server and shows them in a pull-to-refresh list, and pulling the list
 * re-runs the same request. Tapping a topic opens DongtaiPubActivity with that topic's tid and
 * title. A tap at the position equal to the list size opens TopicSearchActivity instead. In either
 * case this screen finishes, so going back does not return here.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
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
import com.mc.danshen.adapter.TopicListAdapter;
import com.mc.danshen.domain.Topic;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.ui.DongtaiPubActivity;
import com.mc.danshen.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicListActivity extends BaseActivity {
    Context mContext;
    PullToRefreshListView listView;
    TopicListAdapter adapter;
    List<Topic> mList = new ArrayList<Topic>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list);
        initView();
        initData();
    }

    private void initView() {
        mContext = this;
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        adapter = new TopicListAdapter(mContext, mList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to mList.size() opens the search screen. Any other position
                // reads the topic at position - 1.
                if (position == mList.size()) {
                    startActivity(new Intent(mContext, TopicSearchActivity.class));
                    finish();
                } else {
                  	Intent intent = new Intent(mContext,DongtaiPubActivity.class);
	            	// The publish screen receives the topic as two extras: "tid" and "topic_name".
	            	intent.putExtra("tid", mList.get(position - 1).getTid());
	            	intent.putExtra("topic_name", mList.get(position - 1).getTitle());
	            	startActivity(intent);
                    finish();
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
               initData();
            }
        });
    }

    /**
     * Sent with empty parameters. Called once from onCreate and again on each pull.
     */
    private void initData() {
        RequestParams params = new RequestParams();

        HttpRequest.objAction(mContext, params, "http://api.example/index.php?r=topic/list", new AbstractHttpRequestCallBack<JSONObject>(mContext) {
            @Override
            public void onSuccess(JSONObject obj) {
				try {
				    // The reply's "list" field is read as a string and parsed into Topic objects.
				    // If the field is missing, a JSONException skips the update and the old rows
				    // stay.
				    List<Topic> ptrans = Utils.readJson2EntityList(obj.getString("list"), new Topic());
					// A null parse result keeps the previous rows. The adapter is still notified
					// either way.
					if (ptrans != null) {
						mList.clear();
						mList.addAll(ptrans);
					}	
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Placed after the try block so the spinner stops even when parsing fails.
				listView.onRefreshComplete();
            }
            @Override
            public void onFailure(String error) {
            	// On a failed request only the spinner stops, and the list keeps its current
            	// topics.
            	listView.onRefreshComplete();
            }
        });
    }
}
