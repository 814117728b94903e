/*
 * Robolectric tests of MainActivity and the app-wide work around it: tabs, badges, the heartbeat,
 * location, launch extras, push delivery and the double-Back exit. Each test signs in a fresh user
 * before building the main screen with main. Heartbeat answers and location fixes arrive later, so
 * the tests wait on the shared state in DSApplication and CacheHelper first, then on the views
 * that follow it.
 */
package com.mc.danshen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.mc.danshen.domain.Topic;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.ui.ChatActivity;
import com.mc.danshen.ui.FeedActivity;
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.ui.HuodongActivity;
import com.mc.danshen.ui.MainActivity;
import com.mc.danshen.ui.MessageActivity;
import com.mc.danshen.ui.MyActivity;
import com.mc.danshen.ui.NotificationActivity;
import com.mc.danshen.ui.PairActivity;
import com.mc.danshen.ui.WelcomeActivity;
import com.mc.danshen.ui.sub.VisitorActivity;
import com.mc.danshen.widget.CacheHelper;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShellTest extends AppTest {

    /**
     * Any visibility but VISIBLE gives "", so GONE and INVISIBLE badges compare alike, and badges
     * can check two hidden ones at once by joining their texts.
     */
    private static String text(MainActivity m, int id) {
        TextView v = (TextView) m.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /** The app opens on the Feed tab; each tab wrap selects its tab and screen. */
    @Test
    public void tabs() throws Exception {
        signIn(newUser("小明", 1));
        MainActivity m = main(null);
        int[] wraps = {R.id.main_tab_feed_wrap, R.id.main_tab_pair_wrap, R.id.main_tab_hd_wrap, R.id.main_tab_message_wrap, R.id.main_tab_my_wrap};
        Class<?>[] screens = {FeedActivity.class, PairActivity.class, HuodongActivity.class, MessageActivity.class, MyActivity.class};
        for (int i = 0; i < wraps.length; i++) {
            if (i > 0) {
                m.findViewById(wraps[i]).performClick();
            }
            assertTrue(((ViewGroup) m.findViewById(wraps[i])).getChildAt(0).isSelected());
            // (i + 4) % 5 is the tab before i, wrapping round: for i = 0 it is 4 (My), for i = 2
            // it is 1 (Pair).
            assertFalse(((ViewGroup) m.findViewById(wraps[(i + 4) % 5])).getChildAt(0).isSelected());
            Intent tab = shadowOf(shadowOf(m.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
            assertEquals(screens[i].getName(), tab.getComponent().getClassName());
        }
    }

    /** After the first heartbeat, the badges follow the counters (messages, the visit dot, events) and hide at zero. */
    @Test
    public void badges() throws Exception {
        UserInfo signedIn = signIn(newUser("小明", 1));
        MainActivity m = main(null);
        // A different UserInfo object in DSApplication means the first heartbeat has replaced the
        // signed-in one; counters set before that would be lost with the replaced object.
        waitFor(() -> DSApplication.getInstance().getUserInfo() != signedIn);
        UserInfo u = DSApplication.getInstance().getUserInfo();
        // The counters are set on the live object and the badges catch up later, so the first
        // check waits rather than asserting at once.
        u.setNoti_num(3);
        u.setNew_visit_num(1);
        u.setNew_hd_num(2);
        waitFor(() -> text(m, R.id.noti_msg).equals("3"));
        assertEquals(View.VISIBLE, m.findViewById(R.id.visit_msg).getVisibility());
        assertEquals("2", text(m, R.id.hd_msg));
        u.setNoti_num(0);
        u.setNew_visit_num(0);
        u.setNew_hd_num(0);
        // visit_msg is a dot with no number, so it is checked by GONE, while the two number badges
        // must both read empty through the helper.
        waitFor(() -> m.findViewById(R.id.visit_msg).getVisibility() == View.GONE);
        assertEquals("", text(m, R.id.noti_msg) + text(m, R.id.hd_msg));
    }

    /** The heartbeat keeps the server's user, phone, topics and area settings; 0.11.0 forces no update on 1.0.0. */
    @Test
    public void heartBeat() throws Exception {
        JSONObject me = newUser("小明", 1);
        JSONObject other = newUser("小红", 2);
        // other follows me and posts a feed before me signs in, so the first heartbeat has news
        // and must raise noti_num to 1.
        call("userRelation/follow", "uid", other.getInt("uid"), "token", other.getString("token"), "f_uid", me.getInt("uid"));
        call("feed/create", "uid", other.getInt("uid"), "token", other.getString("token"), "tid", 0, "topic_name", "期末",
                "content", "复习", "pic_num", 0, "city_id", "", "school_id", 1001);
        signIn(me);
        // The version property is set before main and cleared only once the first heartbeat has
        // answered, so that heartbeat is the one that sees 0.11.0.
        System.setProperty("stub.android_version", "0.11.0");
        MainActivity m = main(null);
        waitFor(() -> DSApplication.getInstance().getUserInfo().getNoti_num() == 1);
        System.clearProperty("stub.android_version");
        waitFor(() -> text(m, R.id.noti_msg).equals("1"));
        CacheHelper c = CacheHelper.getInstance();
        assertEquals(me.getString("telphone"), c.getTelphone());
        assertEquals(5001, c.getAreaSetting().getArea_id());
        // A direct heartBeat call fetches the current topic list, so the cached topics are
        // compared in count and first title against what is sent now.
        JSONArray topics = call("setting/heartBeat", "uid", me.getInt("uid"), "token", me.getString("token")).getJSONArray("topic_list");
        assertEquals(topics.length(), c.getTopic().size());
        Topic t = c.getTopic().get(0);
        assertEquals(topics.getJSONObject(0).getString("title"), t.getTitle());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when no alert was shown at all or when the latest one is not the force-update
        // message.
        assertTrue(d == null || !m.getString(R.string.update_force_des).equals(String.valueOf(shadowOf(d).getMessage())));
    }

    /**
     * A fix without an address is kept as "lat|lng|address|cityCode|district" with a city code; the 同城
     * list loads; the closed main screen takes no more fixes or chat messages.
     */
    @Test
    public void location() throws Exception {
        JSONObject me = newUser("小明", 1);
        // 46736 is the code LocationManagerProxy builds when Geocoder gives no locality for 39.99,
        // 116.31: floor(129.99) = 129, times 360 = 46440, plus floor(296.31) = 296, so the feed
        // sits in the fix's city.
        call("feed/create", "uid", me.getInt("uid"), "token", me.getString("token"), "tid", 0, "topic_name", "期末",
                "content", "复习", "pic_num", 0, "city_id", "46736", "school_id", 1001);
        signIn(me);
        Application app = RuntimeEnvironment.getApplication();
        // Permissions go in before main builds, since without them the location request ends in a
        // caught SecurityException and no fix would come.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity m = main(null);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(39.99);
        l.setLongitude(116.31);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        waitFor(() -> DSApplication.getInstance().getLocation() != null);
        assertEquals("39.99|116.31||46736|", DSApplication.getInstance().getLocation());
        FeedActivity feed = tab(m, FeedActivity.class);
        // btn_school switches the feed screen to its list at index 1, which is expected to fill
        // with the feed posted above.
        feed.findViewById(R.id.btn_school).performClick();
        waitFor(() -> FeedTest.rows(FeedTest.fragmentList(feed, 1)).getCount() > 0);
        // Destroying the first main screen must remove every listener it registered with the
        // platform LocationManager and unregister its receiver for chat message broadcasts.
        mains.get(0).destroy();
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction())));
    }

    /** The launch extras open the chat, the notifications, the event and the visitors. */
    @Test
    public void launchExtras() throws Exception {
        signIn(newUser("小明", 1));
        // All four extras go in one intent; each getNextStartedActivity call takes one recorded
        // start, so the assertions also fix the order: visitors, event, notifications, chat.
        MainActivity m = main(new Intent().putExtra("toChatPage", true).putExtra("to_username", "user_9")
                .putExtra("msgCenter", true).putExtra("toHdDetail", true).putExtra("hid", 7).putExtra("visitCenter", true));
        assertEquals(VisitorActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        Intent hd = shadowOf(m).getNextStartedActivity();
        assertEquals(HdDetailActivity.class.getName(), hd.getComponent().getClassName());
        assertEquals(7, hd.getIntExtra("hid", 0));
        assertEquals(NotificationActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        Intent chat = shadowOf(m).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("user_9", chat.getStringExtra("to_username"));
    }

    /**
     * Delivers a text message with the given custom JSON, waits until a notification with that id
     * is posted and returns the intent saved in its contentIntent, the one a tap would send.
     */
    private static Intent pushed(String custom, int id) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(XGPushManager.deliverTextMessage(app, "淡神", "新消息", custom));
        waitFor(() -> nm.getNotification(id) != null);
        return shadowOf(nm.getNotification(id).contentIntent).getSavedIntent();
    }

    /** Push messages raise their counter and post a notification opening their screen; taps open the event or the app. */
    @Test
    public void pushMessages() throws Exception {
        signIn(newUser("小明", 1));
        // Types 1, 2 and 3 map to notification ids 101, 102 and 103 with msgCenter, visitCenter
        // and toHdDetail; the hid sent as the string "7" must come back as the int 7.
        assertTrue(pushed("{\"type\":\"1\"}", 101).getBooleanExtra("msgCenter", false));
        assertTrue(pushed("{\"type\":\"2\"}", 102).getBooleanExtra("visitCenter", false));
        Intent hd = pushed("{\"type\":\"3\",\"hid\":\"7\"}", 103);
        assertTrue(hd.getBooleanExtra("toHdDetail", false));
        assertEquals(7, hd.getIntExtra("hid", 0));
        UserInfo u = DSApplication.getInstance().getUserInfo();
        assertEquals(1, u.getNoti_num());
        assertEquals(1, u.getNew_visit_num());
        Application app = RuntimeEnvironment.getApplication();
        XGPushManager.deliverClick(app, "{\"hid\":\"7\"}");
        // peek waits for the start without taking it, so the following get still returns it for
        // the checks.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent click = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), click.getComponent().getClassName());
        assertEquals(7, click.getIntExtra("hid", 0));
        XGPushManager.deliverClick(app, "{}");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("toHdDetail"));
    }

    /** A second Back within two seconds sets the exit flag, and the welcome screen then finishes. */
    @Test
    public void doubleBackExits() throws Exception {
        signIn(newUser("小明", 1));
        MainActivity m = main(null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back only toasts click_exit and starts nothing; the second comes well inside
        // two seconds.
        m.dispatchKeyEvent(back);
        assertEquals(m.getString(R.string.click_exit), toast());
        assertNull(shadowOf(m).getNextStartedActivity());
        m.dispatchKeyEvent(back);
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // Built from the CLEAR_TOP intent, WelcomeActivity must finish at once, and getIsExit must
        // be false afterwards, so the exit flag does not cut a later launch short.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertTrue(w.isFinishing());
        assertFalse(CacheHelper.getInstance().getIsExit());
    }
}
