/*
 * Robolectric tests that drive the sign-in, registration and registration-info screens and check
 * the results against the server. Helpers from AppTest issue server calls, sign in, read the last
 * toast and poll a condition. The local helpers type into fields, click and return the toast, pop
 * the next started activity and walk the chained list pickers. Each test makes a fresh user with a
 * phone number based on time, so repeated runs do not collide on the server.
 */
package com.mc.danshen;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.danshen.ui.MainActivity;
import com.mc.danshen.ui.WelcomeActivity;
import com.mc.danshen.ui.sub.RegInfoActivity;
import com.mc.danshen.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    private static String tel() {
        // nanoTime in microseconds, modulo 10^8 and zero-padded. Example: a remainder of 4567
        // gives "13700004567", an 11-digit number that isMobileNO accepts.
        return "137" + String.format("%08d", System.nanoTime() / 1000 % 100000000);
    }

    private static JSONObject registered() throws Exception {
        // Registers a fresh account with password "pw", code "1234" and device 1, and returns the
        // server's JSON reply.
        return call("user/register", "telphone", tel(), "password", "pw", "code", "1234", "device", 1);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String click(Activity a, int id) throws Exception {
        return click(a.findViewById(id));
    }

    private static String click(View v) throws Exception {
        // The toast is reset first, so the returned text is the one raised by this click and not
        // an earlier one.
        ShadowToast.reset();
        v.performClick();
        return toast();
    }

    private static String started(Activity a) throws Exception {
        // Waits because the screens start activities from asynchronous server callbacks.
        // getNextStartedActivity then consumes that intent, so each call sees the next one.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static JSONObject serverUser() throws Exception {
        DSApplication app = DSApplication.getInstance();
        // Reads the user as the server stores it, using the uid and token the app currently holds.
        return call("setting/heartBeat", "uid", app.getUserInfo().getUid(), "token", app.getToken()).getJSONObject("user_info");
    }

    /** Opens the picker the screen started, taps the given row on each level and hands the results back. */
    private static void choose(Activity from, int... rows) throws Exception {
        Intent req = shadowOf(from).getNextStartedActivityForResult().intent;
        // Builds the picker activity from the very intent the screen asked for, so its extras
        // match.
        Activity picker = Robolectric.buildActivity(Class.forName(req.getComponent().getClassName()).asSubclass(Activity.class), req).setup().get();
        ListView list = ((PullToRefreshListView) picker.findViewById(R.id.listView)).getRefreshableView();
        // Waits until the server-loaded rows reach at least rows[0] before clicking that position.
        waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() >= rows[0]);
        list.performItemClick(null, rows[0], 0);
        // A picker that stays open after the tap has started the next level. The remaining rows
        // are chosen there, and that result is passed up once it finishes.
        if (!picker.isFinishing()) {
            choose(picker, Arrays.copyOfRange(rows, 1, rows.length));
        }
        // Hands the picker's result to the screen as onActivityResult would.
        shadowOf(from).receiveResult(req, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Drains any further started intents, so a later started(...) call sees only new ones.
        while (shadowOf(from).getNextStartedActivity() != null) {
        }
    }

    private static void birth(Activity a) throws Exception {
        a.findViewById(R.id.birth_wrap).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((TextView) a.findViewById(R.id.edit_birth)).getText().toString().equals("1995年11月29日"));
    }

    private static void pickRow(Dialog d, int id, int row) {
        NumberPicker p = (NumberPicker) d.findViewById(id);
        // Fires the listener directly with old value 0 and the given new value; the picker's own
        // value is not changed.
        shadowOf(p).getOnValueChangeListener().onValueChange(p, 0, row);
    }

    /** Signing in with phone and password opens the main screen; a wrong password is refused. */
    @Test
    public void signInWithPassword() throws Exception {
        JSONObject u = newUser("小明", 1);
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        type(a, R.id.et_login_phone, u.getString("telphone"));
        type(a, R.id.et_login_password, "wrong");
        // A wrong password must toast the server's error and start no activity.
        assertEquals("手机号或密码错误", click(a, R.id.btn_login));
        assertNull(shadowOf(a).getNextStartedActivity());
        type(a, R.id.et_login_password, "secret");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), started(a));
        assertEquals("小明", DSApplication.getInstance().getUserInfo().getNickname());
        // Confirms the signed-in session is the new user on the server side.
        assertEquals(u.getInt("uid"), serverUser().getInt("uid"));
    }

    /** Registering leads to the registration info, also on the next start until it is filled; a number already registered is refused. */
    @Test
    public void register() throws Exception {
        JSONObject old = newUser("小红", 2);
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        a.findViewById(R.id.tv_go_register).performClick();
        type(a, R.id.et_reg_phone, old.getString("telphone"));
        type(a, R.id.et_reg_password, "pw1");
        type(a, R.id.et_reg_code, "1234");
        // An already registered number must be refused with this toast before the fresh number is
        // tried.
        assertEquals("该手机号已注册", click(a, R.id.btn_register));
        String tel = tel();
        type(a, R.id.et_reg_phone, tel);
        a.findViewById(R.id.btn_register).performClick();
        assertEquals(RegInfoActivity.class.getName(), started(a));
        // A new WelcomeActivity must also go to RegInfoActivity while the registration info is
        // still unfilled.
        assertEquals(RegInfoActivity.class.getName(), started(Robolectric.buildActivity(WelcomeActivity.class).setup().get()));
        // The account exists on the server with the password typed at registration.
        assertEquals(1000, call("user/login", "telphone", tel, "password", "pw1").getInt("return_code"));
    }

    /** The registration info with the province, city, school and campus chain is stored on the server. */
    @Test
    public void registrationInfo() throws Exception {
        signIn(registered());
        RegInfoActivity a = Robolectric.buildActivity(RegInfoActivity.class).setup().get();
        type(a, R.id.et_nickname, "阿强");
        birth(a);
        a.findViewById(R.id.boy_wrap).performClick();
        a.findViewById(R.id.ruxue_wrap).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        pickRow(d, R.id.ruxue_picker, 2);
        pickRow(d, R.id.xueli_picker, 1);
        d.findViewById(R.id.btn_ok).performClick();
        a.findViewById(R.id.school_wrap).performClick();
        // Four levels: province, city, school and campus. The expected school_id 1001 and area_id
        // 5002 below come from these rows.
        choose(a, 1, 1, 1, 2);
        assertEquals("北京大学", ((TextView) a.findViewById(R.id.tv_school)).getText().toString());
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals(MainActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());
        JSONObject u = serverUser();
        assertEquals("阿强", u.getString("nickname"));
        assertEquals("阿强", DSApplication.getInstance().getUserInfo().getNickname());
        assertEquals(1, u.getInt("gender"));
        assertEquals(11, u.getInt("birth_month"));
        // The entry year is compared with the label the screen showed, so the test does not depend
        // on which years the picker lists.
        assertEquals(((TextView) a.findViewById(R.id.tv_ruxue)).getText().toString(), u.getInt("ruxue_year") + "年");
        assertEquals(1001, u.getInt("school_id"));
        assertEquals(5002, u.getInt("area_id"));
        assertEquals("医学部", u.getString("area_name"));
    }

    /** A 16th nickname character is taken back; submitting names the first empty field in the form's order; a bad token is refused. */
    @Test
    public void registrationInfoRules() throws Exception {
        JSONObject reg = registered();
        signIn(reg);
        RegInfoActivity a = Robolectric.buildActivity(RegInfoActivity.class).setup().get();
        assertEquals(a.getString(R.string.nickname_not_empty), click(a, R.id.btn_submit));
        EditText name = (EditText) a.findViewById(R.id.et_nickname);
        // 15 characters, the most the field accepts.
        name.setText("一二三四五六七八九十一二三四五");
        name.setSelection(15);
        ShadowToast.reset();
        // Inserting at the end must toast username_over and leave length and cursor at 15.
        name.getText().insert(15, "六");
        assertEquals(a.getString(R.string.username_over), toast());
        assertEquals(15, name.length());
        assertEquals(15, name.getSelectionStart());
        type(a, R.id.et_nickname, "阿珍");
        assertEquals(a.getString(R.string.birth_not_empty), click(a, R.id.btn_submit));
        birth(a);
        assertEquals(a.getString(R.string.gender_not_empty), click(a, R.id.btn_submit));
        a.findViewById(R.id.girl_wrap).performClick();
        assertEquals(a.getString(R.string.hangye_not_empty), click(a, R.id.btn_submit));
        a.findViewById(R.id.ruxue_wrap).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        pickRow(d, R.id.ruxue_picker, 1);
        // Confirming with only the entry year picked must be refused with no_select.
        assertEquals(a.getString(R.string.no_select), click(d.findViewById(R.id.btn_ok)));
        pickRow(d, R.id.xueli_picker, 2);
        d.findViewById(R.id.btn_ok).performClick();
        assertEquals(a.getString(R.string.school_not_empty), click(a, R.id.btn_submit));
        a.findViewById(R.id.school_wrap).performClick();
        // Three levels this time: the school finishes the chain, and area_id 1002 is checked
        // below.
        choose(a, 1, 1, 2);
        // A bad token must make submit fail with the expired-login message; the real token is then
        // put back for the real submit.
        DSApplication.getInstance().setToken("bad");
        assertEquals("登录已过期，请重新登录", click(a, R.id.btn_submit));
        DSApplication.getInstance().setToken(reg.getString("token"));
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals(MainActivity.class.getName(), started(a));
        assertEquals(1002, serverUser().getInt("area_id"));
    }

    /**
     * The avatar picked on the registration info is uploaded through UpYun and served at the avatar URL: from a
     * gallery that hands back a uri, and from one that writes the file while the system recreated the screen.
     */
    @Test
    public void avatarUpload() throws Exception {
        signIn(registered());
        ActivityController<RegInfoActivity> ac = Robolectric.buildActivity(RegInfoActivity.class).setup();
        RegInfoActivity a = ac.get();
        a.findViewById(R.id.avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_file).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File picked = File.createTempFile("pick", ".jpg");
        Files.write(picked.toPath(), "PICKED".getBytes("UTF-8"));
        ShadowToast.reset();
        // First path: the gallery returns the image as a uri in the result data.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(a.getString(R.string.avatar_upload_success), toast());

        a.findViewById(R.id.avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_file).performClick();
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Second path: the picker intent names an output file. The test writes it there itself, as
        // a camera app would.
        File f = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        f.getParentFile().mkdirs();
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(f.toPath(), jpeg);
        // Recreating before the result arrives checks that the screen still knows the output path
        // after the system rebuilds it, since the result intent carries no data.
        ac.recreate();
        ShadowToast.reset();
        shadowOf(ac.get()).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals(a.getString(R.string.avatar_upload_success), toast());
        // The uploaded bytes must come back byte for byte from the avatar URL's thumbnail.
        // ISO-8859-1 maps each byte to one char, and the \A delimiter reads the whole stream.
        try (InputStream in = new URL(Utils.getAvatarUrl(DSApplication.getInstance().getUserInfo().getUid()) + "!thumb").openStream()) {
            assertEquals(new String(jpeg, "ISO-8859-1"), new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next());
        }
    }
}
