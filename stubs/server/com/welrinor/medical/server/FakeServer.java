/*
 * Stands in for the app's two HTTP back ends, written from the app's callers (DataServce and the screens
 * that read its replies), keeping everything in memory:
 * - the XML API (util/netutils/Retrofit) under /zdk/services/zamapi/<method>: multipart form posts; HTTP 200
 *   with an XML body in the element names of the beans in util/netutils/bean, or HTTP 4xx with
 *   <requestFault><errorCode/><errorMsg/></requestFault>;
 * - the JSON API (util/netutils/Retrofit2): product/..., user/product/..., file/uploadAvatar and
 *   api/address/...; {code: 2000, msg, data}, or HTTP 4xx with {code, msg}.
 * WeChat stands in too: a code's part before the first '.' names the WeChat user, whose openid it gives with a
 * new access_token; each code works once. Verification codes (no SMS here)
 * are printed with their phone. Products come from products.json next to this file; their images are drawn
 * at start-up and served under /files/.
 * Run: java -cp <gson jar>:<classes or this folder> com.welrinor.medical.server.FakeServer <port, 0 = free>
 */
package com.welrinor.medical.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;

public class FakeServer {
    static final String XML = "/zdk/services/zamapi/";
    static final Gson GSON = new Gson();

    public static class User {
        public String id, name, password, openid;
        public final Map<String, String> attrs = new LinkedHashMap<>();
        public final List<String> products = new ArrayList<>();
        public JsonElement address;
    }

    public static class Device {
        public String id, userId, typeId, typeName;
        public final Map<String, String> attrs = new LinkedHashMap<>();
    }

    static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), sent = new HashMap<>();
    private final Map<String, String> wxTokens = new HashMap<>(); // access_token -> openid
    private final Set<String> wxCodes = new HashSet<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int seq = 1000;

    private FakeServer(int port) throws IOException {
        InputStream in = FakeServer.class.getResourceAsStream("products.json");
        for (String dir : new String[]{"stubs/server/", "../stubs/server/"}) {
            String p = dir + "com/welrinor/medical/server/products.json";
            if (in == null && Files.exists(Paths.get(p))) in = Files.newInputStream(Paths.get(p));
        }
        if (in == null) throw new IOException("products.json not found");
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (JsonElement e : new JsonParser().parse(r).getAsJsonObject().getAsJsonArray("products")) {
                JsonObject p = e.getAsJsonObject();
                String id = p.get("id").getAsString();
                Color c = Color.decode(p.get("color").getAsString());
                products.put(id, p);
                files.put("/files/products/" + id + "/avatar.png", png(200, 200, c));
                files.put("/files/products/" + id + "/banner1.png", png(360, 200, c));
                files.put("/files/products/" + id + "/banner2.png", png(360, 200, c.darker()));
                files.put("/files/products/" + id + "/detail.png", png(360, 720, c.brighter()));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port). */
    public static FakeServer start(int port) throws IOException {
        return new FakeServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last verification code sent to this phone (or e-mail) for this purpose (registration, login, recover, bind). */
    public synchronized String code(String phone, String purpose) {
        return sent.get(phone + "|" + purpose);
    }

    /** Adds an account that logs in with this phone (as its name) and password; returns its user id. */
    public synchronized String addUser(String phone, String password) {
        return newUser(phone, password, "customerPhone", phone).id;
    }

    /** The account with this name or phone, or null. */
    public synchronized User user(String account) {
        return find(account);
    }

    /** The devices stored for this account. */
    public synchronized List<Device> devices(String account) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) if (d.userId.equals(user(account).id)) list.add(d);
        return list;
    }

    public static void main(String[] args) throws IOException {
        FakeServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("FakeServer on port " + s.port() + ": -Dmedical.api.xml=http://127.0.0.1:" + s.port() + XML
                + " -Dmedical.api.json=http://127.0.0.1:" + s.port() + "/");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        boolean xml = path.startsWith(XML);
        try {
            if (xml) {
                send(ex, 200, "text/xml", xml(path.substring(XML.length()), multipart(ex, body)).getBytes(StandardCharsets.UTF_8));
            } else if (files.containsKey(path)) {
                send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", files.get(path));
            } else {
                JsonObject o = new JsonObject();
                o.addProperty("code", 2000);
                o.addProperty("msg", "success");
                o.add("data", json(path.substring(1), query(ex), body, ex));
                send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            Fail f = e instanceof Fail ? (Fail) e : bad(e.getClass().getSimpleName());
            JsonObject o = new JsonObject();
            o.addProperty("code", f.code);
            o.addProperty("msg", f.getMessage());
            String reply = xml ? "<error><requestFault><errorCode>" + f.code + "</errorCode><errorMsg>" + f.getMessage()
                    + "</errorMsg></requestFault></error>" : o.toString();
            send(ex, f.status, xml ? "text/xml" : "application/json", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- XML API ----

    private String xml(String m, Map<String, byte[]> p) {
        User u;
        switch (m) {
            case "getVerificationCodeV2": {
                String who = need(p, text(p, "type", "phone")), purpose = need(p, "codeType");
                u = find(who);
                if (purpose.equals("registration") && u != null) throw bad("Phone exist");
                if ((purpose.equals("login") || purpose.equals("recover")) && u == null) throw bad("User not exist");
                if (purpose.equals("bind") && u != null && !"1".equals(text(p, "confirm", ""))) throw bad("Phone binded");
                String c = String.format("%04d", random.nextInt(10000));
                codes.put(who + "|" + purpose, c);
                sent.put(who + "|" + purpose, c);
                System.out.println("verification code for " + who + " (" + purpose + "): " + c);
                return done(m);
            }
            case "registerUserV2": {
                String type = text(p, "type", "phone"), who = need(p, type), name = text(p, "userName", who);
                if (find(who) != null || find(name) != null) throw bad("User exist");
                checkCode(who, "registration", need(p, "code"));
                u = newUser(name, need(p, "password"), type.equals("phone") ? "customerPhone" : type, who);
                return login(m, u);
            }
            case "userLogin":
                u = find(need(p, "name"));
                if (u == null) throw bad("User not exist");
                if (!need(p, "password").equals(u.password)) throw bad("Password error");
                return login(m, u);
            case "userLoginByVerificationCode": {
                String who = need(p, text(p, "type", "phone"));
                checkCode(who, "login", need(p, "code"));
                if ((u = find(who)) == null) throw bad("User not exist");
                return login(m, u);
            }
            case "wxUserLogin": {
                String openid = wx(p);
                u = null;
                for (User x : users) if (openid.equals(x.openid)) u = x;
                if (u == null) (u = newUser("wx_" + openid, null, "customerWx", "微信用户" + openid)).openid = openid;
                return login(m, u);
            }
            case "recoverUserPasswordV2": {
                String who = need(p, text(p, "type", "phone"));
                checkCode(who, "recover", need(p, "code"));
                if ((u = find(who)) == null) throw bad("User not exist");
                u.password = need(p, "password");
                return done(m);
            }
            case "updatePassword":
                u = user(p);
                if (!need(p, "password").equals(u.password)) throw bad("Password error");
                u.password = need(p, "newPassword");
                return done(m);
            case "logout":
                tokens.remove(text(p, "secToken", ""));
                return done(m);
            case "getUserValueList": {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : user(p).attrs.entrySet())
                    sb.append("<inforDetail>").append(el("name", e.getKey())).append(el("value", e.getValue())).append("</inforDetail>");
                return ok(m, sb.toString());
            }
            case "setUserAttribute":
                user(p).attrs.put(need(p, "name"), text(p, "value", ""));
                return done(m);
            case "bindUserPhone":
                u = user(p);
                checkCode(need(p, "phone"), "bind", need(p, "code"));
                return bindPhone(m, u, need(p, "phone"));
            case "changeUserPhone":
                u = user(p);
                if (!need(p, "oldPhone").equals(u.attrs.get("customerPhone"))) throw bad("Phone error");
                checkCode(need(p, "newPhone"), "bind", need(p, "newCode"));
                return bindPhone(m, u, need(p, "newPhone"));
            case "getWxUserAccessToken": {
                String code = need(p, "code"), openid = "wx" + code.split("\\.")[0];
                if (!wxCodes.add(code)) throw bad("Code used");
                // Each access token stays valid until the server stops; it is never given an
                // expiry, unlike WeChat's own OAuth access tokens, which expire.
                String token = UUID.randomUUID().toString();
                wxTokens.put(token, openid);
                return ok(m, el("access_token", token) + el("openid", openid));
            }
            case "bindUserWx": {
                u = user(p);
                String openid = wx(p);
                for (User x : users) if (x != u && openid.equals(x.openid)) throw bad("Wx binded");
                u.openid = openid;
                u.attrs.put("customerWx", "微信用户" + openid);
                return done(m);
            }
            case "unBindUserWx":
                u = user(p);
                u.openid = null;
                u.attrs.remove("customerWx");
                return done(m);
            case "createVirtualDevice": {
                Device d = new Device();
                d.id = "dev" + ++seq;
                d.userId = user(p).id;
                d.typeId = need(p, "typeId");
                d.typeName = text(p, "typeName", "");
                attributes(d, need(p, "attributes"));
                devices.put(d.id, d);
                return ok(m, el("deviceId", d.id));
            }
            case "setMultiDeviceAttributes": {
                Device d = device(user(p), need(p, "devId"));
                d.typeId = text(p, "typeId", d.typeId);
                attributes(d, need(p, "attributes"));
                return done(m);
            }
            case "getDeviceList": {
                u = user(p);
                StringBuilder sb = new StringBuilder();
                for (Device d : devices.values())
                    if (d.userId.equals(u.id))
                        sb.append("<devList>").append(el("devId", d.id)).append(el("devName", d.attrs.get("custom_name")))
                                .append(el("typeId", d.typeId)).append("</devList>");
                return ok(m, sb.toString());
            }
            case "getDeviceAttributesWithValues": {
                Device d = device(user(p), need(p, "devId"));
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : d.attrs.entrySet())
                    sb.append("<attrList>").append(el("name", e.getKey())).append(el("value", e.getValue())).append("</attrList>");
                return ok(m, sb + el("typeId", d.typeId) + el("typeName", d.typeName));
            }
            case "removeDeviceFromUser":
                devices.remove(device(user(p), need(p, "deviceId")).id);
                return done(m);
            default:
                throw new Fail(404, "404", "No method " + m);
        }
    }

    private String login(String m, User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return ok(m, el("userId", u.id) + el("securityToken", token));
    }

    private String bindPhone(String m, User u, String phone) {
        for (User x : users) if (phone.equals(x.attrs.get("customerPhone"))) x.attrs.remove("customerPhone");
        u.attrs.put("customerPhone", phone);
        return done(m);
    }

    private String wx(Map<String, byte[]> p) {
        String openid = need(p, "openid");
        if (!openid.equals(wxTokens.get(need(p, "access_token")))) throw bad("Access token invalid");
        return openid;
    }

    private void attributes(Device d, String json) {
        for (Map.Entry<String, JsonElement> e : new JsonParser().parse(json).getAsJsonObject().entrySet())
            d.attrs.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
    }

    private Device device(User u, String id) {
        Device d = devices.get(id);
        if (d == null || !d.userId.equals(u.id)) throw new Fail(404, "404", "Device not exist");
        return d;
    }

    private void checkCode(String who, String purpose, String code) {
        if (!code.equals(codes.get(who + "|" + purpose))) throw bad("Code error");
        codes.remove(who + "|" + purpose);
    }

    private User newUser(String name, String password, String attr, String value) {
        User u = new User();
        u.id = String.valueOf(++seq);
        u.name = name;
        u.password = password;
        u.attrs.put(attr, value);
        users.add(u);
        return u;
    }

    private User find(String account) {
        for (User u : users) if (account.equals(u.attrs.get("customerPhone"))) return u;
        for (User u : users) if (account.equals(u.name)) return u;
        return null;
    }

    private User user(Map<String, byte[]> p) {
        return token(text(p, "secToken", ""));
    }

    private static String ok(String m, String inner) {
        return "<" + m + "Response>" + inner + "</" + m + "Response>";
    }

    private static String done(String m) {
        return ok(m, el("retCode", "0"));
    }

    private static String el(String name, String value) {
        return value == null ? "" : "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static Fail bad(String msg) {
        return new Fail(400, "400", msg);
    }

    // ---- JSON API ----

    private JsonElement json(String path, Map<String, String> q, byte[] body, HttpExchange ex) throws IOException {
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        switch (path) {
            case "product/getAll":
            case "product/search":
                return page(filter(products.keySet(), q), q, host);
            case "user/product/getAll":
            case "user/product/search":
                return page(filter(q.containsKey("token") || path.endsWith("getAll") ? token(q.get("token")).products : products.keySet(), q), q, host);
            case "product/getById": {
                JsonObject p = product(q.get("id")), o = brief(p, host);
                for (String k : new String[]{"description", "jdLink", "tmLink"}) if (p.has(k)) o.add(k, p.get(k));
                String base = host + "/files/products/" + p.get("id").getAsString();
                o.add("images", GSON.toJsonTree(new String[]{base + "/banner1.png", base + "/banner2.png"}));
                o.add("detailImages", GSON.toJsonTree(new String[]{base + "/detail.png"}));
                return o;
            }
            case "user/product/add": {
                User u = token(q.get("token"));
                String id = product(q.get("id")).get("id").getAsString();
                if (!u.products.contains(id)) u.products.add(id);
                return null;
            }
            case "user/product/delete":
                token(q.get("token")).products.remove(q.get("id"));
                return null;
            case "file/uploadAvatar": {
                Map<String, byte[]> p = multipart(ex, body);
                User u = token(text(p, "token", ""));
                String name = "/files/avatar/" + u.id + "-" + ++seq + ".jpg";
                need(p, "avatar");
                files.put(name, p.get("avatar"));
                JsonObject o = new JsonObject();
                o.addProperty("url", host + name);
                return o;
            }
            case "api/address/addOrUpdateAddress": {
                return token(q.get("token")).address = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            }
            default:
                throw new Fail(404, "404", "No path " + path);
        }
    }

    private User token(String token) {
        User u = tokens.get(token);
        if (u == null) throw new Fail(401, "2003", "Token invalid");
        return u;
    }

    private JsonObject product(String id) {
        JsonObject p = products.get(id);
        if (p == null) throw new Fail(404, "404", "Product not exist");
        return p;
    }

    private List<String> filter(Iterable<String> ids, Map<String, String> q) {
        String type = q.getOrDefault("type", ""), key = q.getOrDefault("keyword", "").trim().toLowerCase();
        List<String> list = new ArrayList<>();
        for (String id : ids) {
            JsonObject p = products.get(id);
            if ((type.isEmpty() || type.equals(p.get("type").getAsString())) && p.get("name").getAsString().toLowerCase().contains(key)) list.add(id);
        }
        return list;
    }

    private JsonObject page(List<String> ids, Map<String, String> q, String host) {
        int current = Math.max(1, Integer.parseInt(q.getOrDefault("current", "1"))), limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        JsonArray list = new JsonArray();
        for (int i = (current - 1) * limit; i < Math.min(ids.size(), current * limit); i++) list.add(brief(products.get(ids.get(i)), host));
        JsonObject o = new JsonObject();
        o.add("products", list);
        o.addProperty("total", ids.size());
        return o;
    }

    private static JsonObject brief(JsonObject p, String host) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "type", "place", "tid"}) o.add(k, p.get(k));
        o.addProperty("avatar", host + "/files/products/" + p.get("id").getAsString() + "/avatar.png");
        return o;
    }

    // ---- HTTP plumbing ----

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    /** Parts of a multipart/form-data body by name (file parts hold the file's bytes). */
    private static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) return parts;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + type.substring(b + 9).replace("\"", ""), -1)) {
            int head = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
            if (head < 0 || n < 0 || n > head) continue;
            String name = part.substring(n + 6, part.indexOf('"', n + 6));
            parts.put(name, part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String text(Map<String, byte[]> p, String key, String otherwise) {
        byte[] v = p.get(key);
        return v == null ? otherwise : new String(v, StandardCharsets.UTF_8);
    }

    private static String need(Map<String, byte[]> p, String key) {
        String v = text(p, key, "");
        if (v.isEmpty()) throw bad("Missing " + key);
        return v;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=UTF-8"));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] png(int w, int h, Color c) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
