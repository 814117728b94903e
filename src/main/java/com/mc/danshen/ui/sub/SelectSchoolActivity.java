/*
 * Fetches a school list from the server for the id passed in the "id" extra, shows it in a
 * pull-to-refresh list, and returns the chosen school to the caller. A school whose area count is
 * 1 is returned at once, with its own id also used as the area id and an empty area name. Any
 * other school opens SelectAreaActivity for a result. The school is remembered until that screen
 * answers, and is then merged with the area extras it sends back. Pulling the list down re-runs
 * the same request.
 */
package com.mc.danshen.ui.sub;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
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

public class SelectSchoolActivity extends BaseActivity {
	TextView tvPageTitle;
    Context mContext;
    PullToRefreshListView listView;
    SelectItemAdapter adapter;
    List<SelectItem> mList = new ArrayList<SelectItem>();
    ProgressDialog pd ;
    /**
     * Parent id read from the launching intent (0 if absent) and sent as the request's id
     * parameter on every load.
     */
    int id = 0;
    private static final int SELECT_FINISH = 1001;
    /**
     * These two fields carry the tapped school across the SelectAreaActivity round trip, since the
     * reply intent from that screen holds only area data.
     */
    String school_name;//学校名称
    int school_id = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item);
        initView();
        initData();
    }

    private void initView() {
        mContext = this;
        tvPageTitle = (TextView) findViewById(R.id.tv_page_title);
        tvPageTitle.setText(getResources().getString(R.string.select_school));
        id = getIntent().getIntExtra("id", 0);
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        adapter = new SelectItemAdapter(mContext, mList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	 // The area count decides the path: exactly 1 finishes here, while 0 or 2 and
            	 // above go on to area selection.
            	 int num = mList.get(position - 1).getArea_num();
            	 if(num == 1){
                	 // setResult hands this intent back to the caller as data, so only its extras
                	 // matter, not the class it names.
                	 Intent mIntent = new Intent(mContext , SelectCityActivity.class);
                	 mIntent.putExtra("school_id", mList.get(position - 1).getId());
                	 mIntent.putExtra("school_name", mList.get(position - 1).getName());
                	 // With a single area, the school id is reused as the area id: a school with
                	 // id 42 returns area_id 42 and area_name "".
                	 mIntent.putExtra("area_id", mList.get(position - 1).getId());
                     mIntent.putExtra("area_name", "");
                	 setResult(RESULT_OK, mIntent);
                     finish();
                 }else{
			         school_name = mList.get(position - 1).getName();
			         school_id = mList.get(position - 1).getId();
                	 Intent intent = new Intent(mContext,SelectAreaActivity.class);
                	 intent.putExtra("id", mList.get(position - 1).getId());
                     startActivityForResult(intent,SELECT_FINISH);
                 }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the pull header with the current date and time before reloading.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
               initData();
            }
        });
    }

	/**
	 * Runs once from onCreate and again on each pull. The type is always "school" and the id is
	 * the value read in initView.
	 */
	private void initData() {
        RequestParams params = new RequestParams();
        params.put("type", "school");
        params.put("id", String.valueOf(id));
        HttpRequest.schoolList(mContext, params, new AbstractHttpRequestCallBack<List<SelectItem>>(mContext) {
            @Override
            public void onSuccess(List<SelectItem> data) {
            	// Clearing before adding makes a refresh replace the rows instead of appending a
            	// second copy.
            	mList.clear();
            	listView.onRefreshComplete();
                mList.addAll(data);
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onFailure(String error) {
            	  // On failure only the spinner stops, and the rows already shown stay in place.
            	  listView.onRefreshComplete();
            }
        });
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SELECT_FINISH:
                 // As above, only the extras of this intent reach the caller.
                 Intent mIntent = new Intent(mContext , SelectProvinceActivity.class);
                 mIntent.putExtra("school_id", school_id);
                 mIntent.putExtra("school_name", school_name);

                 // Area extras are taken from the area screen's reply, while the school comes from
                 // the fields saved at tap time. A missing area_id becomes 0.
                 mIntent.putExtra("area_id", data.getIntExtra("area_id", 0));
                 Log.e("xy", "area+id2=" + data.getIntExtra("area_id", 0));
                 mIntent.putExtra("area_name", data.getStringExtra("area_name"));
                 setResult(RESULT_OK, mIntent);
                 finish();
				break;
			default:
				break;
			}
		}
	}

}
