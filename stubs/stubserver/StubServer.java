/*
 * Stand-in for the app's core service (pref_server_address + "<name>.json", form parameters) and
 * profile service (StartActivity.USER_PROFILE_LINK + "<name>", JSON bodies). It runs on 127.0.0.1
 * with an ephemeral port and keeps accounts, sessions, refresh tokens, credit, businesses, push
 * registrations and call state in memory, loaded from stubs/stubserver/data.json.
 * The endpoints, their parameters and answers are listed in ENDPOINTS.md beside this file.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StubServer {

    /** One account of the core service. */
    public static class Account {
        public String email, passwordSha256, name, surname, country, countryAccuracy, userLevel;
        public String companyId, unlimitedType, unlimitedExpiration;
        public int gender, confirmed, freeMin, premiumMin;
        public boolean unlimited, privacyAccepted;
        public final Set<String> usedPromoCodes = new HashSet<>();
        public final List<JsonObject> pendingMissedCalls = new ArrayList<>();
    }

    /** One call: outgoing (started by the app) or incoming (invited by a test). */
    public static class CallRecord {
        public String email, number, name, mode, state;
        public boolean incoming;
        public long startedAt;
        public int minutes;
    }

    /** What a device registered for pushes: the signed-in user and the FCM token. */
    public static class PushRegistration {
        public String user, token;
    }

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, CallRecord> calls = new LinkedHashMap<>();
    private final Map<String, PushRegistration> pushRegistrations = new LinkedHashMap<>();
    private final Map<String, Integer> uploadedContacts = new LinkedHashMap<>();
    private final List<String> deniedRequests = new ArrayList<>();
    private final Map<String, Integer> promoCodes = new HashMap<>();
    private String minVersion, advisedVersion;

    private StubServer() throws IOException {
        data = JsonParser.parseString(readData()).getAsJsonObject();
        minVersion = data.get("min_apk_version").getAsString();
        advisedVersion = data.get("advised_apk_version").getAsString();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("promo_codes").entrySet()) {
            promoCodes.put(e.getKey(), e.getValue().getAsInt());
        }
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.email = o.get("email").getAsString();
            a.passwordSha256 = sha256(o.get("password").getAsString());
            a.name = o.get("name").getAsString();
            a.surname = o.get("surname").getAsString();
            a.gender = o.get("gender").getAsInt();
            a.country = o.get("country").getAsString();
            a.countryAccuracy = o.get("country_accuracy").getAsString();
            a.confirmed = o.get("confirmed").getAsInt();
            a.privacyAccepted = o.get("privacy_accepted").getAsBoolean();
            a.userLevel = o.get("user_level").getAsString();
            a.freeMin = o.get("free_min").getAsInt();
            a.premiumMin = o.get("premium_min").getAsInt();
            a.unlimited = o.get("unlimited").getAsBoolean();
            a.unlimitedType = o.has("unlimited_type") ? o.get("unlimited_type").getAsString() : "";
            a.unlimitedExpiration = o.has("unlimited_expiration") ? o.get("unlimited_expiration").getAsString() : "";
            a.companyId = o.has("company_id") ? o.get("company_id").getAsString() : null;
            accounts.put(a.email.toLowerCase(), a);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    private static String readData() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json");
        if (in != null) {
            try (InputStream i = in) {
                return new String(readAll(i), StandardCharsets.UTF_8);
            }
        }
        return new String(Files.readAllBytes(new File("stubs/stubserver/data.json").toPath()), StandardCharsets.UTF_8);
    }

    public static StubServer start() {
        try {
            StubServer s = new StubServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String coreUrl() {
        return baseUrl() + "core/ws/";
    }

    public String profileUrl() {
        return baseUrl() + "profile/";
    }

    // ---- accessors for tests ----

    public synchronized Account account(String email) {
        return email == null ? null : accounts.get(email.toLowerCase());
    }

    public synchronized String sessionEmail(String cookie) {
        return sessions.get(cookie);
    }

    public synchronized boolean isRefreshTokenValid(String token) {
        return refreshTokens.containsKey(token);
    }

    public synchronized Map<String, Integer> uploadedContacts() {
        return new LinkedHashMap<>(uploadedContacts);
    }

    public synchronized List<String> deniedRequests() {
        return new ArrayList<>(deniedRequests);
    }

    public synchronized Map<String, CallRecord> calls() {
        return new LinkedHashMap<>(calls);
    }

    public synchronized String callState(String callCookie) {
        CallRecord c = calls.get(callCookie);
        return c == null ? null : c.state;
    }

    /** Sets the lowest apk_version allowed (403 below it) and the one below which should_upgrade is set. */
    public synchronized void setVersions(String min, String advised) {
        minVersion = min;
        advisedVersion = advised;
    }

    /** A caller rings the user: returns the call cookie the push carries. */
    public synchronized String inviteCall(String email, String phoneNumber, String nameContact) {
        CallRecord c = new CallRecord();
        c.email = email.toLowerCase();
        c.number = phoneNumber;
        c.name = nameContact;
        c.incoming = true;
        c.state = "ringing";
        c.startedAt = System.currentTimeMillis();
        String cookie = newToken();
        calls.put(cookie, c);
        return cookie;
    }

    /** The caller hangs up: a call still ringing becomes missed and is kept for the user. */
    public synchronized void endIncomingCall(String callCookie) {
        CallRecord c = calls.get(callCookie);
        if (c == null) return;
        if (c.state.equals("ringing")) {
            c.state = "missed";
            JsonObject m = new JsonObject();
            m.addProperty("name_contact", c.name);
            m.addProperty("phone_number", c.number);
            m.addProperty("time", c.startedAt);
            Account a = accounts.get(c.email);
            if (a != null) a.pendingMissedCalls.add(m);
        } else if (c.state.equals("accepted")) {
            c.state = "ended";
        }
    }

    // ---- HTTP ----

    private static class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, JsonObject json) {
            this(code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] raw = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object> params = new HashMap<>();
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), params);
            if (ct != null && ct.startsWith("multipart/")) {
                parseMultipart(raw, ct, params);
            } else if (ct != null && ct.contains("json")) {
                JsonObject o = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    params.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
                }
            } else {
                parseUrlEncoded(new String(raw, StandardCharsets.UTF_8), params);
            }
            synchronized (this) {
                if (path.startsWith("/profile/")) {
                    r = profile(path.substring("/profile/".length()), params);
                } else if (path.startsWith("/core/ws/")) {
                    r = core(path.substring("/core/ws/".length()), params);
                } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                    r = new Reply(200, png(path.substring(5, path.length() - 4)), "image/png");
                } else if (path.startsWith("/tac/")) {
                    r = new Reply(200, ("<html><body><h1>Terms of service</h1><p>Terms for " + path.substring(5)
                            + ".</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html");
                } else {
                    r = new Reply(404, result(-1));
                }
            }
        } catch (Exception e) {
            JsonObject o = result(-1);
            o.addProperty("error", e.toString());
            r = new Reply(500, o);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private Reply profile(String name, Map<String, Object> p) {
        switch (name) {
            case "login/pedius":
                return login(p);
            case "loginWhitToken/pedius": {
                if (belowVersion(p, minVersion)) return new Reply(403, result(-1));
                String email = refreshTokens.get(str(p, "refresh_token"));
                // A token sent for another account is refused like an unknown one.
                if (email == null || !email.equalsIgnoreCase(String.valueOf(str(p, "email")))) return new Reply(401, result(-1));
                return new Reply(200, loginAnswer(accounts.get(email), 0, false, str(p, "refresh_token"), p));
            }
            case "setNewPassword/pedius": {
                if (belowVersion(p, minVersion)) return new Reply(403, result(-1));
                Account a = accounts.get(str(p, "email").toLowerCase());
                if (a == null) return new Reply(401, result(-1));
                boolean signup = a.passwordSha256 == null && a.confirmed == 0;
                a.passwordSha256 = str(p, "password");
                return new Reply(200, loginAnswer(a, 0, signup, newRefreshToken(a), p));
            }
            case "acceptPrivacyPolicy": {
                Account a = bySession(p);
                if (a == null) return new Reply(403, result(-1));
                a.privacyAccepted = true;
                return new Reply(200, result(0));
            }
            case "logout/pedius": {
                sessions.remove(str(p, "cookie"));
                refreshTokens.remove(str(p, "refresh_token"));
                return new Reply(200, result(0));
            }
            default:
                return new Reply(404, result(-1));
        }
    }

    private Reply login(Map<String, Object> p) {
        if (belowVersion(p, minVersion)) return new Reply(403, result(-1));
        String email = str(p, "email");
        String type = str(p, "typeLogin");
        String password = str(p, "password");
        if (email == null || email.isEmpty() || type == null) return new Reply(400, result(-1));
        Account a = accounts.get(email.toLowerCase());
        boolean normal = type.equalsIgnoreCase("normal");
        if (a == null) {
            // An unknown address signs up: a normal login must then set its password (-7); a
            // sign-in service has already vouched for the address.
            if (!normal && (password == null || password.isEmpty())) return new Reply(401, result(-1));
            a = new Account();
            a.email = email;
            a.name = "";
            a.surname = "";
            a.gender = -1;
            a.country = "";
            a.countryAccuracy = "0";
            a.userLevel = "1";
            a.unlimitedType = "";
            a.unlimitedExpiration = "";
            a.freeMin = 10;
            a.confirmed = normal ? 0 : 1;
            accounts.put(email.toLowerCase(), a);
            if (normal) return new Reply(200, loginAnswer(a, -7, true, null, p));
            return new Reply(200, loginAnswer(a, 0, true, newRefreshToken(a), p));
        }
        if (normal) {
            if (a.passwordSha256 == null) return new Reply(200, loginAnswer(a, -8, false, null, p));
            if (!a.passwordSha256.equalsIgnoreCase(password)) return new Reply(401, result(-1));
        } else if (password == null || password.isEmpty()) {
            return new Reply(401, result(-1));
        }
        return new Reply(200, loginAnswer(a, 0, false, newRefreshToken(a), p));
    }

    private JsonObject loginAnswer(Account a, int result, boolean signup, String refreshToken, Map<String, Object> p) {
        String cookie = newToken();
        sessions.put(cookie, a.email.toLowerCase());
        JsonObject o = result(result);
        o.addProperty("cookie", cookie);
        o.addProperty("jwt", newToken());
        o.addProperty("refreshToken", refreshToken);
        o.addProperty("user_level", a.userLevel);
        o.addProperty("businesses_db_version", data.get("businesses_db_version").getAsInt());
        o.addProperty("should_upgrade", belowVersion(p, advisedVersion));
        o.addProperty("is_signup", signup);
        o.addProperty("accept_privacy_policy", !a.privacyAccepted);
        o.addProperty("confirmed", a.confirmed);
        String link = data.get("invite_link").getAsString() + Integer.toHexString(a.email.toLowerCase().hashCode());
        o.addProperty("invite_a_friend_link", link);
        o.addProperty("facebook_invite_a_friend_link", link + "?via=facebook");
        o.addProperty("registrationBonusValue", data.get("registration_bonus").getAsString());
        o.addProperty("topUpBonusValue", data.get("top_up_bonus").getAsString());
        o.addProperty("maxBonusValue", data.get("max_bonus").getAsString());
        return o;
    }

    private Reply core(String name, Map<String, Object> p) {
        if (name.equals("incoming_call_answer.json")) {
            CallRecord c = calls.get(str(p, "cookie"));
            if (c == null || !c.incoming) return new Reply(404, result(-1));
            if (!c.state.equals("ringing")) return new Reply(200, result(-1));
            String answer = String.valueOf(str(p, "answer"));
            c.state = answer.equals("accept") ? "accepted" : "rejected";
            JsonObject o = result(0);
            if (c.state.equals("accepted")) o.addProperty("cookie", str(p, "cookie"));
            return new Reply(200, o);
        }
        if (name.equals("push_logout.json")) {
            pushRegistrations.remove(str(p, "device"));
            return new Reply(200, result(0));
        }
        if (name.equals("end_call.json")) {
            String key = nonNull(str(p, "call_cookie")).isEmpty() ? str(p, "cookie") : str(p, "call_cookie");
            CallRecord c = calls.get(key);
            if (c == null) return new Reply(404, result(-1));
            JsonObject o = result(0);
            if (c.state.equals("active")) {
                c.minutes = (int) Math.max(1, (System.currentTimeMillis() - c.startedAt + 59999) / 60000);
                Account a = accounts.get(c.email);
                if (a != null && !a.unlimited) {
                    int fromFree = Math.min(a.freeMin, c.minutes);
                    a.freeMin -= fromFree;
                    a.premiumMin = Math.max(0, a.premiumMin - (c.minutes - fromFree));
                }
            }
            if (c.state.equals("active") || c.state.equals("accepted")) c.state = "ended";
            o.addProperty("minutes", c.minutes);
            return new Reply(200, o);
        }
        Account a = bySession(p);
        if (a == null) return new Reply(403, result(-1));
        JsonObject o = result(0);
        switch (name) {
            case "getaccountinfo.json":
                o.addProperty("name", a.name);
                o.addProperty("surname", a.surname);
                o.addProperty("email", a.email);
                o.addProperty("gender", a.gender);
                o.addProperty("country", a.country);
                o.addProperty("country_accuracy", a.countryAccuracy);
                o.addProperty("confirmed", a.confirmed);
                return new Reply(200, o);
            case "get_user_data.json":
                o.addProperty("result", "0");
                o.addProperty("name", a.name);
                o.addProperty("surname", a.surname);
                o.addProperty("email", a.email);
                o.addProperty("gender", a.gender);
                return new Reply(200, o);
            case "list_service.json": {
                JsonObject list = new JsonObject();
                list.add("businesses", absolute(data.getAsJsonArray("businesses")));
                return new Reply(200, list);
            }
            case "company_status.json":
                if (a.companyId != null) o.addProperty("companyID", a.companyId);
                return new Reply(200, o);
            case "get_credit.json":
                o.addProperty("free_min", String.valueOf(a.freeMin));
                o.addProperty("premium_min", String.valueOf(a.premiumMin));
                o.addProperty("unlimited", a.unlimited ? "1" : "0");
                o.addProperty("unlimitedType", a.unlimitedType);
                o.addProperty("unlimited_expiration", a.unlimitedExpiration);
                return new Reply(200, o);
            case "setnamesurname.json":
                a.name = nonNull(str(p, "name"));
                a.surname = nonNull(str(p, "surname"));
                return new Reply(200, o);
            case "setgender.json":
                a.gender = Integer.parseInt(str(p, "gender"));
                return new Reply(200, o);
            case "setcountry.json":
                a.country = nonNull(str(p, "country"));
                a.countryAccuracy = "1000";
                return new Reply(200, o);
            case "changepassword.json":
                if (a.passwordSha256 == null || !a.passwordSha256.equalsIgnoreCase(str(p, "old_password"))) {
                    return new Reply(200, result(-1));
                }
                a.passwordSha256 = str(p, "new_password");
                return new Reply(200, o);
            case "send_confirm_email.json":
                if ("true".equalsIgnoreCase(str(p, "change"))) {
                    String email = nonNull(str(p, "email")).toLowerCase();
                    if (a.passwordSha256 == null || !a.passwordSha256.equalsIgnoreCase(str(p, "password"))) {
                        return new Reply(200, result(-1));
                    }
                    if (accounts.containsKey(email)) return new Reply(200, result(-2));
                    accounts.remove(a.email.toLowerCase());
                    for (Map.Entry<String, String> s : sessions.entrySet()) {
                        if (s.getValue().equals(a.email.toLowerCase())) s.setValue(email);
                    }
                    for (Map.Entry<String, String> s : refreshTokens.entrySet()) {
                        if (s.getValue().equals(a.email.toLowerCase())) s.setValue(email);
                    }
                    a.email = email;
                    a.confirmed = 0;
                    accounts.put(email, a);
                }
                return new Reply(200, o);
            case "promo_code.json": {
                String code = nonNull(str(p, "code")).trim().toUpperCase();
                Integer minutes = promoCodes.get(code);
                if (minutes == null) return new Reply(200, result(-1));
                if (!a.usedPromoCodes.add(code)) return new Reply(200, result(-2));
                a.premiumMin += minutes;
                o.addProperty("minutes", minutes);
                return new Reply(200, o);
            }
            case "start_call.json": {
                if (!a.unlimited && a.freeMin + a.premiumMin <= 0) return new Reply(200, result(-1));
                CallRecord c = new CallRecord();
                c.email = a.email.toLowerCase();
                c.number = str(p, "number");
                c.name = str(p, "name");
                c.mode = str(p, "mode");
                c.state = "active";
                c.startedAt = System.currentTimeMillis();
                String callCookie = newToken();
                calls.put(callCookie, c);
                o.addProperty("call_cookie", callCookie);
                return new Reply(200, o);
            }
            case "register_push.json":
            case "push_login.json": {
                String device = str(p, "device");
                if (device == null) return new Reply(400, result(-1));
                PushRegistration reg = pushRegistrations.get(device);
                if (reg == null) pushRegistrations.put(device, reg = new PushRegistration());
                reg.user = name.equals("push_login.json") && str(p, "user") != null ? str(p, "user") : a.email;
                if (str(p, "token") != null && !str(p, "token").isEmpty()) reg.token = str(p, "token");
                return new Reply(200, o);
            }
            case "pending_notifications.json": {
                JsonArray missed = new JsonArray();
                for (JsonObject m : a.pendingMissedCalls) missed.add(m);
                a.pendingMissedCalls.clear();
                o.add("missed_calls", missed);
                return new Reply(200, o);
            }
            case "upload_contacts.json": {
                Object file = p.get("file");
                if (!(file instanceof byte[])) return new Reply(400, result(-1));
                uploadedContacts.put(a.email, ((byte[]) file).length);
                o.addProperty("bytes", ((byte[]) file).length);
                return new Reply(200, o);
            }
            case "deny_contacts.json":
                deniedRequests.add(a.email);
                return new Reply(200, o);
            default:
                return new Reply(404, result(-1));
        }
    }

    // ---- helpers ----

    private Account bySession(Map<String, Object> p) {
        String email = sessions.get(str(p, "cookie"));
        return email == null ? null : accounts.get(email);
    }

    private String newRefreshToken(Account a) {
        String t = newToken();
        refreshTokens.put(t, a.email.toLowerCase());
        return t;
    }

    private boolean belowVersion(Map<String, Object> p, String limit) {
        try {
            return Double.parseDouble(str(p, "apk_version")) < Double.parseDouble(limit);
        } catch (Exception e) {
            return true;
        }
    }

    /** Turns the data file's "@/path" values into addresses on this server. */
    private JsonElement absolute(JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("@/")) {
            return new JsonPrimitive(baseUrl() + e.getAsString().substring(2));
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement c : e.getAsJsonArray()) a.add(absolute(c));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) o.add(c.getKey(), absolute(c.getValue()));
            return o;
        }
        return e;
    }

    /** A plain 48x48 PNG in the colour its name gives (hex RGB). */
    private static byte[] png(String hex) throws IOException {
        int rgb = Integer.parseInt(hex, 16);
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static JsonObject result(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("result", code);
        return o;
    }

    private static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : (String) v;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String sha256(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String s, Map<String, Object> params) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            params.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    /** Text parts become Strings, parts with a filename stay bytes. */
    private static void parseMultipart(byte[] raw, String contentType, Map<String, Object> params) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so file bytes survive the round trip.
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String headers = part.substring(0, sep);
            String content = part.substring(sep + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            params.put(name, headers.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
