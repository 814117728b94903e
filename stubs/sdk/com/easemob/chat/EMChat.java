// Stand-in for the EaseMob chat SDK (no registry serves it): the SDK entry point. init gives the
// chat manager the context it keeps its conversations with; setAppInited does nothing.
package com.easemob.chat;

import android.content.Context;

public class EMChat {

    private static EMChat instance = new EMChat();

    private Context appContext;

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public void setAppInited() {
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
