/*
 * Searches nearby activities by keyword, by an optional day chip (today, tomorrow or the day
 * after) and by a location. The location starts from the stored application location and can be
 * replaced by picking on MapLocationActivity. Each search replaces the shared result list with
 * HdEnroll items built from the returned Huodong objects. Tapping a row opens HdDetailActivity
 * with that item's hid. The chip grid and search() share selectTime, which is both the highlighted
 * index and the day offset.
 */
package com.mc.danshen.ui.sub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.HdSimpleAdapter;
import com.mc.danshen.domain.HdEnroll;
import com.mc.danshen.domain.Huodong;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.ExpandGridView;
import com.mc.danshen.widget.ExpandableHeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HdSearchActivity extends BaseActivity implements View.OnClickListener {

	Context mContext;

	RelativeLayout locWrap;

	TextView tvLocation;

	/**
	 * Both stay null when no location is stored and no map pick has happened, and are passed to
	 * the request as they are.
	 */
	String loc_latitude;
	String loc_longitude;

	ExpandableHeightListView listView;

	HdSimpleAdapter adapter;

	/**
	 * The same list object is held by HdSimpleAdapter, so it is changed in place and never
	 * reassigned.
	 */
	List<HdEnroll> mList = new ArrayList<HdEnroll>();

	EditText etSearch;

	TextView btnSearch;

	ExpandGridView timeGridView;

	HdTimeAdapter timeAdapter;

	String[] times = new String[3];
	/**
	 * -1 means no day chip is selected and no day filter is built.
	 */
	int selectTime = -1;

	String[] locInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hd_search);
		initView();
	}

	private void initView() {

		mContext = this;

		String loc_info = DSApplication.getInstance().getLocation();

		// stored location is "latitude|longitude"
		if (loc_info != null && !loc_info.equals("")) {
			// split takes a regex, so the pipe is escaped; "30.5|114.3" becomes ["30.5", "114.3"].
			// The stored value must contain the pipe for index 1 to exist.
			locInfo = loc_info.split("\\|");
			loc_latitude = locInfo[0];
			loc_longitude = locInfo[1];

		}

		times[0] = getString(R.string.hd_today);
		times[1] = getString(R.string.hd_tomorrow);
		times[2] = getString(R.string.hd_hou);

		timeGridView = (ExpandGridView) findViewById(R.id.time_gridview);
		timeAdapter = new HdTimeAdapter();

		timeGridView.setAdapter(timeAdapter);
		// Starting at -1 matches selectTime, so no chip is highlighted at first.
		timeAdapter.setPosition(-1);

		timeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// clicking the selected item again clears the selection
				if (selectTime == position) {
					selectTime = -1;
				} else {
					selectTime = position;
				}

				// The adapter's position is kept equal to selectTime so the highlight follows the
				// toggle above.
				timeAdapter.setPosition(selectTime);
				timeAdapter.notifyDataSetChanged();
			}
		});

		listView = (ExpandableHeightListView) findViewById(R.id.listview);
		listView.setExpanded(true);
		adapter = new HdSimpleAdapter(this, mList);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row positions index straight into mList because the adapter renders that same
				// list.
				startActivity(new Intent(HdSearchActivity.this,
						HdDetailActivity.class).putExtra("hid", mList
						.get(position).getHid()));

			}
		});

		etSearch = (EditText) findViewById(R.id.et_search);
		btnSearch = (TextView) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);

		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the Done action searches; returning false leaves the editor's default
				// handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					search();
				}

				return false;
			}
		});

		locWrap = (RelativeLayout) findViewById(R.id.loc_wrap);
		tvLocation = (TextView) findViewById(R.id.tv_location);
		locWrap.setOnTouchListener(Utils.TouchDark);
		locWrap.setOnClickListener(this);

	}

	private void search() {
		String day = null;
		// selectTime doubles as a day offset: selection 1 adds one day to now and formats it as
		// yyyy-MM-dd, giving tomorrow's date. Without a selection, day stays null.
		if (selectTime != -1) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, selectTime);
			day = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		}
		HttpRequest.huodongNearList(mContext, loc_latitude, loc_longitude, etSearch.getText().toString(), day,
				new AbstractHttpRequestCallBack<List<Huodong>>(mContext) {
					@Override
					public void onSuccess(List<Huodong> hdList) {
						// Cleared and refilled in place because the adapter keeps a reference to
						// this list.
						mList.clear();
						for (Huodong hd : hdList) {
							// Only hid, title and is_on are copied, so the list shows nothing else
							// from the Huodong.
							HdEnroll en = new HdEnroll();
							en.setHid(hd.getHid());
							en.setTitle(hd.getTitle());
							en.setIs_on(hd.getIs_on());
							mList.add(en);
						}
						adapter.notifyDataSetChanged();
						// An empty result also empties the visible list before the toast appears.
						if (mList.size() == 0) {
							Utils.showToast(mContext, "没有找到相关活动");
						}
					}
				});
	}

	/**
	 * Draws the three day chips straight from the outer times array; getItem and getItemId are not
	 * used for selection, which goes through setPosition.
	 */
	public class HdTimeAdapter extends BaseAdapter {

		private int position;

		@Override
		public int getCount() {
			return times.length;
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, final ViewGroup parent) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.item_hd_select, null);

			TextView cName = (TextView) view.findViewById(R.id.tv_name);
			ImageView iconTag = (ImageView) view.findViewById(R.id.icon_tag);

			cName.setText(times[pos]);

			// Highlights only the cell equal to position; -1 matches no cell, so all chips render
			// grey.
			if (pos == position) {
				cName.setTextColor(getResources().getColor(R.color.main));
				iconTag.setVisibility(View.VISIBLE);
			} else {
				cName.setTextColor(getResources().getColor(R.color.grey));
				iconTag.setVisibility(View.GONE);
			}

			return view;
		}

		public void setPosition(int p) {
			position = p;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loc_wrap:
			Intent intent = new Intent(mContext, MapLocationActivity.class);
			intent.putExtra("latitude", loc_latitude);
			intent.putExtra("longitude", loc_longitude);
			// Request code 1 is not checked on return, since onActivityResult acts on any
			// RESULT_OK.
			startActivityForResult(intent, 1);
			break;

		case R.id.btn_search:
			search();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String locStr = "";
		switch (resultCode) {
		case Activity.RESULT_OK:
			// Relies on a non-null result intent carrying "address", "latitude" and "longitude";
			// the doubles are turned into strings to match the stored-location form used by
			// search().
			Bundle bundle = data.getExtras();
			locStr = bundle.getString("address");
			tvLocation.setText(locStr);
			loc_latitude = String.valueOf(bundle.getDouble("latitude"));
			loc_longitude = String.valueOf(bundle.getDouble("longitude"));

			break;
		}
	}
}
