/*
 * Robolectric tests drive the event screens through real activities and check the results on both
 * sides: the views, the toasts and started intents, and the JSON that `as` returns for the same
 * users. Each test builds its own users with `newUser` and unique `tag()` titles, and creates
 * events through `event`, which fills in a full set of defaults. Later screens are opened from the
 * intent the previous click started, via `next()` and `open`. The `@Before` method empties
 * `CacheHelper` so that no area setting, phone number or list from an earlier test carries over.
 */
package com.mc.danshen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.danshen.domain.Huodong;
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.ui.HuodongActivity;
import com.mc.danshen.ui.MainActivity;
import com.mc.danshen.ui.MyActivity;
import com.mc.danshen.ui.PageActivity;
import com.mc.danshen.ui.PairActivity;
import com.mc.danshen.ui.ProfileActivity;
import com.mc.danshen.ui.PublishActivity;
import com.mc.danshen.ui.sub.HdCodeVerifyActivity;
import com.mc.danshen.ui.sub.HdEnrollApplyActivity;
import com.mc.danshen.ui.sub.HdEnrollListActivity;
import com.mc.danshen.ui.sub.HdEnrollShareActivity;
import com.mc.danshen.ui.sub.HdInviteActivity;
import com.mc.danshen.ui.sub.HdQuitActivity;
import com.mc.danshen.ui.sub.HdReportActivity;
import com.mc.danshen.ui.sub.HdSearchActivity;
import com.mc.danshen.ui.sub.MapLocationActivity;
import com.mc.danshen.ui.sub.MyHdPubActivity;
import com.mc.danshen.ui.sub.MyHuodongActivity;
import com.mc.danshen.ui.sub.PublishPreviewActivity;
import com.mc.danshen.ui.sub.WebViewActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Timer;

import static com.mc.danshen.MyTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Pair tab and the events: list, detail, enrol, quit, verify, search, publish and my events. */
public class HuodongTest extends AppTest {

    /**
     * Runs before every test so each one starts with an empty cache; `huodongTabPagesEvents` then
     * waits for the area setting to come back, which depends on this.
     */
    @Before
    public void clearCache() {
        // `init` must come first because `getInstance` is used right after it on the same
        // application context.
        CacheHelper.init(RuntimeEnvironment.getApplication());
        CacheHelper.getInstance().clear();
    }

    /**
     * Unix seconds, truncated: 5,999 ms gives 5. Every time field passed to `event` is built from
     * this, so offsets are in seconds (86400 is one day).
     */
    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Resolves a string resource so that toast checks compare against the app's own text rather
     * than a copy of it.
     */
    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A published event of the owner's area (start in 3 days, enrol for 2, boys 30 girls 20); kv overrides. */
    static int event(JSONObject owner, Object... kv) throws Exception {
        // The defaults put the start 259,200 s (3 days) ahead, the end 7,200 s after that, and the
        // enrolment deadline 172,800 s ahead. They make a 24-element array of 12 key/value pairs,
        // so it must stay even.
        Object[] p = {"title", "活动" + tag(), "info_address", "未名湖", "info_des", "一起来", "info_tel", "13900000000",
                "time_start", now() + 3 * 86400, "time_end", now() + 3 * 86400 + 7200, "time_enroll", now() + 2 * 86400,
                "price_boy", 30, "price_girl", 20, "enroll_boy_limit", 5, "enroll_girl_limit", 5, "status", 1};
        // `copyOf` pads the array with nulls to the combined length, and `arraycopy` overwrites
        // that tail with `kv`. Two extra elements give 26. A key given in `kv` therefore appears
        // twice, after its default.
        Object[] all = Arrays.copyOf(p, p.length + kv.length);
        System.arraycopy(kv, 0, all, p.length, kv.length);
        // Only the new event's `hid` is returned; tests read anything else back through
        // `huodong/detail`.
        return as(owner, "huodong/createBasic", all).getInt("hid");
    }

    /**
     * Returns the same object so that creation and funding chain in one expression, as in
     * `rich(newUser(...), 50)`. The `trade_no` is made unique with `tag()` on every call.
     */
    static JSONObject rich(JSONObject u, int money) throws Exception {
        as(u, "money/charge", "money", money, "trade_no", "t" + tag());
        return u;
    }

    /**
     * Simulates a pull gesture without touch input. The private mode is set first so that the
     * refresh listener, called directly next, sees the direction being tested: PULL_FROM_END pages
     * forward and PULL_FROM_START reloads.
     */
    static void pull(PullToRefreshBase<?> v, PullToRefreshBase.Mode m) {
        ReflectionHelpers.setField(v, "mCurrentMode", m);
        ((PullToRefreshBase.OnRefreshListener) ReflectionHelpers.getField(v, "mOnRefreshListener")).onRefresh(v);
    }

    /**
     * Opens the detail for `hid` and returns only once `con_wrap` is visible, which these tests
     * take as the sign that the detail has loaded and been shown.
     */
    static HdDetailActivity detail(int hid) throws Exception {
        HdDetailActivity d = Robolectric.buildActivity(HdDetailActivity.class, new Intent().putExtra("hid", hid)).setup().get();
        // Checks made before this point could read an empty layout, so every caller relies on the
        // wait.
        waitFor(() -> d.findViewById(R.id.con_wrap).getVisibility() == View.VISIBLE);
        return d;
    }

    /**
     * Looks the view up in the most recent dialog only, so the dialog that was just opened must be
     * the one wanted.
     */
    static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static Intent applyIntent(JSONObject u, int hid) throws Exception {
        // Reads the event back as the given user and turns it into a `Huodong`. The apply screen
        // is then started the way a detail screen would start it, with the entity as the `huodong`
        // extra.
        Huodong h = Utils.readJson2Entity(as(u, "huodong/detail", "hid", hid).getString("huodong"), new Huodong());
        return new Intent(RuntimeEnvironment.getApplication(), HdEnrollApplyActivity.class).putExtra("huodong", h);
    }

    /**
     * Clicks the phone row, types `tel` into the dialog's view (cast to an `EditText`) and returns
     * the OK button unclicked. Callers can then either click it or pass it to `clickForToast` to
     * catch a rejection.
     */
    static View telOk(Activity apply, String tel) {
        apply.findViewById(R.id.tel_wrap).performClick();
        // Must run right after the click, because the latest alert dialog is the one that click
        // opened.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(tel);
        return d.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Reads the title of the first data row of a fragment's list, or "" while the list is empty,
     * so it can be used inside `waitFor`.
     */
    static String firstTitle(Fragment f) {
        ListView lv = ((PullToRefreshListView) f.getView().findViewById(R.id.listView)).getRefreshableView();
        // The refreshable view wraps its adapter in a `HeaderViewListAdapter`. Unwrapping it makes
        // index 0 the first data row rather than the header.
        ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        // Builds row 0 with a fresh parent and no recycled view, so the text comes straight from
        // the adapter's current data.
        return a.getCount() == 0 ? "" : ((TextView) a.getView(0, null, new FrameLayout(f.getActivity()))
                .findViewById(R.id.hd_title)).getText().toString();
    }

    /** The countdown before 22:00, pair_failure, then a girl not paired today, her profile; leaving stops the clock. */
    @Test
    public void pairTonight() throws Exception {
        // Set only for the length of this test; the `finally` block clears it so other tests do
        // not see it.
        System.setProperty("stub.pair.hour", "0");
        try {
            JSONObject boy;
            // Keeps creating boys until `pair/create` returns a null `user_info`, meaning no
            // partner is available. This makes the first button click below deterministic: it must
            // end in `pair_failure`.
            do {
                boy = newUser("男" + tag(), 1);
            } while (!as(boy, "pair/create").isNull("user_info"));
            me(boy);
            ActivityController<PairActivity> pc = Robolectric.buildActivity(PairActivity.class);
            shadowOf(pc.get()).setParent(main(null));
            PairActivity pair = pc.setup().get();
            // 20*3600+1800 = 73,800 s, which is 20:30. The countdown to 22:00 is then 01:30:00,
            // and the regex also accepts 01:29:5x in case the timer ticks before the check.
            ReflectionHelpers.setField(pair, "nowSecond", 20 * 3600 + 1800);
            waitFor(() -> text(pair, R.id.tv_time).matches("01 : (30 : 00|29 : 5\\d)"));
            assertEquals(View.VISIBLE, pair.findViewById(R.id.pre_wrap).getVisibility());
            // 22*3600+1 = 79,201 s, just past 22:00. The remaining time asserted next is 86,400 −
            // 79,201 = 7,199 s, which is 01:59:59, hence the prefix "01 : 59 : 5".
            ReflectionHelpers.setField(pair, "nowSecond", 22 * 3600 + 1);
            waitFor(() -> pair.findViewById(R.id.pair_wrap).getVisibility() == View.VISIBLE);
            assertTrue(text(pair, R.id.tv_remain_time).startsWith("01 : 59 : 5"));
            // The boys created above leave no girl to pair with, so this click must fail.
            assertEquals(s(R.string.pair_failure), clickForToast(pair.findViewById(R.id.btn_pair)));

            // A girl created only now is the one user the second click can pair with, which is why
            // the profile opened below must carry her `uid`.
            JSONObject girl = newUser("女" + tag(), 2);
            assertEquals(s(R.string.pair_success), clickForToast(pair.findViewById(R.id.btn_pair)));
            waitFor(() -> pair.findViewById(R.id.info_wrap).getVisibility() == View.VISIBLE);
            pair.findViewById(R.id.btn_profile).performClick();
            Intent profile = next();
            assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals(girl.getInt("uid"), profile.getIntExtra("p_uid", 0));
            // After `destroy`, the activity's timer is checked to have been cancelled.
            // `java.util.Timer.schedule` throws `IllegalStateException` on a cancelled timer, so a
            // timer still running would fail the `assertThrows`.
            pc.destroy();
            Timer timer = ReflectionHelpers.getField(pair, "timer");
            assertThrows(IllegalStateException.class, () -> timer.schedule(new java.util.TimerTask() {
                public void run() {
                }
            }, 0));
        } finally {
            System.clearProperty("stub.pair.hour");
        }
    }

    /** The partner page before an area setting; then my area's events with my price, paged and refreshed. */
    @Test
    public void huodongTabPagesEvents() throws Exception {
        JSONObject u = me(newUser("看" + tag(), 2));
        // Built before `main` has loaded an area setting, so the partner page is shown instead of
        // the event list.
        HuodongActivity closed = Robolectric.buildActivity(HuodongActivity.class).setup().get();
        assertEquals(View.VISIBLE, closed.findViewById(R.id.partner_wrap).getVisibility());
        closed.findViewById(R.id.btn_partner).performClick();
        Intent web = next();
        assertEquals("http://www.app.example/wap_cityteam.php", web.getStringExtra("url"));
        assertEquals("招募校园合伙人", text(open(WebViewActivity.class, web), R.id.page_title));

        JSONObject owner = newUser("办" + tag(), 1);
        String t = tag();
        int newest = 0;
        // Eleven events are one more than the first page, which holds 10. That forces a second
        // page, and `newest` ends up holding the last `hid` created.
        for (int i = 0; i < 11; i++) {
            newest = event(owner, "title", t + i);
        }
        MainActivity m = main(null);
        // The tab is opened only after the area setting is cached; the asserts above show the
        // screen takes a different path without it.
        waitFor(() -> CacheHelper.getInstance().getAreaSetting() != null);
        HuodongActivity hd = tab(m, HuodongActivity.class);
        // The first page has 10 rows, newest first, so row 0 is `t + 10`.
        waitFor(() -> rows(hd, R.id.listView).getCount() == 10);
        assertEquals(t + 10, rowText(hd, R.id.listView, 0, R.id.tv_title));
        // The viewer is created with gender 2 and sees the `price_girl` default of 20, not the
        // boys' price of 30.
        assertEquals("￥20", rowText(hd, R.id.listView, 0, R.id.tv_price));
        // Loading the list is expected to leave the viewer's `new_hd_num` at 0.
        assertEquals(0, info(u).getInt("new_hd_num"));
        PullToRefreshBase<?> scroll = (PullToRefreshBase<?>) hd.findViewById(R.id.scroll_wrap);
        // Paging forward appends the eleventh event, the oldest one, as row 10.
        pull(scroll, PullToRefreshBase.Mode.PULL_FROM_END);
        waitFor(() -> rows(hd, R.id.listView).getCount() > 10);
        assertEquals(t + 0, rowText(hd, R.id.listView, 10, R.id.tv_title));
        // A refresh from the start drops back to a single page of 10 rows.
        pull(scroll, PullToRefreshBase.Mode.PULL_FROM_START);
        waitFor(() -> rows(hd, R.id.listView).getCount() == 10);

        assertEquals(View.VISIBLE, hd.findViewById(R.id.iv_advert).getVisibility());
        hd.findViewById(R.id.iv_advert).performClick();
        Intent page = next();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(1, page.getIntExtra("type", 0));
        ((AdapterView<?>) hd.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertEquals(newest, next().getIntExtra("hid", 0));
    }

    /** The detail; enrol at my gender's price paid from my balance; the share page; my code. */
    @Test
    public void enrolFromDetail() throws Exception {
        // A balance of 50 against a girls' price of 20 leaves 30 after enrolling. That is the
        // value checked on the server and later in the app's user info.
        JSONObject owner = newUser("主" + tag(), 1), u = rich(newUser("报" + tag(), 2), 50);
        int hid = event(owner);
        me(u);
        ActivityController<HdDetailActivity> dc = Robolectric.buildActivity(HdDetailActivity.class,
                new Intent().putExtra("hid", hid)).setup();
        HdDetailActivity d = dc.get();
        // Waiting on the price text also confirms that both prices from `event`'s defaults reached
        // the detail.
        waitFor(() -> text(d, R.id.tv_price).equals("费用：男生30元  女生20元"));
        assertEquals("发起人：" + nick(owner), text(d, R.id.tv_owner));
        d.findViewById(R.id.btn_hd_enroll).performClick();
        Intent ai = next();
        HdEnrollApplyActivity apply = open(HdEnrollApplyActivity.class, ai);
        // The apply screen shows only the price for the user's gender, 20, next to the balance of
        // 50.
        assertEquals("20元", text(apply, R.id.tv_price));
        assertEquals("50元", text(apply, R.id.tv_account));
        // The charge button stays hidden because the balance covers the price.
        assertEquals(View.GONE, apply.findViewById(R.id.btn_charge).getVisibility());
        // "123" is rejected. Because `telOk` returns the OK button unclicked, `clickForToast` here
        // reports the rejection toast.
        assertEquals(s(R.string.telphone_not_right), clickForToast(telOk(apply, "123")));
        telOk(apply, "13912345678").performClick();
        // Drains the main looper so the accepted number is applied before the apply button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("报名成功！", clickForToast(apply.findViewById(R.id.btn_apply)));
        assertTrue(apply.isFinishing());
        // 50 − 20 = 30 on the server, and the owner's enrolee list shows the number typed above.
        assertEquals(30, info(u).getInt("money"));
        assertEquals("13912345678", as(owner, "hdEnroll/hdList", "hid", hid).getJSONArray("list")
                .getJSONObject(0).getString("telphone"));

        // The apply activity's OK result is handed back to the detail by hand. Robolectric does
        // not deliver it, and the detail reacts by refreshing the user and opening the share page.
        shadowOf(d).receiveResult(ai, Activity.RESULT_OK, new Intent());
        waitFor(() -> DSApplication.getInstance().getUserInfo().getMoney() == 30);
        HdEnrollShareActivity share = open(HdEnrollShareActivity.class, next());
        share.findViewById(R.id.btn_invite).performClick();
        assertEquals(hid, shadowOf(share).getNextStartedActivity().getIntExtra("hid", 0));
        share.back(null);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        // Pausing and resuming the detail makes it reload, so the enrolment code, the "enrolled"
        // button label and the member count show the new enrolment.
        dc.pause().resume();
        waitFor(() -> text(d, R.id.tv_code).startsWith("我的报名码："));
        assertEquals("已报名", text(d, R.id.btn_hd_enroll));
        assertEquals("已报名 1 人", text(d, R.id.tv_member_num));
    }

    /** From the detail, consult by chat or phone, collect, invite a friend, report. */
    @Test
    public void detailConsultCollectInviteReport() throws Exception {
        JSONObject owner = newUser("主" + tag(), 1), friend = newUser("友" + tag(), 2), u = newUser("我" + tag(), 2);
        // `u` follows `friend`, which makes `friend` the single row the invite screen lists below.
        as(u, "userRelation/follow", "f_uid", friend.getInt("uid"));
        String title = "看电影" + tag();
        int hid = event(owner, "title", title);
        me(u);
        HdDetailActivity d = detail(hid);
        // The owner tools stay hidden because the viewer is not the organiser.
        assertEquals(View.GONE, d.findViewById(R.id.owner_wrap).getVisibility());
        d.findViewById(R.id.btn_hd_consult).performClick();
        // Chat goes to the owner's account name, built from "user_" and the owner's uid.
        dialogView(R.id.btn_chat).performClick();
        assertEquals("user_" + owner.getInt("uid"), next().getStringExtra("to_username"));
        d.findViewById(R.id.btn_hd_consult).performClick();
        dialogView(R.id.btn_tel).performClick();
        assertEquals("tel:13900000000", next().getDataString());

        // The first collect succeeds and relabels the button. A second click reports a duplicate
        // instead of collecting again.
        assertEquals("收藏成功", clickForToast(d.findViewById(R.id.btn_hd_collect)));
        assertEquals("已收藏", text(d, R.id.btn_hd_collect));
        assertEquals("已经收藏过了", clickForToast(d.findViewById(R.id.btn_hd_collect)));

        d.findViewById(R.id.btn_hd_invite).performClick();
        HdInviteActivity inv = open(HdInviteActivity.class, next());
        waitFor(() -> rows(inv, R.id.listview).getCount() == 1);
        // The friend's notification count is read before the invite so the check below is +1
        // relative to it, not an absolute value.
        int noti = info(friend).getInt("noti_num");
        View row = rows(inv, R.id.listview).getView(0, null, new FrameLayout(inv));
        assertEquals("邀请成功", clickForToast(row.findViewById(R.id.btn_invite)));
        assertEquals(noti + 1, info(friend).getInt("noti_num"));

        d.findViewById(R.id.btn_hd_more).performClick();
        dialogView(R.id.report_wrap).performClick();
        HdReportActivity rep = open(HdReportActivity.class, next());
        assertEquals("投诉：" + title, text(rep, R.id.tv_title));
        // Sending an empty report is refused, and the screen stays open until text is entered.
        assertEquals(s(R.string.not_empty), clickForToast(rep.findViewById(R.id.btn_send)));
        type(rep, R.id.et_report, "虚假活动");
        assertEquals(s(R.string.hd_report_success), clickForToast(rep.findViewById(R.id.btn_send)));
        assertTrue(rep.isFinishing());
    }

    /** Quit from the detail's menu; the refund quitCheck shows goes back to my balance. */
    @Test
    public void quitWithRefund() throws Exception {
        // The user has 20, exactly one girls' fee, so after the direct enrolment the balance is 0
        // and a full refund restores 20.
        JSONObject owner = newUser("主" + tag(), 1), u = rich(newUser("退" + tag(), 2), 20);
        int hid = event(owner);
        as(u, "hdEnroll/create", "hid", hid, "telphone", "13912345678");
        me(u);
        HdDetailActivity d = detail(hid);
        d.findViewById(R.id.btn_hd_more).performClick();
        dialogView(R.id.quit_wrap).performClick();
        HdQuitActivity q = open(HdQuitActivity.class, next());
        // The refund amount comes back from the server, so the screen is waited on before any
        // checks.
        waitFor(() -> text(q, R.id.tv_money).equals("20元"));
        // The default start is 3 days away, more than 24 hours, so the full-refund rule applies.
        // `enrolAndQuitRules` covers the half-refund case.
        assertEquals("符合规则：距活动开始24小时以上，全额退款", text(q, R.id.tv_rule));
        assertEquals(s(R.string.huodong_quit_success), clickForToast(q.findViewById(R.id.btn_quit)));
        assertTrue(q.isFinishing());
        // Both the app's cached user and the server must show the refunded 20.
        assertEquals(20, DSApplication.getInstance().getUserInfo().getMoney());
        assertEquals(20, info(u).getInt("money"));
    }

    /** The organiser sees the enrolees, verifies a code (empty, wrong, right); the income is his. */
    @Test
    public void organiserVerifiesCodeAndSeesEnrolees() throws Exception {
        JSONObject owner = newUser("主" + tag(), 1), u = rich(newUser("验" + tag(), 2), 20);
        int hid = event(owner);
        // The enrolment code is taken from the create response so the verify screen can be given
        // the real one.
        String code = as(u, "hdEnroll/create", "hid", hid, "telphone", "13912345678").getString("code");
        me(owner);
        HdDetailActivity d = detail(hid);
        // The owner tools appear only because the organiser is the viewer.
        assertEquals(View.VISIBLE, d.findViewById(R.id.owner_wrap).getVisibility());
        d.findViewById(R.id.btn_hd_enroll_list).performClick();
        HdEnrollListActivity list = open(HdEnrollListActivity.class, next());
        waitFor(() -> rows(list, R.id.listView).getCount() == 1);
        assertEquals(nick(u), rowText(list, R.id.listView, 0, R.id.tv_nickname));
        assertEquals("待验证", rowText(list, R.id.listView, 0, R.id.btn_verify));

        d.findViewById(R.id.btn_hd_verify).performClick();
        HdCodeVerifyActivity v = open(HdCodeVerifyActivity.class, next());
        assertEquals(s(R.string.not_empty), clickForToast(v.findViewById(R.id.btn_verify)));
        // Picks a six-digit code that cannot equal the real one, so the "wrong code" toast is
        // guaranteed.
        type(v, R.id.et_code, "000000".equals(code) ? "111111" : "000000");
        assertEquals("验证码错误", clickForToast(v.findViewById(R.id.btn_verify)));
        type(v, R.id.et_code, code);
        assertEquals(s(R.string.verify_success), clickForToast(v.findViewById(R.id.btn_verify)));
        // After verification the girl's fee of 20 is credited to the organiser, both in the app
        // and on the server.
        assertEquals(20, DSApplication.getInstance().getUserInfo().getMoney());
        assertEquals(20, info(owner).getInt("money"));
        // A successful verification opens the enrolee list with `is_owner` set to 1. The verified
        // row no longer shows its verify button.
        HdEnrollListActivity verified = open(HdEnrollListActivity.class, next());
        assertEquals(1, verified.getIntent().getIntExtra("is_owner", 0));
        waitFor(() -> rows(verified, R.id.listView).getCount() == 1);
        assertEquals(View.GONE, rows(verified, R.id.listView).getView(0, null, new FrameLayout(verified))
                .findViewById(R.id.btn_verify).getVisibility());
    }

    /** Rules: enrolling short of money (the way to MoneyActivity); half refund; a quit the server refuses. */
    @Test
    public void enrolAndQuitRules() throws Exception {
        // `u` starts with no money, and `other` gets 40: 20 for each of the two enrolments below.
        JSONObject owner = newUser("主" + tag(), 1), u = newUser("穷" + tag(), 2), other = rich(newUser("满" + tag(), 2), 40);
        int hid = event(owner);
        // A cached phone number lets the apply button go through without the phone dialog.
        CacheHelper.getInstance().setTelphone("13912345678");
        me(u);
        Intent ai = applyIntent(u, hid);
        ActivityController<HdEnrollApplyActivity> ac = Robolectric.buildActivity(HdEnrollApplyActivity.class, ai).setup();
        HdEnrollApplyActivity apply = ac.get();
        // With a balance of 0 against a price of 20, the charge button is shown.
        assertEquals(View.VISIBLE, apply.findViewById(R.id.btn_charge).getVisibility());
        apply.findViewById(R.id.btn_charge).performClick();
        Intent money = next();
        assertEquals(1, money.getIntExtra("is_finish", 0));
        // `default_money` is the shortfall, 20 − 0 = 20, passed as a long. `is_finish` 1 goes with
        // it.
        assertEquals(20L, money.getLongExtra("default_money", 0));
        // Applying without funds is refused with the top-up message, and nothing is enrolled.
        assertEquals("余额不足，请先充值", clickForToast(apply.findViewById(R.id.btn_apply)));
        // `me(u)` is run again after the charge so that the resume below redraws against the new
        // balance and hides the charge button.
        rich(u, 20);
        me(u);
        ac.pause().resume();
        assertEquals(View.GONE, apply.findViewById(R.id.btn_charge).getVisibility());
        assertEquals("报名成功！", clickForToast(apply.findViewById(R.id.btn_apply)));

        // Starts in 3,600 s, under 24 hours, which moves the quit into the partial-refund rule.
        int soon = event(owner, "time_start", now() + 3600, "time_enroll", now() + 1800);
        as(other, "hdEnroll/create", "hid", soon);
        // Half of the girls' fee of 20 is 10.
        assertEquals(10, as(other, "hdEnroll/quitCheck", "hid", soon).getInt("money"));
        me(other);
        // Clears earlier toasts so `toast()` reads the one the quit screen shows as it opens.
        ShadowToast.reset();
        // `other` never enrolled in `hid`, only in `soon`, so the server refuses both the check on
        // opening and the quit itself.
        HdQuitActivity refused = open(HdQuitActivity.class, new Intent().putExtra("hid", hid)
                .setClass(RuntimeEnvironment.getApplication(), HdQuitActivity.class));
        assertEquals("你没有报名这个活动", toast());
        assertEquals("你没有报名这个活动", clickForToast(refused.findViewById(R.id.btn_quit)));
        // 40 − 20 for `soon` = 20, and the refused quit leaves it unchanged.
        assertEquals(20, info(other).getInt("money"));
    }

    /** Search by keyword, by day (tomorrow) and by place (MapLocationActivity), then open a result. */
    @Test
    public void searchByKeywordDayAndPlace() throws Exception {
        JSONObject owner = newUser("主" + tag(), 1);
        me(newUser("搜" + tag(), 2));
        String k = "搜" + tag();
        // The "near" event uses the same coordinates picked on the map below, and it keeps the
        // default start 3 days ahead.
        int near = event(owner, "title", k + "近", "loc_latitude", "39.90", "loc_longitude", "116.40");
        // The "far" event starts 86,400 s ahead, on the next day. It is the only match when the
        // day filter at grid position 1 is used.
        event(owner, "title", k + "远", "loc_latitude", "39.99", "loc_longitude", "116.30",
                "time_start", now() + 86400, "time_end", now() + 86400 + 3600, "time_enroll", now() + 3600);
        HuodongActivity hd = Robolectric.buildActivity(HuodongActivity.class).setup().get();
        hd.findViewById(R.id.btn_hd_search).performClick();
        HdSearchActivity s = open(HdSearchActivity.class, next());
        type(s, R.id.et_search, k);
        s.findViewById(R.id.btn_search).performClick();
        waitFor(() -> rows(s, R.id.listview).getCount() == 2);
        // With the keyword alone both events match, and the sooner "far" one is row 0.
        assertEquals(k + "远", rowText(s, R.id.listview, 0, R.id.hd_title));
        AdapterView<?> days = (AdapterView<?>) s.findViewById(R.id.time_gridview);
        // The same item is clicked again after the day search. The location search below expects
        // two results, so this second click has to clear the day filter.
        days.performItemClick(null, 1, 0);
        s.findViewById(R.id.btn_search).performClick();
        waitFor(() -> rows(s, R.id.listview).getCount() == 1);
        assertEquals(k + "远", rowText(s, R.id.listview, 0, R.id.hd_title));
        days.performItemClick(null, 1, 0);

        s.findViewById(R.id.loc_wrap).performClick();
        Intent mi = next();
        MapLocationActivity m = open(MapLocationActivity.class, mi);
        type(m, R.id.et_latitude, "39.90");
        type(m, R.id.et_longitude, "116.40");
        type(m, R.id.et_address, "天安门");
        m.findViewById(R.id.btn_ok).performClick();
        // The map's result is passed back by hand so the search screen receives the chosen place
        // as it would from `startActivityForResult`.
        shadowOf(s).receiveResult(mi, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        assertEquals("天安门", text(s, R.id.tv_location));
        s.findViewById(R.id.btn_search).performClick();
        // With the location set, both events still match, but the one at the chosen point comes
        // first.
        waitFor(() -> rows(s, R.id.listview).getCount() == 2
                && rowText(s, R.id.listview, 0, R.id.hd_title).equals(k + "近"));
        ((AdapterView<?>) s.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        assertEquals(near, next().getIntExtra("hid", 0));
    }

    /**
     * Publish with a text block (a reopened time dialog reports the day it shows), preview, edit, publish; my
     * published events, paged and then reloaded from the first page: delete a draft, cancel with refunds.
     */
    @Test
    public void publishEditPreviewDeleteCancel() throws Exception {
        // The girl's 20 pays one enrolment in the live event, and the cancel below must refund
        // exactly that.
        JSONObject owner = me(newUser("发" + tag(), 1)), girl = rich(newUser("退" + tag(), 2), 20);
        HuodongActivity hd = Robolectric.buildActivity(HuodongActivity.class).setup().get();
        hd.findViewById(R.id.btn_my_pub).performClick();
        ActivityController<MyHdPubActivity> pc = Robolectric.buildActivity(MyHdPubActivity.class, next()).setup();
        MyHdPubActivity pub = pc.get();
        pub.findViewById(R.id.btn_pub).performClick();
        PublishActivity p = open(PublishActivity.class, next());
        String title = "草稿" + tag();
        type(p, R.id.et_title, title);
        type(p, R.id.et_address, "操场");
        type(p, R.id.et_price_boy, "30");
        type(p, R.id.et_price_girl, "20");
        // Accepting the time dialog without changes gives a default time ending in 19:30.
        p.findViewById(R.id.time_start_wrap).performClick();
        dialogView(R.id.btn_ok).performClick();
        assertTrue(text(p, R.id.tv_time_start).endsWith("19时30分"));
        p.findViewById(R.id.time_start_wrap).performClick();
        NumberPicker days = (NumberPicker) dialogView(R.id.day_picker);
        // Fires the picker's change listener directly to move the day from index 0 to 1; a
        // programmatic value change would not trigger it.
        shadowOf(days).getOnValueChangeListener().onValueChange(days, 0, 1);
        dialogView(R.id.btn_ok).performClick();
        p.findViewById(R.id.time_start_wrap).performClick();
        NumberPicker reopened = (NumberPicker) dialogView(R.id.day_picker);
        // Captures the label the reopened picker shows for its current value. The start text must
        // begin with that same day, which shows the chosen day survives reopening.
        String shown = reopened.getDisplayedValues()[reopened.getValue()];
        dialogView(R.id.btn_ok).performClick();
        assertTrue(text(p, R.id.tv_time_start).startsWith(shown));
        p.findViewById(R.id.btn_add_pic).performClick();
        dialogView(R.id.btn_text).performClick();
        ((EditText) dialogView(R.id.et_content)).setText("第一段");
        dialogView(R.id.btn_ok).performClick();
        // Preview saves the event and closes the editor, hence the wait on `isFinishing`.
        p.findViewById(R.id.btn_preview).performClick();
        waitFor(p::isFinishing);
        PublishPreviewActivity pv = open(PublishPreviewActivity.class, next());
        // The event id the preview holds is read so the publish step and the server checks can
        // refer to the same event.
        int hid = ReflectionHelpers.getField(pv, "hid");
        waitFor(() -> text(pv, R.id.tv_title).equals(title));
        assertEquals("费用：男生30元  女生20元", text(pv, R.id.tv_price));
        // One row for the single text block added through `btn_text`.
        assertEquals(1, rows(pv, R.id.pic_listview).getCount());

        pv.findViewById(R.id.btn_edit).performClick();
        PublishActivity e = open(PublishActivity.class, next());
        waitFor(() -> text(e, R.id.et_title).equals(title));
        type(e, R.id.et_title, title + "改");
        e.findViewById(R.id.btn_preview).performClick();
        waitFor(e::isFinishing);
        PublishPreviewActivity pv2 = open(PublishPreviewActivity.class, next());
        waitFor(() -> text(pv2, R.id.tv_title).equals(title + "改"));
        // Publishing the edited event keeps the same `hid`. The server then reports status 1 and
        // the text block as the first `pic_list` entry.
        assertEquals("发布成功", clickForToast(pv2.findViewById(R.id.btn_publish)));
        assertEquals(hid, next().getIntExtra("hid", 0));
        JSONObject stored = as(owner, "huodong/detail", "hid", hid);
        assertEquals(1, stored.getJSONObject("huodong").getInt("status"));
        assertEquals("第一段", stored.getJSONArray("pic_list").getJSONObject(0).getString("content"));

        // Resuming reloads the published list, and scrolling to the end is followed by a wait
        // until `isLoading` clears so that no load is still running when the next reload starts.
        pc.pause().resume();
        waitFor(() -> rows(pub, R.id.listView).getCount() == 1);
        scrollToEnd((PullToRefreshListView) pub.findViewById(R.id.listView));
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(pub, "isLoading"));
        int live = event(owner);
        as(girl, "hdEnroll/create", "hid", live);
        // A draft created with only a title gives the list a row that can be deleted.
        int draft = as(owner, "huodong/createBasic", "title", "删").getInt("hid");
        pc.pause().resume();
        // Three rows: the published edit, the live event and the draft.
        waitFor(() -> rows(pub, R.id.listView).getCount() == 3);
        ((PullToRefreshListView) pub.findViewById(R.id.listView)).getRefreshableView().performItemClick(null, 1, 0);
        assertEquals(PublishPreviewActivity.class.getName(), next().getComponent().getClassName());
        // Row 0 is the draft, so confirming the delete leaves 2 rows, and the server no longer
        // knows that `hid`.
        rows(pub, R.id.listView).getView(0, null, new FrameLayout(pub)).findViewById(R.id.btn_del).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(pub, R.id.listView).getCount() == 2);
        assertEquals("活动不存在", as(owner, "huodong/detail", "hid", draft).getString("return_info"));
        // After the delete, row 0 is the live event. Cancelling it relabels the row's button and
        // refunds the enrolled girl.
        rows(pub, R.id.listView).getView(0, null, new FrameLayout(pub)).findViewById(R.id.btn_pause).performClick();
        assertEquals("活动已经取消", clickForToast(
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals("活动取消", rowText(pub, R.id.listView, 0, R.id.btn_pause));
        // Row 0's view is reused to draw row 1. Its button must read "取消活动" again, which shows the
        // adapter resets the label when it rebinds a view rather than keeping the cancelled state.
        View recycled = rows(pub, R.id.listView).getView(0, null, new FrameLayout(pub));
        rows(pub, R.id.listView).getView(1, recycled, new FrameLayout(pub));
        assertEquals("取消活动", ((TextView) recycled.findViewById(R.id.btn_pause)).getText().toString());
        // The girl's 20 − 20 + 20 = 20 after the cancel's refund.
        assertEquals(20, info(girl).getInt("money"));
    }

    /** My tab, my events: the enrolled page, then the collected page and its detail; paging during a refresh. */
    @Test
    public void myEnrolledAndCollected() throws Exception {
        JSONObject owner = newUser("主" + tag(), 1), u = rich(newUser("藏" + tag(), 2), 20);
        String t = tag();
        // One event is enrolled in and a second is collected, each with a unique title, so each
        // page's first row can be matched exactly.
        as(u, "hdEnroll/create", "hid", event(owner, "title", "报名的" + t));
        int kept = event(owner, "title", "收藏的" + t);
        as(u, "hdCollect/create", "hid", kept);
        me(u);
        MyActivity my = tab(main(null), MyActivity.class);
        my.findViewById(R.id.enroll_wrap).performClick();
        MyHuodongActivity mh = open(MyHuodongActivity.class, next());
        // The two list fragments are read from the activity's private fields to inspect their
        // lists.
        Fragment enrolled = ReflectionHelpers.getField(mh, "hdEnroll");
        Fragment collected = ReflectionHelpers.getField(mh, "hdCollect");
        waitFor(() -> firstTitle(enrolled).equals("报名的" + t));
        // Paging while a refresh is running must leave the first row unchanged, which the assert
        // after it checks.
        pageDuringRefresh((PullToRefreshListView) enrolled.getView().findViewById(R.id.listView));
        assertEquals("报名的" + t, firstTitle(enrolled));
        mh.findViewById(R.id.btn_collect).performClick();
        waitFor(() -> firstTitle(collected).equals("收藏的" + t));
        pageDuringRefresh((PullToRefreshListView) collected.getView().findViewById(R.id.listView));
        assertEquals("收藏的" + t, firstTitle(collected));
        ((PullToRefreshListView) collected.getView().findViewById(R.id.listView)).getRefreshableView()
                .performItemClick(null, 1, 0);
        // Position 1 on the refreshable view is the first data row, after the list header, so the
        // detail opened is the collected event.
        assertEquals(kept, next().getIntExtra("hid", 0));
    }

    /** Comment on an event from its detail (empty = not_empty, nothing sent), then reply to that comment. */
    @Test
    public void commentAndReplyOnDetail() throws Exception {
        JSONObject owner = newUser("主" + tag(), 1), u = me(newUser("评" + tag(), 2)), v = newUser("回" + tag(), 1);
        // The owner's notification count is taken before commenting; the comment must raise it by
        // one.
        int hid = event(owner), noti = info(owner).getInt("noti_num");
        HdDetailActivity d = detail(hid);
        d.findViewById(R.id.btn_hd_comment).performClick();
        // An empty comment is refused, and the server list, read from `last_cid` 0, stays empty.
        assertEquals(s(R.string.not_empty), clickForToast(dialogView(R.id.btn_ok)));
        assertEquals(0, as(u, "hdComment/list", "hid", hid, "last_cid", 0).getJSONArray("list").length());
        ((EditText) dialogView(R.id.et_comment)).setText("好活动");
        assertEquals("评论成功", clickForToast(dialogView(R.id.btn_ok)));
        waitFor(() -> rows(d, R.id.comment_listview).getCount() == 1);
        assertEquals(nick(u) + ": 好活动", rowText(d, R.id.comment_listview, 0, R.id.tv_name));
        assertEquals(noti + 1, info(owner).getInt("noti_num"));

        me(v);
        HdDetailActivity d2 = detail(hid);
        waitFor(() -> rows(d2, R.id.comment_listview).getCount() == 1);
        ((ListView) d2.findViewById(R.id.comment_listview)).performItemClick(null, 0, 0);
        EditText et = (EditText) dialogView(R.id.et_comment);
        // Tapping a comment pre-fills the reply prefix with the author's nickname. The typed text
        // is appended after it, so the saved reply contains both.
        assertEquals("回复 " + nick(u) + "：", et.getText().toString());
        et.append("一起");
        assertEquals("评论成功", clickForToast(dialogView(R.id.btn_ok)));
        waitFor(() -> rows(d2, R.id.comment_listview).getCount() == 2);
        // The reply is row 0, shown as "v replied to u", and its body includes the prefix that was
        // filled in.
        assertEquals(nick(v) + " 回复" + nick(u) + ": 回复 " + nick(u) + "：一起", rowText(d2, R.id.comment_listview, 0, R.id.tv_name));
        JSONObject c = as(v, "hdComment/list", "hid", hid, "last_cid", 0).getJSONArray("list").getJSONObject(0);
        assertEquals(u.getInt("uid"), c.getInt("to_uid"));
        // `u` is a fresh user here, so the one reply gives a notification count of exactly 1, and
        // the stored `to_uid` points to `u`.
        assertEquals(1, info(u).getInt("noti_num"));
    }
}
