package com.mc.danshen;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.ui.MoneyActivity;
import com.mc.danshen.ui.PublishActivity;
import com.mc.danshen.ui.sub.HdSearchActivity;
import com.mc.danshen.ui.sub.PublishPreviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScrbSmokeTmpTest extends AppTest {
    static int ph = (int) (System.nanoTime() % 1000000);

    static JSONObject mkUser(String nickname, int gender) throws Exception {
        String tel = "139" + String.format("%08d", ++ph);
        JSONObject reg = call("user/register", "telphone", tel, "password", "secret", "code", "1234", "device", 1);
        int uid = reg.getJSONObject("user_info").getInt("uid");
        String token = reg.getString("token");
        for (int sid = 1; sid < 400; sid++) {
            JSONObject info = call("user/regInfo", "uid", uid, "token", token, "nickname", nickname, "gender", gender,
                    "ruxue_year", 2014, "xueli", 1, "school_id", sid, "school_name", "", "birth_year", 1995,
                    "birth_month", 11, "birth_day", 29, "area_id", sid, "area_name", "", "is_avatar", 0);
            if (info.has("user_info")) {
                return info.put("uid", uid).put("token", token);
            }
        }
        throw new AssertionError("no school");
    }

    @Test
    public void publishDetailCollectSearchMoney() throws Exception {
        JSONObject a = mkUser("组织者", 1);
        signIn(a);
        final PublishActivity pub = Robolectric.buildActivity(PublishActivity.class).setup().get();
        ((EditText) pub.findViewById(R.id.et_title)).setText("周末爬山");
        ((EditText) pub.findViewById(R.id.et_address)).setText("香山");
        ((EditText) pub.findViewById(R.id.et_price_boy)).setText("30");
        ((EditText) pub.findViewById(R.id.et_boy_limit)).setText("5");
        ((EditText) pub.findViewById(R.id.et_girl_limit)).setText("5");
        pub.findViewById(R.id.time_start_wrap).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        pub.findViewById(R.id.time_end_wrap).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        System.out.println("start=" + ((TextView) pub.findViewById(R.id.tv_time_start)).getText());
        pub.findViewById(R.id.btn_preview).performClick();
        waitFor(() -> pub.isFinishing());
        Intent next = shadowOf(pub).getNextStartedActivity();
        assertEquals(PublishPreviewActivity.class.getName(), next.getComponent().getClassName());
        int hid = next.getIntExtra("hid", 0);
        assertTrue(hid > 0);
        final PublishPreviewActivity pre = Robolectric.buildActivity(PublishPreviewActivity.class, next).setup().get();
        waitFor(() -> "周末爬山".equals(((TextView) pre.findViewById(R.id.tv_title)).getText().toString()));
        pre.findViewById(R.id.btn_publish).performClick();
        waitFor(() -> pre.isFinishing());
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        JSONObject b = mkUser("参加者", 2);
        signIn(b);
        final HdDetailActivity det = Robolectric.buildActivity(HdDetailActivity.class,
                new Intent().putExtra("hid", hid)).setup().get();
        waitFor(() -> "周末爬山".equals(((TextView) det.findViewById(R.id.tv_title)).getText().toString()));
        System.out.println(((TextView) det.findViewById(R.id.tv_price)).getText() + " | "
                + ((TextView) det.findViewById(R.id.tv_owner)).getText());
        ShadowToast.reset();
        det.findViewById(R.id.btn_hd_collect).performClick();
        assertEquals("收藏成功", toast());
        det.findViewById(R.id.btn_hd_enroll).performClick();
        Intent apply = shadowOf(det).getNextStartedActivity();
        assertNotNull(apply.getSerializableExtra("huodong"));

        final HdSearchActivity se = Robolectric.buildActivity(HdSearchActivity.class).setup().get();
        ((EditText) se.findViewById(R.id.et_search)).setText("爬山");
        se.findViewById(R.id.btn_search).performClick();
        waitFor(() -> ((ListView) se.findViewById(R.id.listview)).getAdapter().getCount() == 1);

        final MoneyActivity mo = Robolectric.buildActivity(MoneyActivity.class).setup().get();
        ((EditText) mo.findViewById(R.id.et_money)).setText("50");
        ShadowToast.reset();
        mo.findViewById(R.id.btn_charge).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alipay_wrap).performClick();
        assertEquals("支付未完成", toast());
        PayTask.setPaid(true);
        ShadowToast.reset();
        mo.findViewById(R.id.btn_charge).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alipay_wrap).performClick();
        assertEquals("充值成功", toast());
        PayTask.setPaid(false);
        System.out.println("money=" + ((TextView) mo.findViewById(R.id.tv_money)).getText());
        assertEquals(50, DSApplication.getInstance().getUserInfo().getMoney());
    }
}
