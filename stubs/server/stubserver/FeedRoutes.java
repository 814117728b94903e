// Stand-in for the Danshen backend: feed, feed comment, topic and topic invitation routes.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FeedRoutes {
    /** fid -> stored feed (Feed keys without nickname/is_like/like_list, plus city_id, school_id), oldest first */
    static final Map<Integer, JsonObject> feeds = new LinkedHashMap<>();
    /** fid -> FeedLike rows {uid, nickname}, newest first */
    static final Map<Integer, List<JsonObject>> likes = new LinkedHashMap<>();
    /** cid -> FeedComment {cid, fid, uid, content, to_uid, to_nickname, created_time}, oldest first */
    static final Map<Integer, JsonObject> comments = new LinkedHashMap<>();
    /** tid -> Topic {tid, title} */
    static final Map<Integer, JsonObject> topics = new LinkedHashMap<>();
    /** "inviterUid:tid" -> invited uids */
    static final Map<String, Set<Integer>> invites = new LinkedHashMap<>();
    /** "inviterUid:tid:invitedUid" of invitations the invited user has answered with a feed */
    static final Set<String> answered = new LinkedHashSet<>();

    /** feed_time of the newest feed */
    static int lastTime;
    static final int NOTI_LIKE = 1;
    static final int NOTI_COMMENT = 2;
    static final int NOTI_REPLY = 3;
    static final int NOTI_TOPIC_INVITE = 5;
    static final int NOTI_TOPIC_INVITE_BACK = 6;
    static final int REDIRECT_FEED = 2;
    static final int REDIRECT_TOPIC = 4;

    static void register() {
        Store.hotTopics = () -> Json.arr(hotTopics(10));
        Store.latestFeed = uid -> {
            for (JsonObject f : newestFirst()) {
                if (f.get("uid").getAsInt() == uid) {
                    return out(f, 0);
                }
            }
            return null;
        };

        StubServer.route("feed/create", q -> {
            JsonObject u = q.user();
            int uid = q.uid();
            String content = str(q.s("content"));
            int picNum = q.i("pic_num");
            if (content.trim().isEmpty() && picNum <= 0) {
                throw new Fail("内容不能为空");
            }
            int tid = q.i("tid");
            if (tid > 0) {
                topic(tid);
            } else {
                String name = str(q.s("topic_name")).trim();
                if (!name.isEmpty()) {
                    tid = topicByTitle(name);
                }
            }
            JsonObject f = new JsonObject();
            f.addProperty("content", content);
            f.addProperty("tid", tid);
            f.addProperty("pic_num", Math.max(picNum, 0));
            f.addProperty("city_id", str(q.s("city_id")));
            int school = q.i("school_id");
            f.addProperty("school_id", school > 0 ? school : intOf(u, "school_id"));
            int fid = add(uid, f);
            if (tid > 0) {
                // the people who invited me to this topic learn that I joined it (once per invitation)
                JsonObject t = topics.get(tid);
                for (Map.Entry<String, Set<Integer>> e : invites.entrySet()) {
                    String[] k = e.getKey().split(":");
                    if (Integer.parseInt(k[1]) == tid && e.getValue().contains(uid) && answered.add(e.getKey() + ":" + uid)) {
                        JsonObject x = topicExtra(t);
                        x.addProperty("noti_des", "参与了你邀请的话题#" + t.get("title").getAsString() + "#");
                        Store.notify(Integer.parseInt(k[0]), uid, NOTI_TOPIC_INVITE_BACK, REDIRECT_TOPIC, x);
                    }
                }
            }
            JsonObject o = Json.ok();
            o.addProperty("fid", fid);
            o.addProperty("tid", tid);
            return o;
        });

        StubServer.route("feed/list", q -> {
            JsonObject u = q.user();
            int viewer = q.uid();
            int lastFid = q.i("last_fid");
            int tid = q.i("tid");
            String type = q.s("type");
            String city = q.s("city_id");
            int school = intOf(u, "school_id");
            List<JsonObject> rows = Store.page(newestFirst(), f -> {
                if (lastFid > 0 && f.get("fid").getAsInt() >= lastFid) {
                    return false;
                }
                if (tid > 0 && f.get("tid").getAsInt() != tid) {
                    return false;
                }
                if ("1".equals(type) && city != null && !city.isEmpty() && !city.equals("0")
                        && !city.equals(f.get("city_id").getAsString())) {
                    return false;
                }
                if ("0".equals(type) && school > 0 && f.get("school_id").getAsInt() != school) {
                    return false;
                }
                return true;
            }, 10);
            return list(rows, viewer);
        });

        StubServer.route("feed/followList", q -> {
            int viewer = q.uid();
            int lastTime = q.i("last_ftime");
            Set<Integer> followed = followsOf(viewer);
            List<JsonObject> all = newestFirst();
            all.sort((a, b) -> b.get("feed_time").getAsInt() - a.get("feed_time").getAsInt());
            List<JsonObject> rows = Store.page(all, f -> followed.contains(f.get("uid").getAsInt())
                    && (lastTime <= 0 || f.get("feed_time").getAsInt() < lastTime), 10);
            return list(rows, viewer);
        });

        StubServer.route("feed/oneList", q -> {
            int viewer = q.uid();
            int owner = q.i("p_uid") > 0 ? q.i("p_uid") : viewer;
            int lastFid = q.i("last_fid");
            List<JsonObject> rows = Store.page(newestFirst(), f -> f.get("uid").getAsInt() == owner
                    && (lastFid <= 0 || f.get("fid").getAsInt() < lastFid), 10);
            return list(rows, viewer);
        });

        StubServer.route("feed/detail", q -> {
            int viewer = q.uid();
            JsonObject f = feed(q.i("fid"));
            JsonObject o = Json.ok();
            o.add("feed", out(f, viewer));
            o.add("comment_list", Json.arr(commentPage(f.get("fid").getAsInt(), 0)));
            return o;
        });

        StubServer.route("feed/like", q -> {
            JsonObject u = q.user();
            int uid = q.uid();
            JsonObject f = feed(q.i("fid"));
            int fid = f.get("fid").getAsInt();
            List<JsonObject> ls = likes.get(fid);
            for (JsonObject l : ls) {
                if (l.get("uid").getAsInt() == uid) {
                    throw new Fail("已经赞过了");
                }
            }
            JsonObject l = new JsonObject();
            l.addProperty("uid", uid);
            l.addProperty("nickname", strOf(u, "nickname"));
            ls.add(0, l);
            Store.add(f, "like_num", 1);
            JsonObject x = feedExtra(f);
            x.addProperty("noti_des", "赞了你的动态");
            Store.notify(f.get("uid").getAsInt(), uid, NOTI_LIKE, REDIRECT_FEED, x);
            return Json.ok();
        });

        StubServer.route("feed/delete", q -> {
            int uid = q.uid();
            JsonObject f = feed(q.i("fid"));
            if (f.get("uid").getAsInt() != uid) {
                throw new Fail("只能删除自己的动态");
            }
            int fid = f.get("fid").getAsInt();
            feeds.remove(fid);
            likes.remove(fid);
            comments.values().removeIf(c -> c.get("fid").getAsInt() == fid);
            JsonObject u = Store.users.get(uid);
            if (u.has("dongtai_num")) {
                Store.add(u, "dongtai_num", -1);
            }
            return Json.ok();
        });

        StubServer.route("feedComment/list", q -> {
            q.user();
            JsonObject f = feed(q.i("fid"));
            JsonObject o = Json.ok();
            o.add("list", Json.arr(commentPage(f.get("fid").getAsInt(), q.i("last_cid"))));
            return o;
        });

        StubServer.route("feedComment/create", q -> {
            int uid = q.uid();
            JsonObject f = feed(q.i("fid"));
            String content = str(q.s("content"));
            if (content.trim().isEmpty()) {
                throw new Fail("评论内容不能为空");
            }
            int author = f.get("uid").getAsInt();
            int toUid = q.i("to_uid");
            String toNickname = str(q.s("to_nickname"));
            if (toUid <= 0 || toUid == author) {
                // a comment on the feed itself
                toUid = author;
                toNickname = "";
            } else if (toNickname.isEmpty() && Store.users.containsKey(toUid)) {
                toNickname = strOf(Store.users.get(toUid), "nickname");
            }
            JsonObject c = new JsonObject();
            int cid = Store.next("feed_cid");
            c.addProperty("cid", cid);
            c.addProperty("fid", f.get("fid").getAsInt());
            c.addProperty("uid", uid);
            c.addProperty("content", content);
            c.addProperty("to_uid", toUid);
            c.addProperty("to_nickname", toNickname);
            c.addProperty("created_time", Store.now());
            comments.put(cid, c);
            Store.add(f, "comment_num", 1);
            JsonObject x = feedExtra(f);
            x.addProperty("noti_des", "评论了你的动态：" + content);
            Store.notify(author, uid, NOTI_COMMENT, REDIRECT_FEED, x);
            if (toUid != author) {
                JsonObject y = feedExtra(f);
                y.addProperty("noti_des", "回复了你：" + content);
                Store.notify(toUid, uid, NOTI_REPLY, REDIRECT_FEED, y);
            }
            JsonObject o = Json.ok();
            o.add("comment", comment(c));
            return o;
        });

        StubServer.route("feedComment/delete", q -> {
            int uid = q.uid();
            JsonObject c = comments.get(q.i("cid"));
            if (c == null) {
                throw new Fail("评论不存在");
            }
            JsonObject f = feeds.get(c.get("fid").getAsInt());
            if (c.get("uid").getAsInt() != uid && (f == null || f.get("uid").getAsInt() != uid)) {
                throw new Fail("只能删除自己的评论或自己动态下的评论");
            }
            comments.remove(c.get("cid").getAsInt());
            if (f != null) {
                Store.add(f, "comment_num", -1);
            }
            return Json.ok();
        });

        StubServer.route("topic/list", q -> {
            q.user();
            List<JsonObject> rows = hotTopics(20);
            // the app shows the last row as "+ 添加话题"
            JsonObject add = new JsonObject();
            add.addProperty("tid", 0);
            add.addProperty("title", "添加话题");
            add.addProperty("feed_num", 0);
            rows.add(add);
            JsonObject o = Json.ok();
            o.add("list", Json.arr(rows));
            return o;
        });

        StubServer.route("topic/search", q -> {
            q.user();
            String kw = str(q.s("keyword")).trim();
            List<JsonObject> rows = new ArrayList<>();
            if (!kw.isEmpty()) {
                for (JsonObject t : hotTopics(Integer.MAX_VALUE)) {
                    if (t.get("title").getAsString().contains(kw)) {
                        rows.add(t);
                    }
                }
            }
            JsonObject o = Json.ok();
            o.add("list", Json.arr(rows));
            return o;
        });

        StubServer.route("topic/hotList", q -> {
            int viewer = q.uid();
            int tid = q.i("tid");
            int lastFid = q.i("last_fid");
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject f : newestFirst()) {
                if (f.get("tid").getAsInt() == tid) {
                    all.add(f);
                }
            }
            all.sort((a, b) -> heat(b) - heat(a));
            int from = 0;
            if (lastFid > 0) {
                from = all.size();
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).get("fid").getAsInt() == lastFid) {
                        from = i + 1;
                    }
                }
            }
            return list(all.subList(from, Math.min(from + 10, all.size())), viewer);
        });

        StubServer.route("invite/topicList", q -> {
            int uid = q.uid();
            Set<Integer> s = invites.getOrDefault(uid + ":" + q.i("tid"), Collections.emptySet());
            StringBuilder b = new StringBuilder();
            for (int i : s) {
                b.append(b.length() == 0 ? "" : ",").append(i);
            }
            JsonObject o = Json.ok();
            o.addProperty("invite_uids", b.toString());
            return o;
        });

        StubServer.route("invite/topicCreate", q -> {
            int uid = q.uid();
            JsonObject t = topic(q.i("tid"));
            int to = q.i("f_uid");
            Store.user(to);
            Set<Integer> s = invites.computeIfAbsent(uid + ":" + t.get("tid").getAsInt(), k -> new LinkedHashSet<>());
            if (!s.add(to)) {
                throw new Fail("已经邀请过了");
            }
            JsonObject x = topicExtra(t);
            x.addProperty("noti_des", "邀请你参与话题#" + t.get("title").getAsString() + "#");
            Store.notify(to, uid, NOTI_TOPIC_INVITE, REDIRECT_TOPIC, x);
            JsonObject o = Json.ok();
            o.addProperty("return_info", "邀请成功");
            return o;
        });
    }

    /**
     * Adds a feed row of any type for uid (type 0 = post, 1/2 = activity card with hid/hd_title,
     * 3 = album photo with img_name, 4 = avatar); fields may hold content, tid, pic_num, hid, hd_title,
     * img_name, city_id, school_id. Raises the author's dongtai_num. Returns the fid.
     */
    static int add(int uid, JsonObject fields) {
        JsonObject f = new JsonObject();
        int fid = Store.next("fid");
        f.addProperty("fid", fid);
        f.addProperty("uid", uid);
        f.addProperty("type", 0);
        f.addProperty("content", "");
        // a feed_time of its own, so the follow feed's last_ftime cursor never skips a feed
        lastTime = Math.max(Store.now(), lastTime + 1);
        f.addProperty("feed_time", lastTime);
        f.addProperty("tid", 0);
        f.addProperty("pic_num", 0);
        f.addProperty("img_name", "");
        f.addProperty("hid", 0);
        f.addProperty("hd_title", "");
        f.addProperty("like_num", 0);
        f.addProperty("comment_num", 0);
        f.addProperty("city_id", "");
        f.addProperty("school_id", 0);
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            f.add(e.getKey(), e.getValue());
        }
        feeds.put(fid, f);
        likes.put(fid, new ArrayList<>());
        JsonObject u = Store.users.get(uid);
        if (u != null && u.has("dongtai_num")) {
            Store.add(u, "dongtai_num", 1);
        }
        return fid;
    }

    /** the uids uid follows (kept by UserRoutes) */
    private static Set<Integer> followsOf(int uid) {
        return UserRoutes.follows.getOrDefault(uid, new LinkedHashSet<>());
    }

    private static List<JsonObject> newestFirst() {
        List<JsonObject> l = new ArrayList<>(feeds.values());
        Collections.reverse(l);
        return l;
    }

    private static int heat(JsonObject f) {
        return f.get("like_num").getAsInt() + f.get("comment_num").getAsInt();
    }

    private static JsonObject feed(int fid) {
        JsonObject f = feeds.get(fid);
        if (f == null) {
            throw new Fail("动态不存在");
        }
        return f;
    }

    private static JsonObject topic(int tid) {
        JsonObject t = topics.get(tid);
        if (t == null) {
            throw new Fail("话题不存在");
        }
        return t;
    }

    /** the tid of the topic with this title, created if none */
    private static int topicByTitle(String title) {
        for (JsonObject t : topics.values()) {
            if (t.get("title").getAsString().equals(title)) {
                return t.get("tid").getAsInt();
            }
        }
        int tid = Store.next("topic_tid");
        JsonObject t = new JsonObject();
        t.addProperty("tid", tid);
        t.addProperty("title", title);
        topics.put(tid, t);
        return tid;
    }

    /** topics with their feed_num, most feeds first (newest topic first on ties), at most n */
    private static List<JsonObject> hotTopics(int n) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject t : topics.values()) {
            JsonObject c = Json.copy(t);
            int num = 0;
            for (JsonObject f : feeds.values()) {
                if (f.get("tid").getAsInt() == t.get("tid").getAsInt()) {
                    num++;
                }
            }
            c.addProperty("feed_num", num);
            l.add(0, c);
        }
        l.sort((a, b) -> b.get("feed_num").getAsInt() - a.get("feed_num").getAsInt());
        return new ArrayList<>(l.subList(0, Math.min(n, l.size())));
    }

    /** a Feed as the app reads it, for viewer */
    private static JsonObject out(JsonObject f, int viewer) {
        JsonObject o = Json.copy(f);
        int uid = f.get("uid").getAsInt();
        JsonObject u = Store.users.get(uid);
        o.addProperty("nickname", u == null ? "" : strOf(u, "nickname"));
        int tid = f.get("tid").getAsInt();
        JsonObject t = topics.get(tid);
        o.addProperty("topic_name", t == null ? "" : t.get("title").getAsString());
        JsonArray ls = new JsonArray();
        int isLike = 0;
        for (JsonObject l : likes.get(f.get("fid").getAsInt())) {
            JsonObject c = Json.copy(l);
            JsonObject lu = Store.users.get(l.get("uid").getAsInt());
            if (lu != null) {
                c.addProperty("nickname", strOf(lu, "nickname"));
            }
            ls.add(c);
            if (l.get("uid").getAsInt() == viewer) {
                isLike = 1;
            }
        }
        o.addProperty("is_like", isLike);
        o.add("like_list", ls);
        return o;
    }

    private static JsonObject list(List<JsonObject> rows, int viewer) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject f : rows) {
            l.add(out(f, viewer));
        }
        JsonObject o = Json.ok();
        o.add("list", Json.arr(l));
        return o;
    }

    /** comments of fid newest first, older than lastCid (0 = from the newest), 20 at most */
    private static List<JsonObject> commentPage(int fid, int lastCid) {
        List<JsonObject> all = new ArrayList<>(comments.values());
        Collections.reverse(all);
        List<JsonObject> rows = Store.page(all, c -> c.get("fid").getAsInt() == fid
                && (lastCid <= 0 || c.get("cid").getAsInt() < lastCid), 20);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject c : rows) {
            l.add(comment(c));
        }
        return l;
    }

    private static JsonObject comment(JsonObject c) {
        JsonObject o = Json.copy(c);
        JsonObject u = Store.users.get(c.get("uid").getAsInt());
        o.addProperty("nickname", u == null ? "" : strOf(u, "nickname"));
        return o;
    }

    private static JsonObject feedExtra(JsonObject f) {
        JsonObject x = new JsonObject();
        x.addProperty("fid", f.get("fid").getAsInt());
        return x;
    }

    private static JsonObject topicExtra(JsonObject t) {
        JsonObject x = new JsonObject();
        x.addProperty("tid", t.get("tid").getAsInt());
        x.addProperty("topic_name", t.get("title").getAsString());
        return x;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static String strOf(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int intOf(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) {
            return 0;
        }
        try {
            return e.getAsInt();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
