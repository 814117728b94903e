/*
 * Shows the settings screen with a clear-cache button, the blacklist and a logout button. onCreate
 * builds the views once. onResume refetches the blacklist on every return and replaces the
 * adapter's list in place. Logout only clears the cached data and reports RESULT_OK; it leaves the
 * token and user in DSApplication untouched.
 */
package com.mc.danshen.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mc.danshen.R;
import com.mc.danshen.adapter.BlackUserAdapter;
import com.mc.danshen.domain.BlackUser;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.ExpandableHeightListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings: clear the cache, the blacklist, and log out (RESULT_OK back to MyActivity, which does
 * the logout itself).
 */
public class SettingActivity extends BaseActivity {

    Context mContext;
    TextView btnClear, btnLogout, tvBlackEmpty;
    ExpandableHeightListView listView;
    BlackUserAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
    }

    private void initView() {
        mContext = this;
        // Both click handlers call CacheHelper.getInstance(), so it is initialised here before
        // either button can be pressed.
        CacheHelper.init(mContext);

        listView = (ExpandableHeightListView) findViewById(R.id.listview);
        listView.setExpanded(true);
        adapter = new BlackUserAdapter(mContext);
        // Starts with an empty list so the adapter has data to draw before the first request
        // returns.
        adapter.setList(new ArrayList<BlackUser>());
        listView.setAdapter(adapter);
        tvBlackEmpty = (TextView) findViewById(R.id.tv_black_empty);

        btnClear = (TextView) findViewById(R.id.btn_clear);
        btnClear.setOnTouchListener(Utils.TouchDark);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the app's own cache and then both image loader caches, memory before
                // disk; the signed-in session is left as it is.
                CacheHelper.getInstance().clear();
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
                Utils.showToast(mContext, "缓存已清除");
            }
        });

        btnLogout = (TextView) findViewById(R.id.btn_logout);
        btnLogout.setOnTouchListener(Utils.TouchDark);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cached lists are the signed-in user's
                CacheHelper.getInstance().clear();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than once, so the list reflects changes made while this
        // screen was covered.
        loadBlackList();
    }

    private void loadBlackList() {
        HttpRequest.getBlackList(mContext, new AbstractHttpRequestCallBack<List<BlackUser>>(mContext) {
            @Override
            public void onSuccess(List<BlackUser> list) {
                // The whole list is replaced; an empty response hides the rows and shows
                // tv_black_empty instead.
                adapter.setList(list);
                adapter.notifyDataSetChanged();
                tvBlackEmpty.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
