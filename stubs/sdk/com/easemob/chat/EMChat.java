// Stand-in for the EaseMob chat SDK (no registry serves it): the SDK entry point. init gives the
// chat manager the context it keeps its conversations with; setAppInited only records the call.
package com.easemob.chat;

import android.content.Context;

public class EMChat {

    private static EMChat instance = new EMChat();

    private Context appContext;
    private boolean appInited;

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public void setAppInited() {
        appInited = true;
    }

    Context getAppContext() {
        if (appContext != null) {
            return appContext;
        }
        // init() not called: use the running application.
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("EMChat.getInstance().init(context) was not called", e);
        }
    }
}
