/*
 * Serves HTTP on the loopback address with the JDK HttpServer. Every request goes to one handler,
 * which merges query fields with url-encoded form fields and then routes by path while holding a
 * lock on the shared server object, so requests read and change the seed data one at a time. Paths
 * lead to web-service commands (JSON, images, uploads, verify codes, account checks, ads), the
 * subscription service, article and link pages, the version file, and admin calls that take a JSON
 * body merged with the query fields. Verify codes are kept in memory under a random key, can be
 * used once and expire ten minutes after issue. Runtime failures become plain-text replies: 400
 * for an IllegalArgumentException (including a NumberFormatException from a bad numeric field) and
 * 500 for anything else.
 */
package com.branolor.woxiao.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The HTTP part of the stand-in school servers (StubServer): the Woxiao_WebService commands, images,
 * uploads, verify codes, account validation, the welcome ad, notice/homework images, the
 * subscription service, article pages, the version file, link pages and the admin (teacher) calls.
 * Replies follow the app's readers: "null" for no data, bare digits for status replies, 404 for a
 * missing image.
 */
class Web {
    private static final Pattern AD = Pattern.compile("/ad/(\\d+)\\.png$"), STUD = Pattern.compile("stud_icon_(\\d+)");
    private final StubServer srv;
    private final Seed seed;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-web");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Code> codes = new HashMap<>();

    /** A verify code: purpose 1 = reset password (VerifyCode 1/2), 3 = change mobile (3/4). */
    static class Code {
        String mobile, code;
        int purpose, userID;
        long expires;
        boolean used;
    }

    private record Reply(int status, String type, byte[] body) {
    }

    Web(StubServer srv, int port) throws IOException {
        this.srv = srv;
        this.seed = srv.seed;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (type.contains("x-www-form-urlencoded")) q.putAll(form(new String(body, StandardCharsets.UTF_8)));
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            synchronized (srv) {
                r = route(ex.getRequestURI().getPath(), q, body, type, host);
            }
        } catch (RuntimeException e) {
            r = text(e instanceof IllegalArgumentException ? 400 : 500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        ex.getResponseBody().write(r.body());
        ex.close();
    }

    private Reply route(String path, Map<String, String> q, byte[] body, String type, String host) {
        int w = path.indexOf("/Woxiao_WebService/");
        int a = path.indexOf("/article/");
        Matcher ad = AD.matcher(path);
        if (path.startsWith("/admin/")) return admin(path.substring(7), q, body);
        if (w >= 0) return ws(path.substring(w + 19), q, body, type, host);
        if (path.endsWith("/GetJSON")) return mp(q, host);
        if (path.endsWith("/getImage")) return mpImage(q);
        if (a >= 0) return article(path.substring(a + 9));
        if (path.endsWith("/version.txt")) {
            Seed.Release v = seed.release;
            return json(map("WoXiao", map("VersionCode", v.versionCode, "VersionName", v.versionName,
                    "VersionMemo", v.versionMemo, "apk", abs(host, v.apk))));
        }
        if (path.endsWith("/jxt/myop")) return page("我的卡包", "<p>" + seed.school.schoolName + "</p>");
        if (ad.find())
            for (Seed.Ad x : seed.ads) if (x.adID == Integer.parseInt(ad.group(1))) return image(StubServer.draw(x.image, 720, 1280, "png"));
        return text(404, "not found");
    }

    // ---------------------------------------------------------------- Woxiao_WebService

    private Reply ws(String name, Map<String, String> q, byte[] body, String type, String host) {
        Seed.Parent u = srv.parentOf(q.get("Session_Key"));
        int cmd = q.containsKey("CommandID") ? Integer.parseInt(q.get("CommandID")) : 0;
        switch (name) {
            case "GetJSON":
                return text(200, String.valueOf(getJSON(cmd, u, q)));
            case "GetImage":
                return getImage(cmd, q);
            case "PutImage":
                return text(200, u == null ? "1" : putImage(cmd, u, q, body, type));
            case "VerifyCode":
                return json(verify(cmd, u, q));
            case "ValidateAccount": {
                String m = q.get("Mobile"), p = q.get("PWD");
                if (m == null || m.isEmpty() || p == null || p.isEmpty()) return text(200, "3");
                Seed.Parent o = srv.parentByMobile(m);
                return text(200, o == null ? "1" : o.pwdMD5.equalsIgnoreCase(p) ? "0" : "2");
            }
            case "AD": {
                int t = q.containsKey("ADType") ? Integer.parseInt(q.get("ADType")) : 0;
                for (Seed.Ad x : seed.ads)
                    if (x.adType == t)
                        return json(map("adID", x.adID, "adType", x.adType, "adPlayTime", x.adPlayTime,
                                "adImageURL", host + "/ad/" + x.adID + ".png", "adURL", abs(host, x.adURL)));
                return json(null);
            }
            case "NIMG": {
                String i = q.get("i");
                Set<String> kind = "2".equals(q.get("t")) ? srv.noticeImages : "3".equals(q.get("t")) ? srv.homeworkImages : Set.of();
                return i != null && kind.contains(i) ? image(StubServer.draw(seed.images.get(i), 480, 320, "jpg")) : text(404, "no image");
            }
            default:
                return text(404, "not found");
        }
    }

    /** GetJSON: JSON text ("null" for none), or a status digit for 12, 18 and 19. */
    private Object getJSON(int cmd, Seed.Parent u, Map<String, String> q) {
        if (cmd == 19) return cards(u, q);
        if (cmd == 12 || cmd == 18) return u == null ? 1 : cmd == 12 ? password(u, q) : editChild(u, q);
        if (u == null) return "null";
        List<Object> out = new ArrayList<>();
        switch (cmd) {
            case 1: // courses of the children's classes
                for (Seed.Course c : seed.courses)
                    if (srv.children(u.userID).stream().anyMatch(st -> srv.klass(st.classID).courseIDs.contains(c.courseID)))
                        out.add(map("courseID", c.courseID, "courseName", c.courseName));
                return srv.gson.toJson(out);
            case 2: { // teachers of the children's classes
                Map<Integer, Object> ts = new LinkedHashMap<>();
                for (Seed.Student st : srv.children(u.userID))
                    for (int t : srv.klass(st.classID).teacherIDs)
                        ts.putIfAbsent(t, teacher(srv.teacher(t), srv.klass(st.classID).sectName));
                return srv.gson.toJson(ts.values());
            }
            case 3: // the other guardians of students in the same classes
                for (Seed.Student mine : srv.children(u.userID))
                    for (Seed.Student st : seed.students)
                        if (st.classID == mine.classID)
                            for (Seed.Guardian g : st.guardians)
                                if (g.userID != u.userID && !out.contains(family(srv.parent(g.userID), st)))
                                    out.add(family(srv.parent(g.userID), st));
                return srv.gson.toJson(out);
            case 4: {
                Seed.Teacher t = srv.teacher(Integer.parseInt(q.get("TeacherID")));
                if (t == null) return "null";
                for (Seed.Klass k : seed.classes) if (k.teacherIDs.contains(t.teacherID)) return srv.gson.toJson(List.of(teacher(t, k.sectName)));
                return srv.gson.toJson(List.of(teacher(t, "")));
            }
            case 5: {
                Seed.Parent g = srv.parent(Integer.parseInt(q.get("UserID")));
                if (g != null) for (Seed.Student st : srv.children(g.userID)) out.add(family(g, st));
                return out.isEmpty() ? "null" : srv.gson.toJson(out);
            }
            case 6: // the keys its three readers take (initUserInfo, SettingsFragment, getUserInfo)
                return srv.gson.toJson(map("userID", u.userID, "mobile", u.mobile, "userName", u.nickName,
                        "sex", u.sex, "personal_msg", u.personal_MSG));
            case 17: // the children as StudentModel
                for (Seed.Student st : srv.children(u.userID)) {
                    List<Object> cards = new ArrayList<>();
                    for (Seed.Card c : seed.cards)
                        if (c.studID != null && c.studID == st.studID && !c.lost) cards.add(map("cardID", c.cardID, "cardName", c.name));
                    out.add(map("studID", st.studID, "name", st.name, "sex", st.sex, "birthDay", st.birthDay, "address", st.address,
                            "appellation", srv.guardian(st, u.userID).appellation, "schoolName", seed.school.schoolName,
                            "sectName", srv.klass(st.classID).sectName, "studTimeCard", cards));
                }
                return srv.gson.toJson(out);
            default:
                return "null";
        }
    }

    private int password(Seed.Parent u, Map<String, String> q) {
        String o = q.get("OPWD"), n = q.get("NPWD");
        if (o == null || n == null || n.isEmpty() || !o.equalsIgnoreCase(u.pwdMD5)) return 1;
        u.pwdMD5 = n.toLowerCase();
        return 0;
    }

    /** CommandID 18: VType 1 name, 2 sex, 3 birthday, 4 address, 5 appellation. */
    private int editChild(Seed.Parent u, Map<String, String> q) {
        Seed.Student st = linked(u, q.get("StudID"));
        String v = q.get("DValue");
        if (st == null || v == null || v.trim().isEmpty()) return 1;
        switch (q.getOrDefault("VType", "")) {
            case "1": st.name = v; return 0;
            case "2": if (!v.equals("男") && !v.equals("女")) return 1; st.sex = v; return 0;
            case "3": if (!v.matches("\\d{4}-\\d{2}-\\d{2}")) return 1; st.birthDay = v; return 0;
            case "4": st.address = v; return 0;
            case "5": srv.guardian(st, u.userID).appellation = v; return 0;
            default: return 1;
        }
    }

    /** CommandID 19: CType 1 binds an issued card, 2 reports it lost. */
    private int cards(Seed.Parent u, Map<String, String> q) {
        String id = q.get("CardID"), ct = q.get("CType");
        if (id == null || id.isEmpty() || !q.getOrDefault("StudID", "").matches("\\d+") || !("1".equals(ct) || "2".equals(ct))) return 4;
        Seed.Student st = u == null ? null : linked(u, q.get("StudID"));
        Seed.Card card = StubServer.find(seed.cards, c -> c.cardID.equals(id));
        if (st == null) return 1;
        if (ct.equals("2")) {
            if (card == null || card.studID == null || card.studID != st.studID) return 1;
            card.lost = true;
            card.studID = null;
            return 0;
        }
        if (card == null || card.lost) return 3;
        if (card.studID != null) return 2;
        card.studID = st.studID;
        return 0;
    }

    private Seed.Student linked(Seed.Parent u, String studID) {
        for (Seed.Student st : srv.children(u.userID)) if (String.valueOf(st.studID).equals(studID)) return st;
        return null;
    }

    /** GetImage 1 (Target_ID type_id: 0 parent, 1 teacher), 2 (chat picture), 3 (student); Size = width. */
    private Reply getImage(int cmd, Map<String, String> q) {
        if (!srv.sessions.containsKey(String.valueOf(q.get("Session_Key")).trim())) return text(404, "no session");
        int size = Integer.parseInt(q.getOrDefault("Size", "0"));
        String colour = null, upload = null;
        if (cmd == 1) {
            String[] t = q.get("Target_ID").split("_");
            int id = Integer.parseInt(t[1]);
            Seed.Parent p = t[0].equals("0") ? srv.parent(id) : null;
            Seed.Teacher th = t[0].equals("1") ? srv.teacher(id) : null;
            upload = "u" + id;
            colour = p != null ? p.icon : th != null ? th.icon : null;
        } else if (cmd == 2) {
            upload = "c" + q.get("ImageID");
        } else if (cmd == 3) {
            upload = "s" + q.get("StudID");
            for (Seed.Student st : seed.students) if (upload.equals("s" + st.studID)) colour = st.icon;
        }
        byte[] up = upload == null ? null : srv.uploads.get(upload);
        if (up != null) return image(StubServer.scale(up, size, 0));
        return colour == null ? text(404, "no image") : image(StubServer.draw(colour, size > 0 ? size : 200, size > 0 ? size : 200, "jpg"));
    }

    /** PutImage 1 (own icon), 2 (chat picture, delivered to the target), 3 (student icon, named stud_icon_S). */
    private String putImage(int cmd, Seed.Parent u, Map<String, String> q, byte[] body, String type) {
        Object[] file = upload(body, type);
        if (file == null) return "1";
        String name = (String) file[0];
        byte[] bytes = (byte[]) file[1];
        if (cmd == 1) {
            srv.uploads.put("u" + u.userID, bytes);
            return "0";
        }
        if (cmd == 2) {
            String imageID = name.endsWith("_big.jpg") ? name.substring(0, name.length() - 8) : UUID.randomUUID().toString();
            int t = Integer.parseInt(q.get("TargetType")), to = Integer.parseInt(q.get("Target_UserID"));
            srv.uploads.put("c" + imageID, bytes);
            if (srv.exists(t, to)) srv.deliver(0, u.userID, t, to, "", StubServer.scale(bytes, 160, 0), imageID);
            return imageID;
        }
        Matcher m = STUD.matcher(name);
        if (cmd != 3 || !m.find() || linked(u, m.group(1)) == null) return "1";
        srv.uploads.put("s" + m.group(1), bytes);
        return "0";
    }

    /** VerifyCode 1/3 issue a code (the reply carries the first 6 hex digits of its MD5), 2/4 use it. */
    private Object verify(int cmd, Seed.Parent u, Map<String, String> q) {
        String m = q.getOrDefault("Mobile", "");
        Seed.Parent owner = srv.parentByMobile(m);
        if (cmd == 1 || cmd == 3) {
            if (cmd == 1 && owner == null) return map("states", 2);
            if (cmd == 3 && (u == null || m.isEmpty() || owner != null && owner != u)) return map("states", 1);
            Code c = new Code();
            c.mobile = m;
            c.purpose = cmd;
            c.userID = cmd == 1 ? owner.userID : u.userID;
            c.code = srv.newCode(m);
            c.expires = System.currentTimeMillis() + 10 * 60 * 1000;
            String key = "K" + UUID.randomUUID().toString().substring(0, 8);
            codes.put(key, c);
            return map("states", 0, "keyID", key, "verifyCode", StubServer.md5(c.code).substring(0, 6));
        }
        Code c = codes.get(q.getOrDefault("KeyID", ""));
        if (c == null || c.used || c.purpose != cmd - 1 || !c.mobile.equals(m) || cmd == 4 && (u == null || u.userID != c.userID))
            return map("states", 1);
        if (!c.code.equals(q.get("VCode"))) return map("states", 2);
        if (System.currentTimeMillis() > c.expires) return map("states", 3);
        String pwd = q.get("PWD");
        if (cmd == 2 && (pwd == null || pwd.isEmpty())) return map("states", 1);
        c.used = true;
        if (cmd == 2) srv.parent(c.userID).pwdMD5 = pwd.toLowerCase();
        else srv.parent(c.userID).mobile = m;
        return map("states", 0);
    }

    // ---------------------------------------------------------------- subscription ("MP") service

    private Reply mp(Map<String, String> q, String host) {
        String t = q.getOrDefault("t", "");
        if (t.equals("5")) { // delivered: clear the user's queue
            Seed.Parent u = srv.parentOf(q.get("sek"));
            if (u == null || !String.valueOf(u.userID).equals(q.get("uid"))) return text(200, "1");
            seed.deliveries.removeIf(d -> d.userID == u.userID);
            return text(200, "0");
        }
        if (t.equals("2")) {
            Seed.Sub s = srv.sub(q.getOrDefault("sid", ""));
            return json(s == null ? null : map("subscriptionID", s.subscriptionID, "type", s.type, "name", s.name, "memo", s.memo,
                    "tags", s.tags, "owner", s.owner, "tel", s.tel, "email", s.email, "address", s.address, "icon", "",
                    "functionMenu", menus(s.functionMenu, host)));
        }
        if (t.equals("6")) {
            Seed.Pkg p = srv.pkg(q.getOrDefault("pid", ""));
            return json(p == null ? null : pkg(p));
        }
        if (t.equals("3")) { // the user's queue, by subscription
            Map<String, List<Object>> groups = new LinkedHashMap<>();
            for (Seed.Pkg p : sorted(x -> true))
                for (Seed.Delivery d : seed.deliveries)
                    if (String.valueOf(d.userID).equals(q.get("uid")) && d.keyID.equals(p.keyID))
                        groups.computeIfAbsent(p.subscriptionID, k -> new ArrayList<>()).add(pkg(p));
            List<Object> out = new ArrayList<>();
            groups.forEach((sid, ps) -> out.add(map("subscriptionsID", sid, "news", ps.size(), "packages", ps)));
            return json(out.isEmpty() ? null : out);
        }
        if (t.equals("4")) { // up to 10 packages published before ckid, oldest first
            List<Seed.Pkg> h = sorted(p -> !p.menu && p.subscriptionID.equals(q.get("sid")));
            int i = h.indexOf(srv.pkg(q.getOrDefault("ckid", "")));
            return json(i <= 0 ? null : h.subList(Math.max(0, i - 10), i).stream().map(this::pkg).collect(Collectors.toList()));
        }
        return text(404, "unknown t");
    }

    private List<Seed.Pkg> sorted(java.util.function.Predicate<Seed.Pkg> keep) {
        return seed.packages.stream().filter(keep).sorted(Comparator.comparing(p -> p.publishTime)).collect(Collectors.toList());
    }

    private Reply mpImage(Map<String, String> q) {
        if ("0".equals(q.get("t"))) {
            Seed.Sub s = srv.sub(q.getOrDefault("img", ""));
            int n = Integer.parseInt(q.getOrDefault("s", "60"));
            return s == null ? text(404, "no image") : image(StubServer.draw(s.icon, n, n, "jpg"));
        }
        String c = seed.images.get(q.getOrDefault("img", ""));
        return c == null || !"1".equals(q.get("t")) ? text(404, "no image")
                : image(StubServer.draw(c, Integer.parseInt(q.get("w")), Integer.parseInt(q.get("h")), "jpg"));
    }

    private Reply article(String rest) {
        String[] k = rest.split("/");
        Seed.Pkg p = srv.pkg(k[0]);
        if (p != null && k.length > 1)
            for (Seed.Article a : p.articles) if (a.keyID.equals(k[1])) return page(a.title, a.html);
        return text(404, "no article");
    }

    private Map<String, Object> pkg(Seed.Pkg p) {
        List<Object> as = new ArrayList<>();
        for (Seed.Article a : p.articles)
            as.add(map("keyID", a.keyID, "title", a.title, "summary", a.summary, "titleImage", a.titleImage));
        return map("keyID", p.keyID, "publishTime", p.publishTime, "articles", as);
    }

    private List<Object> menus(List<Seed.Menu> ms, String host) {
        List<Object> out = new ArrayList<>();
        for (Seed.Menu m : ms)
            out.add(map("title", m.title, "type", m.type, "targetValue", m.type == 2 ? abs(host, m.targetValue) : m.targetValue,
                    "subMenu", menus(m.subMenu, host)));
        return out;
    }

    // ---------------------------------------------------------------- admin (teacher side)

    private Reply admin(String op, Map<String, String> q, byte[] body) {
        JsonObject j = body.length > 0 ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        q.forEach((k, v) -> { if (!j.has(k)) j.addProperty(k, v); });
        switch (op) {
            case "homework":
                return json(map("msgIDs", srv.postHomework(i(j, "teacherID", -1), i(j, "classID", -1), i(j, "courseID", -1),
                        s(j, "text"), i(j, "studID", 0), list(j))));
            case "notice":
                return json(map("msgIDs", srv.postNotice(s(j, "sender"), i(j, "classID", 0), i(j, "userID", 0), s(j, "text"), list(j))));
            case "chat":
                return json(map("msgID", srv.sendChat(i(j, "teacherID", -1), i(j, "userID", -1), s(j, "text"), s(j, "image"))));
            case "publish":
                return json(map("keyID", srv.publish(s(j, "subscriptionID"), s(j, "title"), s(j, "summary"))));
            case "drop":
                return json(map("closed", srv.drop(i(j, "userType", 0), i(j, "userID", -1))));
            case "kick":
                return json(map("closed", srv.kick(i(j, "userType", 0), i(j, "userID", -1))));
            case "release":
                seed.release = srv.gson.fromJson(j, Seed.Release.class);
                return json(seed.release);
            case "received":
                return json(srv.received(i(j, "cmd", -1)));
            case "sms":
                return json(map("mobile", s(j, "mobile"), "code", srv.lastCode(s(j, "mobile"))));
            default:
                return text(404, "unknown admin call");
        }
    }

    private static int i(JsonObject j, String k, int def) {
        return j.has(k) ? j.get(k).getAsInt() : def;
    }

    private static String s(JsonObject j, String k) {
        return j.has(k) ? j.get(k).getAsString() : null;
    }

    private static List<String> list(JsonObject j) {
        List<String> out = new ArrayList<>();
        JsonElement e = j.get("images");
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        else if (e != null) for (String x : e.getAsString().split(",")) if (!x.isEmpty()) out.add(x);
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Object> teacher(Seed.Teacher t, String sectName) {
        return map("teacherID", t.teacherID, "teacherName", t.name, "teacherMobile", t.mobile, "sex", t.sex,
                "personal_MSG", t.personal_MSG, "schoolID", seed.school.schoolID, "schoolName", seed.school.schoolName,
                "sectName", sectName, "teacherName_PinYin_Index", index(t.pinyin), "teacherName_PinYin", t.pinyin);
    }

    private Map<String, Object> family(Seed.Parent g, Seed.Student st) {
        return map("userID", g.userID, "mobile", g.mobile, "userName", g.nickName, "sex", g.sex, "personal_MSG", g.personal_MSG,
                "userName_PinYin_Index", index(g.pinyin), "userName_PinYin", g.pinyin, "studID", st.studID,
                "appSectID", srv.klass(st.classID).sectID, "classID", String.valueOf(st.classID), "sectName", srv.klass(st.classID).sectName,
                "studName", st.name);
    }

    private static String index(String pinyin) {
        return pinyin == null || pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
    }

    /** A link from the seed: "/path" is made absolute on the host the request came to. */
    private static String abs(String host, String v) {
        return v == null ? "" : v.startsWith("/") ? host + v : v;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null)
            for (String kv : s.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    /** The first file part of a multipart/form-data body: {filename, bytes}, or null. */
    private static Object[] upload(byte[] body, String type) {
        int b = type.indexOf("boundary=");
        if (b < 0) return null;
        byte[] sep = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        String all = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte, so indexes match
        String s = new String(sep, StandardCharsets.ISO_8859_1);
        for (int at = all.indexOf(s); at >= 0; ) {
            int next = all.indexOf(s, at + s.length()), head = all.indexOf("\r\n\r\n", at);
            if (next < 0 || head < 0 || head > next) return null;
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(all.substring(at, head));
            if (f.find()) return new Object[]{f.group(1), java.util.Arrays.copyOfRange(body, head + 4, next - 2)};
            at = next;
        }
        return null;
    }

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", (o == null ? "null" : srv.gson.toJson(o)).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply image(byte[] b) {
        return new Reply(200, b.length > 3 && b[1] == 'P' ? "image/png" : "image/jpeg", b);
    }

    private static Reply page(String title, String html) {
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
