// Stand-in for the Umeng update SDK (no registry serves it): the update check always finds that
// no newer version exists, so nothing is shown or downloaded.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    /** Checks for a newer version and would offer it in a dialog; there never is one. */
    public static void update(Context context) {
    }

    /** Checks for a newer version and would fetch it quietly; there never is one. */
    public static void silentUpdate(Context context) {
    }
}
