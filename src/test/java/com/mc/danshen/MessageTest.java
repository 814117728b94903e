/*
 * Exercises chat and notifications end to end under Robolectric. Users are created through backend
 * calls, signed in to the app and logged into the shared EMChatManager singleton, then each screen
 * is built from the intent the previous screen started, after `next` checks that intent's target.
 * Because chat state lives in that singleton, a test that switches accounts calls `chatIn` again
 * and builds a fresh MainActivity so badges are recomputed for the new account. Helpers read view
 * text, count list rows without headers or footers, and probe whether the message notification's
 * PendingIntent exists.
 */
package com.mc.danshen;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.danshen.ui.ChatActivity;
import com.mc.danshen.ui.FeedDetailActivity;
import com.mc.danshen.ui.FeedTopicActivity;
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.ui.MainActivity;
import com.mc.danshen.ui.MessageActivity;
import com.mc.danshen.ui.NotificationActivity;
import com.mc.danshen.ui.PairActivity;
import com.mc.danshen.ui.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends AppTest {

    /**
     * Appends microseconds modulo 100000, a 0–99999 suffix, so repeated runs against the same
     * backend get distinct nicknames; e.g. nanoTime 1234567890123 gives 1234567890 µs, then 67890,
     * so "阿布" becomes "阿布67890".
     */
    private static String unique(String name) {
        return name + (System.nanoTime() / 1000 % 100000);
    }

    /**
     * The app sign-in comes first, then the chat login under "user_" + uid, which is the id form
     * that `arrive` and the chat intents also use.
     */
    private static void chatIn(JSONObject u) throws Exception {
        signIn(u);
        EMChatManager.getInstance().login("user_" + u.getInt("uid"), "secret", null);
    }

    /**
     * Pops the next started activity off the application shadow. If nothing was started, `i` is
     * null and the test fails with a NullPointerException rather than an assertion message.
     */
    private static Intent next(Class<?> expected) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Resolves through the decor view so that ids anywhere in the activity's window are found.
     */
    private static String text(android.app.Activity root, int id) {
        return text(root.getWindow().getDecorView(), id);
    }

    /**
     * Builds a fresh row view with no convertView. The position is an adapter position, so on a
     * pull-to-refresh list the header takes position 0 and the first real row is position 1.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * E.g. six notifications with one header and one loading footer give a count of 8 and 6 rows.
     */
    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * FLAG_NO_CREATE makes the lookup return an already registered PendingIntent (request code 11,
     * MainActivity intent) or null, without creating one. Tests call ShadowPendingIntent.reset()
     * before an arrival so that only that arrival can make this true.
     */
    private static boolean notified() {
        Context app = RuntimeEnvironment.getApplication();
        return PendingIntent.getActivity(app, 11, new Intent(app, MainActivity.class),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Sends a text message addressed from `from` to `to` through the chat singleton; the test
     * treats it as received by the signed-in `to`. The from_nickname attribute carries the
     * sender's nickname alongside the body.
     */
    private static void arrive(JSONObject from, JSONObject to, String text) throws Exception {
        EMMessage m = EMMessage.createSendMessage(EMMessage.Type.TXT);
        m.addBody(new TextMessageBody(text));
        m.setFrom("user_" + from.getInt("uid"));
        m.setReceipt("user_" + to.getInt("uid"));
        m.setAttribute("from_nickname", from.getJSONObject("user_info").getString("nickname"));
        EMChatManager.getInstance().sendMessage(m);
    }

    /**
     * After the tab click, the tab activity is recorded as main's current activity so that later
     * lookups and clicks are routed to it.
     */
    private static MessageActivity messageTab(MainActivity main) {
        main.findViewById(R.id.main_tab_message_wrap).performClick();
        MessageActivity tab = tab(main, MessageActivity.class);
        shadowOf(main).setCurrentActivity(tab);
        return tab;
    }

    /** Find a user on the Message tab, chat from his profile; he sees it listed, unread, after signing in, and the badge goes once it is read. */
    @Test
    public void searchChatAndReadOnOtherAccount() throws Exception {
        // Kept separate because it is both the search query and the expected profile and chat
        // title.
        String nameB = unique("阿布");
        JSONObject a = newUser(unique("阿安"), 1), b = newUser(nameB, 2);
        chatIn(a);
        MainActivity main = main(null);
        MessageActivity tab = messageTab(main);
        ((EditText) tab.findViewById(R.id.et_search)).setText(nameB);
        // The search runs asynchronously, so the test polls until exactly one match is listed
        // before clicking it.
        tab.findViewById(R.id.btn_search).performClick();
        ListView found = (ListView) tab.findViewById(R.id.search_list);
        waitFor(() -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next(ProfileActivity.class)).setup().get();
        // The profile fills in asynchronously; clicking chat before the nickname arrives would
        // test an unloaded screen.
        waitFor(() -> text(profile, R.id.tv_username).equals(nameB));
        profile.findViewById(R.id.btn_chat).performClick();
        Intent toChat = next(ChatActivity.class);
        // The chat is addressed by the chat id of B, not by the nickname.
        assertEquals("user_" + b.getInt("uid"), toChat.getStringExtra("to_username"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, toChat).setup().get();
        assertEquals(nameB, text(chat, R.id.page_title));
        ((EditText) chat.findViewById(R.id.et_content)).setText("今晚有空吗");
        chat.findViewById(R.id.btn_send).performClick();
        ListView msgs = (ListView) chat.findViewById(R.id.listView);
        // After sending, the message is listed locally and the input is cleared.
        assertEquals(1, msgs.getAdapter().getCount());
        assertEquals("", text(chat, R.id.et_content));

        // Switches to B: a fresh sign-in, chat login and MainActivity, so the badge of 1 is B's
        // unread count for A's message.
        chatIn(b);
        main = main(null);
        assertEquals("1", text(main, R.id.noti_msg));
        tab = messageTab(main);
        ListView list = (ListView) tab.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View r = row(list, 0);
        assertEquals(a.getJSONObject("user_info").getString("nickname"), text(r, R.id.tv_nickname));
        assertEquals("今晚有空吗", text(r, R.id.tv_digest));
        assertEquals("1", text(r, R.id.tv_unread));
        // Opening the conversation marks it read, so the global unread count drops to 0.
        list.performItemClick(r, 0, 0);
        chat = Robolectric.buildActivity(ChatActivity.class, next(ChatActivity.class)).setup().get();
        msgs = (ListView) chat.findViewById(R.id.listView);
        assertEquals("今晚有空吗", text(row(msgs, 0), R.id.tv_content));
        assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());
        messageTab(main);
        // Idling the main looper runs the updates posted on returning to the tab; the badge is
        // then hidden as INVISIBLE, not GONE.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.noti_msg).getVisibility());
    }

    /** An arriving message raises the badge and notification, except in its open chat; empty text isn't sent. */
    @Test
    public void arrivingMessagesAndEmptyText() throws Exception {
        // `d` is a second sender, used to show that a chat open with `c` does not silence messages
        // from others.
        JSONObject me = newUser(unique("收信"), 1), c = newUser(unique("来信"), 2), d = newUser(unique("另人"), 2);
        chatIn(me);
        MainActivity main = main(null);
        MessageActivity tab = messageTab(main);
        // Cleared so that `notified()` reflects only the next arrival.
        ShadowPendingIntent.reset();
        arrive(c, me, "在吗");
        waitFor(() -> notified());
        assertEquals("1", text(main, R.id.noti_msg));
        assertEquals(1, ((ListView) tab.findViewById(R.id.listView)).getAdapter().getCount());

        // The chat with `c` is opened directly from extras; to_username uses the same "user_" +
        // uid form that `arrive` sets as sender.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("to_username", "user_" + c.getInt("uid")).putExtra("to_nickname", "来信")).setup().get();
        ListView msgs = (ListView) chat.findViewById(R.id.listView);
        ShadowPendingIntent.reset();
        arrive(c, me, "还在吗");
        // While `c`'s chat is open, the message is appended to its list (2 in all), no
        // notification is posted and nothing stays unread.
        waitFor(() -> msgs.getAdapter().getCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notified());
        assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());
        // No reset is needed here, because the assertFalse above proved no PendingIntent existed;
        // a message from `d` still notifies.
        arrive(d, me, "你好");
        waitFor(() -> notified());

        ((EditText) chat.findViewById(R.id.et_content)).setText("   ");
        // Whitespace-only text counts as empty: neither the list nor the stored conversation grows
        // past 2.
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals(2, msgs.getAdapter().getCount());
        assertEquals(2, EMChatManager.getInstance().getConversation("user_" + c.getInt("uid")).getMsgCount());
    }

    /** The launch extra toChatPage and the pair's chat button open the chat. */
    @Test
    public void chatFromLaunchExtrasAndPair() throws Exception {
        JSONObject me = newUser(unique("配对"), 1);
        newUser(unique("配对女"), 2);
        chatIn(me);
        // With toChatPage set, MainActivity forwards straight to ChatActivity with the same
        // to_username and to_nickname; "user_7" need not be a created user.
        main(new Intent().putExtra("toChatPage", true)
                .putExtra("to_username", "user_7").putExtra("to_nickname", "小七"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next(ChatActivity.class)).setup().get();
        assertEquals("小七", text(chat, R.id.page_title));
        assertEquals("user_7", chat.getToChatUsername());

        // The property is set only around the pair flow and cleared in finally, so it cannot leak
        // into later tests.
        System.setProperty("stub.pair.hour", "0");
        try {
            PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
            // Sets the activity's clock field to 22 × 3600 + 1 = 79201 seconds, 22 hours plus one
            // second, before the pair wrap is awaited.
            ReflectionHelpers.setField(pair, "nowSecond", 22 * 3600 + 1);
            waitFor(() -> pair.findViewById(R.id.pair_wrap).getVisibility() == View.VISIBLE);
            pair.findViewById(R.id.btn_pair).performClick();
            waitFor(() -> pair.findViewById(R.id.info_wrap).getVisibility() == View.VISIBLE);
            pair.findViewById(R.id.btn_chat).performClick();
            // The partner id is read back by calling pair/create again as `me`; the assertion
            // relies on that call returning the partner the screen paired with.
            int partner = call("pair/create", "uid", me.getInt("uid"), "token", me.getString("token"))
                    .getJSONObject("user_info").getInt("uid");
            assertEquals("user_" + partner, next(ChatActivity.class).getStringExtra("to_username"));
        } finally {
            System.clearProperty("stub.pair.hour");
        }
    }

    /** What others did shows as notifications, each opens its target, and noti_num returns to 0. */
    @Test
    public void notificationsOfEachKind() throws Exception {
        JSONObject a = newUser(unique("被通知"), 1), b = newUser(unique("通知人"), 2);
        int ua = a.getInt("uid"), ub = b.getInt("uid");
        String ta = a.getString("token"), tb = b.getString("token");
        String topic = unique("周末");
        // B produces six notifications for A: a follow, a like, a comment on A's feed, a reply to
        // A (to_uid) on B's feed, an activity invite and a topic invite. A's own comment on B's
        // feed adds none.
        call("userRelation/follow", "uid", ub, "token", tb, "f_uid", ua);
        // tid 0 with a topic_name creates the feed under a new topic; the returned tid is reused
        // for the topic invite and the click check.
        JSONObject fa = call("feed/create", "uid", ua, "token", ta, "tid", 0, "topic_name", topic, "content", "大家好", "pic_num", 0);
        call("feed/like", "uid", ub, "token", tb, "fid", fa.getInt("fid"));
        call("feedComment/create", "uid", ub, "token", tb, "fid", fa.getInt("fid"), "content", "你好呀");
        int fb = call("feed/create", "uid", ub, "token", tb, "content", "我的动态", "pic_num", 0).getInt("fid");
        call("feedComment/create", "uid", ua, "token", ta, "fid", fb, "content", "沙发");
        call("feedComment/create", "uid", ub, "token", tb, "fid", fb, "content", "谢谢", "to_uid", ua);
        int hid = call("huodong/createBasic", "uid", ub, "token", tb, "title", "爬山").getInt("hid");
        call("invite/create", "uid", ub, "token", tb, "hid", hid, "f_uid", ua);
        call("invite/topicCreate", "uid", ub, "token", tb, "tid", fa.getInt("tid"), "f_uid", ua);
        JSONObject beat = call("setting/heartBeat", "uid", ua, "token", ta);
        assertEquals(6, beat.getJSONObject("user_info").getInt("noti_num"));
        // Replacing user_info with the heartbeat's copy makes signIn carry noti_num 6 into the
        // app.
        chatIn(a.put("user_info", beat.getJSONObject("user_info")));

        MainActivity main = main(null);
        MessageActivity tab = messageTab(main);
        assertEquals("6", text(tab, R.id.tv_noti_num));
        tab.findViewById(R.id.noti_wrap).performClick();
        NotificationActivity noti = Robolectric.buildActivity(NotificationActivity.class, next(NotificationActivity.class)).setup().get();
        ListView list = ((PullToRefreshListView) noti.findViewById(R.id.listView)).getRefreshableView();
        // Loading the list resets the unread count both locally and on the server, as the next two
        // lines check.
        waitFor(() -> rows(list) == 6);
        assertEquals(0, DSApplication.getInstance().getUserInfo().getNoti_num());
        assertEquals(0, call("setting/heartBeat", "uid", ua, "token", ta).getJSONObject("user_info").getInt("noti_num"));

        // Positions start at 1 because position 0 is the pull-to-refresh header; rows run newest
        // first, from the topic invite down to the follow.
        assertEquals("#" + topic + "#", text(row(list, 1), R.id.tv_topic_name));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.topic_con_wrap).getVisibility());
        assertEquals("爬山", text(row(list, 2), R.id.tv_hd_title));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.hd_con_wrap).getVisibility());
        assertEquals("回复了你：谢谢", text(row(list, 3), R.id.noti_des));
        assertEquals("评论了你的动态：你好呀", text(row(list, 4), R.id.noti_des));
        assertEquals("赞了你的动态", text(row(list, 5), R.id.noti_des));
        assertEquals(b.getJSONObject("user_info").getString("nickname"), text(row(list, 6), R.id.member_name));

        // Each kind opens its own target: topic → tid, activity → hid, reply → B's feed fid,
        // follow → B's profile.
        list.performItemClick(null, 1, 0);
        assertEquals(fa.getInt("tid"), next(FeedTopicActivity.class).getIntExtra("tid", 0));
        list.performItemClick(null, 2, 0);
        assertEquals(hid, next(HdDetailActivity.class).getIntExtra("hid", 0));
        list.performItemClick(null, 3, 0);
        assertEquals(fb, next(FeedDetailActivity.class).getIntExtra("fid", 0));
        list.performItemClick(null, 6, 0);
        assertEquals(ub, next(ProfileActivity.class).getIntExtra("p_uid", 0));
    }

    /** Paging stops at the last page of notifications; a failed first page, and paging during a refresh. */
    @Test
    public void lastPageOfNotifications() throws Exception {
        JSONObject a = newUser(unique("多通知"), 1), b = newUser(unique("评论者"), 2);
        int fid = call("feed/create", "uid", a.getInt("uid"), "token", a.getString("token"), "content", "求评论", "pic_num", 0).getInt("fid");
        // Twelve comments make twelve notifications, more than one page of 10.
        for (int i = 0; i < 12; i++) {
            call("feedComment/create", "uid", b.getInt("uid"), "token", b.getString("token"), "fid", fid, "content", "第" + i);
        }
        chatIn(a);
        // Offline, the first load fails; waiting for isLoading to clear shows the failure ends the
        // loading state.
        offline(true);
        NotificationActivity failed = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(failed, "isLoading"));
        offline(false);
        // Back online, scrolling the failed screen to its end has to return without error before a
        // working screen is built.
        scrollToEnd((PullToRefreshListView) failed.findViewById(R.id.listView));
        NotificationActivity noti = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) noti.findViewById(R.id.listView);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> rows(list) == 10);
        int footers = list.getFooterViewsCount();
        // After paging during a refresh, all 12 rows are present once, not duplicated.
        pageDuringRefresh(ptr);
        assertEquals(12, rows(list));
        for (int i = 1; i < 3; i++) {
            // Reporting firstVisible 0 with the visible count equal to the total makes the last
            // item visible, then SCROLL_STATE_IDLE triggers paging.
            ptr.onScroll(list, 0, list.getCount(), list.getCount());
            ptr.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // The first attempt adds a loading footer that goes away with no new rows; the second
            // adds none because the last page was reached.
            assertEquals(i < 2 ? footers + 1 : footers, list.getFooterViewsCount());
            waitFor(() -> list.getFooterViewsCount() == footers);
            assertEquals(12, rows(list));
        }
        // Row 12 is the last real row; ending in "第0" shows the oldest comment is last, so the
        // order is newest first.
        assertTrue(text(row(list, 12), R.id.noti_des).endsWith("第0"));
    }
}
