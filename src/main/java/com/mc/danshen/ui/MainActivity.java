/*
 * Hosts the app's five tab pages and keeps shared state fresh while they are open. onCreate first
 * follows any deep-link extras, then binds the tab bar, starts network-only location, builds the
 * tabs, registers the chat receiver and starts two timers. Both timers post to downHandler, so
 * badge updates and the heartbeat request always run on the main thread. The heartbeat stores the
 * server's user info in DSApplication, and the one-second timer picks up the new counts from there
 * and refreshes the badges. The first heartbeat reply can also force an update, downloading an APK
 * and installing it only if its signature matches.
 */
package com.mc.danshen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EasyUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.AreaSetting;
import com.mc.danshen.domain.Topic;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.HttpAPI;
import com.mc.danshen.ui.sub.VisitorActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Also serves as the AMap location listener; only the AMapLocation overload of onLocationChanged
 * does any work.
 */
public class MainActivity extends TabActivity implements AMapLocationListener{

	/**
	 * The tab-bar wrap currently highlighted; null until the first selectTab call.
	 */
	private RelativeLayout selectedView = null;
	
	RelativeLayout hdWrap;
	RelativeLayout messageWrap;
	RelativeLayout myWrap;
	RelativeLayout feedWrap;
	RelativeLayout pairWrap;

	private TabHost tabHost;

	private TabHost.TabSpec spec;

	private Intent intent;
	
	Context mContext;
	
	TextView notiMsg;
	TextView visitMsg;
	TextView hdMsg;
	
	UserInfo loginInfo;
	
	LocationManagerProxy mAMapLocationManager;
	
	/**
	 * Fires HEART_BEAT_REFRESH; cancelled in onDestroy along with timer.
	 */
	Timer beatTimer = new Timer();
	
	Looper looper = Looper.myLooper();
    public MessageHandler msgHandler = new MessageHandler(looper);
	
	/**
	 * Polls the unread counts every second; see initTimer.
	 */
	Timer timer = new Timer();
	
	/**
	 * Last counts seen by the polling task; the task writes them and updateUnreadLabel reads them,
	 * so they pair with loginInfo's noti, visit and hd numbers.
	 */
	int notiNum = 0;
	int visitNum = 0;
	int hdNum = 0;
	
	/**
	 * Message codes for downHandler; they must stay distinct from DOWNLOAD and DOWNLOAD_FINISH,
	 * which share the same handler.
	 */
	public static final int NOTI_NUM_REFRESH = 10005;
	public static final int HEART_BEAT_REFRESH = 10006;
	
	/**
	 * One fixed id, so each new chat notification replaces the previous one.
	 */
	private static final int notifiId = 11;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initScreen();
		
		// Deep-link extras open a page on top of the tabs; startActivity only queues the launch,
		// so the rest of onCreate still builds the tabs underneath.
		if(getIntent().getBooleanExtra("toChatPage", false)){
			Intent intent = new Intent(this, ChatActivity.class);
			// chatType defaults to 1, a one-to-one chat keyed by to_username; any other value is
			// forwarded as a group chat with chatType 2 and a groupId.
			int chatType = getIntent().getIntExtra("chatType", 1);
			if (chatType == 1) {
				intent.putExtra("to_username", getIntent().getStringExtra("to_username"));
				intent.putExtra("chatType", 1);
				intent.putExtra("to_nickname", getIntent().getStringExtra("to_nickname"));
			} else {
				intent.putExtra("groupId", getIntent().getStringExtra("groupId"));
				intent.putExtra("chatType", 2);
			}
			
			startActivity(intent);
		}
		
		if(getIntent().getBooleanExtra("msgCenter", false)){
			startActivity(new Intent(this, NotificationActivity.class));
		}
		
		if(getIntent().getBooleanExtra("toHdDetail", false)){
			startActivity(new Intent(this, HdDetailActivity.class).putExtra("hid", getIntent().getIntExtra("hid", 0)));
		}
		
		if(getIntent().getBooleanExtra("visitCenter", false)){
			startActivity(new Intent(this, VisitorActivity.class));
		}
		
		// initView must run before initTab and initChat, because selectTab needs feedWrap and
		// updateUnreadLabel needs notiMsg.
		initView();
		
		initLocation();
		
		initTab();

		initChat();
		
		initTimer();
		
		initHeartBeatTimer();
	}

	private void initView() {
		mContext = this;
		CacheHelper.init(mContext);
		loginInfo = DSApplication.getInstance().getUserInfo();
		hdWrap = (RelativeLayout) findViewById(R.id.main_tab_hd_wrap);
		messageWrap = (RelativeLayout) findViewById(R.id.main_tab_message_wrap);
		myWrap = (RelativeLayout) findViewById(R.id.main_tab_my_wrap);
		feedWrap = (RelativeLayout) findViewById(R.id.main_tab_feed_wrap);
		pairWrap = (RelativeLayout) findViewById(R.id.main_tab_pair_wrap);
		notiMsg = (TextView) findViewById(R.id.noti_msg);
		visitMsg = (TextView) findViewById(R.id.visit_msg);
		hdMsg = (TextView) findViewById(R.id.hd_msg);
	}
	
	/**
	 * The null check keeps repeated calls from registering a second location request.
	 */
	private void initLocation(){
		if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            // 纯网络定位，间隔60秒、15米
            mAMapLocationManager.requestLocationData("lbs", 60*1000, 15, this);
            mAMapLocationManager.setGpsEnable(false);
        }
	}
	
	private void initTimer(){
		TimerTask task = new TimerTask(){
	        public void run() {
	            loginInfo = DSApplication.getInstance().getUserInfo();
	            // A message is posted only when a count changes, so the badges are redrawn at most
	            // once per change rather than every second.
	            if (loginInfo.getNoti_num() != notiNum || loginInfo.getNew_visit_num() != visitNum || loginInfo.getNew_hd_num() != hdNum) {
					notiNum =  loginInfo.getNoti_num();
					visitNum = loginInfo.getNew_visit_num();
					hdNum = loginInfo.getNew_hd_num();
					Message msg = downHandler.obtainMessage();
					msg.what = NOTI_NUM_REFRESH;
					downHandler.sendMessage(msg);
				}
	        }
	    };
		// Runs on the Timer's own thread from time zero, which is why UI work goes through
		// downHandler instead of being done here.
		timer.schedule(task, 0, 1000);
	}

	/**
	 * Each tab tag set here must match the tag used for it in MyOnClickListener and selectTab.
	 */
	private void initTab() {
		tabHost = getTabHost();

		// Feed
		intent = new Intent().setClass(this, FeedActivity.class);
		spec = tabHost.newTabSpec("Feed").setIndicator("Feed").setContent(intent);
		tabHost.addTab(spec);

		// Pair
		intent = new Intent().setClass(this, PairActivity.class);
		spec = tabHost.newTabSpec("Pair").setIndicator("Pair").setContent(intent);
		tabHost.addTab(spec);

		// hd
		intent = new Intent().setClass(this, HuodongActivity.class);
		spec = tabHost.newTabSpec("Huodong").setIndicator("Huodong").setContent(intent);
		tabHost.addTab(spec);

		// message
		intent = new Intent().setClass(this, MessageActivity.class);
		spec = tabHost.newTabSpec("Message").setIndicator("Message").setContent(intent);
		tabHost.addTab(spec);

		// me
		intent = new Intent().setClass(this, MyActivity.class);
		spec = tabHost.newTabSpec("My").setIndicator("My").setContent(intent);
		tabHost.addTab(spec);
		
		// Feed is the start tab; with selectedView still null, only the new wrap gets highlighted.
		selectTab("Feed", feedWrap);
		hdWrap.setOnClickListener(new MyOnClickListener());
		messageWrap.setOnClickListener(new MyOnClickListener());
		myWrap.setOnClickListener(new MyOnClickListener());
		feedWrap.setOnClickListener(new MyOnClickListener());
		pairWrap.setOnClickListener(new MyOnClickListener());
	}
	
	private NewMessageBroadcastReceiver msgReceiver;
	private void initChat(){
		// notificationManager is set before the receiver is registered, because the first
		// broadcast can call notifyNewMessage.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// The chat SDK's new-message broadcast is ordered, so this priority decides who receives
		// it before lower-priority receivers, and abortBroadcast can stop it.
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);
		EMChat.getInstance().setAppInited();
		updateUnreadLabel();
	}
	
	private void initHeartBeatTimer(){
		TimerTask task = new TimerTask(){
	        public void run() {
	        	Message msg = downHandler.obtainMessage();
	        	msg.what = HEART_BEAT_REFRESH;
	        	downHandler.sendMessage(msg);
	        }
	    };
	    // First heartbeat after 2 seconds, then every 600,000 ms, which is ten minutes.
	    beatTimer.schedule(task, 2*1000, 60*10*1000);
	}
	
	/**
	 * Publishes the screen size through Utils static fields; it runs first in onCreate, so later
	 * setup code can read them.
	 */
	private void initScreen(){
		DisplayMetrics displaymetrics = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);  
	    Utils.SCREENHEIGHT = displaymetrics.heightPixels;  
	    Utils.SCREENWIDTH = displaymetrics.widthPixels;
	}
	
	private void updateUnreadLabel(){
		// One badge holds the SDK's unread chat count plus notiNum, e.g. 3 unread chats and 2
		// notices show "5".
		int count = EMChatManager.getInstance().getUnreadMsgsCount() + notiNum;
		if (count > 0) {
			notiMsg.setText(String.valueOf(count));
			notiMsg.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the badge's layout space, while the visit and hd badges below use
			// GONE and give it up.
			notiMsg.setVisibility(View.INVISIBLE);
		}
		
		if (visitNum > 0) {
			// The visit badge only appears or disappears; it never shows a number.
			visitMsg.setVisibility(View.VISIBLE);
		} else {
			visitMsg.setVisibility(View.GONE);
		}
		
		if (hdNum > 0) {
			hdMsg.setText(String.valueOf(hdNum));
        	hdMsg.setVisibility(View.VISIBLE);
		} else {
			hdMsg.setVisibility(View.GONE);
		}
		
		// getCurrentActivity returns the activity of the open tab, so only a visible Message or My
		// page is told to refresh.
		Activity currentActivity = getCurrentActivity();
		if(currentActivity instanceof MessageActivity){
			((MessageActivity) currentActivity).refresh();
		}
		
		if (currentActivity instanceof MyActivity) {
			((MyActivity) currentActivity).updateUi();
		}
	}
	
	/**
	 * A no-op when the wrap is already selected; otherwise it switches the tab, highlights the
	 * wrap's first two children and clears them on the old wrap.
	 */
	private void selectTab(String tag, RelativeLayout wrap){
		if (selectedView != wrap) {
			tabHost.setCurrentTabByTag(tag);
			wrap.getChildAt(0).setSelected(true);
			wrap.getChildAt(1).setSelected(true);
			if (selectedView != null) {
				selectedView.getChildAt(0).setSelected(false);
				selectedView.getChildAt(1).setSelected(false);
			}
			selectedView = wrap;
		}
	}
	
	/**
	 * Maps each tab-bar wrap id to its tab tag; clicks on any other id are ignored.
	 */
	class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.main_tab_feed_wrap:
				selectTab("Feed", feedWrap);
				break;
			case R.id.main_tab_pair_wrap:
				selectTab("Pair", pairWrap);
				break;
			case R.id.main_tab_hd_wrap:
				selectTab("Huodong", hdWrap);
				break;
			case R.id.main_tab_message_wrap:
				selectTab("Message", messageWrap);
				break;
			case R.id.main_tab_my_wrap:
				selectTab("My", myWrap);
				break;
			default:
				break;
			}

		}
	}
	
	/**
	 * The plain LocationListener callbacks are required by the interface and left empty.
	 */
	@Override
	public void onLocationChanged(Location loc) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation loc) {
		// Only fixes whose AMap error code is 0 are stored; a null fix or any other code keeps the
		// last stored location.
		if(loc != null && loc.getAMapException().getErrorCode() == 0){
			Double geoLat = loc.getLatitude();
			Double geoLng = loc.getLongitude();
			// Stored as a pipe-joined string in the order
			// latitude|longitude|address|cityCode|district, so readers must split on "|" in that
			// order.
			String loc_info = geoLat + "|" + geoLng + "|" + loc.getAddress() + "|" + loc.getCityCode() + "|" + loc.getDistrict();
			Log.e("YC", "loc_info="+loc_info);
			DSApplication.getInstance().setLocaiton(loc_info);
		}
	}
	
	/**
	 * Bound to the looper of the thread that built this activity; any message, whatever its what,
	 * just redraws the badges.
	 */
	public class MessageHandler extends Handler{

        public MessageHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	updateUnreadLabel();
        }
    }
	
	/**
	 * Created on the main thread during construction, so every message here, from timers or the
	 * download thread, is handled on the UI thread.
	 */
	private Handler downHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				installApk();
				break;
			case NOTI_NUM_REFRESH:
				updateUnreadLabel();
				break;
			case HEART_BEAT_REFRESH:
				initHeartBeat();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Sends uid and token as a GET; the reply feeds DSApplication and CacheHelper, and the
	 * one-second poll then redraws the badges.
	 */
	private void initHeartBeat(){
		RequestParams params = new RequestParams();
		params.put("uid", String.valueOf(DSApplication.getInstance().getUserInfo().getUid()));
		params.put("token", DSApplication.getInstance().getToken());
		HttpAPI.getAsyncHttpClient(mContext).get("http://api.example/index.php?r=setting/heartBeat", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String content) {
				Log.e("YC", "response="+content);
				try {
					JSONObject obj = new JSONObject(content);
					// Each key is read in turn; a missing key throws JSONException, which the
					// empty catch swallows, leaving later keys and the update check unprocessed.
					loginInfo = Utils.readJson2Entity(obj.getString("user_info"), new UserInfo());
					DSApplication.getInstance().setUserInfo(loginInfo);
					CacheHelper.getInstance().setTelphone(obj.getString("telphone"));
					List<Topic> tList = Utils.readJson2EntityList(obj.getString("topic_list"), new Topic());
					CacheHelper.getInstance().setTopic(tList);
					AreaSetting setting = Utils.readJson2Entity(obj.getString("area_setting"), new AreaSetting());
					CacheHelper.getInstance().setAreaSetting(setting);
					// isUpdate makes the version check run at most once per activity, although the
					// heartbeat repeats every ten minutes.
					if (!isUpdate) {
						isUpdate = true;
						apkUrl = obj.getString("android_url");
						checkUpdate(obj.getString("android_version"));
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				Log.e("YC", "onFailure="+content);
			}
		});
	}

	private boolean cancelUpdate = false;
	/**
	 * Set before checkUpdate, so a failed or declined check is not retried by later heartbeats.
	 */
	boolean isUpdate = false;
	/**
	 * Compares the installed versionName with the server's lowest allowed version; below it, a
	 * non-cancelable dialog forces the download, otherwise the Umeng agent is used.
	 */
	private void checkUpdate(String versionLowest){
		PackageInfo packageInfo;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo("com.mc.danshen", 0);
			String versionName = packageInfo.versionName;
			int versionL = transVersionToInt(versionLowest); 
			int versionN = transVersionToInt(versionName);
			// e.g. installed "1.2" gives 1020000 and the server's "1.3.1" gives 1030100, so the
			// update dialog appears.
			if (versionN < versionL) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
				builder.setMessage(mContext.getString(R.string.update_force_des))
				.setPositiveButton(mContext.getString(R.string.update), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// 通过反射阻止对话框在点击后关闭
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, false);
							dialog.dismiss();
						} catch (Exception e) {
						}
						showDownloadDialog();
					}
				}).setCancelable(false);
				builder.show();
			}else {
				// nextInt(3) yields 0, 1 or 2, so roughly one check in three calls update and the
				// rest call silentUpdate.
				Random r = new Random();
				int ll = r.nextInt(3);
				if (ll == 1) {
					UmengUpdateAgent.update(mContext);
				}else {
					UmengUpdateAgent.silentUpdate(mContext);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancelling both timers stops new messages to downHandler once the activity is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		beatTimer.cancel();
		timer.cancel();
		unregisterReceiver(msgReceiver);
		mAMapLocationManager.removeUpdates(this);
	}
	
	/**
	 * Notifies only when no chat page is open or the open one shows another conversation: group
	 * messages compare the target group, other messages compare the sender.
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String from = intent.getStringExtra("from");
			// 消息id
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// 不在聊天界面，或当前聊天对象不是该消息的会话时才通知
			if (ChatActivity.activityInstance == null
					|| (message.getChatType() == EMMessage.ChatType.GroupChat
						? !message.getTo().equals(ChatActivity.activityInstance.getToChatUsername())
						: !from.equals(ChatActivity.activityInstance.getToChatUsername()))) {
				// Aborting keeps lower-priority receivers from getting this broadcast; when the
				// matching chat page is open it is left to run on.
				abortBroadcast();
				notifyNewMessage(message);
				updateUnreadLabel();
				Activity currentActivity = getCurrentActivity();
				if(currentActivity instanceof MessageActivity){
					((MessageActivity) currentActivity).refresh();
				}
			}
		}
	}
	
	/**
	 * Returns at once unless the app is in the foreground.
	 */
	protected void notifyNewMessage(EMMessage message) {

		if (!EasyUtils.isAppRunningForeground(this))
			return;
		String ticker;

		NotificationCompat.Builder mBuilder = 
				new NotificationCompat.Builder(this)
				.setSmallIcon(getApplicationInfo().icon)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		String digest = Utils.getMessageDigest(message, this);
		String st = getResources().getString(
				R.string.expression);
		if (message.getType() == EMMessage.Type.TXT) {
			// In text messages, bracketed tokens of two or three characters become the expression
			// string, e.g. "hi [ab]" becomes "hi " plus that string.
			ticker = digest.replaceAll("\\[.{2,3}\\]", st);
		} else {
			ticker = digest;
		}
		try {
			String nickname = "";
			// Received messages use the sender's nickname and sent ones the recipient's; a missing
			// attribute throws EaseMobException, and the catch below sets a fixed prefix instead.
			if (message.direct == EMMessage.Direct.RECEIVE) nickname = message.getStringAttribute("from_nickname");
			else nickname = message.getStringAttribute("to_nickname");
			mBuilder.setTicker(nickname +": " + ticker);
		} catch (EaseMobException e) {
			mBuilder.setTicker("歌友: " + ticker);
		}

		Intent intent = new Intent(this, MainActivity.class);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The tap target reopens MainActivity in a new task; FLAG_ONE_SHOT lets the PendingIntent
		// be sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				notifiId, intent, PendingIntent.FLAG_ONE_SHOT);

		// 设置通知栏点击跳转
		mBuilder.setContentIntent(pendingIntent);

		Notification notification = mBuilder.build();
		// The notification is posted and then cancelled at once under the same id.
		notificationManager.notify(
				notifiId, notification);
		notificationManager.cancel(notifiId);
	}
	
	protected NotificationManager notificationManager;
	/**
	 * Missing parts count as 0 and parts past the fourth are ignored; a non-numeric part throws
	 * NumberFormatException, which checkUpdate does not catch, so it ends in the heartbeat's
	 * catch.
	 */
	private int transVersionToInt(String versionName){
		// Up to four parts, each below 100, e.g. "1.10.2" gives 1100200.
		String[] names = {"0", "0", "0", "0"};
		String[] versionNames = versionName.split("\\.");
		for (int i=0; i < versionNames.length && i < names.length; i++) {
			names[i] = versionNames[i];
		}
		return ((Integer.parseInt(names[0]) * 100 + Integer.parseInt(names[1])) * 100 + Integer.parseInt(names[2])) * 100 + Integer.parseInt(names[3]);
	}
	
	private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    /**
     * Set from the heartbeat reply before checkUpdate, then read by the download thread.
     */
    private String apkUrl;
    /**
     * Written by the download thread and read later by installApk on the main thread.
     */
    private String mSavePath;
    /**
     * Percent written by the download thread; downHandler copies it into mProgress on each
     * DOWNLOAD message.
     */
    private int progress;
    private Dialog mDownloadDialog;
    private ProgressBar mProgress;
	
	/**
	 * The dialog is non-cancelable and has no buttons, so the download thread starts right after
	 * it is shown.
	 */
	private void showDownloadDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("最新版本").setCancelable(false);
        final LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        mProgress = (ProgressBar)v.findViewById(R.id.update_progress);
        builder.setView(v);
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        new downloadApkThread().start();
	}
	
	/**
	 * Streams apkUrl into download/version.apk on external storage, posting progress after every
	 * read and DOWNLOAD_FINISH at end of stream.
	 */
	private class downloadApkThread extends Thread{

		@Override
		public void run() {
			 try {
	                // 判断SD卡是否存在，并且是否具有读写权限
	                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	                    // 获得存储卡的路径
	                    String sdpath = Environment.getExternalStorageDirectory() + "/";
	                    // Nothing is downloaded unless external storage is mounted.
	                    mSavePath = sdpath + "download";
	                    URL url = new URL(apkUrl);
	                    Log.e("YC", "apkUrl="+apkUrl);
	                    // 创建连接
	                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	                    conn.connect();
	                    // 获取文件大小
	                    int length = conn.getContentLength();
	                    // 创建输入流
	                    InputStream is = conn.getInputStream();

	                    File file = new File(mSavePath);
	                    // 判断文件目录是否存在
	                    if (!file.exists()){
	                        file.mkdir();
	                    }
	                    File apkFile = new File(mSavePath, "version.apk");
	                    FileOutputStream fos = new FileOutputStream(apkFile);
	                    // count totals the bytes read; progress is count over the server-reported
	                    // length times 100, e.g. 512000 of 1024000 bytes gives 50.
	                    int count = 0;
	                    // 缓存
	                    byte buf[] = new byte[1024];
	                    // 写入到文件中
	                    do{
	                        int numread = is.read(buf);
	                        if (numread > 0) {
	                            count += numread;
	                        }
	                        // 计算进度条位置
	                        progress = (int) (((float) count / length) * 100);
	                        // 更新进度
	                        downHandler.sendEmptyMessage(DOWNLOAD);
	                        // read returns -1 at end of stream, so this send triggers installApk
	                        // through downHandler before the streams are closed.
	                        if (numread <= 0){
	                            // 下载完成通知安装
	                            downHandler.sendEmptyMessage(DOWNLOAD_FINISH);
	                            break;
	                        }
	                        // 写入文件
	                        fos.write(buf,0,numread);
	                    } while (!cancelUpdate);
	                    fos.close();
	                    is.close();
	                }

	            } catch (MalformedURLException e) {
	                e.printStackTrace();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
		}
		
	}
	
	private void installApk(){
		File apkfile = new File(mSavePath, "version.apk");
		if (apkfile.exists() && isSignedAsInstalledPackage(apkfile)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			startActivity(i);
		}
	}

	/**
	 * True only when the archive has the same package name as the running app and an equal
	 * signature array, compared element by element in order; unreadable archives or missing
	 * signatures give false.
	 */
	private boolean isSignedAsInstalledPackage(File apkFile) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
    
    private long exitTime = 0;
    /**
     * The back key never reaches super.onKeyDown, so the default finish is skipped and exit
     * decides instead.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			exit();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 连点两次退出
	 */
	public void exit() {
		// exitTime starts at 0, so the first press always shows the toast; a second press within
		// 2000 ms of it goes to the else branch.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(getApplicationContext(), getString(R.string.click_exit),
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			// Sets the exit flag in CacheHelper, then brings WelcomeActivity to the top with
			// FLAG_ACTIVITY_CLEAR_TOP.
			CacheHelper.getInstance().setIsExit(true);
			startActivity(new Intent(mContext, WelcomeActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}

	}
}
