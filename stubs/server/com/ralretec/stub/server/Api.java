/*
 * Stand-in for the vendor's API server (the api.*.example hosts of the app): the HTTP API. Each
 * answer is computed from the request and the Store: sign-in (OAuth password and refresh_token
 * grants), users and their locks, shares, rides, PIN and name changes, the firmware version,
 * profile images and weather. Errors are {"message": "..."} (the app's domain.Error) with a 4xx
 * status; sign-in refusals are {"error", "error_description"} (domain.AuthError). A Bearer token is
 * needed wherever the app sends one (not for the firmware, the weather, the images, and the ride
 * save, which the app sends without one: a token given there is still checked).
 */
package com.ralretec.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the app's HTTP calls from the shared Store. handle reads the request body and sends GET
 * /images/ files straight out. Every other call is routed, under a lock on the store, to a method
 * that returns JSON or throws Refusal, which handle turns into that status and body. Unlike an
 * OAuth server, which must mark every answer holding tokens with Cache-Control: no-store and add a
 * WWW-Authenticate header to each 401, this one sets only Content-Type on what it sends.
 */
class Api implements HttpHandler {

    /** An answer other than 200: its status and JSON body. */
    static class Refusal extends Exception {
        final int status;
        final JsonObject body;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
            this.body = new JsonObject();
            body.addProperty("message", message);
        }

        Refusal(int status, String error, String description) {
            super(description);
            this.status = status;
            this.body = new JsonObject();
            body.addProperty("error", error);
            body.addProperty("error_description", description);
        }
    }

    private final StubServer server;
    private final Store store;

    Api(StubServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET") && path.startsWith("/images/")) {
                image(ex, path.substring("/images/".length()));
                return;
            }
            JsonElement answer;
            synchronized (store) {
                answer = route(ex, ex.getRequestMethod(), path, body);
            }
            send(ex, 200, answer);
        } catch (Refusal r) {
            send(ex, r.status, r.body);
        } catch (RuntimeException e) {
            JsonObject o = new JsonObject();
            o.addProperty("message", "Server error: " + e);
            send(ex, 500, o);
        } finally {
            ex.close();
        }
    }

    private JsonElement route(HttpExchange ex, String method, String path, byte[] body) throws Refusal {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        int[] id;
        if (method.equals("POST") && path.equals("/oauth/token")) {
            return token(ex, form(new String(body, StandardCharsets.UTF_8)));
        }
        if (method.equals("GET") && path.equals("/device/firmware")) {
            return firmware();
        }
        if (method.equals("GET") && path.equals("/weather")) {
            return weather(query);
        }
        if (method.equals("GET") && (id = ids(path, "/user/#")) != null) {
            return userJson(own(ex, id[0]), true);
        }
        if (method.equals("POST") && (id = ids(path, "/user/#/device")) != null) {
            return register(own(ex, id[0]), json(body));
        }
        if (method.equals("POST") && (id = ids(path, "/user/#/profile_image")) != null) {
            return profileImage(own(ex, id[0]), ex.getRequestHeaders().getFirst("Content-Type"), body);
        }
        if (method.equals("GET") && path.equals("/device")) {
            return deviceJson(lockBySerial(query), caller(ex));
        }
        if (method.equals("GET") && (id = ids(path, "/share/#/status")) != null) {
            return status(own(ex, id[0]), lockBySerial(query));
        }
        if (method.equals("GET") && (id = ids(path, "/share/#/request")) != null) {
            return request(own(ex, id[0]), lockBySerial(query));
        }
        if (method.equals("DELETE") && (id = ids(path, "/share/#/release/#")) != null) {
            return release(own(ex, id[0]), id[1]);
        }
        if (method.equals("GET") && (id = ids(path, "/share/#/requests/#")) != null) {
            return sharesOf(own(ex, id[0]), id[1], true);
        }
        if (method.equals("GET") && (id = ids(path, "/share/#/users/#")) != null) {
            return sharesOf(own(ex, id[0]), id[1], false);
        }
        if (method.equals("POST") && (id = ids(path, "/share/#/accept/#")) != null) {
            return accept(own(ex, id[0]), id[1]);
        }
        if (method.equals("POST") && (id = ids(path, "/activity/#/save")) != null) {
            return saveActivity(ex, id[0], json(body));
        }
        if (method.equals("POST") && (id = ids(path, "/device/#/update_pin/#")) != null) {
            return updatePin(own(ex, id[0]), id[1], form(new String(body, StandardCharsets.UTF_8)));
        }
        if (method.equals("POST") && (id = ids(path, "/device/#/update_friedlyname/#")) != null) {
            return updateName(own(ex, id[0]), id[1], form(new String(body, StandardCharsets.UTF_8)));
        }
        throw new Refusal(404, "No such API: " + method + " " + path);
    }

    // ---- sign-in ----

    private JsonElement token(HttpExchange ex, Map<String, String> form) throws Refusal {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            throw new Refusal(401, "unauthorized", "Full authentication is required to access this resource");
        }
        String client;
        try {
            client = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Refusal(401, "invalid_client", "Bad client credentials");
        }
        if (!client.equals(store.clientId + ":" + store.clientSecret)) {
            throw new Refusal(401, "invalid_client", "Bad client credentials");
        }
        String grant = form.get("grant_type");
        if ("password".equals(grant)) {
            String username = form.get("username");
            String password = form.get("password");
            if (username == null || password == null) {
                throw new Refusal(400, "invalid_request", "Missing username or password");
            }
            Store.Account a = store.account(username);
            if (a == null || !a.password.equals(password)) {
                throw new Refusal(400, "invalid_grant", "Bad credentials");
            }
            return store.issueTokens(a.id);
        }
        if ("refresh_token".equals(grant)) {
            String refresh = form.get("refresh_token");
            Integer userId = refresh == null ? null : store.refreshTokens.remove(refresh);
            if (userId == null || store.account(userId) == null) {
                throw new Refusal(400, "invalid_grant", "Invalid refresh token: " + refresh);
            }
            return store.issueTokens(userId);
        }
        throw new Refusal(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
    }

    /** The user the Bearer token belongs to; 401 when it is missing or unknown. */
    private Store.Account caller(HttpExchange ex) throws Refusal {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Integer userId = auth != null && auth.startsWith("Bearer ") ? store.accessTokens.get(auth.substring(7).trim()) : null;
        Store.Account a = userId == null ? null : store.account(userId);
        if (a == null) {
            throw new Refusal(401, "Full authentication is required to access this resource");
        }
        return a;
    }

    /** The caller, who must be the user of the {uid} path; 403 otherwise. */
    private Store.Account own(HttpExchange ex, int uid) throws Refusal {
        Store.Account a = caller(ex);
        if (a.id != uid) {
            throw new Refusal(403, "You may only act on your own account.");
        }
        return a;
    }

    // ---- users and locks ----

    private JsonElement register(Store.Account user, JsonObject device) throws Refusal {
        String serialNo = string(device, "serialNo");
        String pin = string(device, "hashedPin");
        if (serialNo == null || serialNo.isEmpty()) {
            throw new Refusal(400, "The serial number is missing.");
        }
        if (pin == null || pin.isEmpty()) {
            throw new Refusal(400, "Please enter the pin code.");
        }
        if (store.lock(serialNo) != null) {
            throw new Refusal(409, "This ralretec is already registered.");
        }
        Store.Lock lock = new Store.Lock();
        lock.id = store.newId();
        lock.serialNo = serialNo;
        String name = string(device, "friedlyname");
        lock.friedlyname = name == null || name.isEmpty() ? serialNo : name;
        lock.pin = pin;
        String color = string(device, "color");
        lock.color = color == null ? "WHITE" : color;
        store.locks.put(lock.id, lock);
        // The new lock becomes the user's active (paired) one.
        for (Store.Share s : store.sharesOfUser(user.id)) {
            s.active = false;
        }
        Store.Share share = new Store.Share();
        share.id = store.newId();
        share.userId = user.id;
        share.deviceId = lock.id;
        share.status = "MASTER";
        share.active = true;
        store.shares.put(share.id, share);
        return userDeviceJson(share, user.id, false);
    }

    private JsonElement profileImage(Store.Account user, String contentType, byte[] body) throws Refusal {
        String[] part = new String[2];
        byte[] bytes = part(contentType, body, "file", part);
        if (bytes == null || bytes.length == 0) {
            throw new Refusal(400, "The image file is missing.");
        }
        String type = part[1] == null ? "application/octet-stream" : part[1];
        String ext = part[0] != null && part[0].contains(".") ? part[0].substring(part[0].lastIndexOf('.') + 1)
                : type.equals("image/png") ? "png" : type.equals("image/jpeg") ? "jpg" : "img";
        String name = user.id + "-" + store.newToken().substring(0, 12) + "." + ext.replaceAll("[^A-Za-z0-9]", "");
        store.images.put(name, bytes);
        store.imageTypes.put(name, type);
        user.profileImg = server.baseUrl() + "/images/" + name;
        return userJson(user, true);
    }

    private void image(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        String type;
        synchronized (store) {
            bytes = store.images.get(name);
            type = store.imageTypes.get(name);
        }
        if (bytes == null) {
            JsonObject o = new JsonObject();
            o.addProperty("message", "No such image: " + name);
            send(ex, 404, o);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Store.Lock lockBySerial(Map<String, String> query) throws Refusal {
        String serialNo = query.get("serial_no");
        if (serialNo == null || serialNo.isEmpty()) {
            throw new Refusal(400, "The serial number is missing.");
        }
        Store.Lock lock = store.lock(serialNo);
        if (lock == null) {
            throw new Refusal(404, "No ralretec is registered with serial number " + serialNo + ".");
        }
        return lock;
    }

    private Store.Lock lockById(int deviceId) throws Refusal {
        Store.Lock lock = store.lock(deviceId);
        if (lock == null) {
            throw new Refusal(404, "No such ralretec: " + deviceId + ".");
        }
        return lock;
    }

    private void mustBeMaster(Store.Account user, Store.Lock lock) throws Refusal {
        Store.Share s = store.shareOf(user.id, lock.id);
        if (s == null || !s.status.equals("MASTER")) {
            throw new Refusal(403, "Only the master of this ralretec may do this.");
        }
    }

    private JsonElement updatePin(Store.Account user, int deviceId, Map<String, String> form) throws Refusal {
        Store.Lock lock = lockById(deviceId);
        mustBeMaster(user, lock);
        String pin = form.get("pin");
        if (pin == null || !pin.matches("\\d{4}")) {
            throw new Refusal(400, "The PIN must be 4 digits.");
        }
        lock.pin = pin;
        return deviceJson(lock, user);
    }

    private JsonElement updateName(Store.Account user, int deviceId, Map<String, String> form) throws Refusal {
        Store.Lock lock = lockById(deviceId);
        mustBeMaster(user, lock);
        String name = form.get("friedlyname");
        if (name == null || name.trim().isEmpty()) {
            throw new Refusal(400, "Please enter a valid friendly name.");
        }
        lock.friedlyname = name;
        return deviceJson(lock, user);
    }

    // ---- shares ----

    private JsonElement status(Store.Account user, Store.Lock lock) {
        Store.Share s = store.shareOf(user.id, lock.id);
        if (s != null) {
            return userDeviceJson(s, user.id, false);
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", "NONE");
        o.addProperty("active", false);
        o.addProperty("connectable", false);
        o.add("device", deviceJson(lock, user));
        return o;
    }

    private JsonElement request(Store.Account user, Store.Lock lock) throws Refusal {
        Store.Share s = store.shareOf(user.id, lock.id);
        if (s != null) {
            throw new Refusal(409, "You already have this ralretec (" + s.status + ").");
        }
        s = new Store.Share();
        s.id = store.newId();
        s.userId = user.id;
        s.deviceId = lock.id;
        s.status = "REQUEST";
        s.active = false;
        store.shares.put(s.id, s);
        return userDeviceJson(s, user.id, false);
    }

    private JsonElement release(Store.Account user, int userDeviceId) throws Refusal {
        Store.Share s = store.share(userDeviceId);
        if (s == null) {
            throw new Refusal(404, "No such user device: " + userDeviceId + ".");
        }
        if (s.userId != user.id) {
            throw new Refusal(403, "You cannot release another user's ralretec.");
        }
        JsonObject answer = userDeviceJson(s, user.id, false);
        if (s.status.equals("MASTER")) {
            // The master releases the lock itself (it has been reset): every share of it goes.
            store.shares.values().removeIf(x -> x.deviceId == s.deviceId);
            store.locks.remove(s.deviceId);
        } else {
            store.shares.remove(s.id);
        }
        return answer;
    }

    private JsonElement sharesOf(Store.Account user, int deviceId, boolean requests) throws Refusal {
        Store.Lock lock = lockById(deviceId);
        Store.Share mine = store.shareOf(user.id, lock.id);
        if (requests) {
            mustBeMaster(user, lock);
        } else if (mine == null || mine.status.equals("REQUEST")) {
            throw new Refusal(403, "You do not share this ralretec.");
        }
        List<JsonObject> list = new ArrayList<>();
        for (Store.Share s : store.shares(lock.id)) {
            if (requests == s.status.equals("REQUEST")) {
                list.add(userDeviceJson(s, user.id, true));
            }
        }
        return Store.array(list);
    }

    private JsonElement accept(Store.Account user, int userDeviceId) throws Refusal {
        Store.Share s = store.share(userDeviceId);
        if (s == null) {
            throw new Refusal(404, "No such share request: " + userDeviceId + ".");
        }
        mustBeMaster(user, lockById(s.deviceId));
        if (!s.status.equals("REQUEST")) {
            throw new Refusal(409, "This share request is not pending.");
        }
        s.status = "SLAVE";
        // The shared lock becomes the requester's paired one when it has none.
        s.active = store.sharesOfUser(s.userId).stream().noneMatch(x -> x.active);
        return userDeviceJson(s, user.id, true);
    }

    // ---- rides, firmware, weather ----

    private JsonElement saveActivity(HttpExchange ex, int uid, JsonObject activity) throws Refusal {
        if (ex.getRequestHeaders().getFirst("Authorization") != null && caller(ex).id != uid) {
            throw new Refusal(403, "You may only act on your own account.");
        }
        if (store.account(uid) == null) {
            throw new Refusal(404, "No such user: " + uid + ".");
        }
        if (!activity.has("distance") || !activity.has("startDate") || !activity.has("endDate")) {
            throw new Refusal(400, "The ride record is incomplete.");
        }
        activity.addProperty("id", store.newId());
        activity.addProperty("userid", uid);
        store.activities.computeIfAbsent(uid, k -> new ArrayList<>()).add(activity);
        return activity;
    }

    private JsonElement firmware() {
        JsonObject o = new JsonObject();
        o.addProperty("version", store.firmwareVersion);
        o.addProperty("url", server.tlsBaseUrl() + "/firmware/" + store.firmwareFile);
        o.addProperty("message", store.firmwareMessage);
        return o;
    }

    private JsonElement weather(Map<String, String> query) throws Refusal {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            throw new Refusal(400, "lat and lon are required.");
        }
        Store.City c = store.nearestCity(lat, lon);
        JsonObject o = new JsonObject();
        o.addProperty("name", c.name);
        JsonObject coord = new JsonObject();
        coord.addProperty("lat", c.lat);
        coord.addProperty("lon", c.lon);
        o.add("coord", coord);
        JsonObject main = new JsonObject();
        main.addProperty("temp", c.temp);
        main.addProperty("humidity", c.humidity);
        o.add("main", main);
        JsonObject clouds = new JsonObject();
        clouds.addProperty("all", c.clouds);
        o.add("clouds", clouds);
        JsonArray weather = new JsonArray();
        JsonObject w = new JsonObject();
        w.addProperty("icon", c.icon);
        weather.add(w);
        o.add("weather", weather);
        return o;
    }

    // ---- JSON shapes the app reads (domain.User, UserDevice, Device) ----

    private JsonObject userJson(Store.Account a, boolean withDevices) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("username", a.username);
        o.addProperty("email", a.email);
        o.addProperty("profileImg", a.profileImg);
        o.addProperty("weight", a.weight);
        if (withDevices) {
            List<JsonObject> list = new ArrayList<>();
            for (Store.Share s : store.sharesOfUser(a.id)) {
                list.add(userDeviceJson(s, a.id, false));
            }
            o.add("userDevices", Store.array(list));
        }
        return o;
    }

    private JsonObject userDeviceJson(Store.Share s, int viewerId, boolean withUser) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("status", s.status);
        Store.Share master = store.masterOf(s.deviceId);
        Store.Account m = master == null ? null : store.account(master.userId);
        if (m != null) {
            o.addProperty("masterUserName", m.username);
            o.addProperty("masterUserProfileImg", m.profileImg);
        }
        o.addProperty("active", s.active);
        o.addProperty("connectable", !s.status.equals("REQUEST"));
        if (withUser) {
            o.add("user", userJson(store.account(s.userId), false));
        }
        o.add("device", deviceJson(store.lock(s.deviceId), store.account(viewerId)));
        return o;
    }

    /** The lock; its PIN only for its master and the users it is shared with. */
    private JsonObject deviceJson(Store.Lock l, Store.Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("serialNo", l.serialNo);
        o.addProperty("friedlyname", l.friedlyname);
        Store.Share s = store.shareOf(viewer.id, l.id);
        if (s != null && !s.status.equals("REQUEST")) {
            o.addProperty("pin", l.pin);
        }
        o.addProperty("color", l.color);
        return o;
    }

    // ---- plumbing ----

    /** Matches a path against a pattern whose # stand for numbers, giving the numbers or null. */
    static int[] ids(String path, String pattern) {
        String[] p = path.split("/");
        String[] t = pattern.split("/");
        if (p.length != t.length) {
            return null;
        }
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < t.length; i++) {
            if (t[i].equals("#")) {
                if (!p[i].matches("-?\\d{1,9}")) {
                    return null;
                }
                ids.add(Integer.parseInt(p[i]));
            } else if (!t[i].equals(p[i])) {
                return null;
            }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The bytes of the multipart/form-data part with this name, or null; meta gets its file name
     * [0] and content type [1].
     */
    static byte[] part(String contentType, byte[] body, String name, String[] meta) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2; // past the boundary line's CRLF
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                return null;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
                if (head.contains("name=\"" + name + "\"")) {
                    for (String line : head.split("\r\n")) {
                        int f = line.indexOf("filename=\"");
                        if (f >= 0) {
                            meta[0] = line.substring(f + 10, line.indexOf('"', f + 10));
                        }
                        if (line.toLowerCase().startsWith("content-type:")) {
                            meta[1] = line.substring(13).trim();
                        }
                    }
                    return Arrays.copyOfRange(body, headEnd + 4, next - 2);
                }
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static JsonObject json(byte[] body) throws Refusal {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new Refusal(400, "The request body is not a JSON object.");
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
