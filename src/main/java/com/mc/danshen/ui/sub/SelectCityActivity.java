/*
 * Shows cities under the parent id in the "id" extra, loaded with a "type" of "city" and refreshed
 * by pulling. Tapping a city opens SelectSchoolActivity for that city and remembers the city's id
 * and name. When a school comes back, this screen merges the school's id, name, area id and area
 * name with the remembered city into one result for its own caller, then closes. Any other outcome
 * of the school screen leaves this list open.
 */
package com.mc.danshen.ui.sub;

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
import com.mc.danshen.adapter.SelectItemAdapter;
import com.mc.danshen.domain.SelectItem;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择
 * 
 */
public class SelectCityActivity extends BaseActivity{
	private static final int SELECT_FINISH = 1001;
	Context mContext;
	PullToRefreshListView listView;
	ProgressDialog pd;
	TextView tvPageTitle;
	
	List<SelectItem> mList = new ArrayList<SelectItem>();
	SelectItemAdapter adapter;
	
	int id = 0;
	/**
	 * Set on each tap and read later in onActivityResult, because the school result carries no
	 * city fields.
	 */
	int city_id;
	
	String city_name = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_item);
		initView();
		initData();
	}
	
	private void initView(){
		mContext = this;
		
		id = getIntent().getIntExtra("id", 0);
		tvPageTitle = (TextView) findViewById(R.id.tv_page_title);
		tvPageTitle.setText(getResources().getString(R.string.select_city));
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		
		adapter = new SelectItemAdapter(mContext, mList);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent mIntent = new Intent(mContext, SelectSchoolActivity.class);
				// Offset by one for the pull-to-refresh header row; the city id becomes the school
				// screen's parent "id".
				mIntent.putExtra("id", mList.get(position-1).getId());
				startActivityForResult(mIntent,SELECT_FINISH);
				// Storing these after the launch still works, as the result only arrives once this
				// handler has returned.
				city_id = mList.get(position-1).getId();
				city_name = mList.get(position-1).getName();
				
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				initData();
			}
		});
	}
	private void initData(){
		RequestParams params = new RequestParams();
		params.put("type", "city");
		params.put("id", String.valueOf(id));
		
		// Each load clears and refills mList, so the adapter shows only the latest response.
		HttpRequest.schoolList(mContext, params, new AbstractHttpRequestCallBack<List<SelectItem>>(mContext) {
			@Override
			public void onSuccess(List<SelectItem> t) {
				mList.clear();
				listView.onRefreshComplete();
				
				mList.addAll(t);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(String msg) {
				listView.onRefreshComplete();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
			// School and area fields are copied from the school screen's data and city fields from
			// this screen, so the caller gets the whole chain in one intent. A missing int extra
			// becomes 0.
			case SELECT_FINISH:
				Intent mIntent = new Intent(mContext, SelectProvinceActivity.class);
				mIntent.putExtra("school_id", data.getIntExtra("school_id", 0));
				mIntent.putExtra("school_name", data.getStringExtra("school_name"));
				mIntent.putExtra("area_id", data.getIntExtra("area_id", 0));
				mIntent.putExtra("area_name", data.getStringExtra("area_name"));
				mIntent.putExtra("city_id", city_id);
				mIntent.putExtra("city_name", city_name);
				setResult(RESULT_OK, mIntent);
				
				// Closing here returns the merged result straight to this screen's caller after a
				// single school pick.
				finish();
				break;

			default:
				break;
			}
		}
	}
}
