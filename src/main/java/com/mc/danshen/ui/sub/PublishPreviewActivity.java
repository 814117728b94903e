/*
 * Shows a draft activity (huodong), chosen by the "hid" extra, in its final layout, and lets the
 * owner edit or publish it. onCreate binds the views, then initData fetches the detail from the
 * server and fills every view in the success callback. The edit and publish buttons stay as laid
 * out until the fetch says the status is 0. Only then are they shown; any other status hides them.
 * Publishing posts status 1 for the same hid and, on success, swaps this screen for the detail
 * screen. Both server calls treat return_code 1000 as success and otherwise toast the server's
 * return_info.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.HdPicAdapter;
import com.mc.danshen.domain.HdPic;
import com.mc.danshen.domain.Huodong;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.ui.PublishActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.ExpandableHeightListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动预览: shows a draft as it will look and publishes it (status 1).
 */
public class PublishPreviewActivity extends BaseActivity {

    Context mContext;
    /**
     * Read once in initView from the "hid" extra, defaulting to 0. It is used for the banner URL,
     * the edit intent and the publish request.
     */
    int hid;
    /**
     * Null until the detail request succeeds; nothing reads it before then.
     */
    Huodong huodong;

    ImageLoader imageLoader = ImageLoader.getInstance();
    ImageView ivBanner;
    TextView tvTitle, tvTime, tvTimeEnroll, tvAddress, tvPrice, tvLimit, tvDes, btnEdit;
    Button btnPublish;
    ExpandableHeightListView picListView;
    HdPicAdapter picAdapter;
    /**
     * The adapter holds this same list object, so it is refilled in place rather than replaced.
     */
    List<HdPic> picList = new ArrayList<HdPic>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hd_preview);
        initView();
        initData();
    }

    private void initView() {
        mContext = this;
        hid = getIntent().getIntExtra("hid", 0);
        ivBanner = (ImageView) findViewById(R.id.iv_banner);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvTimeEnroll = (TextView) findViewById(R.id.tv_time_enroll);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvLimit = (TextView) findViewById(R.id.tv_limit);
        tvDes = (TextView) findViewById(R.id.tv_des);
        picListView = (ExpandableHeightListView) findViewById(R.id.pic_listview);
        // Must be expanded so the picture list measures every row inside the scrolling preview,
        // instead of showing a clipped scroll area.
        picListView.setExpanded(true);
        picAdapter = new HdPicAdapter(mContext, picList);
        picListView.setAdapter(picAdapter);

        btnEdit = (TextView) findViewById(R.id.btn_edit);
        btnEdit.setOnTouchListener(Utils.TouchDark);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview finishes when editing starts, so going back from the editor does not
                // return to a stale preview.
                startActivity(new Intent(mContext, PublishActivity.class).putExtra("hid", hid));
                finish();
            }
        });
        btnPublish = (Button) findViewById(R.id.btn_publish);
        btnPublish.setOnTouchListener(Utils.TouchDark);
        btnPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPublish();
            }
        });
    }

    private void initData() {
        // The two null arguments are passed through to getHuodongDetail as the caller supplied
        // them. The callback runs on the context given to AbstractHttpRequestCallBack.
        HttpRequest.getHuodongDetail(mContext, hid, null, null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    if (obj.getInt("return_code") == 1000) {
                        huodong = Utils.readJson2Entity(obj.getString("huodong"), new Huodong());
                        // The banner URL is built from hid alone and not from the fetched data, so
                        // the image can load even if the detail fields are odd.
                        imageLoader.displayImage(Utils.getHuodongUrl(hid), ivBanner, DSApplication.options);
                        tvTitle.setText(huodong.getTitle());
                        // Times come as Unix seconds and are formatted by transTimeNormal as
                        // yyyy-MM-dd HH:mm.
                        tvTime.setText("时间：" + Utils.transTimeNormal(huodong.getTime_start()) + " ~ "
                                + Utils.transTimeNormal(huodong.getTime_end()));
                        tvTimeEnroll.setText("报名截止：" + Utils.transTimeNormal(huodong.getTime_enroll()));
                        tvAddress.setText("地点：" + huodong.getInfo_address());
                        tvPrice.setText("费用：男生" + huodong.getPrice_boy() + "元  女生" + huodong.getPrice_girl() + "元");
                        tvLimit.setText("名额：男生" + huodong.getEnroll_boy_limit() + "人  女生"
                                + huodong.getEnroll_girl_limit() + "人");
                        tvDes.setText(huodong.getInfo_des());
                        // The list is cleared and refilled in place, then the adapter is notified;
                        // a repeated fetch therefore does not duplicate pictures.
                        // readJson2EntityList returns an empty list, not null, for an empty
                        // pic_list.
                        picList.clear();
                        picList.addAll(Utils.readJson2EntityList(obj.getString("pic_list"), new HdPic()));
                        picAdapter.notifyDataSetChanged();
                        // Status 0 is the only state in which publish and edit are offered; after
                        // publishing, a re-fetch would hide both.
                        btnPublish.setVisibility(huodong.getStatus() == 0 ? View.VISIBLE : View.GONE);
                        btnEdit.setVisibility(huodong.getStatus() == 0 ? View.VISIBLE : View.GONE);
                    } else {
                        Utils.showToast(mContext, obj.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void doPublish() {
        RequestParams params = new RequestParams();
        // Both values go as strings; status "1" is the published state, matching the status 0
        // check in initData.
        params.put("hid", String.valueOf(hid));
        params.put("status", "1");
        HttpRequest.objAction(mContext, params, "http://server.example/index.php?r=huodong/createBasic",
                new AbstractHttpRequestCallBack<JSONObject>(mContext) {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        try {
                            if (obj.getInt("return_code") == 1000) {
                                Utils.showToast(mContext, "发布成功");
                                // Opens the detail screen for the same hid and closes the preview,
                                // so back does not return to a draft that is now published.
                                startActivity(new Intent(mContext, HdDetailActivity.class).putExtra("hid", hid));
                                finish();
                            } else {
                                Utils.showToast(mContext, obj.getString("return_info"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
