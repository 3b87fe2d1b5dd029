/*
 * Stand-in for the vendor's API server (the api.*.example hosts of the app): its in-memory store.
 * Seeded from seed.json (shipped beside the server, a test resource on the class path): users
 * with passwords, locks and who holds them (MASTER / SLAVE / REQUEST), the latest firmware and a
 * few cities for the weather. Tokens are random strings kept here. Tests read it through the
 * getters below; every method is synchronized because the server answers on several threads.
 */
package com.ralretec.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    /** A user account. */
    public static class Account {
        int id;
        String username;
        String email;
        String password;
        String profileImg;
        int weight;

        public int getId() { return id; }
        public String getUsername() { return username; }
        public String getEmail() { return email; }
        public String getProfileImg() { return profileImg; }
        public int getWeight() { return weight; }
    }

    /** A registered lock (the app's Device). */
    public static class Lock {
        int id;
        String serialNo;
        String friedlyname;
        String pin;
        String color;

        public int getId() { return id; }
        public String getSerialNo() { return serialNo; }
        public String getFriedlyname() { return friedlyname; }
        public String getPin() { return pin; }
        public String getColor() { return color; }
    }

    /** A user's relation to a lock (the app's UserDevice): MASTER, SLAVE or REQUEST. */
    public static class Share {
        int id;
        int userId;
        int deviceId;
        String status;
        boolean active;

        public int getId() { return id; }
        public int getUserId() { return userId; }
        public int getDeviceId() { return deviceId; }
        public String getStatus() { return status; }
        public boolean isActive() { return active; }
    }

    /** A city the weather answers for. */
    static class City {
        String name;
        double lat;
        double lon;
        double temp;
        double humidity;
        double clouds;
        String icon;
    }

    final String clientId;
    final String clientSecret;
    final String firmwareVersion;
    final String firmwareFile;
    final String firmwareMessage;

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Lock> locks = new LinkedHashMap<>();
    final Map<Integer, Share> shares = new LinkedHashMap<>();
    final List<City> cities = new ArrayList<>();
    final Map<Integer, List<JsonObject>> activities = new HashMap<>();
    final Map<String, Integer> accessTokens = new HashMap<>();
    final Map<String, Integer> refreshTokens = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, String> imageTypes = new HashMap<>();

    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    Store(JsonObject seed) {
        JsonObject client = seed.getAsJsonObject("client");
        clientId = client.get("id").getAsString();
        clientSecret = client.get("secret").getAsString();
        JsonObject firmware = seed.getAsJsonObject("firmware");
        firmwareVersion = firmware.get("version").getAsString();
        firmwareFile = firmware.get("file").getAsString();
        firmwareMessage = firmware.get("message").getAsString();

        Gson gson = new Gson();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            Account a = gson.fromJson(e, Account.class);
            accounts.put(a.id, a);
            nextId = Math.max(nextId, a.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("devices")) {
            Lock l = gson.fromJson(e, Lock.class);
            locks.put(l.id, l);
            nextId = Math.max(nextId, l.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("userDevices")) {
            Share s = gson.fromJson(e, Share.class);
            shares.put(s.id, s);
            nextId = Math.max(nextId, s.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            cities.add(gson.fromJson(e, City.class));
        }
    }

    /** Reads the seed data file from the class path. */
    static Store fromSeed() {
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("seed.json is not on the class path (stubs/server)");
            }
            return new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized int newId() {
        return nextId++;
    }

    synchronized String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---- read access for tests ----

    /** The account with this email (case ignored), or null. */
    public synchronized Account account(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account account(int id) {
        return accounts.get(id);
    }

    /** The registered lock with this serial number, or null. */
    public synchronized Lock lock(String serialNo) {
        for (Lock l : locks.values()) {
            if (l.serialNo.equals(serialNo)) {
                return l;
            }
        }
        return null;
    }

    public synchronized Lock lock(int id) {
        return locks.get(id);
    }

    public synchronized Share share(int userDeviceId) {
        return shares.get(userDeviceId);
    }

    /** The user's relation to the lock with this serial: MASTER, SLAVE, REQUEST or NONE. */
    public synchronized String shareStatus(int userId, String serialNo) {
        Lock l = lock(serialNo);
        Share s = l == null ? null : shareOf(userId, l.id);
        return s == null ? "NONE" : s.status;
    }

    /** All relations (any status) to the lock with this id. */
    public synchronized List<Share> shares(int deviceId) {
        List<Share> list = new ArrayList<>();
        for (Share s : shares.values()) {
            if (s.deviceId == deviceId) {
                list.add(s);
            }
        }
        return list;
    }

    /** The rides saved for this user, as the JSON the app sent (plus the id the server gave). */
    public synchronized List<JsonObject> activities(int userId) {
        return new ArrayList<>(activities.getOrDefault(userId, new ArrayList<>()));
    }

    /**
     * Signs in as the app's sign-in does and answers the OAuth JSON (the app stores it as "auth"),
     * or null when the email/password do not match.
     */
    public synchronized String signIn(String email, String password) {
        Account a = account(email);
        if (a == null || !a.password.equals(password)) {
            return null;
        }
        return issueTokens(a.id).toString();
    }

    // ---- used by the API ----

    synchronized Share shareOf(int userId, int deviceId) {
        for (Share s : shares.values()) {
            if (s.userId == userId && s.deviceId == deviceId) {
                return s;
            }
        }
        return null;
    }

    synchronized Share masterOf(int deviceId) {
        for (Share s : shares.values()) {
            if (s.deviceId == deviceId && s.status.equals("MASTER")) {
                return s;
            }
        }
        return null;
    }

    synchronized List<Share> sharesOfUser(int userId) {
        List<Share> list = new ArrayList<>();
        for (Share s : shares.values()) {
            if (s.userId == userId) {
                list.add(s);
            }
        }
        return list;
    }

    synchronized JsonObject issueTokens(int userId) {
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "bearer");
        o.addProperty("refresh_token", refresh);
        o.addProperty("expires_in", 43199);
        o.addProperty("id", userId);
        return o;
    }

    synchronized City nearestCity(double lat, double lon) {
        City best = null;
        double bestD = Double.MAX_VALUE;
        for (City c : cities) {
            // Great-circle distance (haversine), radius left out as only the order matters.
            double dLat = Math.toRadians(c.lat - lat);
            double dLon = Math.toRadians(c.lon - lon);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(c.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            if (h < bestD) {
                bestD = h;
                best = c;
            }
        }
        return best;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }
}
