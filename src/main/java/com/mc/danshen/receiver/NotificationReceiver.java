/*
 * Receives push events and acts only on notification clicks and text messages; the other callbacks
 * do nothing. A click opens MainActivity, passing the hid from the JSON custom content when
 * present. A text message is routed by its custom content's type to the message center, the visit
 * center or a detail screen, and the matching unread counter in the app's user info goes up. A
 * system notification is posted only when the top activity is not one of the app's own.
 */
package com.mc.danshen.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.ui.MainActivity;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.List;

import org.json.JSONObject;

public class NotificationReceiver extends XGPushBaseReceiver {

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult click) {
		boolean toHdDetail = false;
		String hid = "";
		// Parse errors are swallowed, so malformed custom content simply opens MainActivity
		// without extras.
		try {
			JSONObject jb = new JSONObject(click.getCustomContent());
			if(jb.has("hid")) {
				hid = jb.getString("hid");
				toHdDetail = true;
			}
			
		} catch(Exception e) {}
		Intent intent = new Intent(context, MainActivity.class);
		if(toHdDetail) {
			intent.putExtra("hid", Integer.valueOf(hid));
			intent.putExtra("toHdDetail", true);
		}
		// Starting an activity from a receiver's context requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult result) {

	}

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {

	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage msg) {
		// The default id 101 also covers messages without a type key, which open MainActivity with
		// no extras.
		int noti_id = 101;
		UserInfo loginInfo = DSApplication.getInstance().getUserInfo();
		Intent intent = new Intent(context, MainActivity.class);
		
		try {
			JSONObject jb = new JSONObject(msg.getCustomContent());
			// Type "1" bumps the notification count (id 101), "2" the new-visit count (id 102),
			// and any other value routes to the detail for the hid (id 103).
			if(jb.has("type")) {
				String type = jb.getString("type");
				if(type.equals("1")) {
					loginInfo.setNoti_num(loginInfo.getNoti_num()+1);
					intent.putExtra("msgCenter", true);
					noti_id = 101;
				} else if(type.equals("2")) {
					loginInfo.setNew_visit_num(loginInfo.getNew_visit_num()+1);
					intent.putExtra("visitCenter", true);
					noti_id = 102;
				} else {
					intent.putExtra("toHdDetail", true);
					intent.putExtra("hid", Integer.valueOf(jb.getString("hid")));
					noti_id = 103;
				}
			}		
		} catch(Exception e) {}
		ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Only the top task is fetched; the class-name prefix of its top activity decides whether
	    // the app is in the foreground.
	    List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1); 
	    if(null != runningTaskInfos){ 
	    	ComponentName top = runningTaskInfos.isEmpty() ? null : runningTaskInfos.get(0).topActivity;
	    	// only notify when the app itself is not in the foreground
	        if(top == null || !top.getClassName().substring(0, 14).equals("com.mc.danshen")){
	    		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	

	    		// Each kind has its own request code, so with FLAG_UPDATE_CURRENT the newest extras
	    		// replace only those of the same kind's notification.
	    		PendingIntent pendingIntent = PendingIntent.getActivity(context, noti_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    		// Auto-cancel removes the notification once tapped; title and text come straight
	    		// from the push message.
	    		Notification notification = new NotificationCompat.Builder(context)
	    				.setSmallIcon(R.drawable.ic_launcher)
	    				.setWhen(System.currentTimeMillis())
	    				.setAutoCancel(true)
	    				.setDefaults(Notification.DEFAULT_VIBRATE)
	    				.setContentTitle(msg.getTitle())
	    				.setContentText(msg.getContent())
	    				.setContentIntent(pendingIntent)
	    				.build();
	    		// Posting under the kind's id replaces an earlier notification of the same kind
	    		// instead of stacking a new one.
	    		mNotificationManager.notify(noti_id, notification);
	        }
	    }
	    // The updated counters are stored back whether or not a notification was posted.
	    DSApplication.getInstance().setUserInfo(loginInfo);
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {

	}

}
