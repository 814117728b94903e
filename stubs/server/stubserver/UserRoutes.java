// Stand-in for the Danshen backend: user, profile, setting, photo, relation, black list, money, report and notification routes.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class UserRoutes {
    /** uid -> uids he follows, oldest first */
    static final Map<Integer, Set<Integer>> follows = new HashMap<>();
    /** uid -> Visitor rows (v_uid, v_nickname, visit_time), newest first, one per visitor */
    static final Map<Integer, List<JsonObject>> visitors = new HashMap<>();
    /** uid -> Photo rows (img_name), oldest first */
    static final Map<Integer, List<JsonObject>> photos = new HashMap<>();
    /** uid -> BlackUser rows (bid, f_uid, f_nickname, b_time), newest first */
    static final Map<Integer, List<JsonObject>> blacks = new HashMap<>();
    static final Set<String> tradeNos = new LinkedHashSet<>();

    private static JsonObject schools;
    /** city id -> city, school id -> school, area id -> area (a single-area school is its own area) */
    private static final Map<Integer, JsonObject> cities = new HashMap<>();
    private static final Map<Integer, JsonObject> schoolById = new HashMap<>();
    private static final Map<Integer, JsonObject> areas = new HashMap<>();
    private static final Map<Integer, JsonObject> areaSchool = new HashMap<>();

    private static final int NOTI_FOLLOW = 8;
    private static final int REDIRECT_PROFILE = 1;
    private static final int PAGE = 10;

    static void register() {
        loadSchools();
        StubServer.route("user/login", UserRoutes::login);
        StubServer.route("user/register", UserRoutes::register);
        StubServer.route("user/regInfo", UserRoutes::regInfo);
        StubServer.route("user/schoolGet", UserRoutes::schoolGet);
        StubServer.route("setting/heartBeat", UserRoutes::heartBeat);
        StubServer.route("setting/page", UserRoutes::page);
        StubServer.route("setting/feedback", UserRoutes::feedback);
        StubServer.route("userInfo/myInfo", UserRoutes::myInfo);
        StubServer.route("userInfo/update", UserRoutes::update);
        StubServer.route("userInfo/profile", UserRoutes::profile);
        StubServer.route("userInfo/visitList", UserRoutes::visitList);
        StubServer.route("userInfo/search", UserRoutes::search);
        StubServer.route("photo/list", UserRoutes::photoList);
        StubServer.route("photo/upload", UserRoutes::photoUpload);
        StubServer.route("photo/delete", UserRoutes::photoDelete);
        StubServer.route("userRelation/follow", UserRoutes::follow);
        StubServer.route("userRelation/followDelete", UserRoutes::followDelete);
        StubServer.route("userRelation/fanDelete", UserRoutes::fanDelete);
        StubServer.route("userRelation/followList", q -> contactList(q, true));
        StubServer.route("userRelation/fanList", q -> contactList(q, false));
        StubServer.route("userBlack/create", UserRoutes::blackCreate);
        StubServer.route("userBlack/list", UserRoutes::blackList);
        StubServer.route("money/cashCheck", UserRoutes::cashCheck);
        StubServer.route("money/cash", UserRoutes::cash);
        StubServer.route("money/list", UserRoutes::moneyList);
        StubServer.route("money/charge", UserRoutes::charge);
        StubServer.route("report/userReport", UserRoutes::userReport);
        StubServer.route("notification/list", UserRoutes::notiList);
    }

    // ---- user ----

    private static Object login(Req q) {
        String tel = q.s("telphone");
        String pw = q.s("password");
        for (JsonObject u : Store.users.values()) {
            if (u.get("telphone").getAsString().equals(tel) && u.get("password").getAsString().equals(pw)) {
                u.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
                return withLogin(u);
            }
        }
        throw new Fail("手机号或密码错误");
    }

    private static Object register(Req q) {
        String tel = q.s("telphone");
        String pw = q.s("password");
        String code = q.s("code");
        if (tel == null || !tel.matches("\\d{11}")) {
            throw new Fail("请输入正确的手机号");
        }
        if (pw == null || pw.isEmpty()) {
            throw new Fail("请输入密码");
        }
        if (code == null || !code.matches("\\d{4,6}")) {
            throw new Fail("验证码错误");
        }
        for (JsonObject u : Store.users.values()) {
            if (u.get("telphone").getAsString().equals(tel)) {
                throw new Fail("该手机号已注册");
            }
        }
        JsonObject u = new JsonObject();
        int uid = Store.next("uid");
        u.addProperty("uid", uid);
        u.addProperty("nickname", "");
        u.addProperty("gender", 0);
        u.addProperty("is_daren", 0);
        u.addProperty("xingzuo", "");
        u.addProperty("ruxue_year", 0);
        u.addProperty("xueli", 0);
        u.addProperty("school_id", 0);
        u.addProperty("school_name", "");
        u.addProperty("zhuanye", "");
        u.addProperty("home_name", "");
        u.addProperty("height", 0);
        u.addProperty("signature", "");
        u.addProperty("birth_year", 0);
        u.addProperty("birth_month", 0);
        u.addProperty("birth_day", 0);
        u.addProperty("area_id", 0);
        u.addProperty("area_name", "");
        u.addProperty("is_avatar", 0);
        u.addProperty("dongtai_num", 0);
        u.addProperty("hd_join_num", 0);
        u.addProperty("follow_num", 0);
        u.addProperty("fan_num", 0);
        u.addProperty("visit_num", 0);
        u.addProperty("new_visit_num", 0);
        u.addProperty("noti_num", 0);
        u.addProperty("new_hd_num", 0);
        u.addProperty("photo_num", 0);
        u.addProperty("money", 0L);
        u.addProperty("reg_time", Store.now());
        u.addProperty("telphone", tel);
        u.addProperty("password", pw);
        u.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        u.addProperty("alipay_account", "");
        u.addProperty("alipay_name", "");
        Store.users.put(uid, u);
        return withLogin(u);
    }

    private static JsonObject withLogin(JsonObject u) {
        JsonObject o = Json.ok();
        o.addProperty("token", u.get("token").getAsString());
        o.add("user_info", Store.info(u));
        return o;
    }

    private static Object regInfo(Req q) {
        JsonObject u = q.user();
        String nickname = q.s("nickname");
        if (nickname == null || nickname.trim().isEmpty()) {
            throw new Fail("请填写昵称");
        }
        if (q.i("birth_year") == 0) {
            throw new Fail("请选择生日");
        }
        if (q.i("gender") != 1 && q.i("gender") != 2) {
            throw new Fail("请选择性别");
        }
        if (q.i("ruxue_year") == 0) {
            throw new Fail("请选择入学年份");
        }
        JsonObject school = schoolById.get(q.i("school_id"));
        if (school == null) {
            throw new Fail("请选择学校");
        }
        JsonObject area = areas.get(q.i("area_id"));
        if (area == null || areaSchool.get(q.i("area_id")) != school) {
            throw new Fail("请选择校区");
        }
        u.addProperty("nickname", nickname.trim());
        u.addProperty("gender", q.i("gender"));
        u.addProperty("ruxue_year", q.i("ruxue_year"));
        u.addProperty("xueli", q.i("xueli"));
        u.addProperty("school_id", q.i("school_id"));
        u.addProperty("school_name", school.get("name").getAsString());
        u.addProperty("area_id", q.i("area_id"));
        u.addProperty("area_name", area == school ? "" : area.get("name").getAsString());
        u.addProperty("birth_year", q.i("birth_year"));
        u.addProperty("birth_month", q.i("birth_month"));
        u.addProperty("birth_day", q.i("birth_day"));
        u.addProperty("xingzuo", xingzuo(q.i("birth_month"), q.i("birth_day")));
        u.addProperty("is_avatar", q.i("is_avatar"));
        JsonObject o = Json.ok();
        o.add("user_info", Store.info(u));
        return o;
    }

    private static Object schoolGet(Req q) {
        q.user();
        String type = q.s("type");
        int id = q.i("id");
        JsonArray list = new JsonArray();
        if ("city".equals(type)) {
            for (JsonElement p : schools.getAsJsonArray("provinces")) {
                if (p.getAsJsonObject().get("id").getAsInt() == id) {
                    for (JsonElement c : p.getAsJsonObject().getAsJsonArray("cities")) {
                        list.add(item(c.getAsJsonObject(), 0));
                    }
                }
            }
        } else if ("school".equals(type)) {
            JsonObject city = cities.get(id);
            if (city != null) {
                for (JsonElement s : city.getAsJsonArray("schools")) {
                    JsonObject school = s.getAsJsonObject();
                    list.add(item(school, school.has("areas") ? school.getAsJsonArray("areas").size() : 1));
                }
            }
        } else if ("area".equals(type)) {
            JsonObject school = schoolById.get(id);
            if (school != null && school.has("areas")) {
                for (JsonElement a : school.getAsJsonArray("areas")) {
                    list.add(item(a.getAsJsonObject(), 0));
                }
            }
        } else {
            throw new Fail("参数错误");
        }
        JsonObject o = Json.ok();
        o.add("list", list);
        return o;
    }

    private static JsonObject item(JsonObject src, int areaNum) {
        JsonObject i = new JsonObject();
        i.addProperty("id", src.get("id").getAsInt());
        i.addProperty("name", src.get("name").getAsString());
        i.addProperty("area_num", areaNum);
        return i;
    }

    private static void loadSchools() {
        if (schools != null) {
            return;
        }
        try {
            schools = JsonParser.parseString(new String(Files.readAllBytes(schoolsFile().toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        for (JsonElement p : schools.getAsJsonArray("provinces")) {
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("cities")) {
                JsonObject city = c.getAsJsonObject();
                cities.put(city.get("id").getAsInt(), city);
                for (JsonElement s : city.getAsJsonArray("schools")) {
                    JsonObject school = s.getAsJsonObject();
                    schoolById.put(school.get("id").getAsInt(), school);
                    if (school.has("areas")) {
                        for (JsonElement a : school.getAsJsonArray("areas")) {
                            areas.put(a.getAsJsonObject().get("id").getAsInt(), a.getAsJsonObject());
                            areaSchool.put(a.getAsJsonObject().get("id").getAsInt(), school);
                        }
                    } else {
                        areas.put(school.get("id").getAsInt(), school);
                        areaSchool.put(school.get("id").getAsInt(), school);
                    }
                }
            }
        }
    }

    /** stubs/schools.json: property stub.schools, else looked for from the working directory upwards */
    private static File schoolsFile() {
        String p = System.getProperty("stub.schools");
        if (p != null) {
            return new File(p);
        }
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/schools.json");
            if (f.isFile()) {
                return f;
            }
        }
        throw new IllegalStateException("stubs/schools.json not found (set -Dstub.schools)");
    }

    private static String xingzuo(int month, int day) {
        String[] names = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
        int[] edges = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
        if (month < 1 || month > 12) {
            return "";
        }
        return day < edges[month - 1] ? names[month - 1] : names[month];
    }

    // ---- setting ----

    /** the area's AreaSetting: school values, overridden by the campus area's own */
    static JsonObject areaSetting(int areaId) {
        JsonObject s = new JsonObject();
        s.addProperty("area_id", areaId);
        JsonObject area = areas.get(areaId);
        JsonObject school = areaSchool.get(areaId);
        for (String k : new String[] {"is_open", "is_team", "is_advert"}) {
            int v = area == null ? 0 : 1;
            if (school != null && school.has(k)) {
                v = school.get(k).getAsInt();
            }
            if (area != null && area.has(k)) {
                v = area.get(k).getAsInt();
            }
            s.addProperty(k, v);
        }
        s.addProperty("banner_img", "banner.jpg");
        if (area != null) {
            Store.placeholder("/advert/" + areaId + "/banner.jpg", 0x3F7FBF);
        }
        return s;
    }

    private static Object heartBeat(Req q) {
        JsonObject u = q.user();
        JsonObject o = Json.ok();
        o.add("user_info", Store.info(u));
        o.addProperty("telphone", u.get("telphone").getAsString());
        o.add("topic_list", Store.hotTopics == null ? new JsonArray() : Store.hotTopics.get());
        o.add("area_setting", areaSetting(u.get("area_id").getAsInt()));
        o.addProperty("android_version", "1.0.0");
        o.addProperty("android_url", "http://app.example/download/danshen.apk");
        return o;
    }

    /** type 1: the advert banner's page, type 2: the campus team page */
    private static Object page(Req q) {
        JsonObject u = q.user();
        int areaId = u.get("area_id").getAsInt();
        int type = q.i("type");
        JsonObject area = areas.get(areaId);
        String place = area == null ? "" : (areaSchool.get(areaId) == area ? "" : areaSchool.get(areaId).get("name").getAsString()) + area.get("name").getAsString();
        List<JsonObject> list = new ArrayList<>();
        if (type == 1) {
            list.add(pageItem(areaId, place + "校园活动季", "", 2));
            list.add(pageItem(areaId, "", "ad_1.jpg", 0));
            list.add(pageItem(areaId, "本月每个周末都有联谊活动，报名即可参加，名额有限。", "", 1));
            list.add(pageItem(areaId, "", "ad_2.jpg", 0));
        } else if (type == 2) {
            list.add(pageItem(areaId, place + "校园团队", "", 2));
            list.add(pageItem(areaId, "我们是一群热爱生活的同学，负责本校区的活动组织与用户服务。", "", 1));
            list.add(pageItem(areaId, "", "team_1.jpg", 0));
            list.add(pageItem(areaId, "有意加入请在“设置-意见反馈”中留言。", "", 1));
        }
        JsonObject o = Json.ok();
        o.add("list", Json.arr(list));
        return o;
    }

    private static JsonObject pageItem(int areaId, String content, String img, int fontType) {
        JsonObject i = new JsonObject();
        i.addProperty("content", content);
        i.addProperty("img_name", img);
        i.addProperty("area_id", areaId);
        i.addProperty("font_type", fontType);
        if (!img.isEmpty()) {
            Store.placeholder("/page/" + areaId + "/" + img, img.startsWith("ad") ? 0xBF7F3F : 0x5F9F5F);
        }
        return i;
    }

    private static Object feedback(Req q) {
        q.uid();
        String content = q.s("fb_content");
        if (content == null || content.trim().isEmpty()) {
            throw new Fail("请填写反馈内容");
        }
        return Json.ok();
    }

    // ---- userInfo ----

    private static Object myInfo(Req q) {
        JsonObject o = Json.ok();
        o.add("user_info", Store.info(q.user()));
        return o;
    }

    private static Object update(Req q) {
        JsonObject u = q.user();
        boolean any = false;
        for (String k : new String[] {"ruxue_year", "xueli", "birth_year", "birth_month", "birth_day", "height"}) {
            if (q.s(k) != null) {
                u.addProperty(k, q.i(k));
                any = true;
            }
        }
        for (String k : new String[] {"home_name", "zhuanye", "signature"}) {
            if (q.s(k) != null) {
                if (!k.equals("signature") && q.s(k).trim().isEmpty()) {
                    throw new Fail("内容不能为空");
                }
                u.addProperty(k, q.s(k).trim());
                any = true;
            }
        }
        if (!any) {
            throw new Fail("没有要修改的内容");
        }
        u.addProperty("xingzuo", xingzuo(u.get("birth_month").getAsInt(), u.get("birth_day").getAsInt()));
        JsonObject o = Json.ok();
        o.add("user_info", Store.info(u));
        return o;
    }

    static int relation(int me, int other) {
        int r = 0;
        if (follows.getOrDefault(me, new LinkedHashSet<>()).contains(other)) {
            r |= 1;
        }
        if (follows.getOrDefault(other, new LinkedHashSet<>()).contains(me)) {
            r |= 2;
        }
        return r;
    }

    private static Object profile(Req q) {
        JsonObject me = q.user();
        int uid = me.get("uid").getAsInt();
        int pUid = q.i("p_uid");
        JsonObject p = Store.user(pUid);
        if (pUid != uid) {
            Store.add(p, "visit_num", 1);
            Store.add(p, "new_visit_num", 1);
            List<JsonObject> rows = visitors.computeIfAbsent(pUid, k -> new ArrayList<>());
            rows.removeIf(v -> v.get("v_uid").getAsInt() == uid);
            JsonObject v = new JsonObject();
            v.addProperty("v_uid", uid);
            v.addProperty("v_nickname", me.get("nickname").getAsString());
            v.addProperty("visit_time", Store.now());
            rows.add(0, v);
        }
        JsonObject o = Json.ok();
        o.add("user_info", Store.info(p));
        JsonObject hd = Store.latestHuodong == null ? null : Store.latestHuodong.apply(pUid);
        if (hd == null) {
            o.addProperty("huodong", "");
        } else {
            o.add("huodong", hd);
        }
        JsonObject feed = Store.latestFeed == null ? null : Store.latestFeed.apply(pUid);
        if (feed == null) {
            o.addProperty("feed", "");
        } else {
            o.add("feed", feed);
        }
        o.add("photo_list", Json.arr(photos.getOrDefault(pUid, new ArrayList<>())));
        o.addProperty("relation", relation(uid, pUid));
        return o;
    }

    private static Object visitList(Req q) {
        JsonObject u = q.user();
        List<JsonObject> rows = visitors.getOrDefault(u.get("uid").getAsInt(), new ArrayList<>());
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject v : rows.subList(0, Math.min(50, rows.size()))) {
            JsonObject c = Json.copy(v);
            c.addProperty("v_nickname", Store.user(v.get("v_uid").getAsInt()).get("nickname").getAsString());
            list.add(c);
        }
        u.addProperty("new_visit_num", 0);
        JsonObject o = Json.ok();
        o.add("list", Json.arr(list));
        return o;
    }

    private static Object search(Req q) {
        int uid = q.uid();
        String kw = q.s("keyword");
        if (kw == null || kw.trim().isEmpty()) {
            throw new Fail("请输入关键字");
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : Store.users.values()) {
            if (u.get("uid").getAsInt() != uid && u.get("nickname").getAsString().contains(kw.trim()) && list.size() < 50) {
                list.add(contact(u.get("uid").getAsInt()));
            }
        }
        JsonObject o = Json.ok();
        o.add("list", Json.arr(list));
        return o;
    }

    // ---- photo ----

    private static Object photoList(Req q) {
        JsonObject o = Json.ok();
        o.add("list", Json.arr(photos.getOrDefault(q.uid(), new ArrayList<>())));
        return o;
    }

    private static Object photoUpload(Req q) {
        JsonObject u = q.user();
        String name = q.s("img_name");
        if (name == null || name.trim().isEmpty()) {
            throw new Fail("图片名不能为空");
        }
        List<JsonObject> rows = photos.computeIfAbsent(u.get("uid").getAsInt(), k -> new ArrayList<>());
        for (JsonObject p : rows) {
            if (p.get("img_name").getAsString().equals(name)) {
                throw new Fail("照片已存在");
            }
        }
        JsonObject p = new JsonObject();
        p.addProperty("img_name", name);
        rows.add(p);
        Store.add(u, "photo_num", 1);
        JsonObject f = new JsonObject();
        f.addProperty("type", 3);
        f.addProperty("img_name", name);
        FeedRoutes.add(u.get("uid").getAsInt(), f);
        JsonObject o = Json.ok();
        o.add("photo", Json.copy(p));
        return o;
    }

    private static Object photoDelete(Req q) {
        JsonObject u = q.user();
        String name = q.s("img_name");
        List<JsonObject> rows = photos.getOrDefault(u.get("uid").getAsInt(), new ArrayList<>());
        if (!rows.removeIf(p -> p.get("img_name").getAsString().equals(name))) {
            throw new Fail("照片不存在");
        }
        Store.add(u, "photo_num", -1);
        return Json.ok();
    }

    // ---- relation ----

    private static JsonObject relationReturn(JsonObject me, int other) {
        JsonObject o = Json.ok();
        o.addProperty("relation", relation(me.get("uid").getAsInt(), other));
        o.addProperty("follow_num", me.get("follow_num").getAsInt());
        o.addProperty("fan_num", me.get("fan_num").getAsInt());
        return o;
    }

    private static boolean blocked(int owner, int other) {
        for (JsonObject b : blacks.getOrDefault(owner, new ArrayList<>())) {
            if (b.get("f_uid").getAsInt() == other) {
                return true;
            }
        }
        return false;
    }

    /** removes the follow a -> b if any, keeping both counts right */
    private static boolean unfollow(int a, int b) {
        if (!follows.getOrDefault(a, new LinkedHashSet<>()).remove(b)) {
            return false;
        }
        Store.add(Store.user(a), "follow_num", -1);
        Store.add(Store.user(b), "fan_num", -1);
        return true;
    }

    private static Object follow(Req q) {
        JsonObject me = q.user();
        int uid = me.get("uid").getAsInt();
        int fUid = q.i("f_uid");
        JsonObject other = Store.user(fUid);
        if (fUid == uid) {
            throw new Fail("不能关注自己");
        }
        if (blocked(fUid, uid)) {
            throw new Fail("对方已将你拉黑，无法关注");
        }
        if (!follows.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(fUid)) {
            throw new Fail("你已经关注过了");
        }
        Store.add(me, "follow_num", 1);
        Store.add(other, "fan_num", 1);
        JsonObject extra = new JsonObject();
        extra.addProperty("noti_des", "关注了你");
        Store.notify(fUid, uid, NOTI_FOLLOW, REDIRECT_PROFILE, extra);
        return relationReturn(me, fUid);
    }

    private static Object followDelete(Req q) {
        JsonObject me = q.user();
        int fUid = q.i("f_uid");
        Store.user(fUid);
        if (!unfollow(me.get("uid").getAsInt(), fUid)) {
            throw new Fail("你还没有关注对方");
        }
        return relationReturn(me, fUid);
    }

    private static Object fanDelete(Req q) {
        JsonObject me = q.user();
        int fUid = q.i("f_uid");
        Store.user(fUid);
        if (!unfollow(fUid, me.get("uid").getAsInt())) {
            throw new Fail("对方不是你的粉丝");
        }
        return relationReturn(me, fUid);
    }

    private static JsonObject contact(int uid) {
        JsonObject c = new JsonObject();
        c.addProperty("f_uid", uid);
        c.addProperty("f_nickname", Store.user(uid).get("nickname").getAsString());
        return c;
    }

    /** my follows (followList, newest first) or my fans (fanList) */
    private static Object contactList(Req q, boolean following) {
        int uid = q.uid();
        List<JsonObject> list = new ArrayList<>();
        if (following) {
            for (int f : follows.getOrDefault(uid, new LinkedHashSet<>())) {
                list.add(0, contact(f));
            }
        } else {
            for (Map.Entry<Integer, Set<Integer>> e : follows.entrySet()) {
                if (e.getValue().contains(uid)) {
                    list.add(contact(e.getKey()));
                }
            }
        }
        JsonObject o = Json.ok();
        o.add("list", Json.arr(list));
        return o;
    }

    // ---- black list ----

    private static Object blackCreate(Req q) {
        JsonObject me = q.user();
        int uid = me.get("uid").getAsInt();
        int fUid = q.i("f_uid");
        JsonObject other = Store.user(fUid);
        if (fUid == uid) {
            throw new Fail("不能拉黑自己");
        }
        if (blocked(uid, fUid)) {
            throw new Fail("已经在黑名单中了");
        }
        unfollow(uid, fUid);
        unfollow(fUid, uid);
        JsonObject b = new JsonObject();
        b.addProperty("bid", Store.next("bid"));
        b.addProperty("f_uid", fUid);
        b.addProperty("f_nickname", other.get("nickname").getAsString());
        b.addProperty("b_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        blacks.computeIfAbsent(uid, k -> new ArrayList<>()).add(0, b);
        return relationReturn(me, fUid);
    }

    private static Object blackList(Req q) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : blacks.getOrDefault(q.uid(), new ArrayList<>())) {
            JsonObject c = Json.copy(b);
            c.addProperty("f_nickname", Store.user(b.get("f_uid").getAsInt()).get("nickname").getAsString());
            list.add(c);
        }
        JsonObject o = Json.ok();
        o.add("list", Json.arr(list));
        return o;
    }

    // ---- money ----

    private static Object cashCheck(Req q) {
        JsonObject u = q.user();
        JsonObject o = Json.ok();
        o.addProperty("alipay_account", u.get("alipay_account").getAsString());
        o.addProperty("alipay_name", u.get("alipay_name").getAsString());
        o.addProperty("money", String.valueOf(u.get("money").getAsLong()));
        return o;
    }

    /** a positive whole number of yuan, or Fail */
    private static long amount(Req q) {
        String m = q.s("money");
        if (m == null || !m.trim().matches("\\d{1,9}") || Long.parseLong(m.trim()) <= 0) {
            throw new Fail("金额须为正整数");
        }
        return Long.parseLong(m.trim());
    }

    private static Object cash(Req q) {
        JsonObject u = q.user();
        String account = q.s("alipay_account");
        String name = q.s("alipay_name");
        if (account == null || account.trim().isEmpty() || name == null || name.trim().isEmpty()) {
            throw new Fail("请填写支付宝账号和姓名");
        }
        long money = amount(q);
        long balance = u.get("money").getAsLong();
        if (money > balance) {
            throw new Fail("余额不足，目前余额为" + balance + "元");
        }
        u.addProperty("alipay_account", account.trim());
        u.addProperty("alipay_name", name.trim());
        u.addProperty("money", balance - money);
        Store.trade(u.get("uid").getAsInt(), 0, money, "提现到支付宝 " + account.trim());
        JsonObject o = Json.ok();
        o.addProperty("money", String.valueOf(balance - money));
        return o;
    }

    private static Object charge(Req q) {
        JsonObject u = q.user();
        long money = amount(q);
        String tradeNo = q.s("trade_no");
        if (tradeNo == null || tradeNo.trim().isEmpty()) {
            throw new Fail("缺少交易号");
        }
        if (!tradeNos.add(tradeNo.trim())) {
            throw new Fail("该笔交易已入账");
        }
        u.addProperty("money", u.get("money").getAsLong() + money);
        Store.trade(u.get("uid").getAsInt(), 1, money, "支付宝充值");
        JsonObject o = Json.ok();
        o.addProperty("money", u.get("money").getAsLong());
        return o;
    }

    private static Object moneyList(Req q) {
        int last = q.i("last_tid");
        List<JsonObject> rows = Store.trades.getOrDefault(q.uid(), new ArrayList<>());
        JsonObject o = Json.ok();
        o.add("list", Json.arr(Store.page(rows, t -> last == 0 || t.get("tid").getAsInt() < last, PAGE)));
        return o;
    }

    // ---- report, notification ----

    private static Object userReport(Req q) {
        q.uid();
        if (!Store.users.containsKey(q.i("rp_uid"))) {
            throw new Fail("被举报的用户不存在");
        }
        String content = q.s("rp_content");
        if (content == null || content.trim().isEmpty()) {
            throw new Fail("请填写举报内容");
        }
        return Json.ok();
    }

    private static Object notiList(Req q) {
        JsonObject u = q.user();
        int last = q.i("last_nid");
        List<JsonObject> rows = Store.notis.getOrDefault(u.get("uid").getAsInt(), new ArrayList<>());
        u.addProperty("noti_num", 0);
        JsonObject o = Json.ok();
        o.add("list", Json.arr(Store.page(rows, n -> last == 0 || n.get("nid").getAsInt() < last, PAGE)));
        return o;
    }
}
