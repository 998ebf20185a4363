/*
 * Stand-in for the product's API server (and the SMS service's code sender), for tests and the
 * start command. The app keeps its own hosts (client.api.example, updateapi.example,
 * www.firmware.example); the JVM settings http.proxyHost=127.0.0.1 / http.proxyPort=<port> send
 * them here as proxy requests, so this server routes on the Host header and the path.
 * Its state lives in memory: accounts, sessions, verification codes, official VX configs, shared
 * configs, cloud backups. App updates come from the APK files in apkDir (name ending in
 * "<version>.apk", force/message in apkDir/update.properties); firmware from
 * firmwareDir/<model name>/<version>.zip (beta ones in firmwareDir/<model name>/beta/).
 * Verification codes are printed to standard output as the text or mail the user would get and can
 * be read back with lastCode(address).
 */
package com.zenverex.ota.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenverex.ota.util.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Set<String> SIGNED = new HashSet<>(Arrays.asList("userinfo", "bind_mobile", "unbind_mobile",
            "mod_password", "set_password", "set_username", "modifynickname", "user_vx_upload", "user_vx_delete",
            "vtouch_revoke", "get_my_removed_list", "vtouch_getcloudconfiglist", "vtouch_uploadconfig", "vtouch_delconfig"));
    private static final Pattern APK_VERSION = Pattern.compile("(\\d+(?:\\.\\d+)*)\\.apk$");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File apkDir;
    private final File firmwareDir;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Map<String, Object>> vxConfigs = new LinkedHashMap<>();
    private final List<Share> shares = new ArrayList<>();
    private final Map<String, Backups> backups = new HashMap<>();
    private int nextId = 10001;

    private static class Account {
        String uid, username, password, nickName, mobile, email, platform, openid, token;
        int failedLogins;
    }

    private static class Share {
        String id, uid, gameName, device, type, version, jsonConfig, description, nickname, createTime, reason, removedTime;
    }

    private static class Backups {
        List<Map<String, Object>> configs = new ArrayList<>();
        String lasttime;
    }

    private StubServer(int port, File apkDir, File firmwareDir) throws IOException {
        this.apkDir = apkDir;
        this.firmwareDir = firmwareDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static StubServer start(int port, File apkDir, File firmwareDir) throws IOException {
        StubServer server = new StubServer(port, apkDir, firmwareDir);
        server.http.start();
        log("listening on 127.0.0.1:" + port + " (apk folder " + apkDir + ", firmware folder " + firmwareDir + ")");
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last verification code made for a phone number or e-mail address, or null. */
    public synchronized String lastCode(String address) {
        return codes.get(address);
    }

    /** Adds an official VX config that vx_list hands out; returns its id. */
    public synchronized String addVxConfig(String packageName, String gameName, String device, String jsonConfig, String icon,
                                           int slot, int configType) {
        String id = String.valueOf(nextId++);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", id);
        c.put("package", packageName);
        c.put("game_name", gameName);
        c.put("device", device);
        c.put("json_config", jsonConfig);
        c.put("icon", icon);
        c.put("slot", slot);
        c.put("config_type", configType);
        vxConfigs.put(id, c);
        return id;
    }

    /** Moderation: takes a shared config out of the lists and onto its owner's removed list. */
    public synchronized void removeShare(String id, String reason) {
        for (Share s : shares) {
            if (s.id.equals(id)) {
                s.reason = reason;
                s.removedTime = now();
            }
        }
    }

    /** Start command: StubServer [apkDir] [firmwareDir]; the port is the system property stub.server.port (18080). */
    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("stub.server.port", 18080), new File(args.length > 0 ? args[0] : "stub-data/apk"),
                new File(args.length > 1 ? args[1] : "stub-data/firmware"));
    }

    private static void log(String line) {
        System.out.println("[stub-server] " + line);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if (!path.equals("/clientapi/")) {
                log(ex.getRequestMethod() + " " + host + path);
            }
            if (host.equals("client.api.example") && path.equals("/clientapi/")) {
                Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                log("POST " + host + path + " " + form.get("model") + "/" + form.get("action"));
                Object reply;
                synchronized (this) {
                    reply = api(form);
                }
                sendJson(ex, reply);
            } else if (host.equals("sms.example") && path.equals("/code")) {
                Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                makeCode(form.get("phone"), "SMS to +" + form.get("zone") + " " + form.get("phone"));
                sendJson(ex, status(1, "sent"));
            } else if (host.equals("updateapi.example") && path.equals("/")) {
                sendJson(ex, appUpdate(query.get("ver")));
            } else if (host.equals("updateapi.example") && path.startsWith("/apk/")) {
                sendFile(ex, apkDir, path.substring("/apk/".length()));
            } else if (host.equals("www.firmware.example") && path.equals("/firmware/update/x1/")) {
                sendJson(ex, firmwareList(query.get("name"), "1".equals(query.get("beta"))));
            } else if (host.equals("www.firmware.example") && path.startsWith("/firmware/files/")) {
                sendFile(ex, firmwareDir, path.substring("/firmware/files/".length()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- model=user and model=vtouch (POST /clientapi/) ----

    private Object api(Map<String, String> f) {
        String action = String.valueOf(f.get("action"));
        Account me = null;
        String session = null;
        if (SIGNED.contains(action)) {
            session = signedSession(f);
            if (session == null) {
                return status(-9, "session expired, please sign in again");
            }
            me = sessions.get(session);
        }
        switch (action) {
            case "login": {
                if (empty(f.get("username")) || empty(f.get("password"))) return status(-8, "parameter error");
                Account a = findAccount(f.get("username"));
                if (a == null) return status(-2, "no such account");
                if (!f.get("password").equals(a.password)) {
                    a.failedLogins++;
                    return a.failedLogins >= 5 ? status(-3, "too many wrong passwords") : status(-1, "wrong password");
                }
                a.failedLogins = 0;
                return user(a, newSession(a));
            }
            case "register": {
                String name = f.get("username"), address = f.get("mobile");
                if (empty(name) || empty(f.get("password")) || empty(address) || empty(f.get("smscode"))) return status(-8, "parameter error");
                if (forbiddenName(name)) return status(-2, "this user name is not allowed");
                if (findAccount(name) != null) return status(-3, "user name taken");
                if (!codeOk(address, f.get("smscode"))) return status(-9, "wrong verification code");
                if (findAccount(address) != null) return status(-1, "this phone number or e-mail is already in use");
                codes.remove(address);
                Account a = new Account();
                a.uid = String.valueOf(nextId++);
                a.username = name;
                a.nickName = name;
                a.password = f.get("password");
                if ("1".equals(f.get("sms"))) a.mobile = address;
                else a.email = address;
                accounts.put(a.uid, a);
                return user(a, newSession(a));
            }
            case "checksmscode":
                return codeOk(f.get("mobile"), f.get("smscode")) ? status(1, "ok") : status(-1, "wrong verification code");
            case "send_mail":
                if (empty(f.get("email"))) return status(-8, "parameter error");
                makeCode(f.get("email"), "Mail to " + f.get("email"));
                return status(1, "sent");
            case "findpassword": {
                if (empty(f.get("password"))) return status(-2, "empty password");
                Account a = findAccount(f.get("mobile"));
                if (a == null || f.get("mobile").equals(a.username)) return status(-3, "no account with this phone number or e-mail");
                if (!codeOk(f.get("mobile"), f.get("smscode"))) return status(-4, "wrong verification code");
                codes.remove(f.get("mobile"));
                a.password = f.get("password");
                a.failedLogins = 0;
                dropSessions(a);
                return status(1, "ok");
            }
            case "userinfo":
                return user(me, session);
            case "bind_mobile": {
                String address = f.get("mobile");
                if (!codeOk(address, f.get("smscode"))) return status(-1, "wrong verification code");
                Account other = findAccount(address);
                if (other != null && other != me) return status(-1, "already bound to another account");
                codes.remove(address);
                if (address.contains("@")) me.email = address;
                else me.mobile = address;
                return status(1, "ok");
            }
            case "unbind_mobile": {
                String address = f.get("mobile");
                if (!codeOk(address, f.get("smscode"))) return status(-1, "wrong verification code");
                if (address.equals(me.mobile)) me.mobile = null;
                else if (address.equals(me.email)) me.email = null;
                else return status(-1, "not bound to this account");
                codes.remove(address);
                return status(1, "ok");
            }
            case "mod_password":
                if (empty(f.get("old_password")) || empty(f.get("new_password"))) return status(-8, "parameter error");
                if (!f.get("old_password").equals(me.password)) return status(-1, "wrong old password");
                me.password = f.get("new_password");
                return newPasswordSession(me);
            case "set_password":
                if (empty(f.get("password"))) return status(-8, "parameter error");
                me.password = f.get("password");
                return newPasswordSession(me);
            case "set_username": {
                String name = f.get("username");
                if (empty(name)) return status(-8, "parameter error");
                if (forbiddenName(name)) return status(-2, "this user name is not allowed");
                Account other = findAccount(name);
                if (other != null && other != me) return status(-3, "user name taken");
                me.username = name;
                return status(1, "ok");
            }
            case "modifynickname":
                if (empty(f.get("nickname"))) return status(-8, "parameter error");
                me.nickName = f.get("nickname");
                return status(1, "ok");
            case "bindlogin": {
                if (empty(f.get("platform")) || empty(f.get("openid"))) return status(-8, "parameter error");
                Account a = null;
                for (Account each : accounts.values()) {
                    if (f.get("platform").equals(each.platform) && f.get("openid").equals(each.openid)) a = each;
                }
                if (a == null) {
                    a = new Account();
                    a.uid = String.valueOf(nextId++);
                    a.platform = f.get("platform");
                    a.openid = f.get("openid");
                    accounts.put(a.uid, a);
                }
                return user(a, newSession(a));
            }

            case "vx_list": {
                Map<String, Object> r = status(1, "ok");
                r.put("data", new ArrayList<>(vxConfigs.values()));
                return r;
            }
            case "vx_upload": {
                Map<String, Object> c = vxConfigs.get(f.get("id"));
                if (c == null || !String.valueOf(f.get("package")).equals(c.get("package"))) return status(-1, "no such config");
                c.put("device", f.get("device"));
                c.put("json_config", f.get("json_config"));
                return status(1, "ok");
            }
            case "user_vx_upload": {
                if (empty(f.get("game_name")) || empty(f.get("json_config"))) return status(-8, "parameter error");
                Share s = new Share();
                s.id = String.valueOf(nextId++);
                s.uid = me.uid;
                s.gameName = f.get("game_name");
                s.device = f.get("device");
                s.type = f.get("type");
                s.version = f.get("version");
                s.jsonConfig = f.get("json_config");
                s.description = f.get("description");
                s.nickname = me.nickName != null ? me.nickName : me.username;
                s.createTime = now();
                shares.add(0, s);
                return status(1, "ok");
            }
            case "vx_user_share_list": {
                String uid = f.get("uid");
                if (uid != null && !accounts.containsKey(uid)) return status(-9, "session expired, please sign in again");
                String search = empty(f.get("game_name")) ? null : f.get("game_name").toLowerCase(Locale.ROOT);
                List<Map<String, Object>> found = new ArrayList<>();
                for (Share s : shares) {
                    if (s.reason == null && (uid == null || uid.equals(s.uid))
                            && (search == null || s.gameName.toLowerCase(Locale.ROOT).contains(search))) {
                        found.add(shareJson(s, false));
                    }
                }
                int page = number(f.get("page"), 1), size = number(f.get("pagesize"), 10);
                int from = Math.min(found.size(), Math.max(0, (page - 1) * size));
                Map<String, Object> r = status(1, "ok");
                r.put("count", found.size());
                r.put("data", found.subList(from, Math.min(found.size(), from + size)));
                return r;
            }
            case "user_vx_delete":
                deleteShares(me, f.get("id"), false);
                return status(1, "ok");
            case "vtouch_revoke":
                deleteShares(me, f.get("vss_id"), true);
                return status(1, "ok");
            case "get_my_removed_list": {
                List<Map<String, Object>> removed = new ArrayList<>();
                for (Share s : shares) {
                    if (s.reason != null && s.uid.equals(me.uid)) removed.add(shareJson(s, true));
                }
                Map<String, Object> r = status(1, "ok");
                r.put("data", removed);
                return r;
            }
            case "check_my_removed": {
                boolean removed = false;
                for (Share s : shares) {
                    removed |= s.reason != null && s.uid.equals(f.get("uid"));
                }
                Map<String, Object> r = status(1, "ok");
                r.put("removed", removed ? "1" : "0");
                return r;
            }
            case "vtouch_getcloudconfiglist": {
                Backups b = backups.get(me.uid);
                Map<String, Object> r = status(1, "ok");
                r.put("configlist", b == null ? new ArrayList<>() : b.configs);
                r.put("lasttime", b == null ? null : b.lasttime);
                return r;
            }
            case "vtouch_uploadconfig": {
                Backups b = new Backups();
                try {
                    for (JsonElement e : JsonParser.parseString(String.valueOf(f.get("configlist"))).getAsJsonArray()) {
                        JsonObject o = e.getAsJsonObject();
                        Map<String, Object> c = new LinkedHashMap<>();
                        c.put("name", text(o, "name"));
                        c.put("device", text(o, "device"));
                        c.put("content", text(o, "content"));
                        c.put("vss_id", String.valueOf(nextId++));
                        c.put("type", f.get("type"));
                        b.configs.add(c);
                    }
                } catch (RuntimeException e) {
                    return status(-8, "configlist is not a JSON list");
                }
                b.lasttime = now();
                backups.put(me.uid, b);
                return status(1, "ok");
            }
            case "vtouch_delconfig": {
                Backups b = backups.get(me.uid);
                if (b != null) {
                    b.configs.removeIf(c -> c.get("vss_id").equals(f.get("vss_id")));
                }
                return status(1, "ok");
            }
            default:
                return status(-8, "unknown action " + action);
        }
    }

    /** The session whose Md5Utils.sign over the other fields equals the request's sign, or null. */
    private String signedSession(Map<String, String> f) {
        Map<String, String> fields = new HashMap<>(f);
        String sign = fields.remove("sign");
        for (Map.Entry<String, Account> e : sessions.entrySet()) {
            if (e.getValue().uid.equals(f.get("uid")) && Md5Utils.sign(fields, e.getKey()).equals(sign)) {
                return e.getKey();
            }
        }
        return null;
    }

    private String newSession(Account a) {
        String session = hex(16);
        sessions.put(session, a);
        a.token = hex(16);
        return session;
    }

    private void dropSessions(Account a) {
        sessions.values().removeIf(owner -> owner == a);
    }

    private Map<String, Object> newPasswordSession(Account a) {
        dropSessions(a);
        Map<String, Object> r = status(1, "ok");
        r.put("session", newSession(a));
        r.put("token", a.token);
        return r;
    }

    private Map<String, Object> user(Account a, String session) {
        Map<String, Object> r = status(1, "ok");
        r.put("uid", a.uid);
        r.put("session", session);
        r.put("token", a.token);
        r.put("username", a.username);
        r.put("nick_name", a.nickName);
        r.put("mobile", a.mobile);
        r.put("email", a.email);
        r.put("need_set_username", a.username == null ? "1" : "0");
        r.put("need_set_mobile", a.mobile == null && a.email == null ? "1" : "0");
        r.put("need_set_password", a.password == null ? "1" : "0");
        return r;
    }

    /** The account whose user name, phone number or e-mail is the given text. */
    private Account findAccount(String text) {
        for (Account a : accounts.values()) {
            if (text != null && (text.equals(a.username) || text.equals(a.mobile) || text.equals(a.email))) return a;
        }
        return null;
    }

    /** A user name that could be taken for a phone number or an e-mail address at sign-in. */
    private static boolean forbiddenName(String name) {
        return name.matches("\\+?\\d+") || name.contains("@");
    }

    private void makeCode(String address, String to) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        synchronized (this) {
            codes.put(address, code);
        }
        log(to + ": Your verification code is " + code + ". It is valid until a new code is sent.");
    }

    private boolean codeOk(String address, String code) {
        return address != null && code != null && code.equals(codes.get(address));
    }

    private void deleteShares(Account me, String ids, boolean removedOnly) {
        List<String> list = Arrays.asList(String.valueOf(ids).split("\\|"));
        shares.removeIf(s -> s.uid.equals(me.uid) && list.contains(s.id) && (!removedOnly || s.reason != null));
    }

    private static Map<String, Object> shareJson(Share s, boolean removed) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", s.id);
        r.put("game_name", s.gameName);
        r.put("device", s.device);
        r.put("type", s.type);
        r.put("description", s.description);
        if (removed) {
            r.put("reason", s.reason);
            r.put("time", s.removedTime);
        } else {
            r.put("version", s.version);
            r.put("json_config", s.jsonConfig);
            r.put("nickname", s.nickname);
            r.put("create_time", s.createTime);
        }
        return r;
    }

    // ---- app update and firmware ----

    private Map<String, Object> appUpdate(String askedVersion) throws IOException {
        File newest = null;
        String newestVersion = null;
        for (File f : listFiles(apkDir)) {
            Matcher m = APK_VERSION.matcher(f.getName());
            if (f.isFile() && m.find() && (newestVersion == null || compareVersions(m.group(1), newestVersion) > 0)) {
                newest = f;
                newestVersion = m.group(1);
            }
        }
        if (newest == null || compareVersions(newestVersion, String.valueOf(askedVersion)) <= 0) {
            return status(0, "already the latest version");
        }
        Properties data = new Properties();
        File dataFile = new File(apkDir, "update.properties");
        if (dataFile.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
                data.load(r);
            }
        }
        Map<String, Object> r = status(1, "ok");
        r.put("force", number(data.getProperty("force"), 0));
        r.put("new_version", newestVersion);
        r.put("upgrade_msg", data.getProperty("message", ""));
        r.put("path", "/apk/" + newest.getName());
        r.put("filelist", "http://updateapi.example/apk/" + newest.getName());
        r.put("md5file", Md5Utils.fileMd5(newest.getPath()));
        return r;
    }

    private Map<String, Object> firmwareList(String model, boolean beta) throws IOException {
        List<String[]> found = new ArrayList<>();
        for (String folder : beta ? new String[]{"", "beta/"} : new String[]{""}) {
            for (File f : listFiles(new File(new File(firmwareDir, String.valueOf(model)), folder))) {
                if (f.isFile() && f.getName().endsWith(".zip")) {
                    found.add(new String[]{f.getName().substring(0, f.getName().length() - 4), model + "/" + folder + f.getName(), f.getPath()});
                }
            }
        }
        found.sort((a, b) -> compareVersions(b[0], a[0]));
        List<Map<String, Object>> data = new ArrayList<>();
        for (String[] f : found) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("ver", f[0]);
            item.put("path", "http://www.firmware.example/firmware/files/" + f[1]);
            item.put("md5file", Md5Utils.fileMd5(f[2]));
            data.add(item);
        }
        Map<String, Object> r = status(1, "ok");
        r.put("data", data);
        return r;
    }

    /** Compares dotted versions number by number: 1.3.10 > 1.3.4 > 1.3. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(i < x.length ? number(x[i], 0) : 0, i < y.length ? number(y[i], 0) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    // ---- plumbing ----

    private static Map<String, Object> status(int status, String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("msg", msg);
        return r;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }

    private static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                form.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private void sendJson(HttpExchange ex, Object reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange ex, File dir, String name) throws IOException {
        File f = new File(dir, URLDecoder.decode(name, "UTF-8"));
        if (!f.isFile() || !f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, f.length());
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
