// Stand-in for the Danshen backend: shared in-memory data (users, files, notifications) and hooks between areas.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class Store {
    static final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();
    /** notifications per receiver uid, newest first */
    static final Map<Integer, List<JsonObject>> notis = new HashMap<>();
    /** trade log per uid, newest first (TradeLog keys: tid, trade_time, ischarge, money, description) */
    static final Map<Integer, List<JsonObject>> trades = new HashMap<>();
    private static final Map<String, Integer> seqs = new HashMap<>();

    /** set by FeedRoutes: the topic list heartBeat sends (List<Topic>: tid, title, feed_num) */
    static Supplier<JsonArray> hotTopics;
    /** set by FeedRoutes: uid -> that user's latest Feed object, or null */
    static Function<Integer, JsonObject> latestFeed;
    /** set by HuodongRoutes: uid -> that user's latest Huodong object, or null */
    static Function<Integer, JsonObject> latestHuodong;

    static JsonObject user(int uid) {
        JsonObject u = users.get(uid);
        if (u == null) {
            throw new Fail("用户不存在");
        }
        return u;
    }

    static JsonObject info(JsonObject u) {
        JsonObject c = u.deepCopy();
        c.remove("password");
        c.remove("token");
        c.remove("telphone");
        c.remove("alipay_account");
        c.remove("alipay_name");
        return c;
    }

    static int next(String seq) {
        int n = seqs.getOrDefault(seq, 0) + 1;
        seqs.put(seq, n);
        return n;
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** adds n to an int field of a user */
    static void add(JsonObject u, String key, int n) {
        u.addProperty(key, u.get(key).getAsInt() + n);
    }

    static void notify(int toUid, int fromUid, int type, int redirect, JsonObject extra) {
        if (toUid == fromUid || !users.containsKey(toUid)) {
            return;
        }
        JsonObject from = users.get(fromUid);
        JsonObject n = new JsonObject();
        n.addProperty("nid", next("nid"));
        n.addProperty("type", type);
        n.addProperty("uid", toUid);
        n.addProperty("noti_des", "");
        n.addProperty("noti_time", now());
        n.addProperty("redirect", redirect);
        n.addProperty("f_uid", fromUid);
        n.addProperty("f_nickname", from == null ? "" : from.get("nickname").getAsString());
        n.addProperty("hid", 0);
        n.addProperty("hd_title", "");
        n.addProperty("tid", 0);
        n.addProperty("topic_name", "");
        n.addProperty("fid", 0);
        if (extra != null) {
            for (Map.Entry<String, com.google.gson.JsonElement> e : extra.entrySet()) {
                n.add(e.getKey(), e.getValue());
            }
        }
        notis.computeIfAbsent(toUid, k -> new ArrayList<>()).add(0, n);
        add(users.get(toUid), "noti_num", 1);
    }

    /** records a row of the user's trade log (TradeLog keys); ischarge 1 = money in, 0 = money out */
    static void trade(int uid, int ischarge, long money, String description) {
        JsonObject t = new JsonObject();
        t.addProperty("tid", next("tid"));
        t.addProperty("trade_time", now());
        t.addProperty("ischarge", ischarge);
        t.addProperty("money", money);
        t.addProperty("description", description);
        trades.computeIfAbsent(uid, k -> new ArrayList<>()).add(0, t);
    }

    /** stores a solid-colour JPEG under path unless a file is there already (art nobody uploads) */
    static void placeholder(String path, int rgb) {
        if (files.containsKey(path)) {
            return;
        }
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new java.awt.Color(rgb));
            g.fillRect(0, 0, 320, 160);
            g.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "jpg", out);
            files.put(path, out.toByteArray());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** rows after the cursor (afterCursor true for rows older than it), at most size */
    static <T> List<T> page(List<T> newestFirst, Predicate<T> afterCursor, int size) {
        List<T> out = new ArrayList<>();
        for (T t : newestFirst) {
            if (out.size() >= size) {
                break;
            }
            if (afterCursor.test(t)) {
                out.add(t);
            }
        }
        return out;
    }
}
