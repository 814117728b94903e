/*
 * Drives the feed screens end to end against StubServer. Each test creates users and posts
 * directly on the server, signs one user in, builds the screen with Robolectric and polls with
 * waitFor until its lists fill. Small helpers strip header and footer wrappers so counts cover
 * only data rows, read row texts by view id, follow the next started activity and click inside the
 * latest dialog. pageDuringRefresh and AppTest's held list force a page's answer to arrive after a
 * refresh, and offline makes first loads fail.
 */
package com.mc.danshen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mc.danshen.ui.DongtaiPubActivity;
import com.mc.danshen.ui.FeedActivity;
import com.mc.danshen.ui.FeedDetailActivity;
import com.mc.danshen.ui.FeedTopicActivity;
import com.mc.danshen.ui.sub.FdPhotoGalleryActivity;
import com.mc.danshen.ui.sub.MyFeedActivity;
import com.mc.danshen.ui.sub.MyHdPubActivity;
import com.mc.danshen.ui.sub.ProfileHdActivity;
import com.mc.danshen.ui.sub.TopicInviteActivity;
import com.mc.danshen.ui.sub.TopicListActivity;
import com.mc.danshen.ui.sub.TopicSearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import static com.mc.danshen.MyTest.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTest {
    /**
     * Counter appended by uniq, so two names made within the same clock tick still differ.
     */
    private static int n = 0;

    private static String uniq(String s) {
        // Joins the text, the clock's last five digits and the counter without separators. For
        // example, "x" with 4321 and n = 1 gives "x43211".
        return s + System.nanoTime() % 100000 + (++n);
    }

    private static int post(JSONObject u, String content, Object... kv) throws Exception {
        // Six slots for the fixed head plus the caller's pairs. post(b, "a", "tid", 0) sends
        // content a, pic_num 0, city_id 010 and tid 0.
        Object[] p = new Object[kv.length + 6];
        Object[] head = {"content", content, "pic_num", 0, "city_id", "010"};
        System.arraycopy(head, 0, p, 0, 6);
        System.arraycopy(kv, 0, p, 6, kv.length);
        return as(u, "feed/create", p).getInt("fid");
    }

    static ListAdapter rows(AdapterView<?> lv) {
        ListAdapter a = (ListAdapter) lv.getAdapter();
        // Unwraps a HeaderViewListAdapter, so counts and rows cover only data and leave out pull
        // headers and loading footers.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static ListAdapter rows(PullToRefreshListView lv) {
        return rows(lv.getRefreshableView());
    }

    private static View row(AdapterView<?> lv, int i) {
        // Builds a fresh view with a null convertView, so it shows the adapter's current data even
        // if nothing has been laid out.
        return rows(lv).getView(i, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static PullToRefreshListView fragmentList(FragmentActivity a, int i) {
        // Relies on the fragment manager's list order matching the tab index.
        return (PullToRefreshListView) a.getSupportFragmentManager().getFragments().get(i).getView().findViewById(R.id.listView);
    }

    private static <T extends Activity> T next(Activity from, Class<T> c) {
        // getNextStartedActivity takes the intent off the queue, so each started activity is
        // checked exactly once.
        Intent t = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), t.getComponent().getClassName());
        // Built from the intent itself, so the extras the app put in reach the new activity.
        return Robolectric.buildActivity(c, t).setup().get();
    }

    private static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private static JSONObject feed(JSONObject u, int fid) throws Exception {
        return as(u, "feed/detail", "fid", fid).getJSONObject("feed");
    }

    private static void located() {
        // Tests that use the city or school tabs call this before building the screen;
        // topicTabsWithoutLocation leaves it out. The method name is used as it stands.
        DSApplication.getInstance().setLocaiton("39.9|116.4|北京|010|海淀");
    }

    /** The follow and school feeds on the Feed tab, paged to the last page; a row opens its detail. */
    @Test
    public void feedTabFollowAndSchoolPaged() throws Exception {
        JSONObject me = newUser(uniq("读者"), 1), b = newUser(uniq("作者"), 2);
        as(me, "userRelation/follow", "f_uid", b.getInt("uid"));
        int last = 0;
        // Eleven posts make one full first page of ten plus one row on the next page. last ends up
        // as the newest feed's fid.
        for (int i = 1; i <= 11; i++) {
            last = post(b, "第" + i + "条");
        }
        signIn(me);
        located();
        FeedActivity act = Robolectric.buildActivity(FeedActivity.class).setup().get();
        PullToRefreshListView follow = fragmentList(act, 0);
        // The follow list shows newest first, so its first row is the eleventh post.
        waitFor(() -> rows(follow).getCount() == 10);
        assertEquals("第11条", text(row(follow.getRefreshableView(), 0), R.id.tv_content));
        ListView inner = follow.getRefreshableView();
        int footers = inner.getFooterViewsCount();
        scrollToEnd(follow);
        waitFor(() -> rows(follow).getCount() == 11);
        // A further scroll adds one footer, the disabled loading row. Once it is gone, another
        // scroll adds nothing, so the list stops paging at its end.
        scrollToEnd(follow);
        assertEquals(footers + 1, inner.getFooterViewsCount());
        assertFalse(inner.getAdapter().isEnabled(inner.getAdapter().getCount() - 1));
        waitFor(() -> inner.getFooterViewsCount() == footers);
        scrollToEnd(follow);
        assertEquals(footers, inner.getFooterViewsCount());
        assertEquals(11, rows(follow).getCount());
        assertEquals("第1条", text(row(follow.getRefreshableView(), 10), R.id.tv_content));
        // A refresh replaces the loaded pages with the first page alone.
        pull(follow);
        waitFor(() -> rows(follow).getCount() == 10);

        act.findViewById(R.id.btn_school).performClick();
        PullToRefreshListView school = fragmentList(act, 1);
        waitFor(() -> rows(school).getCount() > 0);
        assertEquals("第11条", text(row(school.getRefreshableView(), 0), R.id.tv_content));
        // The page answers after the refresh, and the first row must still be the newest post
        // afterwards.
        pageDuringRefresh(school);
        assertEquals("第11条", text(row(school.getRefreshableView(), 0), R.id.tv_content));
        // The ListView counts the pull header as position 0, so position 1 is data row 0, the
        // newest feed.
        school.getRefreshableView().performItemClick(null, 1, 0);
        Intent t = shadowOf(act).getNextStartedActivity();
        assertEquals(FeedDetailActivity.class.getName(), t.getComponent().getClassName());
        assertEquals(last, ((com.mc.danshen.domain.Feed) t.getSerializableExtra("feed")).getFid());
    }

    /** A topic's page with its hot / city / school tabs, publishing into it and inviting (the list filtered meanwhile). */
    @Test
    public void topicPageTabsPublishInvite() throws Exception {
        JSONObject me = newUser(uniq("邀请人"), 1), b = newUser(uniq("好友"), 2);
        as(me, "userRelation/follow", "f_uid", b.getInt("uid"));
        String name = uniq("周末去哪儿");
        // tid 0 together with a topic_name creates a new topic; the answer carries its tid.
        int tid = as(b, "feed/create", "tid", 0, "topic_name", name, "content", "爬山", "pic_num", 0, "city_id", "010").getInt("tid");
        signIn(me);
        located();
        FeedTopicActivity act = Robolectric.buildActivity(FeedTopicActivity.class,
                new Intent().putExtra("tid", tid).putExtra("topic_name", name)).setup().get();
        // Only the first ten characters of the name are checked after the "#".
        assertTrue(text(act.getWindow().getDecorView(), R.id.tv_page_title).startsWith("#" + name.substring(0, 10)));
        PullToRefreshListView all = (PullToRefreshListView) act.findViewById(R.id.listView);
        waitFor(() -> rows(all).getCount() == 1);
        pageDuringRefresh(all);
        assertEquals(1, rows(all).getCount());
        View root = act.getWindow().getDecorView();
        // Tags "1" to "3" select the tabs and show the ViewPager. Tab tag i + 1 maps to fragment
        // i, and each tab's list must hold the one post.
        for (int i = 0; i < 3; i++) {
            root.findViewWithTag(String.valueOf(i + 1)).performClick();
            assertEquals(View.VISIBLE, act.findViewById(R.id.viewPager).getVisibility());
            PullToRefreshListView tab = fragmentList(act, i);
            waitFor(() -> rows(tab).getCount() == 1);
            assertTrue(text(row(tab.getRefreshableView(), 0), R.id.tv_content).endsWith("爬山"));
        }
        pageDuringRefresh(fragmentList(act, 0));
        assertEquals(1, rows(fragmentList(act, 0)).getCount());
        // Tag "0" returns to the list outside the ViewPager and hides the pager.
        root.findViewWithTag("0").performClick();
        assertEquals(View.INVISIBLE, act.findViewById(R.id.viewPager).getVisibility());

        ViewGroup pub = (ViewGroup) act.findViewById(R.id.pub_wrap);
        // pub_wrap's first child opens publishing with the topic filled in, and its third child
        // opens inviting.
        pub.getChildAt(0).performClick();
        DongtaiPubActivity p = next(act, DongtaiPubActivity.class);
        assertEquals("#" + name + "#", text(p.getWindow().getDecorView(), R.id.tv_topic));
        ((EditText) p.findViewById(R.id.et_content)).setText("我也去");
        p.findViewById(R.id.btn_send).performClick();
        waitFor(p::isFinishing);
        assertEquals("发布成功", toast());
        pull(all);
        waitFor(() -> rows(all).getCount() == 2);

        pub.getChildAt(2).performClick();
        TopicInviteActivity inv = next(act, TopicInviteActivity.class);
        ListView people = (ListView) inv.findViewById(R.id.listview);
        // Pulling the scroll view loads the people who can be invited.
        pull((PullToRefreshScrollView) inv.findViewById(R.id.scroll_wrap));
        waitFor(() -> rows(people).getCount() == 1);
        // Cleared so that toast() waits for the invite's own toast.
        ShadowToast.reset();
        // The invite request is held while the search box switches to a name with no match. It is
        // answered only after the list has been filtered, and it must still report success.
        held = new java.util.ArrayList<>();
        row(people, 0).findViewById(R.id.btn_invite).performClick();
        ((EditText) inv.findViewById(R.id.et_search)).setText("无此人");
        java.util.List<Runnable> invite = held;
        held = null;
        invite.get(0).run();
        assertEquals("邀请成功", toast());
        ((EditText) inv.findViewById(R.id.et_search)).setText("");
        // The server has recorded the followed user as invited to this topic.
        assertEquals(String.valueOf(b.getInt("uid")), as(me, "invite/topicList", "tid", tid).getString("invite_uids"));
        // After the invite, the row's button stops taking clicks.
        assertFalse(row(people, 0).findViewById(R.id.btn_invite).isClickable());
    }

    /** Without a location the city and school tabs say so and send nothing; scrolling their empty lists is harmless. */
    @Test
    public void topicTabsWithoutLocation() throws Exception {
        JSONObject me = newUser(uniq("无定位"), 1);
        String name = uniq("无定位");
        int tid = as(me, "feed/create", "tid", 0, "topic_name", name, "content", "x", "pic_num", 0, "city_id", "010").getInt("tid");
        signIn(me);
        FeedTopicActivity act = Robolectric.buildActivity(FeedTopicActivity.class,
                new Intent().putExtra("tid", tid).putExtra("topic_name", name)).setup().get();
        waitFor(() -> rows((PullToRefreshListView) act.findViewById(R.id.listView)).getCount() == 1);
        ShadowToast.reset();
        // Without a location the school tab answers with a toast and sends no request.
        act.getWindow().getDecorView().findViewWithTag("2").performClick();
        assertEquals(act.getString(R.string.not_location), toast());
        // The city and school lists stay empty, and scrolling them to the end adds no rows.
        for (int i = 1; i < 3; i++) {
            scrollToEnd(fragmentList(act, i));
            assertEquals(0, rows(fragmentList(act, i)).getCount());
        }
    }

    /** A first page that fails leaves an empty list, and scrolling it to the end is harmless. */
    @Test
    public void failedFirstPagesScroll() throws Exception {
        signIn(newUser(uniq("断网"), 1));
        // Offline before the screens are built, so every first page fails.
        offline(true);
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        FeedTopicActivity topic = Robolectric.buildActivity(FeedTopicActivity.class,
                new Intent().putExtra("tid", 1).putExtra("topic_name", "x")).setup().get();
        // Two feed fragments and three activities, all with a listView and a private isLoading
        // flag.
        Object[] screens = {feed.getSupportFragmentManager().getFragments().get(0), topic.getSupportFragmentManager().getFragments().get(0),
                Robolectric.buildActivity(MyFeedActivity.class).setup().get(), Robolectric.buildActivity(ProfileHdActivity.class).setup().get(),
                Robolectric.buildActivity(MyHdPubActivity.class).setup().get()};
        for (Object s : screens) {
            // Read by reflection: the failed first load has finished once isLoading is false.
            waitFor(() -> !(Boolean) ReflectionHelpers.getField(s, "isLoading"));
        }
        // The scrolls below run online, and each list must still have no rows right after its
        // scroll.
        offline(false);
        for (Object s : screens) {
            View v = s instanceof Activity ? ((Activity) s).getWindow().getDecorView() : ((Fragment) s).getView();
            PullToRefreshListView lv = (PullToRefreshListView) v.findViewById(R.id.listView);
            scrollToEnd(lv);
            assertEquals(0, rows(lv).getCount());
        }
    }

    /**
     * The publish entry, topic list, topic search (a deletion after no result searches again) and a new
     * topic with a picture, then its pictures full screen.
     */
    @Test
    public void publishEntryTopicSearchNewTopicWithPicture() throws Exception {
        JSONObject me = newUser(uniq("发布者"), 1);
        String old = uniq("老话题");
        int oldTid = as(me, "feed/create", "tid", 0, "topic_name", old, "content", "旧", "pic_num", 0, "city_id", "010").getInt("tid");
        signIn(me);
        located();
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        feed.findViewById(R.id.btn_pub).performClick();
        // The dongtai entry starts publishing with tid 0, meaning no topic.
        clickDialog(R.id.dongtai_wrap);
        assertEquals(0, shadowOf(feed).getNextStartedActivity().getIntExtra("tid", -1));
        feed.findViewById(R.id.btn_pub).performClick();
        clickDialog(R.id.topic_wrap);
        TopicListActivity list = next(feed, TopicListActivity.class);
        PullToRefreshListView topics = (PullToRefreshListView) list.findViewById(R.id.listView);
        waitFor(() -> rows(topics).getCount() > 1);
        // With the pull header at position 0, position getCount() is the last data row, and it
        // opens the topic search.
        topics.getRefreshableView().performItemClick(null, rows(topics).getCount(), 0);
        TopicSearchActivity search = next(list, TopicSearchActivity.class);

        ((EditText) search.findViewById(R.id.et_keyword)).setText(old + "无");
        waitFor(() -> search.findViewById(R.id.txt_no_result).getVisibility() == View.VISIBLE);
        ((EditText) search.findViewById(R.id.et_keyword)).setText(old);
        ListView found = (ListView) search.findViewById(R.id.listView);
        waitFor(() -> rows(found).getCount() == 1);
        found.performItemClick(null, 0, 0);
        assertEquals(oldTid, shadowOf(search).getNextStartedActivity().getIntExtra("tid", 0));
        String name = uniq("新话题");
        ((EditText) search.findViewById(R.id.et_keyword)).setText(name);
        // An unknown keyword is offered as a new topic, shown wrapped in "#".
        assertEquals("#" + name + "#", text(search.getWindow().getDecorView(), R.id.tv_keyword));
        search.findViewById(R.id.topic_wrap).performClick();
        DongtaiPubActivity p = next(search, DongtaiPubActivity.class);

        ShadowToast.reset();
        // Empty content is rejected by a toast before anything is sent.
        p.findViewById(R.id.btn_send).performClick();
        assertEquals("内容不能为空", toast());
        ((EditText) p.findViewById(R.id.et_content)).setText("新话题第一条");
        // A four-byte file is enough, since only the upload and the picture count are checked.
        File img = File.createTempFile("pic", ".jpg");
        Files.write(img.toPath(), new byte[]{1, 2, 3, 4});
        p.findViewById(R.id.btn_add_pic).performClick();
        clickDialog(R.id.btn_file);
        // The picker's result is fed back as if the user had chosen the temp file.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        p.findViewById(R.id.btn_send).performClick();
        waitFor(p::isFinishing);
        JSONArray hits = as(me, "topic/search", "keyword", name).getJSONArray("list");
        // The new topic was created and holds exactly this feed.
        assertEquals(1, hits.getJSONObject(0).getInt("feed_num"));
        JSONObject f = as(me, "feed/oneList", "last_fid", 0).getJSONArray("list").getJSONObject(0);
        int fid = f.getInt("fid");
        assertEquals(1, f.getInt("pic_num"));
        // The thumbnail path splits the fid by thousands: fid 12345 gives
        // feed/12/12345_1.jpg!thumb.
        HttpURLConnection c = (HttpURLConnection) new URL("http://image.example/feed/" + fid / 1000 + "/" + fid + "_1.jpg!thumb").openConnection();
        assertEquals(200, c.getResponseCode());

        // Opened with a fid only, so the detail has to load the feed itself.
        FeedDetailActivity d = Robolectric.buildActivity(FeedDetailActivity.class, new Intent().putExtra("fid", fid)).setup().get();
        AdapterView<?> grid = (AdapterView<?>) d.findViewById(R.id.pic_gridview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        FdPhotoGalleryActivity g = next(d, FdPhotoGalleryActivity.class);
        // The gallery starts at the tapped picture, the first of one.
        assertEquals("(1/1)", text(g.getWindow().getDecorView(), R.id.page_title));
    }

    /** Likes from a row and from the detail; liking twice says "already liked". */
    @Test
    public void likeFromRowAndDetail() throws Exception {
        JSONObject me = newUser(uniq("点赞者"), 1), b = newUser(uniq("被赞"), 2);
        as(me, "userRelation/follow", "f_uid", b.getInt("uid"));
        // second is posted last, so it is the newest and appears in row 0 of the follow list.
        int first = post(b, "一"), second = post(b, "二");
        signIn(me);
        FeedActivity act = Robolectric.buildActivity(FeedActivity.class).setup().get();
        PullToRefreshListView follow = fragmentList(act, 0);
        waitFor(() -> rows(follow).getCount() == 2);
        View r = row(follow.getRefreshableView(), 0);
        r.findViewById(R.id.like_wrap).performClick();
        waitFor(() -> liked(r));
        // The server recorded the signed-in user as the liker of the newest feed.
        assertEquals(me.getInt("uid"), feed(b, second).getJSONArray("like_list").getJSONObject(0).getInt("uid"));
        r.findViewById(R.id.like_wrap).performClick();
        assertEquals("已经赞过了~", toast());

        // Position 2 is data row 1, the older feed, which is then liked from its detail.
        follow.getRefreshableView().performItemClick(null, 2, 0);
        FeedDetailActivity d = next(act, FeedDetailActivity.class);
        ShadowToast.reset();
        d.findViewById(R.id.like_wrap).performClick();
        waitFor(() -> liked(d.getWindow().getDecorView()));
        d.findViewById(R.id.like_wrap).performClick();
        assertEquals("已经赞过了~", toast());
        // The older feed has exactly one like, so the second tap on the detail added none.
        assertEquals(1, feed(b, first).getInt("like_num"));
    }

    static boolean liked(View v) {
        // Compares the drawable's source resource, which is how the like state can be told apart.
        return shadowOf(((ImageView) v.findViewById(R.id.img_like)).getDrawable()).getCreatedFromResId() == R.drawable.icon_like_select;
    }

    /** The detail with likers and 20 comments a page; comment (not empty), reply, delete. */
    @Test
    public void detailCommentsReplyDelete() throws Exception {
        JSONObject me = newUser(uniq("楼主"), 1), c = newUser(uniq("路人"), 2);
        String cName = c.getJSONObject("user_info").getString("nickname");
        int fid = post(me, "今天天气好");
        as(c, "feed/like", "fid", fid);
        // 21 comments make a full first page of 20, and more_wrap loads the one left over.
        for (int i = 1; i <= 21; i++) {
            as(c, "feedComment/create", "fid", fid, "to_uid", me.getInt("uid"), "content", "评" + i, "to_nickname", "");
        }
        signIn(me);
        FeedDetailActivity d = Robolectric.buildActivity(FeedDetailActivity.class, new Intent().putExtra("fid", fid)).setup().get();
        ListView comments = (ListView) d.findViewById(R.id.comment_listview);
        waitFor(() -> rows(comments).getCount() == 20);
        assertTrue(text(d.getWindow().getDecorView(), R.id.tv_like_list).contains(cName));
        assertEquals(View.VISIBLE, d.findViewById(R.id.more_wrap).getVisibility());
        d.findViewById(R.id.more_wrap).performClick();
        waitFor(() -> rows(comments).getCount() == 21);
        assertEquals(View.GONE, d.findViewById(R.id.more_wrap).getVisibility());

        d.findViewById(R.id.comment_wrap).performClick();
        // An empty comment is rejected by a toast before anything is sent.
        clickDialog(R.id.btn_ok);
        assertEquals("评论不能为空的", toast());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_content)).setText("谢谢");
        clickDialog(R.id.btn_ok);
        waitFor(() -> rows(comments).getCount() == 22);
        assertEquals("评论成功", toast());

        comments.performItemClick(null, 1, 0);
        Dialog reply = ShadowDialog.getLatestDialog();
        // The reply hint names the other user, and the server's newest comment is addressed to
        // that user.
        assertEquals("回复" + cName + ":", ((EditText) reply.findViewById(R.id.et_content)).getHint().toString());
        ((EditText) reply.findViewById(R.id.et_content)).setText("你好");
        reply.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> rows(comments).getCount() == 23);
        JSONObject top = as(me, "feedComment/list", "fid", fid, "last_cid", 0).getJSONArray("list").getJSONObject(0);
        assertEquals(c.getInt("uid"), top.getInt("to_uid"));

        // Called through the listener directly. The confirmed deletion takes the list back from 23
        // to 22, and the server's comment_num matches.
        comments.getOnItemLongClickListener().onItemLongClick(comments, null, 2, 0);
        AlertDialog del = ShadowAlertDialog.getLatestAlertDialog();
        del.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(comments).getCount() == 22);
        assertEquals(22, feed(me, fid).getInt("comment_num"));
    }

    /** My dongtai list (a row opens its feed) with the photo feed's big image, deleting my own; another user's list has no delete. */
    @Test
    public void myDongtaiListBigImageDelete() throws Exception {
        JSONObject me = newUser(uniq("我"), 1), other = newUser(uniq("看客"), 2);
        // The photo upload adds a photo feed before the text feed, so the text feed is the newest
        // and takes row 0.
        as(me, "photo/upload", "img_name", "a.jpg");
        int newest = post(me, "文字动态");
        signIn(me);
        MyFeedActivity act = Robolectric.buildActivity(MyFeedActivity.class).setup().get();
        PullToRefreshListView lv = (PullToRefreshListView) act.findViewById(R.id.listView);
        waitFor(() -> rows(lv).getCount() == 2);
        // Position 1 is data row 0, the newest feed.
        lv.getRefreshableView().performItemClick(null, 1, 0);
        assertEquals(newest, ((com.mc.danshen.domain.Feed) shadowOf(act).getNextStartedActivity().getSerializableExtra("feed")).getFid());
        // Row 1 is the photo feed, and its banner opens the big-image dialog. Tapping the image
        // closes it.
        View photo = row(lv.getRefreshableView(), 1);
        photo.findViewById(R.id.iv_banner).performClick();
        Dialog big = ShadowDialog.getLatestDialog();
        assertTrue(big.isShowing());
        big.findViewById(R.id.image).performClick();
        assertFalse(big.isShowing());

        // Deletes the newest feed, the text post; only the photo feed remains on the server.
        row(lv.getRefreshableView(), 0).findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(lv).getCount() == 1);
        assertEquals(1, as(me, "feed/oneList", "last_fid", 0).getJSONArray("list").length());

        signIn(other);
        // Opened as another user with p_uid set, the list shows the same feed but hides its delete
        // button.
        MyFeedActivity his = Robolectric.buildActivity(MyFeedActivity.class, new Intent().putExtra("p_uid", me.getInt("uid"))).setup().get();
        PullToRefreshListView hl = (PullToRefreshListView) his.findViewById(R.id.listView);
        waitFor(() -> rows(hl).getCount() == 1);
        assertEquals(View.GONE, row(hl.getRefreshableView(), 0).findViewById(R.id.btn_delete).getVisibility());
    }
}
