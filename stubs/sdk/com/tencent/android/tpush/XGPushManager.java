// Stand-in for the Tencent XG push SDK (no registry serves it): registration and delivery with
// no push service. The app is registered (kept in SharedPreferences "xg_push") between
// registerPush and unregisterPush. deliverTextMessage and deliverClick play the part of the
// service: they broadcast, inside this app, the intent the app's XGPushBaseReceiver subclass is
// declared for in the manifest, and XGPushBaseReceiver.onReceive calls its callbacks.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

    private static final String PREFS = "xg_push";

    public static void registerPush(Context context) {
        // The token is a random string made on the device, unlike the XG SDK, whose token comes
        // from the push service; here only whether it is present is ever checked.
        prefs(context).edit().putString("token", UUID.randomUUID().toString().replace("-", "")).commit();
        context.sendBroadcast(feedback(context, XGPushBaseReceiver.KIND_REGISTER));
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().remove("token").commit();
        context.sendBroadcast(feedback(context, XGPushBaseReceiver.KIND_UNREGISTER));
    }

    /** Whether registerPush was called and unregisterPush has not been since. */
    public static boolean isRegistered(Context context) {
        return prefs(context).getString("token", null) != null;
    }

    /**
     * Delivers a pass-through message as the push service would: the receiver's onTextMessage
     * gets it. Returns false, delivering nothing, while the app is not registered.
     */
    public static boolean deliverTextMessage(Context context, String title, String content, String customContent) {
        if (!isRegistered(context)) {
            return false;
        }
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(XGPushBaseReceiver.EXTRA_KIND, XGPushBaseReceiver.KIND_TEXT);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("custom_content", customContent);
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * Reports a tap on a pushed notification as the push service would: the receiver's
     * onNotifactionClickedResult gets it. Returns false while the app is not registered.
     */
    public static boolean deliverClick(Context context, String customContent) {
        if (!isRegistered(context)) {
            return false;
        }
        context.sendBroadcast(feedback(context, XGPushBaseReceiver.KIND_CLICK).putExtra("custom_content", customContent));
        return true;
    }

    private static Intent feedback(Context context, String kind) {
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(XGPushBaseReceiver.EXTRA_KIND, kind);
        return intent;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
