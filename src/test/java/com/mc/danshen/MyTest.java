/*
 * Drives the My tab and its screens against the backend: summary counts, team page, logout,
 * profile edits, avatar and photo uploads, follow and fan lists, visitors, feedback and wallet.
 * Accounts are prepared with `as`, which prefixes uid and token to any backend call. `me` then
 * reloads the server's user_info and signs in, so screens start from current counts. `clearCache`
 * runs before each test so cached area settings cannot carry over. `rows` unwraps header adapters,
 * so counts and positions here exclude headers, unlike in MessageTest.
 */
package com.mc.danshen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.danshen.domain.AreaSetting;
import com.mc.danshen.ui.FollowListActivity;
import com.mc.danshen.ui.MoneyActivity;
import com.mc.danshen.ui.MyActivity;
import com.mc.danshen.ui.PageActivity;
import com.mc.danshen.ui.ProfileActivity;
import com.mc.danshen.ui.ProfileMyActivity;
import com.mc.danshen.ui.SettingActivity;
import com.mc.danshen.ui.WelcomeActivity;
import com.mc.danshen.ui.sub.FeedbackActivity;
import com.mc.danshen.ui.sub.InfoPhotoActivity;
import com.mc.danshen.ui.sub.InfoSignatureActivity;
import com.mc.danshen.ui.sub.MoneyCashActivity;
import com.mc.danshen.ui.sub.PhotoGalleryActivity;
import com.mc.danshen.ui.sub.TradeLogActivity;
import com.mc.danshen.ui.sub.VisitorActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;

import org.json.JSONArray;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The My tab: summary, profile edits, photos, follow lists, visitors, wallet, feedback and settings. */
public class MyTest extends AppTest {

    /**
     * Runs before every test: the team row depends on a cached AreaSetting that one test stores.
     */
    @Before
    public void clearCache() {
        CacheHelper.init(RuntimeEnvironment.getApplication());
        CacheHelper.getInstance().clear();
    }

    /**
     * A suffix of 0–99999999 taken from nanoTime, so nicknames differ between runs.
     */
    static String tag() {
        return String.valueOf(System.nanoTime() % 100000000);
    }

    /**
     * `kv` must alternate name and value; e.g. as(b, "userRelation/follow", "f_uid", 5) calls
     * call(r, "uid", b's uid, "token", b's token, "f_uid", 5).
     */
    static JSONObject as(JSONObject u, String r, Object... kv) throws Exception {
        Object[] p = new Object[kv.length + 4];
        p[0] = "uid";
        p[1] = u.getInt("uid");
        p[2] = "token";
        p[3] = u.getString("token");
        System.arraycopy(kv, 0, p, 4, kv.length);
        return call(r, p);
    }

    /**
     * Fetches the server copy of user_info first, so signIn sees counts (fans, visits, photos)
     * made after the account was created. Mutates `u` and returns it.
     */
    static JSONObject me(JSONObject u) throws Exception {
        u.put("user_info", as(u, "userInfo/myInfo").getJSONObject("user_info"));
        signIn(u);
        return u;
    }

    static JSONObject info(JSONObject u) throws Exception {
        return as(u, "userInfo/myInfo").getJSONObject("user_info");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Returns null when nothing was started.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Handles pull-to-refresh lists through their inner ListView as well as plain lists and grids.
     * Unwrapping a HeaderViewListAdapter makes counts and positions exclude header and footer
     * rows.
     */
    static ListAdapter rows(Activity a, int id) {
        View v = a.findViewById(id);
        ListAdapter ad = v instanceof PullToRefreshListView
                ? ((PullToRefreshListView) v).getRefreshableView().getAdapter() : ((AbsListView) v).getAdapter();
        return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
    }

    static String rowText(Activity a, int listId, int pos, int viewId) {
        // A throwaway FrameLayout is the parent, so row layouts get layout params without
        // attaching to the real list.
        View row = rows(a, listId).getView(pos, null, new FrameLayout(a));
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    static String clickForToast(View v) throws Exception {
        // Reset first so that `toast()` returns what this click raised, not an earlier toast.
        ShadowToast.reset();
        v.performClick();
        return toast();
    }

    static String nick(JSONObject u) throws Exception {
        return u.getJSONObject("user_info").getString("nickname");
    }

    /** The My tab's counts, badge and team row, the team page (a failed refresh ends), settings and log out. */
    @Test
    public void myTabSummaryTeamPageAndLogout() throws Exception {
        JSONObject a = newUser("我" + tag(), 1);
        JSONObject b = newUser("访客" + tag(), 2);
        // B follows A and opens A's profile, giving A one fan, one visit and a visit badge of 1.
        as(b, "userRelation/follow", "f_uid", a.getInt("uid"));
        as(b, "userInfo/profile", "p_uid", a.getInt("uid"));
        me(a);
        // A cached AreaSetting with is_team 1 is what shows the team row.
        AreaSetting team = new AreaSetting();
        team.setIs_team(1);
        CacheHelper.getInstance().setAreaSetting(team);
        MyActivity my = tab(main(null), MyActivity.class);
        assertEquals(nick(a), text(my, R.id.my_username));
        assertEquals("0", text(my, R.id.tv_follow_num));
        assertEquals("1", text(my, R.id.tv_fan_num));
        assertEquals("1", text(my, R.id.tv_visit_num));
        assertEquals("1", text(my, R.id.visit_msg));
        assertEquals(View.VISIBLE, my.findViewById(R.id.team_wrap).getVisibility());

        my.findViewById(R.id.team_wrap).performClick();
        Intent pageIntent = next();
        assertEquals(2, pageIntent.getIntExtra("type", 0));
        final PageActivity page = open(PageActivity.class, pageIntent);
        waitFor(() -> rows(page, R.id.listView).getCount() == 4);
        assertTrue(rowText(page, R.id.listView, 0, R.id.tv_content).contains("校园团队"));
        PullToRefreshListView pages = (PullToRefreshListView) page.findViewById(R.id.listView);
        // With the network off, a pull fails; waiting until it stops refreshing checks that a
        // failed refresh still ends.
        offline(true);
        pages.setRefreshing(false);
        pull(pages);
        waitFor(() -> !pages.isRefreshing());
        offline(false);

        my.findViewById(R.id.setting_wrap).performClick();
        Intent settingIntent = next();
        SettingActivity setting = open(SettingActivity.class, settingIntent);
        // Logging out finishes the settings screen with RESULT_OK. Robolectric does not deliver
        // that result on its own, so it is forwarded to MyActivity by hand, which clears the user
        // and starts WelcomeActivity.
        setting.findViewById(R.id.btn_logout).performClick();
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        shadowOf(my).receiveResult(settingIntent, Activity.RESULT_OK, null);
        assertEquals(null, DSApplication.getInstance().getUserInfo());
        assertEquals(WelcomeActivity.class.getName(), next().getComponent().getClassName());
    }

    /** My profile shows and edits home, major, height, birthday, entry year/degree and signature. */
    @Test
    public void profileEditsAndSignature() throws Exception {
        JSONObject a = newUser("编辑" + tag(), 2);
        me(a);
        ActivityController<ProfileMyActivity> pc = Robolectric.buildActivity(ProfileMyActivity.class).setup();
        final ProfileMyActivity p = pc.get();
        waitFor(() -> text(p, R.id.tv_username).equals(nick(a)));
        // These values come from the account as newUser created it with gender 2.
        assertEquals("女生", text(p, R.id.tv_gender));
        assertEquals("1995年11月29日", text(p, R.id.tv_birth));

        p.findViewById(R.id.home_wrap).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("");
        // An empty home is refused with a toast; the dialog is then opened again to enter a value.
        ShadowToast.reset();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("不能为空哦~", toast());
        p.findViewById(R.id.home_wrap).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("杭州");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(p, R.id.tv_home).equals("杭州"));

        p.findViewById(R.id.zhuanye_wrap).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("数学");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(p, R.id.tv_zhuanye).equals("数学"));

        p.findViewById(R.id.height_wrap).performClick();
        // Item index 35 is the entry shown as 175cm, which is saved as height 175.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(35);
        waitFor(() -> text(p, R.id.tv_height).equals("175cm"));

        p.findViewById(R.id.birth_wrap).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: 2 is March, shown as 3月 and stored as birth_month 3.
        dp.updateDate(1996, 2, 5);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(p, R.id.tv_birth).equals("1996年3月5日"));

        p.findViewById(R.id.ruxue_wrap).performClick();
        Dialog rd = ShadowDialog.getLatestDialog();
        // Confirming before anything is picked gives the no_select toast.
        assertEquals(p.getString(R.string.no_select), clickForToast(rd.findViewById(R.id.btn_ok)));
        NumberPicker years = rd.findViewById(R.id.ruxue_picker);
        // The year list depends on the current date, so the expected year is read from index 2
        // rather than hard-coded.
        int year = Integer.parseInt(years.getDisplayedValues()[2]);
        pick(years, 2);
        pick((NumberPicker) rd.findViewById(R.id.xueli_picker), 2);
        rd.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> text(p, R.id.tv_ruxue).equals(year + "年"));

        // The server copy confirms every edit, not just the labels.
        JSONObject s = info(a);
        assertEquals("杭州", s.getString("home_name"));
        assertEquals("数学", s.getString("zhuanye"));
        assertEquals(175, s.getInt("height"));
        assertEquals(3, s.getInt("birth_month"));
        assertEquals(year, s.getInt("ruxue_year"));
        assertEquals(2, s.getInt("xueli"));

        p.findViewById(R.id.edit_signature_wrap).performClick();
        final InfoSignatureActivity sig = open(InfoSignatureActivity.class, next());
        type(sig, R.id.et_signature, "爱笑的人");
        sig.findViewById(R.id.btn_send).performClick();
        waitFor(sig::isFinishing);
        assertEquals("爱笑的人", info(a).getString("signature"));
        // Pausing and resuming the profile makes it show the signature saved by the child screen.
        pc.pause().resume();
        assertEquals("爱笑的人", text(p, R.id.tv_signature));
    }

    /**
     * The avatar on my profile: a gallery that hands back a uri is uploaded; so is a cropped picture picked while the system
     * recreated the screen.
     */
    @Test
    public void profileAvatarFromGallery() throws Exception {
        me(newUser("头像" + tag(), 1));
        ActivityController<ProfileMyActivity> pc = Robolectric.buildActivity(ProfileMyActivity.class).setup();
        File img = File.createTempFile("pick", ".jpg");
        // Marker bytes let the uploaded avatar be compared byte for byte.
        Files.write(img.toPath(), "GALLERY".getBytes("UTF-8"));
        pc.get().findViewById(R.id.image_portrait).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_file).performClick();
        Intent pick = shadowOf(pc.get()).getNextStartedActivityForResult().intent;
        ShadowToast.reset();
        // The first path: the picker result carries a file uri in its data.
        shadowOf(pc.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        assertEquals(pc.get().getString(R.string.avatar_upload_success), toast());
        // Fetches the avatar from the address Utils builds for the signed-in uid and compares its
        // content.
        URL avatar = new URL(Utils.getAvatarUrl(DSApplication.getInstance().getUserInfo().getUid()));
        try (InputStream in = avatar.openStream()) {
            assertEquals("GALLERY", new String(in.readAllBytes(), "UTF-8"));
        }

        pc.get().findViewById(R.id.image_portrait).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_file).performClick();
        pick = shadowOf(pc.get()).getNextStartedActivityForResult().intent;
        // The second path: the picture is written to the EXTRA_OUTPUT path and the activity is
        // recreated before a result with no data arrives. The upload therefore depends on that
        // output path surviving recreation.
        Files.write(Paths.get(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), "CROPPED".getBytes("UTF-8"));
        pc.recreate();
        ShadowToast.reset();
        shadowOf(pc.get()).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals(pc.get().getString(R.string.avatar_upload_success), toast());
        try (InputStream in = avatar.openStream()) {
            assertEquals("CROPPED", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * Calls setValueInternal with notify true, so the picker's change listener fires as it would
     * for a user scroll; setValue alone would not notify.
     */
    static void pick(NumberPicker picker, int value) {
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    /** My photos list, an upload through UpYun and photo/upload, the gallery and its delete. */
    @Test
    public void photoUploadGalleryAndDelete() throws Exception {
        JSONObject a = newUser("照片" + tag(), 1);
        // Two existing photos, so the grid shows three cells with the add cell last, at position
        // 2.
        as(a, "photo/upload", "img_name", "old1.jpg");
        as(a, "photo/upload", "img_name", "old2.jpg");
        me(a);
        final InfoPhotoActivity ip = Robolectric.buildActivity(InfoPhotoActivity.class).setup().get();
        waitFor(() -> rows(ip, R.id.gridview).getCount() == 3);
        View add = rows(ip, R.id.gridview).getView(2, null, new FrameLayout(ip)).findViewById(R.id.item);
        add.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_file).performClick();
        Intent pickIntent = shadowOf(ip).getNextStartedActivityForResult().intent;
        // The picture is written where EXTRA_OUTPUT points; mkdirs is needed because that
        // directory may not exist yet.
        File f = new File(((Uri) pickIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("JPEGDATA".getBytes("UTF-8"));
        }
        ShadowToast.reset();
        shadowOf(ip).receiveResult(pickIntent, Activity.RESULT_OK, new Intent());
        assertEquals("照片上传成功", toast());
        JSONArray list = as(a, "photo/list").getJSONArray("list");
        assertEquals(3, list.length());
        String name = list.getJSONObject(2).getString("img_name");
        int uid = a.getInt("uid");
        // The path nests uid / 100000, uid / 1000 and uid; e.g. uid 1234567 gives 12/1234/1234567/
        // followed by the image name.
        URL url = new URL("http://image.example/photo/" + uid / 100000 + "/" + uid / 1000 + "/" + uid + "/" + name);
        try (InputStream in = url.openStream()) {
            assertEquals("JPEGDATA", new String(in.readAllBytes(), "UTF-8"));
        }
        assertEquals(3, DSApplication.getInstance().getUserInfo().getPhoto_num());

        // Opens the photo at index 1 (title 2/3). After the delete the title is 2/2 and index 1
        // holds the new upload, so the deleted photo was the second old one.
        rows(ip, R.id.gridview).getView(1, null, new FrameLayout(ip)).findViewById(R.id.item).performClick();
        final PhotoGalleryActivity g = open(PhotoGalleryActivity.class, next());
        assertEquals("形象照(2/3)", text(g, R.id.page_title));
        g.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> text(g, R.id.page_title).equals("形象照(2/2)"));
        JSONArray left = as(a, "photo/list").getJSONArray("list");
        assertEquals(2, left.length());
        assertEquals(name, left.getJSONObject(1).getString("img_name"));
        assertEquals(2, info(a).getInt("photo_num"));
    }

    /** A profile's photo strip prompts for uploads while I have fewer than 3 photos. */
    @Test
    public void photoStripAsksForOwnPhotosFirst() throws Exception {
        JSONObject a = newUser("看照片" + tag(), 1);
        JSONObject b = newUser("有照片" + tag(), 2);
        // B has a photo and A has none, so tapping B's strip prompts A to upload first.
        as(b, "photo/upload", "img_name", "b1.jpg");
        me(a);
        final ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("p_uid", b.getInt("uid"))).setup().get();
        waitFor(() -> text(p, R.id.tv_username).equals(nick(b)));
        // The strip adapter is only reachable by reflection.
        ListAdapter ad = ReflectionHelpers.getField(p, "giAdapter");
        ad.getView(0, null, new FrameLayout(p)).findViewById(R.id.item).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你还没有传形象照哦", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = next();
        assertEquals(InfoPhotoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("source", 0));
    }

    /** The people I follow and my fans, searched by nickname, a tap opens the profile. */
    @Test
    public void followAndFanListsWithSearch() throws Exception {
        String t = tag();
        JSONObject a = newUser("主" + t, 1);
        JSONObject b = newUser("小红" + t, 2);
        JSONObject c = newUser("小蓝" + t, 2);
        // A follows B and C, and C follows A: two people followed, one fan.
        as(a, "userRelation/follow", "f_uid", b.getInt("uid"));
        as(a, "userRelation/follow", "f_uid", c.getInt("uid"));
        as(c, "userRelation/follow", "f_uid", a.getInt("uid"));
        me(a);
        final Activity f = Robolectric.buildActivity(FollowListActivity.class,
                new Intent().putExtra("relation", 1)).setup().get();
        waitFor(() -> rows(f, R.id.listview).getCount() == 2);
        // The filter applies at once on text change, so no waitFor is needed before counting.
        type(f, R.id.et_search, "红");
        assertEquals(1, rows(f, R.id.listview).getCount());
        assertEquals(nick(b), rowText(f, R.id.listview, 0, R.id.username));
        AdapterView<?> lv = f.findViewById(R.id.listview);
        lv.performItemClick(null, 0, 0);
        Intent i = next();
        assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(b.getInt("uid"), i.getIntExtra("p_uid", 0));

        final Activity fans = Robolectric.buildActivity(FollowListActivity.class,
                new Intent().putExtra("relation", 2)).setup().get();
        waitFor(() -> rows(fans, R.id.listview).getCount() == 1);
        assertEquals(nick(c), rowText(fans, R.id.listview, 0, R.id.username));
    }

    /** Opening my profile records a visit; my visitors list, its badge reset and the 50-row limit. */
    @Test
    public void visitorsBadgeAndLimit() throws Exception {
        JSONObject a = newUser("被访" + tag(), 2);
        JSONObject b = newUser("来访" + tag(), 1);
        me(b);
        // B opening A's profile records one new visit for A on the server.
        final ProfileActivity pv = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("p_uid", a.getInt("uid"))).setup().get();
        waitFor(() -> text(pv, R.id.tv_username).equals(nick(a)));
        assertEquals(1, info(a).getInt("new_visit_num"));

        me(a);
        final VisitorActivity v = Robolectric.buildActivity(VisitorActivity.class).setup().get();
        waitFor(() -> rows(v, R.id.listView).getCount() == 1);
        assertEquals(nick(b), rowText(v, R.id.listView, 0, R.id.username));
        // Opening the visitors list resets the new-visit count both locally and on the server.
        assertEquals(0, DSApplication.getInstance().getUserInfo().getNew_visit_num());
        assertEquals(0, info(a).getInt("new_visit_num"));
        ((PullToRefreshListView) v.findViewById(R.id.listView)).getRefreshableView().performItemClick(null, 1, 0);
        assertEquals(b.getInt("uid"), next().getIntExtra("p_uid", 0));

        // Fifty more visitors, 51 in all, to reach the list's limit.
        for (int k = 0; k < 50; k++) {
            as(newUser("访" + k, 1), "userInfo/profile", "p_uid", a.getInt("uid"));
        }
        final VisitorActivity v2 = Robolectric.buildActivity(VisitorActivity.class).setup().get();
        waitFor(() -> rows(v2, R.id.listView).getCount() == 50);
        ShadowToast.reset();
        // The last-item listener is fetched by reflection and called directly; at 50 rows it shows
        // visit_max instead of loading more.
        Object last = ReflectionHelpers.getField(v2.findViewById(R.id.listView), "mOnLastItemVisibleListener");
        ((com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener) last).onLastItemVisible();
        assertEquals(v2.getString(R.string.visit_max), toast());
    }

    /** Feedback needs text, then is sent and the screen closes. */
    @Test
    public void feedback() throws Exception {
        me(newUser("反馈" + tag(), 1));
        final FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Sending with no text gives the not_empty toast and leaves the screen open.
        assertEquals(fb.getString(R.string.not_empty), clickForToast(fb.findViewById(R.id.btn_send)));
        type(fb, R.id.et_feedback, "希望多办活动");
        assertEquals("感谢您的反馈", clickForToast(fb.findViewById(R.id.btn_send)));
        assertTrue(fb.isFinishing());
    }

    /** Wallet top-up (unpaid and paid), cash-out with its checks, and my money records. */
    @Test
    public void walletTopUpCashAndRecords() throws Exception {
        JSONObject a = newUser("钱包" + tag(), 1);
        me(a);
        final MoneyActivity m = Robolectric.buildActivity(MoneyActivity.class).setup().get();
        assertEquals("0元", text(m, R.id.tv_money));
        type(m, R.id.et_money, "1.5");
        // Only whole amounts are accepted, so 1.5 is refused before payment starts.
        assertEquals(m.getString(R.string.pay_not_int), clickForToast(m.findViewById(R.id.btn_charge)));
        type(m, R.id.et_money, "100");
        m.findViewById(R.id.btn_charge).performClick();
        // An unfinished payment leaves the balance at 0.
        assertEquals("支付未完成", clickForToast(ShadowDialog.getLatestDialog().findViewById(R.id.alipay_wrap)));
        assertEquals(0, info(a).getLong("money"));
        // The paid flag is reset in finally so later tests start unpaid.
        PayTask.setPaid(true);
        try {
            m.findViewById(R.id.btn_charge).performClick();
            assertEquals("充值成功", clickForToast(ShadowDialog.getLatestDialog().findViewById(R.id.alipay_wrap)));
        } finally {
            PayTask.setPaid(false);
        }
        assertEquals("100元", text(m, R.id.tv_money));
        assertEquals(100, info(a).getLong("money"));

        m.findViewById(R.id.cash_wrap).performClick();
        final MoneyCashActivity c = open(MoneyCashActivity.class, next());
        // The hint shows the balance once it has loaded, 100 after the top-up.
        waitFor(() -> String.valueOf(((EditText) c.findViewById(R.id.et_money)).getHint()).contains("目前余额为100元"));
        type(c, R.id.et_account, "z@x.cn");
        type(c, R.id.et_name, "张三");
        // Account and name are filled, but an empty amount still gives not_empty.
        assertEquals(c.getString(R.string.not_empty), clickForToast(c.findViewById(R.id.btn_cash)));
        type(c, R.id.et_money, "12.5");
        assertEquals(c.getString(R.string.pay_not_int), clickForToast(c.findViewById(R.id.btn_cash)));
        type(c, R.id.et_money, "500");
        // 500 is more than the balance of 100, so it is refused and the screen stays open.
        assertTrue(clickForToast(c.findViewById(R.id.btn_cash)).contains("余额不足"));
        assertFalse(c.isFinishing());
        type(c, R.id.et_money, "30");
        // Cashing out 30 of 100 leaves 70, both on the server and in the local user info.
        assertEquals(c.getString(R.string.cash_finish), clickForToast(c.findViewById(R.id.btn_cash)));
        assertTrue(c.isFinishing());
        assertEquals(70, info(a).getLong("money"));
        assertEquals(70, DSApplication.getInstance().getUserInfo().getMoney());

        m.findViewById(R.id.trade_wrap).performClick();
        final TradeLogActivity t = open(TradeLogActivity.class, next());
        // Two records, newest first: the cash-out of 30, then the top-up of 100; the unpaid
        // attempt left no record.
        waitFor(() -> rows(t, R.id.listView).getCount() == 2);
        assertEquals("-30", rowText(t, R.id.listView, 0, R.id.tv_money));
        assertEquals("+100", rowText(t, R.id.listView, 1, R.id.tv_money));
    }
}
