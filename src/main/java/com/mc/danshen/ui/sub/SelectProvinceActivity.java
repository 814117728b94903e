/*
 * Lists provinces from a string array resource, giving each a 1-based id from its array position,
 * and on a tap opens SelectCityActivity with that id for a result. The tapped id is kept in pr_id
 * while the city screen is open. When that screen answers RESULT_OK, its area, school and city
 * extras are copied into a new result together with pr_id, and this screen closes so its caller
 * gets the whole selection at once.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.danshen.R;
import com.mc.danshen.adapter.SelectItemAdapter;
import com.mc.danshen.domain.SelectItem;
import com.mc.danshen.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectProvinceActivity extends BaseActivity {
	TextView tvPageTitle;
    Context mContext;
    PullToRefreshListView listView;
    SelectItemAdapter adapter;
    List<SelectItem> mList = new ArrayList<SelectItem>();
    /**
     * Request code for the city screen, matched again in onActivityResult to tell its reply apart.
     */
    private static final int SELECT_FINISH = 1001;
    /**
     * Set on each tap and read only when the city screen replies, so it must hold the province
     * that started that screen.
     */
    int pr_id;//省的ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item);
        initView();
    }

    private void initView() {
        mContext = this;
        tvPageTitle = (TextView) findViewById(R.id.tv_page_title);
        tvPageTitle.setText(getResources().getString(R.string.select_province));
        listView = (PullToRefreshListView) findViewById(R.id.listView);

        String[] prov = getResources().getStringArray(R.array.array_province);
        for(int i=0;i<prov.length;i++){
        	SelectItem item = new SelectItem();
        	// Ids follow array order starting at 1, so the third entry of the array gets id 3.
        	item.setId(i + 1);
        	item.setName(prov[i]);
        	mList.add(item);
        }
        
        adapter = new SelectItemAdapter(mContext, mList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Intent intent = new Intent(mContext,SelectCityActivity.class);
            	// The tap position is treated as one ahead of the mList index, so position 1 reads
            	// the first province.
            	pr_id = mList.get(position - 1).getId();
            	intent.putExtra("id", mList.get(position - 1).getId());
                 startActivityForResult(intent,SELECT_FINISH);
            }
        });
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as the user backing out of the city screen, leaves this
		// screen open with no result set.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SELECT_FINISH:
				 Intent mIntent = new Intent();
                 // Missing int extras come back as 0 and missing string extras as null, and both
                 // are passed on as they are.
                 mIntent.putExtra("area_id",data.getIntExtra("area_id", 0));
                 mIntent.putExtra("area_name", data.getStringExtra("area_name"));
                 mIntent.putExtra("school_id", data.getIntExtra("school_id", 0));
                 mIntent.putExtra("school_name", data.getStringExtra("school_name"));
                 mIntent.putExtra("city_id",data.getIntExtra("city_id", 0));
                 mIntent.putExtra("city_name", data.getStringExtra("city_name"));
                
                 mIntent.putExtra("pr_id", pr_id);
                 setResult(RESULT_OK, mIntent);
                 finish();
				break;
			default:
				break;
			}
		}
	}
}
