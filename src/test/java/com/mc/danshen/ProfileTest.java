/*
 * Robolectric tests that drive ProfileActivity as another signed-in user sees it, then check the
 * screen, its toasts and the counts that info and DSApplication's UserInfo report. Each test makes
 * its users with newUser, builds the screen through the profile helper and reaches most actions
 * through the dialog that more returns. Robolectric records started screens without launching
 * them, so the tests read the started intent with next and build that activity with open.
 * CacheHelper is emptied before each test, so nothing an earlier test cached can satisfy a later
 * wait.
 */
package com.mc.danshen;

import android.app.Dialog;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.danshen.ui.MessageActivity;
import com.mc.danshen.ui.ProfileActivity;
import com.mc.danshen.ui.SettingActivity;
import com.mc.danshen.ui.sub.MyFeedActivity;
import com.mc.danshen.ui.sub.ProfileHdActivity;
import com.mc.danshen.ui.sub.UserReportActivity;
import com.mc.danshen.widget.CacheHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.mc.danshen.MyTest.as;
import static com.mc.danshen.MyTest.clickForToast;
import static com.mc.danshen.MyTest.info;
import static com.mc.danshen.MyTest.me;
import static com.mc.danshen.MyTest.next;
import static com.mc.danshen.MyTest.nick;
import static com.mc.danshen.MyTest.open;
import static com.mc.danshen.MyTest.rowText;
import static com.mc.danshen.MyTest.rows;
import static com.mc.danshen.MyTest.tag;
import static com.mc.danshen.MyTest.text;
import static com.mc.danshen.MyTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile and its actions, the blacklist in settings, and finding a user by keyword. */
public class ProfileTest extends AppTest {

    @Before
    public void clearCache() {
        CacheHelper.init(RuntimeEnvironment.getApplication());
        CacheHelper.getInstance().clear();
    }

    /**
     * Builds the screen with setup (create through resume) and the target's uid as the p_uid
     * extra, then blocks until tv_username shows that user's nickname, so callers assert on loaded
     * fields and not on the empty layout.
     */
    static ProfileActivity profile(JSONObject of) throws Exception {
        final ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("p_uid", of.getInt("uid"))).setup().get();
        waitFor(() -> text(p, R.id.tv_username).equals(nick(of)));
        return p;
    }

    /**
     * Returns whatever dialog Robolectric saw last, so it must run straight after the click; tests
     * call it again for each action rather than reuse a dialog already clicked.
     */
    static Dialog more(ProfileActivity p) {
        p.findViewById(R.id.btn_more).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The profile shows the user (female icon), follow and unfollow; following twice is refused. */
    @Test
    public void profileFollowUnfollowAndFollowTwice() throws Exception {
        JSONObject a = newUser("看" + tag(), 1);
        JSONObject b = newUser("她" + tag(), 2);
        as(b, "userInfo/update", "home_name", "成都", "signature", "你好");
        me(a);
        final ProfileActivity p = profile(b);
        assertEquals("成都", text(p, R.id.tv_home));
        assertEquals("你好", text(p, R.id.tv_signature));
        assertEquals("2014级", text(p, R.id.tv_top_school));
        // Drawables cannot be compared directly, so the gender icon is checked by the resource id
        // Robolectric recorded when it was created.
        assertEquals(R.drawable.icon_item_female,
                shadowOf(((ImageView) p.findViewById(R.id.img_gender)).getDrawable()).getCreatedFromResId());
        // The first click follows: the label turns to 取消关注, a's follow count in DSApplication
        // becomes 1 and b's fan_num becomes 1; the second click unfollows and fan_num returns to
        // 0.
        p.findViewById(R.id.btn_follow).performClick();
        waitFor(() -> text(p, R.id.tv_follow).equals("取消关注"));
        assertEquals(1, DSApplication.getInstance().getUserInfo().getFollow_num());
        assertEquals(1, info(b).getInt("fan_num"));
        p.findViewById(R.id.btn_follow).performClick();
        waitFor(() -> text(p, R.id.tv_follow).equals("关注"));
        assertEquals(0, info(b).getInt("fan_num"));

        // This follow bypasses the screen, which still shows 关注, so the next click reaches the
        // duplicate refusal: the toast is 你已经关注过了 and fan_num stays 1, so no second follow was
        // counted.
        as(a, "userRelation/follow", "f_uid", b.getInt("uid"));
        assertEquals("你已经关注过了", clickForToast(p.findViewById(R.id.btn_follow)));
        assertEquals(1, info(b).getInt("fan_num"));
    }

    /** Remove a fan, block a user, and see him in the settings blacklist. */
    @Test
    public void removeFanBlockAndBlacklist() throws Exception {
        JSONObject a = newUser("主人" + tag(), 1);
        JSONObject b = newUser("粉丝" + tag(), 2);
        // b follows a before the profile opens, which makes b a's fan and is why the remove-fan
        // row must be visible in the More dialog.
        as(b, "userRelation/follow", "f_uid", a.getInt("uid"));
        me(a);
        final ProfileActivity p = profile(b);
        Dialog d = more(p);
        assertEquals(android.view.View.VISIBLE, d.findViewById(R.id.delete_fan_wrap).getVisibility());
        d.findViewById(R.id.delete_fan_wrap).performClick();
        // Both the fetched fan_num and the signed-in UserInfo must reach 0, so the wait covers the
        // app's local copy as well.
        waitFor(() -> {
            return info(a).getInt("fan_num") == 0 && DSApplication.getInstance().getUserInfo().getFan_num() == 0;
        });
        assertEquals(0, info(b).getInt("follow_num"));

        assertEquals(p.getString(R.string.sucess_black), clickForToast(more(p).findViewById(R.id.black_wrap)));
        final SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        waitFor(() -> rows(s, R.id.listview).getCount() == 1);
        assertEquals(nick(b), rowText(s, R.id.listview, 0, R.id.username));
        // getView with no view to reuse and a throwaway FrameLayout parent inflates a real row,
        // whose avatar click must start the profile with b's uid as p_uid.
        rows(s, R.id.listview).getView(0, null, new android.widget.FrameLayout(s)).findViewById(R.id.useravatar).performClick();
        assertEquals(b.getInt("uid"), next().getIntExtra("p_uid", 0));
        assertTrue(clickForToast(more(p).findViewById(R.id.black_wrap)).contains("已经在黑名单"));
    }

    /** Reporting a user needs text, then is sent. */
    @Test
    public void reportUser() throws Exception {
        JSONObject a = newUser("举报人" + tag(), 1);
        JSONObject b = newUser("被举报" + tag(), 2);
        me(a);
        ProfileActivity p = profile(b);
        // The report row passes b's uid as r_uid, not p_uid; the report screen is built from that
        // started intent.
        more(p).findViewById(R.id.report_wrap).performClick();
        Intent i = next();
        assertEquals(b.getInt("uid"), i.getIntExtra("r_uid", 0));
        UserReportActivity r = open(UserReportActivity.class, i);
        assertEquals("举报：" + nick(b), text(r, R.id.tv_nickname));
        // With no text, send only toasts and the screen stays open; after typing, it toasts
        // success and finishes.
        assertEquals(r.getString(R.string.report_not_empty), clickForToast(r.findViewById(R.id.btn_send)));
        assertFalse(r.isFinishing());
        type(r, R.id.et_report, "发广告");
        assertEquals(r.getString(R.string.report_success), clickForToast(r.findViewById(R.id.btn_send)));
        assertTrue(r.isFinishing());
    }

    /** Invite a user to one of my events; his events and his dongtai from his profile. */
    @Test
    public void inviteAndTheirEventsAndDongtai() throws Exception {
        JSONObject a = newUser("发起人" + tag(), 1);
        JSONObject b = newUser("受邀" + tag(), 2);
        // Times are in seconds: future is a day ahead, the event runs one to two hours after it
        // and enrolment closes at it; with now at 1,000,000 this gives enrol 1,086,400, start
        // 1,090,000 and end 1,093,600.
        long future = System.currentTimeMillis() / 1000 + 86400;
        int hid = as(a, "huodong/createBasic", "title", "爬山", "time_start", future + 3600, "time_end", future + 7200,
                "time_enroll", future, "status", 1).getInt("hid");
        as(b, "hdEnroll/create", "hid", hid);
        as(b, "feed/create", "tid", 0, "topic_name", "周末" + tag(), "content", "今天天气好", "pic_num", 0,
                "city_id", "010", "school_id", 1);
        me(a);
        ProfileActivity p = profile(b);
        // The invite row opens a second dialog listing a's events; the test waits for its single
        // row and clicks position 0.
        more(p).findViewById(R.id.invite_wrap).performClick();
        Dialog inv = ShadowDialog.getLatestDialog();
        final ListView lv = inv.findViewById(R.id.listView);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        lv.performItemClick(null, 0, 0);
        assertEquals("邀请成功", MyTest.toast());
        JSONArray notis = as(b, "notification/list", "last_nid", 0).getJSONArray("list");
        assertEquals(hid, notis.getJSONObject(0).getInt("hid"));

        p.findViewById(R.id.huodong_wrap).performClick();
        final ProfileHdActivity h = open(ProfileHdActivity.class, next());
        waitFor(() -> rows(h, R.id.listView).getCount() == 1);
        assertEquals("爬山", rowText(h, R.id.listView, 0, R.id.hd_title));
        ((PullToRefreshListView) h.findViewById(R.id.listView)).getRefreshableView().performItemClick(null, 1, 0);
        assertEquals(hid, next().getIntExtra("hid", 0));

        p.findViewById(R.id.dongtai_wrap).performClick();
        final MyFeedActivity f = open(MyFeedActivity.class, next());
        waitFor(() -> rows(f, R.id.listView).getCount() == 1);
        assertTrue(rowText(f, R.id.listView, 0, R.id.tv_content).contains("今天天气好"));
    }

    /** A keyword nobody matches (the match is in MessageTest). */
    @Test
    public void findUserByKeywordWithNoMatch() throws Exception {
        // The keyword shares t with the only user this test creates but not his name's prefix, so
        // the search should find nobody.
        String t = tag();
        me(newUser("找人" + t, 1));
        final MessageActivity m = tab(main(null), MessageActivity.class);
        type(m, R.id.et_search, "无此人" + t);
        assertEquals("没有找到相关用户", clickForToast(m.findViewById(R.id.btn_search)));
    }
}
