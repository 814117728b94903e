/*
 * Shows a user's profile screen. onCreate binds views and listeners, then requests the profile for
 * p_uid and fills the screen from the reply. The reply callback stores userInfo, huoDong, feed,
 * the photo list and userRelation in fields, and updateUI reads them afterwards, so initView must
 * run before any reply can arrive. Pull-to-refresh repeats the same request. Follow, unfollow, fan
 * removal, blocking and invitations each post to the server; a touch listener on the scroll view
 * recolours the header once the page scrolls past a fixed distance.
 */
package com.mc.danshen.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.easemob.util.DensityUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.GalleryImageAdapter;
import com.mc.danshen.domain.Feed;
import com.mc.danshen.domain.Huodong;
import com.mc.danshen.domain.Photo;
import com.mc.danshen.domain.RlActionReturn;
import com.mc.danshen.domain.SimpleReturn;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.sub.MyFeedActivity;
import com.mc.danshen.ui.sub.ProfileHdActivity;
import com.mc.danshen.ui.sub.UserReportActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;
import com.mc.danshen.widget.CircularImageView;
import com.mc.danshen.widget.CustomDialog;
import com.mc.danshen.widget.DialogListener;
import com.mc.danshen.widget.HorizontalPageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
	Context mContext;
	RelativeLayout headerWrap, actionWrap, homeWrap, schoolWrap;
	ImageView ivV, imageBg, ivFollow, imgGender;
	CircularImageView  imagePortrait; 
	ImageView hdBanner;
	HorizontalPageView showGallery; 
	PullToRefreshScrollView scrollWrap;
	RelativeLayout dongtaiWrap, huodongWrap;
	TextView tvHome, tvSchool, tvZhuanye, tvRuxue, tvHeight, tvSignature;
	TextView tvTopAge, tvTopXingzuo, tvTopSchool, tvTopRuxue, tvFollow;
	TextView tvDongtaiNum, tvHdJoinNum, tvUsername, titleUsername;
	TextView tvHdTitle, tvHdon, tvFeed;
	ImageView ivFeed, ivHuodong;
	
	
	SharedPreferences shared;
	RelativeLayout btnChat, btnMore, btnFollow;
	RelativeLayout followHintWrap; 
	
	/**
	 * userRelation holds the server's relation code; the follow button treats 1 and 3 as already
	 * followed and every other value as not followed.
	 */
	int p_uid, userRelation;
	UserInfo userInfo, loginInfo;
	GalleryImageAdapter giAdapter;
	String[] xuelis;
	
	/**
	 * Filled by the profile reply and handed to GalleryImageAdapter, so the list is cleared and
	 * refilled in place rather than replaced.
	 */
	List<Photo> pList = new ArrayList<Photo>();
	/**
	 * True while the header is transparent; the touch listener uses it so the colour is only set
	 * when the state actually changes.
	 */
	boolean isTop = true;
	
	ImageLoader imageLoader = ImageLoader.getInstance(); 
	DialogListener moreListener, inviteListener;
	Huodong huoDong = new Huodong();
	Feed feed = new Feed();
	
	//背景按uid末位选取
	int avBgs[] = new int[] {
			R.drawable.bg_header_1,
			R.drawable.bg_header_2,
			R.drawable.bg_header_3,
			R.drawable.bg_header_4,
			R.drawable.bg_header_5,
			R.drawable.bg_header_6,
			R.drawable.bg_header_7,
			R.drawable.bg_header_8,
			R.drawable.bg_header_9,
			R.drawable.bg_header_10
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		// initView must come first: it sets mContext and scrollWrap, which initData and its
		// callbacks use.
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initData() {	
		// If the launching Intent has no p_uid extra, the profile of uid 1 is requested.
		p_uid = getIntent().getIntExtra("p_uid", 1);
		loginInfo = DSApplication.getInstance().getUserInfo();
		xuelis = mContext.getResources().getStringArray(R.array.array_xueli);
		
		RequestParams params = new RequestParams();
		params.put("p_uid", String.valueOf(p_uid));
		// Runs both from onCreate and from every pull-to-refresh; each run overwrites the fields
		// with the newest reply.
		HttpRequest.objAction(mContext, params, "http://api.example/index.php?r=userInfo/profile", new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			 @Override
	         public void onSuccess(JSONObject obj) {
				 try {
					// A JSONException anywhere in this block skips the rest, including updateUI,
					// but the refresh spinner is still stopped below.
					userInfo = Utils.readJson2Entity(obj.getString("user_info"), new UserInfo());
					// An empty "huodong" string leaves huoDong unchanged: the default instance on
					// first load, or the previous reply's object on a refresh.
					if(!obj.getString("huodong").equals("")){
						huoDong = Utils.readJson2Entity(obj.getString("huodong"), new Huodong());
					}
					if(!obj.getString("feed").equals("")){
						feed = Utils.readJson2Entity(obj.getString("feed"), new Feed());
					}
					
					List<Photo> pTrans = Utils.readJson2EntityList(obj.getString("photo_list"), new Photo());
					userRelation = obj.getInt("relation");
					// Cleared and refilled rather than reassigned so the same list instance is
					// reused across refreshes.
					pList.clear();
					pList.addAll(pTrans);
					updateUI();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Stopped after both success and JSON failure, and again in onFailure, so the
				// pull-to-refresh indicator never stays spinning.
				scrollWrap.onRefreshComplete();
	         }
			 
			 @Override
			 public void onFailure(String errorMsg){
				 scrollWrap.onRefreshComplete();
			 }
		});
	}
	
	private void initView(){
		mContext = this;
		shared = this.getSharedPreferences("yuanju", Context.MODE_PRIVATE);
		CacheHelper.init(mContext);
		
		// Configures the shared ImageLoader singleton with default settings before any
		// displayImage call in updateUI.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		headerWrap = (RelativeLayout) findViewById(R.id.header_wrap);
		actionWrap = (RelativeLayout) findViewById(R.id.action_wrap);
		ivV = (ImageView) findViewById(R.id.iv_v);
		imageBg = (ImageView) findViewById(R.id.image_bg);
		showGallery = (HorizontalPageView) findViewById(R.id.show_gallery);
		imagePortrait = (CircularImageView) findViewById(R.id.image_portrait);
		hdBanner =  (ImageView) findViewById(R.id.hd_banner);
		btnMore = (RelativeLayout) findViewById(R.id.btn_more);
		scrollWrap = (PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
		tvUsername = (TextView) findViewById(R.id.tv_username);
		titleUsername = (TextView) findViewById(R.id.title_username);
		tvSchool = (TextView) findViewById(R.id.tv_school);
		tvZhuanye = (TextView) findViewById(R.id.tv_zhuanye);
		tvRuxue = (TextView) findViewById(R.id.tv_ruxue_year);
		tvHeight = (TextView) findViewById(R.id.tv_height);
		tvHome = (TextView) findViewById(R.id.tv_home);
		tvSignature = (TextView) findViewById(R.id.tv_signature);
		tvTopXingzuo = (TextView) findViewById(R.id.tv_top_xingzuo);
		tvDongtaiNum = (TextView) findViewById(R.id.tv_dongtai_num);
		tvHdJoinNum = (TextView) findViewById(R.id.tv_hd_join_num);
		tvFollow = (TextView) findViewById(R.id.tv_follow);
		tvTopSchool = (TextView) findViewById(R.id.tv_top_school);
		tvTopRuxue = (TextView) findViewById(R.id.tv_top_ruxue);
		homeWrap = (RelativeLayout) findViewById(R.id.home_wrap);
		schoolWrap = (RelativeLayout) findViewById(R.id.school_wrap);
		
		btnChat = (RelativeLayout) findViewById(R.id.btn_chat);
		btnFollow = (RelativeLayout) findViewById(R.id.btn_follow);
		ivFollow = (ImageView) findViewById(R.id.iv_follow);
		
		// TouchDark only gives pressed feedback; the click handling comes from the listeners
		// registered next.
		btnChat.setOnTouchListener(Utils.TouchDark);
		btnMore.setOnTouchListener(Utils.TouchDark);
		btnFollow.setOnTouchListener(Utils.TouchDark);
		
		btnChat.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnFollow.setOnClickListener(this);
		
		scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				initData();
			}
		});
		// Attached to the inner ScrollView, not the pull-to-refresh wrapper, so getScrollY in the
		// listener reads the real scroll offset.
		scrollWrap.getRefreshableView().setOnTouchListener(new TouchListenerImpl());
		// The header starts transparent to match isTop being true.
		headerWrap.setBackgroundColor(getResources().getColor(R.color.transparent));
		
		moreListener = new DialogListener() {
			@Override
			public void showDialog(Object o) {
				// The dialog passes its choice as a String; 1, 2, 3, 4 and 7 select an action, and
				// any other number does nothing.
				int action = Integer.parseInt((String)o);
				if( action == 2){
					// 拉黑
					goActionBlack();
				}else if( action == 3){
					// 举报
					goActionReport();
				}else if(action == 4){
					//我的粉丝中移除
					goActionFanRemove();
				}else if(action == 1){
					//取消关注
					goActionFollowDelete();
				}else if(action == 7){
					//活动邀请
					CustomDialog.createHdInviteDialog(mContext, inviteListener).show();
				}
			}
		};
		
		// Receives the chosen hid as a String; only positive ids send an invitation, so 0 or a
		// negative value cancels.
		inviteListener = new DialogListener() {
			@Override
			public void showDialog(Object o) {
				int hid = Integer.parseInt((String)o);
				if(hid > 0){					
					goActionInvite(hid);
				}
			}
		};
		
		tvTopAge = (TextView) findViewById(R.id.tv_top_age);
		imgGender = (ImageView) findViewById(R.id.img_gender); 
		dongtaiWrap = (RelativeLayout) findViewById(R.id.dongtai_wrap);
		huodongWrap = (RelativeLayout) findViewById(R.id.huodong_wrap);
		
		dongtaiWrap.setOnTouchListener(Utils.TouchDark);
		dongtaiWrap.setOnClickListener(this);
		huodongWrap.setOnTouchListener(Utils.TouchDark);
		huodongWrap.setOnClickListener(this);
		
		ivFeed = (ImageView) findViewById(R.id.iv_dt_banner);
		ivHuodong = (ImageView) findViewById(R.id.iv_hd_banner);
		tvFeed = (TextView) findViewById(R.id.tv_dt_title);
		tvHdTitle = (TextView) findViewById(R.id.tv_hd_title);
		tvHdon = (TextView) findViewById(R.id.tv_hd_on);
		
	}
    
    /**
     * Called from the profile reply after all fields are set; it assumes userInfo and loginInfo
     * are non-null.
     */
    private void updateUI(){
    	titleUsername.setText(userInfo.getNickname());
    	if(userInfo.getGender() == 1){
    		imgGender.setImageResource(R.drawable.icon_item_male);
    	}else {
    		imgGender.setImageResource(R.drawable.icon_item_female);
    	}
    	String uid = String.valueOf(p_uid);
		// The background is chosen from the last digit of p_uid: for p_uid 1234 the substring is
		// "4", giving avBgs[4], which is bg_header_5.
		imageBg.setImageResource(avBgs[Integer.valueOf(uid.substring(uid.length()-1, uid.length()))]);
    	
    	if(userInfo.getIs_daren() == 1){
    		ivV.setVisibility(View.VISIBLE);
    	}
    	imageLoader.displayImage(Utils.getAvatarUrl(userInfo.getUid()), imagePortrait, DSApplication.options);
    	
    	tvTopAge.setText(Utils.transBirthToAge(userInfo));
    	tvTopXingzuo.setText(userInfo.getXingzuo());
    	tvTopSchool.setText(String.valueOf(userInfo.getRuxue_year()) + "级");
    	// The education label is looked up by using getXueli() directly as an index into the
    	// array_xueli resource.
    	tvTopRuxue.setText(xuelis[userInfo.getXueli()]);
    	tvDongtaiNum.setText(String.valueOf(userInfo.getDongtai_num()));
    	tvHdJoinNum.setText(String.valueOf(userInfo.getHd_join_num()));
    	
    	// A new adapter is built on every successful load; with no photos the gallery is hidden
    	// instead.
    	if(pList!=null && pList.size() >0 ){
    		giAdapter = new GalleryImageAdapter(mContext, pList, p_uid);
    		showGallery.setAdapter(giAdapter);
    	}else{
    		showGallery.setVisibility(View.GONE);
    	}
    	
    	tvUsername.setText(userInfo.getNickname());
    	tvHome.setText(userInfo.getHome_name());
    	tvSchool.setText(userInfo.getSchool_name());
    	tvZhuanye.setText(userInfo.getZhuanye());
    	tvRuxue.setText(String.valueOf(userInfo.getRuxue_year()) + "年");
    	// Height is written only when positive, so 0 leaves the layout's default text.
    	if(userInfo.getHeight()>0){
    		tvHeight.setText(String.valueOf(userInfo.getHeight())+"cm");
    	}
    	if(!userInfo.getSignature().equals("")){    		
    		tvSignature.setText(userInfo.getSignature());    		
    	}else{
    		tvSignature.setVisibility(View.GONE);
    	}
    	
    	imagePortrait.setOnTouchListener(Utils.TouchDark);
    	imagePortrait.setOnClickListener(this);
    	
    	// When the profile belongs to the logged-in user, the action bar (chat, follow, more) is
    	// hidden.
    	if(userInfo.getUid() == loginInfo.getUid()){
    		actionWrap.setVisibility(View.GONE);
    	}
    	
    	// The huoDong card is filled only when the join count is positive; otherwise the layout's
    	// default content stays.
    	if(userInfo.getHd_join_num() > 0 && huoDong != null){
    		imageLoader.displayImage(Utils.getHuodongThumbUrl(huoDong.getHid()), ivHuodong ,DSApplication.options);
    		tvHdTitle.setText(huoDong.getTitle());
    		if(huoDong.getIs_on() == 1){
    			tvHdon.setVisibility(View.VISIBLE);    			
    		}else{
    			tvHdon.setVisibility(View.GONE);
    		}
    		
    	}
    	
    	//动态
    	if(userInfo.getDongtai_num() > 0 && feed != null){
    		tvFeed.setText(feed.getContent());
    		if(feed.getType() == 4){ //头像
    			imageLoader.displayImage(Utils.getAvatarUrl(userInfo.getUid()), ivFeed ,DSApplication.options);
    		}else if(feed.getType() == 3){//	相册中有照片
    			imageLoader.displayImage(Utils.getPhotoUri(feed.getImg_name(), feed.getUid(), 2), ivFeed ,DSApplication.options);
    		}else if(feed.getPic_num() > 0){//有分享图
    			imageLoader.displayImage(Utils.getFeedThumbUrl(feed.getFid(), 1), ivFeed ,DSApplication.options);
    		}else{
    			ivFeed.setVisibility(View.GONE);
    		}
    	}
    	
    	// Runs last so the follow button matches the relation code from this reply.
    	updateRelationUi();
    }
    
    @Override
	public void onClick(View v) {
		// Handlers read userInfo, so chat, avatar and the entry cards assume the profile has
		// already loaded.
		switch (v.getId()) {
		case R.id.btn_more:
			CustomDialog.createProfileMoreDialog(mContext, userRelation, moreListener).show();
			break;
		case R.id.btn_follow:
			// Same rule as updateRelationUi: relation 1 or 3 makes the button unfollow, any other
			// value makes it follow.
			if(userRelation == 1 || userRelation == 3){
				goActionFollowDelete();
			}else{
				goActionFollow();
			}
			break;
		case R.id.image_portrait:
			CustomDialog.createBigImageDialog(mContext, Utils.getAvatarUrl(userInfo.getUid())).show();
			break;
		case R.id.btn_chat:
			Intent chatIntent = new Intent(mContext, ChatActivity.class);
			// The chat target is named "user_" followed by the numeric uid, for example
			// "user_1234".
			chatIntent.putExtra("to_username", "user_"+userInfo.getUid());
			chatIntent.putExtra("to_nickname", userInfo.getNickname());
			startActivity(chatIntent);
			break;
		case R.id.dongtai_wrap:
			//动态
			startActivity(new Intent(mContext, MyFeedActivity.class).putExtra("p_uid", p_uid));
			break;
		case R.id.huodong_wrap:
			//活动
			startActivity(new Intent(mContext, ProfileHdActivity.class).putExtra("p_uid", p_uid));
			break;
		default:
			break;
		}
	}
    
    /**
	 * 更新关系ui
	 */
	private void updateRelationUi(){
		if(userRelation == 1 || userRelation == 3){
			ivFollow.setImageResource(R.drawable.icon_profile_follow_select);
			tvFollow.setText("取消关注");
		}else{
			ivFollow.setImageResource(R.drawable.icon_profile_follow);
			tvFollow.setText("关注");
		}
	}
	
	/**
	 * Hands the reported user's uid and nickname to UserReportActivity as extras; nothing is sent
	 * from here.
	 */
	private void goActionReport(){
		Intent t = new Intent(mContext, UserReportActivity.class);
		t.putExtra("r_uid",userInfo.getUid());
		t.putExtra("node_name",userInfo.getNickname());
		startActivity(t);
	}
	
	/**
	 * A successful block only shows a toast; userRelation and the follow button are left
	 * unchanged.
	 */
	private void goActionBlack(){
		HttpRequest.actionRelation(mContext, "http://api.example/index.php?r=userBlack/create", p_uid,new AbstractHttpRequestCallBack<RlActionReturn>(mContext) {
			@Override
			public void onSuccess(RlActionReturn obj) {
				if(obj.getReturn_code() == 1000){
					Utils.showToast(mContext, getResources().getString(R.string.sucess_black));
				}else{
					Utils.showToast(mContext, obj.getReturn_info());
				}
			}
		});	
	}
	
	/**
	 * On return code 1000 the server's new relation and the logged-in user's follow and fan counts
	 * are stored, and the updated loginInfo is written back to DSApplication; any other code shows
	 * the server's message and changes nothing.
	 */
	private void goActionFollow(){
		HttpRequest.actionRelation(mContext, "http://api.example/index.php?r=userRelation/follow", p_uid,new AbstractHttpRequestCallBack<RlActionReturn>(mContext) {
			@Override
			public void onSuccess(RlActionReturn obj) {
				if(obj.getReturn_code() == 1000){
					userRelation = obj.getRelation();
					loginInfo.setFollow_num(obj.getFollow_num());
					loginInfo.setFan_num(obj.getFan_num());
					DSApplication.getInstance().setUserInfo(loginInfo);
					updateRelationUi();
				}else{
					Utils.showToast(mContext, obj.getReturn_info());
				}
			}
		});
	}
	
	/**
	 * Same success handling as goActionFollow, but on the unfollow endpoint, so the button state
	 * comes from the server's reply, not from a local toggle.
	 */
	private void goActionFollowDelete(){
		HttpRequest.actionRelation(mContext, "http://api.example/index.php?r=userRelation/followDelete", p_uid,new AbstractHttpRequestCallBack<RlActionReturn>(mContext) {
			@Override
			public void onSuccess(RlActionReturn obj) {
				if(obj.getReturn_code() == 1000){
					userRelation = obj.getRelation();
					loginInfo.setFollow_num(obj.getFollow_num());
					loginInfo.setFan_num(obj.getFan_num());
					DSApplication.getInstance().setUserInfo(loginInfo);
					updateRelationUi();
				}else{
					Utils.showToast(mContext, obj.getReturn_info());
				}
			}
		});
	}
	
	/**
	 * Removes p_uid from the logged-in user's fans, then applies the relation and counts from the
	 * reply in the same way as the follow actions.
	 */
	private void goActionFanRemove(){
		HttpRequest.actionRelation(mContext, "http://api.example/index.php?r=userRelation/fanDelete", p_uid,new AbstractHttpRequestCallBack<RlActionReturn>(mContext) {
			@Override
			public void onSuccess(RlActionReturn obj) {
				if(obj.getReturn_code() == 1000){
					userRelation = obj.getRelation();
					loginInfo.setFollow_num(obj.getFollow_num());
					loginInfo.setFan_num(obj.getFan_num());
					DSApplication.getInstance().setUserInfo(loginInfo);
					updateRelationUi();
				}else{
					Utils.showToast(mContext, obj.getReturn_info());
				}
			}
		});	
	}
	
	/**
	 * Sends the chosen hid with p_uid as f_uid; the server's message is shown whatever the
	 * outcome.
	 */
	private void goActionInvite(int hid){
		RequestParams params = new RequestParams();
		params.put("hid", String.valueOf(hid));
		params.put("f_uid", String.valueOf(p_uid));
		HttpRequest.simpleAction(mContext, params, "http://api.example/index.php?r=invite/create", new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {
			@Override
			public void onSuccess(SimpleReturn obj) {
				Utils.showToast(mContext, obj.getReturn_info());
			}
		});
	}

	/**
	 * Switches the header colour at a fixed scroll depth of 135dp, converted to pixels for the
	 * screen; for example, at a density of 2.0 the switch happens at 270 px.
	 */
	private class TouchListenerImpl implements View.OnTouchListener {
		
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Only ACTION_MOVE is checked, so the colour updates while the finger drags, not
			// during a fling after release.
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int scrollY = view.getScrollY();
				if (scrollY >= DensityUtil.dip2px(mContext, 135)) {
					if(isTop){						
						headerWrap.setBackgroundColor(getResources().getColor(R.color.main));
						isTop = false;
					}
				} else {
					if(!isTop){						
						headerWrap.setBackgroundColor(getResources().getColor(R.color.transparent));
						isTop = true;
					}
				}
				break;
			default:
				break;
			}
			// Returning false leaves the event unconsumed, so the ScrollView still scrolls
			// normally.
			return false;
		}
	}
}
