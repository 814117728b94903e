/*
 * Gives the Robolectric tests a shared harness. StubServer starts once per test class, and each
 * test runs holdRequests first, then its own steps, then stopTimers. Tests make users by posting
 * straight to the server with call and newUser, put one into DSApplication with signIn, then drive
 * screens and poll the main looper with waitFor until the app's asynchronous answers land. The
 * static held list is filled by the custom pool's execute and lets a test postpone the app's
 * requests and run them in an order it picks. offline adds an interceptor that fails every request
 * on that same shared client.
 */
package com.mc.danshen;

import android.os.Looper;

import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the server stand-in runs, and helpers wait for the app's requests and make users. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Seeded from the clock so phone numbers differ between runs, and kept below 10000000. newUser
     * increments it before each use.
     */
    private static int phone = (int) (System.nanoTime() % 10000000);

    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    /**
     * Every MainActivity built through main, so that stopTimers can find any the test left alive.
     */
    final java.util.List<org.robolectric.android.controller.ActivityController<com.mc.danshen.ui.MainActivity>> mains = new java.util.ArrayList<>();

    /** Starts the main screen; it is destroyed after the test, so that its timers don't run on into the next one. */
    com.mc.danshen.ui.MainActivity main(android.content.Intent intent) {
        mains.add(org.robolectric.Robolectric.buildActivity(com.mc.danshen.ui.MainActivity.class, intent).setup());
        return mains.get(mains.size() - 1).get();
    }

    @After
    public void stopTimers() {
        for (org.robolectric.android.controller.ActivityController<?> c : mains) {
            // Skips activities the test has already destroyed itself.
            if (!c.get().isDestroyed()) {
                c.destroy();
            }
        }
        // Brings the network back, so a test that ended offline cannot make the next test's
        // requests fail.
        offline(false);
    }

    /** Runs the main looper until the condition holds (the app's requests answer on it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 2000 rounds with a 10 ms sleep each give roughly 20 seconds before giving up. The
        // closing assertTrue checks once more, so a condition that became true during the last
        // sleep still passes.
        for (int i = 0; i < 2000; i++) {
            // Response callbacks are posted to the main looper, so nothing arrives until it is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** Waits until the app shows a toast and returns its text. */
    public static String toast() throws Exception {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Calls the stand-in directly, as another phone would: "r" is the route, then name/value pairs. */
    public static JSONObject call(String r, Object... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // Names and values alternate: call("feed/detail", "fid", 7) sends the body "fid=7". Only
        // values are URL-encoded. An odd-length params array fails at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
        }
        // The route goes in the query parameter r. setDoOutput makes HttpURLConnection send a POST
        // with the form body.
        HttpURLConnection c = (HttpURLConnection) new URL("https://server.example/index.php?r=" + r).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The "\\A" delimiter makes next() return the whole response as one token. An empty body
        // makes next() throw.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    /** A registered user with the registration info filled in: {"uid", "token", "telphone", "password"}. */
    public static JSONObject newUser(String nickname, int gender) throws Exception {
        // Always 11 digits: phone 1234567 becomes 1234568 and gives "13801234568".
        String tel = "138" + String.format("%08d", ++phone % 100000000);
        JSONObject reg = call("user/register", "telphone", tel, "password", "secret", "code", "1234", "device", 1);
        int uid = reg.getJSONObject("user_info").getInt("uid");
        String token = reg.getString("token");
        // regInfo needs the uid and token from the registration answer. The other profile fields
        // are fixed for every test user.
        JSONObject info = call("user/regInfo", "uid", uid, "token", token, "nickname", nickname, "gender", gender,
                "ruxue_year", 2014, "xueli", 1, "school_id", 1001, "school_name", "北京大学", "birth_year", 1995,
                "birth_month", 11, "birth_day", 29, "area_id", 5001, "area_name", "燕园校区", "is_avatar", 0);
        // Credentials are added onto the regInfo answer, so later helpers can read uid and token
        // from one object. signIn reads that answer's "user_info".
        return info.put("uid", uid).put("token", token).put("telphone", tel).put("password", "secret");
    }

    /** Signs the user in on this phone, as the login screen does. */
    public static UserInfo signIn(JSONObject user) throws Exception {
        DSApplication app = DSApplication.getInstance();
        app.setToken(user.getString("token"));
        // Builds the UserInfo from the same JSON the server returned, rather than from the fields
        // newUser added.
        UserInfo info = Utils.readJson2Entity(user.getJSONObject("user_info").toString(), new UserInfo());
        app.setUserInfo(info);
        return info;
    }

    /**
     * Opens a MainActivity tab's activity with MainActivity as its parent, as the tab host does
     * (Robolectric can't launch a TabActivity's children through LocalActivityManager).
     */
    public static <T extends android.app.Activity> T tab(com.mc.danshen.ui.MainActivity main, Class<T> c) {
        org.robolectric.android.controller.ActivityController<T> ac = org.robolectric.Robolectric.buildActivity(c);
        // The parent is set before setup, so it is already in place while the activity is created.
        shadowOf(ac.get()).setParent(main);
        return ac.setup().get();
    }

    /** Scrolls a paged list to its end, which fires its last-item event. */
    static void scrollToEnd(com.handmark.pulltorefresh.library.PullToRefreshListView lv) {
        int total = lv.getRefreshableView().getAdapter().getCount();
        // firstVisible 0 with a visible count equal to the total reports the last row as on
        // screen. The idle state change that follows completes the scroll gesture.
        lv.onScroll(lv.getRefreshableView(), 0, total, total);
        lv.onScrollStateChanged(lv.getRefreshableView(), android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Pulls a list or scroll view down to refresh it. */
    @SuppressWarnings("unchecked")
    static void pull(com.handmark.pulltorefresh.library.PullToRefreshBase v) {
        ((com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(v, "mOnRefreshListener")).onRefresh(v);
    }

    /**
     * Scrolls a loaded list to its end and, while that page loads, pulls to refresh; the page is answered last. The
     * loading row must be no item to tap; the caller checks that the refreshed first page stays.
     */
    static void pageDuringRefresh(com.handmark.pulltorefresh.library.PullToRefreshListView lv) {
        android.widget.ListView inner = lv.getRefreshableView();
        // From here on, the pool's execute parks requests instead of running them.
        held = new java.util.ArrayList<>();
        scrollToEnd(lv);
        // The adapter's last item is the loading row, and it must report itself disabled.
        assertFalse(inner.getAdapter().isEnabled(inner.getAdapter().getCount() - 1));
        pull(lv);
        // held goes back to null before the parked requests run, so anything they trigger is
        // executed normally.
        java.util.List<Runnable> h = held;
        held = null;
        // Runs the parked requests newest first, on the test thread, so the refresh's callback is
        // posted before the older page request's callback. The page therefore answers last.
        for (int i = h.size() - 1; i >= 0; i--) {
            h.get(i).run();
        }
        // Delivers the posted callbacks in the order they were queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the phone off the network (its requests fail as they are sent), or puts it back. */
    static void offline(boolean off) {
        // The cast to DefaultHttpClient gives access to its request interceptors.
        org.apache.http.impl.client.DefaultHttpClient c = (org.apache.http.impl.client.DefaultHttpClient)
                com.mc.danshen.http.HttpAPI.getAsyncHttpClient(org.robolectric.RuntimeEnvironment.getApplication()).getHttpClient();
        // Always removed first, so repeated offline(true) calls never stack interceptors, and
        // offline(false) leaves none.
        c.removeRequestInterceptorByClass(Offline.class);
        if (off) {
            c.addRequestInterceptor(new Offline());
        }
    }

    static class Offline implements org.apache.http.HttpRequestInterceptor {
        @Override
        public void process(org.apache.http.HttpRequest request, org.apache.http.protocol.HttpContext context) throws java.io.IOException {
            // Failing in the interceptor stops each request before it is sent.
            throw new java.io.IOException("offline");
        }
    }

    /**
     * Every runnable that reaches newTaskFor, kept with a strong reference until the next test
     * clears it.
     */
    static final java.util.List<Runnable> requests = new java.util.ArrayList<>();
    /** While not null, the app's requests wait here, in order, for the test to run them. */
    static java.util.List<Runnable> held;
    /**
     * Created once and kept in a static field, because it is installed on the one shared async
     * client.
     */
    static java.util.concurrent.ThreadPoolExecutor pool;

    /**
     * Holds the app's requests for the test: android-async-http 1.4.4 keeps a request's callback only through a weak
     * reference, so a GC before the main looper runs would drop its answer.
     */
    @org.junit.Before
    public void holdRequests() {
        requests.clear();
        held = null;
        // Later tests reuse the pool already installed, and only the lists are reset.
        if (pool == null) {
            pool = new java.util.concurrent.ThreadPoolExecutor(4, 4, 1, java.util.concurrent.TimeUnit.MINUTES,
                    new java.util.concurrent.LinkedBlockingQueue<Runnable>()) {
                @Override
                protected <T> java.util.concurrent.RunnableFuture<T> newTaskFor(Runnable r, T v) {
                    // submit routes through newTaskFor, so each request is recorded here before it
                    // is queued.
                    requests.add(r);
                    return super.newTaskFor(r, v);
                }

                @Override
                public void execute(Runnable r) {
                    // While a test holds requests, the task is parked in held in submission order
                    // instead of being queued on the pool.
                    if (held != null) {
                        held.add(r);
                    } else {
                        super.execute(r);
                    }
                }
            };
            com.mc.danshen.http.HttpAPI.getAsyncHttpClient(org.robolectric.RuntimeEnvironment.getApplication()).setThreadPool(pool);
        }
    }
}
