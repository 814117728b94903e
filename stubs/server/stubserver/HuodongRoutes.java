// Stand-in for the Danshen backend: activities (huodong), enrolments, collections, activity invites and reports, pairing.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class HuodongRoutes {
    /** hid -> event (Huodong keys plus owner "uid", "nickname", "area_id") */
    static final Map<Integer, JsonObject> events = new LinkedHashMap<>();
    /** hid -> picture/text blocks (HdPic: hid, img_name, content) */
    static final Map<Integer, JsonArray> pics = new HashMap<>();
    /** enrolments, oldest first: eid, hid, uid, telphone, code, price, status (1 paid, 2 verified, 3 refunded by cancel), enroll_time */
    static final List<JsonObject> enrolls = new ArrayList<>();
    /** collections, oldest first: cid, hid, uid */
    static final List<JsonObject> collects = new ArrayList<>();
    static final Set<String> invites = new HashSet<>();
    /** event comments, newest first (FeedComment keys plus hid) */
    static final List<JsonObject> comments = new ArrayList<>();
    /** today's pairs, both ways */
    static final Map<Integer, Integer> pairs = new HashMap<>();
    static LocalDate pairDay;
    static final Random random = new Random();

    static final String[] FIELDS_INT = {"city_id", "time_start", "time_end", "time_enroll", "price_boy", "price_girl",
            "enroll_boy_limit", "enroll_girl_limit"};
    static final String[] FIELDS_STR = {"title", "info_address", "info_des", "info_tel", "loc_longitude", "loc_latitude"};

    static void register() {
        Store.latestHuodong = uid -> {
            for (int k = enrolls.size() - 1; k >= 0; k--) {
                if (gi(enrolls.get(k), "uid") == uid) {
                    return view(events.get(gi(enrolls.get(k), "hid")), null, null);
                }
            }
            return null;
        };

        StubServer.route("pair/create", q -> {
            JsonObject me = q.user();
            int uid = gi(me, "uid");
            JsonObject o = Json.ok();
            LocalDateTime t = LocalDateTime.now();
            if (!t.toLocalDate().equals(pairDay)) {
                pairs.clear();
                pairDay = t.toLocalDate();
            }
            if (t.getHour() < Integer.getInteger("stub.pair.hour", 22)) {
                o.addProperty("return_code", 1001);
                o.addProperty("return_info", "每晚22点后才能配对");
                o.add("user_info", JsonNull.INSTANCE);
                return o;
            }
            Integer p = pairs.get(uid);
            int want = gi(me, "gender") == 1 ? 2 : gi(me, "gender") == 2 ? 1 : -1;
            if (p == null) {
                for (JsonObject u : Store.users.values()) {
                    int id = gi(u, "uid");
                    if (id != uid && gi(u, "gender") == want && !pairs.containsKey(id)) {
                        p = id;
                        pairs.put(uid, id);
                        pairs.put(id, uid);
                        break;
                    }
                }
            }
            if (p == null) {
                o.add("user_info", JsonNull.INSTANCE);
            } else {
                o.add("user_info", Store.info(Store.user(p)));
            }
            return o;
        });

        StubServer.route("huodong/index", q -> {
            JsonObject me = q.user();
            String lat = q.s("loc_latitude");
            String lng = q.s("loc_longitude");
            String keyword = q.s("keyword");
            String day = q.s("day");
            boolean near = q.s("last_hid") == null && lat != null && lng != null;
            int last = q.i("last_hid");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject ev : newestFirst()) {
                if (gi(ev, "status") != 1 || gi(ev, "area_id") != gi(me, "area_id")) {
                    continue;
                }
                if (keyword != null && !keyword.equals("") && !(gs(ev, "title").contains(keyword)
                        || gs(ev, "info_address").contains(keyword) || gs(ev, "info_des").contains(keyword))) {
                    continue;
                }
                if (day != null && !day.equals("") && !date(gi(ev, "time_start")).toString().equals(day)) {
                    continue;
                }
                JsonObject v = view(ev, lat, lng);
                if (near) {
                    if (gi(v, "is_on") == 1) {
                        rows.add(v);
                    }
                } else if (last == 0 || gi(ev, "hid") < last) {
                    rows.add(v);
                }
            }
            if (near) {
                rows.sort((a, b) -> Integer.compare(gi(a, "distance_meter"), gi(b, "distance_meter")));
            } else {
                me.addProperty("new_hd_num", 0);
            }
            JsonObject o = Json.ok();
            o.add("list", Json.arr(rows.size() > 10 ? rows.subList(0, 10) : rows));
            return o;
        });

        StubServer.route("huodong/detail", q -> {
            int uid = q.uid();
            JsonObject ev = event(q.i("hid"));
            int hid = gi(ev, "hid");
            JsonObject o = Json.ok();
            o.add("huodong", view(ev, q.s("loc_latitude"), q.s("loc_longitude")));
            JsonObject mine = enrollOf(hid, uid);
            o.addProperty("is_enroll", mine == null ? 0 : 1);
            o.addProperty("enroll_status", mine == null ? 0 : gi(mine, "status"));
            o.addProperty("code", mine == null ? "" : gs(mine, "code"));
            o.addProperty("is_collect", collectOf(hid, uid) == null ? 0 : 1);
            o.addProperty("is_owner", gi(ev, "uid") == uid ? 1 : 0);
            o.addProperty("owner_uid", gi(ev, "uid"));
            o.addProperty("owner_nickname", gs(ev, "nickname"));
            StringBuilder members = new StringBuilder();
            int n = 0;
            for (int k = enrolls.size() - 1; k >= 0; k--) {
                JsonObject e = enrolls.get(k);
                if (gi(e, "hid") == hid) {
                    members.append(n == 0 ? "" : ",").append(gi(e, "uid"));
                    n++;
                }
            }
            o.addProperty("member_uids", members.toString());
            o.addProperty("member_num", n);
            o.add("pic_list", pics.getOrDefault(hid, new JsonArray()).deepCopy());
            return o;
        });

        StubServer.route("huodong/createBasic", q -> {
            JsonObject me = q.user();
            int uid = gi(me, "uid");
            JsonObject ev;
            if (q.i("hid") > 0) {
                ev = event(q.i("hid"));
                if (gi(ev, "uid") != uid) {
                    throw new Fail("只能编辑自己发布的活动");
                }
                if (gi(ev, "status") != 0) {
                    throw new Fail("活动已发布，不能再编辑");
                }
            } else {
                ev = new JsonObject();
                int hid = Store.next("hid");
                ev.addProperty("hid", hid);
                ev.addProperty("uid", uid);
                ev.addProperty("nickname", gs(me, "nickname"));
                ev.addProperty("area_id", gi(me, "area_id"));
                ev.addProperty("status", 0);
                ev.addProperty("created", Store.now());
                for (String k : FIELDS_INT) {
                    ev.addProperty(k, 0);
                }
                for (String k : FIELDS_STR) {
                    ev.addProperty(k, "");
                }
                ev.addProperty("info_tel", gs(me, "telphone"));
                ev.addProperty("join_boy_num", 0);
                ev.addProperty("join_girl_num", 0);
                ev.addProperty("comment_num", 0);
                events.put(hid, ev);
            }
            for (String k : FIELDS_INT) {
                if (q.s(k) != null) {
                    ev.addProperty(k, q.i(k));
                }
            }
            for (String k : FIELDS_STR) {
                if (q.s(k) != null) {
                    ev.addProperty(k, q.s(k));
                }
            }
            int hid = gi(ev, "hid");
            if (q.s("pic_list") != null) {
                JsonArray list = new JsonArray();
                for (JsonElement e : JsonParser.parseString(q.s("pic_list")).getAsJsonArray()) {
                    JsonObject p = new JsonObject();
                    JsonObject in = e.getAsJsonObject();
                    p.addProperty("hid", hid);
                    p.addProperty("img_name", gs(in, "img_name"));
                    p.addProperty("content", gs(in, "content"));
                    list.add(p);
                }
                pics.put(hid, list);
            }
            if (q.i("status") == 1) {
                if (gs(ev, "title").equals("")) {
                    throw new Fail("请填写活动标题");
                }
                ev.addProperty("status", 1);
                for (JsonObject u : Store.users.values()) {
                    if (gi(u, "uid") != uid && gi(u, "area_id") == gi(ev, "area_id")) {
                        Store.add(u, "new_hd_num", 1);
                    }
                }
            }
            JsonObject o = Json.ok();
            o.addProperty("hid", hid);
            o.add("huodong", view(ev, null, null));
            return o;
        });

        StubServer.route("huodong/myPub", q -> {
            int uid = q.uid();
            int last = q.i("last_hid");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject ev : newestFirst()) {
                if (gi(ev, "uid") == uid && (last == 0 || gi(ev, "hid") < last) && rows.size() < 10) {
                    rows.add(view(ev, null, null));
                }
            }
            JsonObject o = Json.ok();
            o.add("list", Json.arr(rows));
            return o;
        });

        StubServer.route("huodong/delete", q -> {
            JsonObject ev = own(q);
            if (gi(ev, "status") != 0) {
                throw new Fail("只能删除草稿");
            }
            events.remove(gi(ev, "hid"));
            pics.remove(gi(ev, "hid"));
            return Json.ok();
        });

        StubServer.route("huodong/pause", q -> {
            JsonObject ev = own(q);
            if (gi(ev, "status") != 1) {
                throw new Fail("只能取消已发布的活动");
            }
            ev.addProperty("status", 2);
            JsonObject extra = hdExtra(ev, "活动已取消，报名费用已退回你的账户");
            for (JsonObject e : enrolls) {
                if (gi(e, "hid") == gi(ev, "hid") && gi(e, "status") == 1) {
                    Store.add(Store.user(gi(e, "uid")), "money", gi(e, "price"));
                    Store.trade(gi(e, "uid"), 1, gi(e, "price"), "活动取消退款：" + gs(ev, "title"));
                    e.addProperty("price", 0);
                    e.addProperty("status", 3);
                    Store.notify(gi(e, "uid"), gi(ev, "uid"), 7, 3, extra);
                }
            }
            return Json.ok();
        });

        StubServer.route("hdEnroll/create", q -> {
            JsonObject me = q.user();
            int uid = gi(me, "uid");
            JsonObject ev = event(q.i("hid"));
            int hid = gi(ev, "hid");
            if (gi(ev, "status") != 1) {
                throw new Fail("活动未发布或已取消");
            }
            if (Store.now() > gi(ev, "time_enroll")) {
                throw new Fail("报名已截止");
            }
            if (enrollOf(hid, uid) != null) {
                throw new Fail("你已经报名了这个活动");
            }
            boolean boy = gi(me, "gender") == 1;
            int limit = gi(ev, boy ? "enroll_boy_limit" : "enroll_girl_limit");
            String joinKey = boy ? "join_boy_num" : "join_girl_num";
            if (limit > 0 && gi(ev, joinKey) >= limit) {
                throw new Fail("报名人数已满");
            }
            int price = gi(ev, boy ? "price_boy" : "price_girl");
            if (gi(me, "money") < price) {
                throw new Fail("余额不足，请先充值");
            }
            Store.add(me, "money", -price);
            Store.trade(gi(me, "uid"), 0, price, "活动报名：" + gs(ev, "title"));
            Store.add(ev, joinKey, 1);
            Store.add(me, "hd_join_num", 1);
            String code;
            do {
                code = String.valueOf(100000 + random.nextInt(900000));
            } while (codeOf(hid, code) != null);
            JsonObject e = new JsonObject();
            e.addProperty("eid", Store.next("eid"));
            e.addProperty("hid", hid);
            e.addProperty("uid", uid);
            e.addProperty("telphone", q.s("telphone") == null ? gs(me, "telphone") : q.s("telphone"));
            e.addProperty("code", code);
            e.addProperty("price", price);
            e.addProperty("status", 1);
            e.addProperty("enroll_time", Store.now());
            enrolls.add(e);
            JsonObject o = Json.ok();
            o.addProperty("eid", gi(e, "eid"));
            o.addProperty("code", code);
            o.addProperty("money", gi(me, "money"));
            return o;
        });

        StubServer.route("hdEnroll/myListOn", q -> {
            int uid = q.uid();
            List<JsonObject> rows = new ArrayList<>();
            Set<Integer> seen = new HashSet<>();
            for (int k = enrolls.size() - 1; k >= 0; k--) {
                JsonObject e = enrolls.get(k);
                JsonObject ev = events.get(gi(e, "hid"));
                if (gi(e, "uid") == uid && ev != null && gi(ev, "status") == 1 && gi(ev, "time_enroll") > Store.now()) {
                    rows.add(row(e, ev, true));
                    seen.add(gi(ev, "hid"));
                }
            }
            for (JsonObject ev : newestFirst()) {
                if (gi(ev, "uid") == uid && gi(ev, "status") == 1 && gi(ev, "time_enroll") > Store.now()
                        && !seen.contains(gi(ev, "hid"))) {
                    JsonObject r = view(ev, null, null);
                    r.addProperty("eid", 0);
                    rows.add(r);
                }
            }
            JsonObject o = Json.ok();
            o.add("list", Json.arr(rows));
            return o;
        });

        StubServer.route("hdEnroll/quitCheck", q -> {
            JsonObject e = myEnroll(q);
            JsonObject ev = events.get(gi(e, "hid"));
            JsonObject o = Json.ok();
            o.addProperty("hd_time_enroll", gi(ev, "time_enroll"));
            o.addProperty("reason", refundReason(e, ev));
            o.addProperty("money", refund(e, ev));
            return o;
        });

        StubServer.route("hdEnroll/quit", q -> {
            JsonObject me = q.user();
            JsonObject e = myEnroll(q);
            JsonObject ev = events.get(gi(e, "hid"));
            int back = refund(e, ev);
            Store.add(me, "money", back);
            Store.trade(gi(me, "uid"), 1, back, "退出活动退款：" + gs(ev, "title"));
            if (gi(e, "status") == 1) {
                Store.add(ev, gi(me, "gender") == 1 ? "join_boy_num" : "join_girl_num", -1);
            }
            Store.add(me, "hd_join_num", -1);
            enrolls.remove(e);
            JsonObject o = Json.ok();
            o.addProperty("money", gi(me, "money"));
            return o;
        });

        StubServer.route("hdEnroll/verify", q -> {
            JsonObject me = q.user();
            JsonObject ev = own(q);
            JsonObject e = codeOf(gi(ev, "hid"), q.s("code") == null ? "" : q.s("code").trim());
            if (e == null || gi(e, "status") == 3) {
                throw new Fail("验证码错误");
            }
            if (gi(e, "status") == 2) {
                throw new Fail("该验证码已经验证过了");
            }
            e.addProperty("status", 2);
            Store.add(me, "money", gi(e, "price"));
            Store.trade(gi(me, "uid"), 1, gi(e, "price"), "活动收入");
            JsonObject o = Json.ok();
            o.addProperty("money", gi(me, "money"));
            return o;
        });

        StubServer.route("hdEnroll/hdList", q -> {
            int uid = q.uid();
            JsonObject ev = event(q.i("hid"));
            boolean owner = gi(ev, "uid") == uid;
            List<JsonObject> rows = new ArrayList<>();
            for (int k = enrolls.size() - 1; k >= 0; k--) {
                JsonObject e = enrolls.get(k);
                if (gi(e, "hid") == gi(ev, "hid")) {
                    JsonObject r = row(e, ev, false);
                    if (!owner) {
                        r.addProperty("telphone", "");
                    }
                    rows.add(r);
                }
            }
            JsonObject o = Json.ok();
            o.add("list", Json.arr(rows));
            return o;
        });

        StubServer.route("hdEnroll/oneList", q -> {
            int uid = q.uid();
            int who = q.i("p_uid") > 0 ? q.i("p_uid") : uid;
            int last = q.i("last_eid");
            List<JsonObject> rows = new ArrayList<>();
            for (int k = enrolls.size() - 1; k >= 0 && rows.size() < 10; k--) {
                JsonObject e = enrolls.get(k);
                if (gi(e, "uid") == who && (last == 0 || gi(e, "eid") < last) && events.containsKey(gi(e, "hid"))) {
                    JsonObject r = row(e, events.get(gi(e, "hid")), who == uid);
                    if (who != uid) {
                        r.addProperty("telphone", "");
                    }
                    rows.add(r);
                }
            }
            JsonObject o = Json.ok();
            o.add("list", Json.arr(rows));
            return o;
        });

        StubServer.route("hdCollect/oneList", q -> {
            int uid = q.uid();
            int last = q.i("last_cid");
            List<JsonObject> rows = new ArrayList<>();
            for (int k = collects.size() - 1; k >= 0 && rows.size() < 10; k--) {
                JsonObject c = collects.get(k);
                JsonObject ev = events.get(gi(c, "hid"));
                if (gi(c, "uid") == uid && (last == 0 || gi(c, "cid") < last) && ev != null) {
                    JsonObject r = view(ev, null, null);
                    r.addProperty("eid", gi(c, "cid"));
                    r.addProperty("cid", gi(c, "cid"));
                    rows.add(r);
                }
            }
            JsonObject o = Json.ok();
            o.add("list", Json.arr(rows));
            return o;
        });

        StubServer.route("hdCollect/create", q -> {
            int uid = q.uid();
            JsonObject ev = event(q.i("hid"));
            if (collectOf(gi(ev, "hid"), uid) != null) {
                throw new Fail("已经收藏过了");
            }
            JsonObject c = new JsonObject();
            c.addProperty("cid", Store.next("cid"));
            c.addProperty("hid", gi(ev, "hid"));
            c.addProperty("uid", uid);
            collects.add(c);
            JsonObject o = Json.ok();
            o.addProperty("cid", gi(c, "cid"));
            return o;
        });

        StubServer.route("invite/create", q -> {
            int uid = q.uid();
            JsonObject ev = event(q.i("hid"));
            int to = q.i("f_uid");
            Store.user(to);
            if (to == uid) {
                throw new Fail("不能邀请自己");
            }
            if (!invites.add(gi(ev, "hid") + ":" + to)) {
                throw new Fail("已经邀请过了");
            }
            Store.notify(to, uid, 4, 3, hdExtra(ev, "邀请你参加活动"));
            JsonObject o = Json.ok();
            o.addProperty("return_info", "邀请成功");
            return o;
        });

        StubServer.route("report/hdReport", q -> {
            q.uid();
            return Json.ok();
        });

        StubServer.route("hdComment/list", q -> {
            q.user();
            int hid = gi(event(q.i("hid")), "hid"), last = q.i("last_cid");
            JsonObject o = Json.ok();
            o.add("list", Json.arr(Store.page(comments, c -> gi(c, "hid") == hid && (last == 0 || gi(c, "cid") < last), 10)));
            return o;
        });

        StubServer.route("hdComment/create", q -> {
            JsonObject me = q.user();
            JsonObject ev = event(q.i("hid"));
            String content = q.s("content") == null ? "" : q.s("content").trim();
            if (content.isEmpty()) {
                throw new Fail("评论内容不能为空");
            }
            int owner = gi(ev, "uid"), to = q.i("to_uid") > 0 ? q.i("to_uid") : owner;
            JsonObject c = new JsonObject();
            c.addProperty("cid", Store.next("hd_cid"));
            c.addProperty("hid", gi(ev, "hid"));
            c.addProperty("uid", gi(me, "uid"));
            c.addProperty("nickname", gs(me, "nickname"));
            c.addProperty("content", content);
            c.addProperty("to_uid", to);
            c.addProperty("to_nickname", gs(Store.user(to), "nickname"));
            c.addProperty("created_time", Store.now());
            comments.add(0, c);
            Store.notify(to, gi(me, "uid"), to == owner ? 2 : 3, 3, hdExtra(ev, (to == owner ? "评论了你的活动：" : "回复了你：") + content));
            return Json.ok();
        });
    }

    static int gi(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String gs(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static LocalDate date(int t) {
        return Instant.ofEpochSecond(t).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    static List<JsonObject> newestFirst() {
        List<JsonObject> l = new ArrayList<>(events.values());
        l.sort((a, b) -> Integer.compare(gi(b, "hid"), gi(a, "hid")));
        return l;
    }

    static JsonObject event(int hid) {
        JsonObject ev = events.get(hid);
        if (ev == null) {
            throw new Fail("活动不存在");
        }
        return ev;
    }

    static JsonObject own(Req q) {
        JsonObject ev = event(q.i("hid"));
        if (gi(ev, "uid") != q.uid()) {
            throw new Fail("这不是你发布的活动");
        }
        return ev;
    }

    static JsonObject enrollOf(int hid, int uid) {
        for (JsonObject e : enrolls) {
            if (gi(e, "hid") == hid && gi(e, "uid") == uid) {
                return e;
            }
        }
        return null;
    }

    static JsonObject codeOf(int hid, String code) {
        for (JsonObject e : enrolls) {
            if (gi(e, "hid") == hid && gs(e, "code").equals(code)) {
                return e;
            }
        }
        return null;
    }

    static JsonObject collectOf(int hid, int uid) {
        for (JsonObject c : collects) {
            if (gi(c, "hid") == hid && gi(c, "uid") == uid) {
                return c;
            }
        }
        return null;
    }

    static JsonObject myEnroll(Req q) {
        JsonObject e = enrollOf(q.i("hid"), q.uid());
        if (e == null) {
            throw new Fail("你没有报名这个活动");
        }
        JsonObject ev = events.get(gi(e, "hid"));
        if (gi(e, "status") == 2) {
            throw new Fail("已经验证参加，不能退出");
        }
        if (gi(e, "status") == 1 && Store.now() > gi(ev, "time_enroll")) {
            throw new Fail("报名已截止，不能退出");
        }
        return e;
    }

    /** full refund 24 hours or more before the start, half after that; a cancelled event was already refunded */
    static int refund(JsonObject e, JsonObject ev) {
        if (gi(e, "status") == 3) {
            return 0;
        }
        return gi(ev, "time_start") - Store.now() >= 24 * 3600 ? gi(e, "price") : gi(e, "price") / 2;
    }

    static String refundReason(JsonObject e, JsonObject ev) {
        if (gi(e, "status") == 3) {
            return "活动已取消，报名费用已全额退回";
        }
        return gi(ev, "time_start") - Store.now() >= 24 * 3600 ? "距活动开始24小时以上，全额退款" : "距活动开始不足24小时，退还一半费用";
    }

    static JsonObject hdExtra(JsonObject ev, String des) {
        JsonObject x = new JsonObject();
        x.addProperty("hid", gi(ev, "hid"));
        x.addProperty("hd_title", gs(ev, "title"));
        x.addProperty("noti_des", des);
        return x;
    }

    /** an event as the app reads it (domain Huodong), with is_on, time_abbr and the distance from lat/lng */
    static JsonObject view(JsonObject ev, String lat, String lng) {
        if (ev == null) {
            return null;
        }
        JsonObject v = ev.deepCopy();
        v.addProperty("is_on", gi(ev, "status") == 1 && Store.now() < gi(ev, "time_end") ? 1 : 0);
        LocalDate d = date(gi(ev, "time_start"));
        LocalDate today = LocalDate.now();
        v.addProperty("time_abbr", d.equals(today) ? "今天" : d.equals(today.plusDays(1)) ? "明天"
                : d.getMonthValue() + "月" + d.getDayOfMonth() + "日");
        int m = 0;
        String text = "";
        try {
            if (lat != null && lng != null && !gs(ev, "loc_latitude").equals("")) {
                m = meters(Double.parseDouble(lat), Double.parseDouble(lng),
                        Double.parseDouble(gs(ev, "loc_latitude")), Double.parseDouble(gs(ev, "loc_longitude")));
                text = m < 1000 ? m + "m" : String.format("%.1fkm", m / 1000.0);
            }
        } catch (NumberFormatException ignored) {
            m = 0;
        }
        v.addProperty("distance_meter", m);
        v.addProperty("distance", text);
        return v;
    }

    static int meters(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.toRadians(1);
        double a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
                + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
    }

    /** an enrolment as HdEnroll: the event's fields plus the enrolee's; the code only for the enrolee */
    static JsonObject row(JsonObject e, JsonObject ev, boolean withCode) {
        JsonObject r = view(ev, null, null);
        JsonObject u = Store.users.get(gi(e, "uid"));
        r.addProperty("eid", gi(e, "eid"));
        r.addProperty("uid", gi(e, "uid"));
        r.addProperty("nickname", u == null ? "" : gs(u, "nickname"));
        r.addProperty("gender", u == null ? 0 : gi(u, "gender"));
        r.addProperty("school_name", u == null ? "" : gs(u, "school_name"));
        r.addProperty("ruxue_year", u == null ? 0 : gi(u, "ruxue_year"));
        r.addProperty("enroll_time", gi(e, "enroll_time"));
        r.addProperty("status", gi(e, "status"));
        r.addProperty("telphone", gs(e, "telphone"));
        if (withCode) {
            r.addProperty("code", gs(e, "code"));
        }
        return r;
    }
}
