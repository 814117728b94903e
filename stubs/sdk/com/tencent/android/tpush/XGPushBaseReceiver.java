// Stand-in for the Tencent XG push SDK (no registry serves it): the receiver an app extends and
// declares in its manifest for the actions ACTION_PUSH_MESSAGE and ACTION_FEEDBACK. onReceive
// turns the intents XGPushManager broadcasts into the callbacks below.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

    public static final int SUCCESS = 0;

    static final String EXTRA_KIND = "xg_kind";
    static final String KIND_TEXT = "text";
    static final String KIND_CLICK = "click";
    static final String KIND_REGISTER = "register";
    static final String KIND_UNREGISTER = "unregister";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra(EXTRA_KIND);
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String customContent = intent.getStringExtra("custom_content");
        if (KIND_TEXT.equals(kind)) {
            onTextMessage(context, new XGPushTextMessage(title, content, customContent));
        } else if (KIND_CLICK.equals(kind)) {
            onNotifactionClickedResult(context, new XGPushClickedResult(customContent));
        } else if (KIND_REGISTER.equals(kind)) {
            // Registration is always reported as SUCCESS with an empty result in this stub, unlike
            // the XG SDK, which passes the push service's error code and a result that carries the
            // device token.
            onRegisterResult(context, SUCCESS, new XGPushRegisterResult());
        } else if (KIND_UNREGISTER.equals(kind)) {
            onUnregisterResult(context, SUCCESS);
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    /**
     * onReceive never calls this, or onSetTagResult and onDeleteTagResult, in this stub; the XG
     * SDK calls it when it shows a notification.
     */
    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
