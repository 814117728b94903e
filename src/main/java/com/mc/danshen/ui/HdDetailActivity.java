/*
 * Shows one activity (hid from the intent) and reloads it in every onResume, so returning from any
 * sub-screen refreshes it. initData fetches the detail and stores huodong and the enroll, collect
 * and owner flags. showDetail fills the views, resets the member grid and picture list, and
 * restarts the comments from the first page. onClick does nothing until huodong is loaded and then
 * routes each button to a dialog, a request or a sub-screen. Comments are paged through
 * getComments with a last_cid cursor. After a successful enrolment, onActivityResult refreshes the
 * signed-in user and opens the share screen.
 */
package com.mc.danshen.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.adapter.FdCommentAdapter;
import com.mc.danshen.adapter.HdMemberAdapter;
import com.mc.danshen.adapter.HdPicAdapter;
import com.mc.danshen.domain.FeedComment;
import com.mc.danshen.domain.HdPic;
import com.mc.danshen.domain.Huodong;
import com.mc.danshen.domain.SimpleReturn;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.sub.HdCodeVerifyActivity;
import com.mc.danshen.ui.sub.HdEnrollApplyActivity;
import com.mc.danshen.ui.sub.HdEnrollListActivity;
import com.mc.danshen.ui.sub.HdEnrollShareActivity;
import com.mc.danshen.ui.sub.HdInviteActivity;
import com.mc.danshen.ui.sub.HdQuitActivity;
import com.mc.danshen.ui.sub.HdReportActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CustomDialog;
import com.mc.danshen.widget.DialogListener;
import com.mc.danshen.widget.ExpandGridView;
import com.mc.danshen.widget.ExpandableHeightListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动详情
 */
public class HdDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only REQUEST_APPLY gets handling in onActivityResult; the share and quit results rely on the
     * reload in onResume.
     */
    private static final int REQUEST_APPLY = 1;
    private static final int REQUEST_SHARE = 2;
    private static final int REQUEST_QUIT = 3;

    Context mContext;
    int hid;
    Huodong huodong;
    /**
     * isEnroll, isCollect and isOwner hold the server's 0/1 flags; ownerUid decides how comments
     * are addressed and pre-filled.
     */
    int isEnroll, isCollect, isOwner, ownerUid;
    String ownerNickname;

    ImageLoader imageLoader = ImageLoader.getInstance();

    LinearLayout conWrap, ownerWrap;
    ImageView ivBanner;
    TextView tvTitle, tvTime, tvTimeEnroll, tvAddress, tvPrice, tvLimit, tvOwner, tvCode, tvMemberNum, tvDes;
    TextView btnMore, btnConsult, btnCollect, btnInvite, btnEnroll, btnComment;
    Button btnVerify, btnEnrollList;

    ExpandGridView memberGridView;
    HdMemberAdapter memberAdapter;
    ExpandableHeightListView picListView;
    HdPicAdapter picAdapter;
    List<HdPic> picList = new ArrayList<HdPic>();
    ExpandableHeightListView commentListView;
    FdCommentAdapter commentAdapter;
    List<FeedComment> commentList = new ArrayList<FeedComment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hd_detail);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate means every return from enrol, quit, share or
        // verify shows the current state.
        initData();
    }

    private void initView() {
        mContext = this;
        hid = getIntent().getIntExtra("hid", 0);

        conWrap = (LinearLayout) findViewById(R.id.con_wrap);
        ownerWrap = (LinearLayout) findViewById(R.id.owner_wrap);
        ivBanner = (ImageView) findViewById(R.id.iv_banner);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvTimeEnroll = (TextView) findViewById(R.id.tv_time_enroll);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvLimit = (TextView) findViewById(R.id.tv_limit);
        tvOwner = (TextView) findViewById(R.id.tv_owner);
        tvCode = (TextView) findViewById(R.id.tv_code);
        tvMemberNum = (TextView) findViewById(R.id.tv_member_num);
        tvDes = (TextView) findViewById(R.id.tv_des);

        memberGridView = (ExpandGridView) findViewById(R.id.member_gridview);
        memberAdapter = new HdMemberAdapter(mContext);
        memberGridView.setAdapter(memberAdapter);

        picListView = (ExpandableHeightListView) findViewById(R.id.pic_listview);
        picListView.setExpanded(true);
        picAdapter = new HdPicAdapter(mContext, picList);
        picListView.setAdapter(picAdapter);

        btnMore = (TextView) findViewById(R.id.btn_hd_more);
        btnConsult = (TextView) findViewById(R.id.btn_hd_consult);
        btnCollect = (TextView) findViewById(R.id.btn_hd_collect);
        btnInvite = (TextView) findViewById(R.id.btn_hd_invite);
        btnEnroll = (TextView) findViewById(R.id.btn_hd_enroll);
        btnVerify = (Button) findViewById(R.id.btn_hd_verify);
        btnEnrollList = (Button) findViewById(R.id.btn_hd_enroll_list);
        btnComment = (TextView) findViewById(R.id.btn_hd_comment);

        commentListView = (ExpandableHeightListView) findViewById(R.id.comment_listview);
        commentListView.setExpanded(true);
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: with 8 comments, tapping position 7 fetches the page after that row's
                // cid, while tapping position 3 opens a reply to that commenter. With 5 or fewer
                // rows, position > 4 fails, so the last row is an ordinary reply target.
                FeedComment c = commentList.get(position);
                // FdCommentAdapter shows the last row of a longer list as "more": it loads the next page
                if (position > 4 && position == commentList.size() - 1) {
                    getComments(c.getCid());
                } else {
                    comment(c.getUid(), c.getNickname());
                }
            }
        });

        // All eight buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        View[] buttons = { btnMore, btnConsult, btnCollect, btnInvite, btnEnroll, btnVerify, btnEnrollList, btnComment };
        for (View b : buttons) {
            b.setOnTouchListener(Utils.TouchDark);
            b.setOnClickListener(this);
        }
    }

    private void initData() {
        String lat = null, lng = null;
        // stored location is "lat|lng|address|cityCode|district"
        String loc_info = DSApplication.getInstance().getLocation();
        // With no stored location, lat and lng stay null and are passed to the request as null.
        if (loc_info != null && !loc_info.equals("")) {
            String[] locInfo = loc_info.split("\\|");
            lat = locInfo[0];
            lng = locInfo[1];
        }
        HttpRequest.getHuodongDetail(mContext, hid, lat, lng, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // Any other code only shows return_info and leaves the previous huodong and
                    // views in place. A missing key throws JSONException, which is printed; fields
                    // read before it keep their new values.
                    if (obj.getInt("return_code") == 1000) {
                        // huodong first becomes non-null here, which is what enables onClick.
                        huodong = Utils.readJson2Entity(obj.getString("huodong"), new Huodong());
                        isEnroll = obj.getInt("is_enroll");
                        isCollect = obj.getInt("is_collect");
                        isOwner = obj.getInt("is_owner");
                        ownerUid = obj.getInt("owner_uid");
                        ownerNickname = obj.getString("owner_nickname");
                        showDetail(obj);
                    } else {
                        Utils.showToast(mContext, obj.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showDetail(JSONObject obj) throws JSONException {
        // The content area is made visible here, so it appears only after a successful load.
        conWrap.setVisibility(View.VISIBLE);
        imageLoader.displayImage(Utils.getHuodongUrl(hid), ivBanner, DSApplication.options);
        tvTitle.setText(huodong.getTitle());
        tvTime.setText("时间：" + Utils.transTimeNormal(huodong.getTime_start()) + " ~ "
                + Utils.transTimeNormal(huodong.getTime_end()));
        tvTimeEnroll.setText("报名截止：" + Utils.transTimeNormal(huodong.getTime_enroll()));
        // The distance is added in full-width brackets only when it is non-empty, for example
        // "（1.2km）".
        String distance = huodong.getDistance() == null || huodong.getDistance().equals("") ? ""
                : "（" + huodong.getDistance() + "）";
        tvAddress.setText("地点：" + huodong.getInfo_address() + distance);
        tvPrice.setText("费用：男生" + huodong.getPrice_boy() + "元  女生" + huodong.getPrice_girl() + "元");
        tvLimit.setText("名额：男生" + huodong.getJoin_boy_num() + "/" + huodong.getEnroll_boy_limit()
                + "  女生" + huodong.getJoin_girl_num() + "/" + huodong.getEnroll_girl_limit());
        tvOwner.setText("发起人：" + ownerNickname);
        tvDes.setText(huodong.getInfo_des());

        String code = obj.getString("code");
        // The code shows only when enrolled and non-empty. With code "A1" and enroll_status 2, the
        // text reads "我的报名码：A1（已验证）"; any other status drops the suffix.
        if (isEnroll == 1 && !code.equals("")) {
            tvCode.setVisibility(View.VISIBLE);
            tvCode.setText("我的报名码：" + code + (obj.getInt("enroll_status") == 2 ? "（已验证）" : ""));
        } else {
            tvCode.setVisibility(View.GONE);
        }

        tvMemberNum.setText("已报名 " + obj.getInt("member_num") + " 人");
        // setUids("") keeps the old uids, so an empty member list gets a fresh adapter
        memberAdapter = new HdMemberAdapter(mContext);
        memberAdapter.setUids(obj.getString("member_uids"));
        memberGridView.setAdapter(memberAdapter);

        // The list is cleared and refilled in place because picAdapter holds this same list
        // object, so a new list would not be seen.
        picList.clear();
        picList.addAll(Utils.readJson2EntityList(obj.getString("pic_list"), new HdPic()));
        picAdapter.notifyDataSetChanged();

        // a comment to the organiser shows as "A: text", any other as a reply
        commentAdapter = new FdCommentAdapter(mContext, commentList, ownerUid);
        // Each load builds the adapter with the current ownerUid over the shared commentList;
        // getComments(0) then replaces its contents.
        commentListView.setAdapter(commentAdapter);
        getComments(0);

        ownerWrap.setVisibility(isOwner == 1 ? View.VISIBLE : View.GONE);
        btnCollect.setText(isCollect == 1 ? "已收藏" : "收藏");

        // Example: not enrolled, not owner and is_on 1 gives a red enabled button reading "我要报名".
        // For the owner of a running activity, the button is grey and disabled but keeps that same
        // text, because the text checks only isEnroll and is_on.
        boolean canEnroll = isEnroll == 0 && isOwner == 0 && huodong.getIs_on() == 1;
        btnEnroll.setEnabled(canEnroll);
        btnEnroll.setBackgroundColor(canEnroll ? Color.parseColor("#FF5555") : Color.parseColor("#BBBBBB"));
        if (isEnroll == 1) {
            btnEnroll.setText("已报名");
        } else if (huodong.getIs_on() != 1) {
            btnEnroll.setText("活动已结束");
        } else {
            btnEnroll.setText("我要报名");
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before the first successful load are ignored, because every branch below reads
        // huodong or the owner fields.
        if (huodong == null) {
            return;
        }
        switch (v.getId()) {
        case R.id.btn_hd_enroll:
            startActivityForResult(new Intent(mContext, HdEnrollApplyActivity.class).putExtra("huodong", huodong),
                    REQUEST_APPLY);
            break;
        case R.id.btn_hd_invite:
            startActivity(new Intent(mContext, HdInviteActivity.class).putExtra("hid", hid));
            break;
        case R.id.btn_hd_more:
            CustomDialog.createHuodongMoreDialog(mContext, isEnroll, new DialogListener() {
                @Override
                public void showDialog(Object obj) {
                    // The more dialog reports string codes: "8" opens quit, with its result coming
                    // back as REQUEST_QUIT, and "3" opens report; any other value is ignored.
                    if ("8".equals(obj)) {
                        startActivityForResult(new Intent(mContext, HdQuitActivity.class).putExtra("hid", hid),
                                REQUEST_QUIT);
                    } else if ("3".equals(obj)) {
                        startActivity(new Intent(mContext, HdReportActivity.class).putExtra("r_hid", hid)
                                .putExtra("node_name", huodong.getTitle()));
                    }
                }
            }).show();
            break;
        case R.id.btn_hd_consult:
            CustomDialog.createConsultDialog(mContext, new DialogListener() {
                @Override
                public void showDialog(Object obj) {
                    if ("chat".equals(obj)) {
                        // The chat target is the owner's uid prefixed with "user_", so owner 42
                        // becomes "user_42".
                        startActivity(new Intent(mContext, ChatActivity.class)
                                .putExtra("to_username", "user_" + ownerUid)
                                .putExtra("to_nickname", ownerNickname));
                    } else {
                        // Any result other than "chat" dials info_tel through the system dialer.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + huodong.getInfo_tel())));
                    }
                }
            }).show();
            break;
        case R.id.btn_hd_collect:
            doCollect();
            break;
        case R.id.btn_hd_comment:
            // Passing ownerUid makes comment open the dialog without a pre-filled reply prefix.
            comment(ownerUid, ownerNickname);
            break;
        case R.id.btn_hd_verify:
            startActivity(new Intent(mContext, HdCodeVerifyActivity.class).putExtra("hid", hid));
            break;
        case R.id.btn_hd_enroll_list:
            // is_owner 1 is always sent, since this button sits in ownerWrap, which is shown only
            // to the owner.
            startActivity(new Intent(mContext, HdEnrollListActivity.class).putExtra("hid", hid).putExtra("is_owner", 1));
            break;
        }
    }

    /**
     * last_cid 0 fetches the first page and replaces the list; any other value appends the page
     * that follows that comment id.
     */
    private void getComments(final int last_cid) {
        RequestParams params = new RequestParams();
        params.put("hid", String.valueOf(hid));
        params.put("last_cid", String.valueOf(last_cid));
        HttpRequest.getFeedCommentList(mContext, params, "http://server.example/index.php?r=hdComment/list",
                new AbstractHttpRequestCallBack<List<FeedComment>>(mContext) {
            @Override
            public void onSuccess(List<FeedComment> obj) {
                // The clear happens in the callback rather than before the request, so the old
                // comments stay visible until the new page arrives.
                if (last_cid == 0) {
                    commentList.clear();
                }
                commentList.addAll(obj);
                commentAdapter.notifyDataSetChanged();
            }
        });
    }

    /** A comment to the organiser opens the dialog empty, a reply to anyone else pre-fills "回复 nickname：". */
    private void comment(final int to_uid, final String to_nickname) {
        CustomDialog.createHdCommentDialog(mContext, new DialogListener() {
            @Override
            public void showDialog(Object text) {
                RequestParams params = new RequestParams();
                params.put("hid", String.valueOf(hid));
                params.put("content", (String) text);
                params.put("to_uid", String.valueOf(to_uid));
                params.put("to_nickname", to_nickname);
                // The comment is sent with the target uid and nickname; for a reply to the
                // organiser these are ownerUid and ownerNickname.
                HttpRequest.simpleAction(mContext, params, "http://server.example/index.php?r=hdComment/create",
                        new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {
                    @Override
                    public void onSuccess(SimpleReturn rd) {
                        Utils.showToast(mContext, rd.getReturn_code() == 1000 ? "评论成功" : rd.getReturn_info());
                        // The comments are reloaded from the first page whatever the return code,
                        // so a new comment appears at once.
                        getComments(0);
                    }
                });
            }
        }, to_uid == ownerUid ? "" : to_nickname).show();
    }

    /**
     * Only sends a create request. On code 1000 it sets isCollect and the label locally without
     * reloading, and any other code shows the server's return_info.
     */
    private void doCollect() {
        RequestParams params = new RequestParams();
        params.put("hid", String.valueOf(hid));
        HttpRequest.simpleAction(mContext, params, "http://server.example/index.php?r=hdCollect/create", new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {
            @Override
            public void onSuccess(SimpleReturn rd) {
                if (rd.getReturn_code() == 1000) {
                    isCollect = 1;
                    btnCollect.setText("已收藏");
                    Utils.showToast(mContext, "收藏成功");
                } else {
                    Utils.showToast(mContext, rd.getReturn_info());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onResume reloads the detail after each of these
        if (resultCode == RESULT_OK && requestCode == REQUEST_APPLY) {
            // The enrolment took the price from the balance: refresh the signed-in user
            HttpRequest.userInfoMy(mContext, new AbstractHttpRequestCallBack<UserInfo>(mContext) {
                @Override
                public void onSuccess(UserInfo user) {
                    DSApplication.getInstance().setUserInfo(user);
                }
            });
            // The share screen opens only after a successful enrolment; its REQUEST_SHARE result
            // gets no handling of its own beyond the onResume reload.
            startActivityForResult(new Intent(mContext, HdEnrollShareActivity.class).putExtra("hid", hid), REQUEST_SHARE);
        }
    }
}
