// Stand-in replacement of the app's backend for local runs and tests (not the real server).
// StubServer.java: HTTP on 127.0.0.1, the JSON envelope, sessions and sign-in, image storage.
// Customer calls are posted to /, seller calls to /store, visitor calls to /visitor.
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static stub.State.*;

public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Answers the app may keep in its response cache, with their lifetime in seconds. */
    private static final Map<String, String> CACHE = Map.of("getProvince", "3600", "getProvinceCity", "3600", "getCategories", "3600");

    private final HttpServer http;
    private final ExecutorService pool;
    private final State state;
    private final CustomerApi customer;
    private final SellerApi seller;
    private final VisitorApi visitor;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private byte[] placeholderPng;

    static class Session { String flavor, phone; JsonObject device; }
    static class Challenge { String phone, flavor, code, link; long expires; boolean used; int attempts; }

    /** Starts the server on 127.0.0.1 (port 0 = a free port) with the seed of stubs/seed.json (or -Dstub.seed). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(System.getProperty("stub.seed", "stubs/seed.json")), StandardCharsets.UTF_8)) {
            state = GSON.fromJson(r, State.class);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        state.base = "http://127.0.0.1:" + port();
        state.prepare();
        customer = new CustomerApi(state);
        seller = new SellerApi(state);
        visitor = new VisitorApi(state);
        http.createContext("/", ex -> api(ex, "customer", "/"));
        http.createContext("/store", ex -> api(ex, "seller", "/store"));
        http.createContext("/visitor", ex -> api(ex, "visitor", "/visitor"));
        http.createContext("/upload", this::upload);
        http.createContext("/files/", this::file);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last sign-in code "sent by SMS" to this phone (any accepted form), or null. */
    public String lastCode(String phone) {
        synchronized (state) {
            return lastCodes.get(State.phone(phone));
        }
    }

    /** The device registered for a session, or null when the token has no session. */
    public JsonObject deviceOf(String token) {
        synchronized (state) {
            Session s = sessions.get(token);
            return s == null ? null : s.device;
        }
    }

    /** Moves the server's clock forward, so codes, tokens, payments and invoices can expire in a test. */
    public void advanceClock(long seconds) {
        synchronized (state) {
            state.clockOffset += seconds;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 18080;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--seed")) System.setProperty("stub.seed", args[i + 1]);
        }
        StubServer s = start(port);
        System.out.println("listening on http://127.0.0.1:" + s.port() + "  (customer /, seller /store, visitor /visitor)");
    }

    // ---- envelope ----

    private void api(HttpExchange ex, String flavor, String path) throws IOException {
        String p = ex.getRequestURI().getPath();
        if (!(p.equals(path) || p.equals(path + "/") || path.equals("/") && p.isEmpty()) || !ex.getRequestMethod().equals("POST")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        boolean v5 = false;
        try {
            JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            v5 = req.has("data_v5") && !req.get("data_v5").isJsonNull();
            JsonElement data = v5 ? JsonParser.parseString(req.get("data_v5").getAsString()).getAsJsonObject().get("data") : req.get("data");
            String method = str(req, "method");
            Object out;
            synchronized (state) {
                out = call(flavor, method, str(req, "auth_token"), data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject());
            }
            reply.put("status", "OK");
            if (v5) reply.put("data_v5", GSON.toJson(m("data", out)));
            else reply.put("data", out);
            if (CACHE.containsKey(method)) reply.put("cache", CACHE.get(method));
        } catch (Fail f) {
            reply.put("status", f.status);
            reply.put("status_det", f.det);
        } catch (RuntimeException e) {
            System.out.println("[stub] bad request on " + flavor + ": " + e);
            reply.put("status", "ERROR_GENERIC");
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private Object call(String flavor, String method, String token, JsonObject d) {
        if (method == null) throw Fail.generic();
        switch (method) {
            case "sendCode": return sendCode(flavor, d);
            case "signIn": return signIn(flavor, d);
        }
        Session s = token == null ? null : sessions.get(token);
        if (s == null || !s.flavor.equals(flavor)) throw new Fail("ERROR_ACTION", "INVALID_AUTH");
        switch (method) {
            case "registerDevice": s.device = d; return m();
            case "logout": sessions.remove(token); return m();
        }
        Object out;
        if (flavor.equals("customer")) {
            Member me = state.memberByPhone(s.phone);
            if (me == null) throw new Fail("ERROR_ACTION", "INVALID_AUTH");
            out = customer.handle(method, d, me);
        } else if (flavor.equals("seller")) {
            out = seller.handle(method, d, s.phone);
        } else {
            out = visitor.handle(method, d, s.phone);
        }
        if (out == null) throw Fail.generic();
        return out;
    }

    // ---- sign-in (the SMS sender is this console and lastCode) ----

    private Object sendCode(String flavor, JsonObject d) {
        String phone = State.phone(str(d, "phone_number"));
        if (phone == null) throw Fail.generic();
        String aux = str(d, "aux_data");
        String link = null;
        if (flavor.equals("customer")) {
            Member mem = state.memberByPhone(phone);
            if (mem == null || mem.aux_required) {
                if (aux == null || aux.isEmpty()) {
                    return m("status", "SendAuxData", "aux_data_title", state.t("aux_data_title"), "aux_data_max_digits", 10);
                }
                if (!aux.matches("\\d{10}")) return m("status", "InvalidAuxData");
                if (mem != null) {
                    if (!aux.equals(mem.national_id)) return m("status", "InvalidAuxData");
                } else {
                    Member other = state.memberByNationalId(aux);
                    if (other != null && !(other.is_head && other.phone == null)) return m("status", "InvalidAuxData");
                    link = aux;
                }
            }
        }
        Challenge c = new Challenge();
        c.phone = phone;
        c.flavor = flavor;
        c.code = digits(state.settings.sms_digits);
        c.expires = state.now() + state.settings.sms_ttl_s;
        c.link = link;
        String hash = hex(32);
        challenges.put(hash, c);
        lastCodes.put(phone, c.code);
        System.out.println("[SMS] to " + phone + ": code " + c.code);
        return m("status", "OK", "phone_code_hash", hash, "code_digits_count", state.settings.sms_digits);
    }

    private Object signIn(String flavor, JsonObject d) {
        String phone = State.phone(str(d, "phone_number"));
        Challenge c = challenges.get(str(d, "phone_code_hash"));
        if (c == null || !c.phone.equals(phone) || !c.flavor.equals(flavor)) return m("status", "CodeIsInvalid", "auth", "");
        if (c.used) return m("status", "CodeIsUsed", "auth", "");
        if (state.now() > c.expires) return m("status", "CodeIsExpired", "auth", "");
        if (!c.code.equals(str(d, "phone_code"))) {
            if (++c.attempts >= 5) c.expires = 0;
            return m("status", "CodeIsInvalid", "auth", "");
        }
        String key;
        Object profile;
        if (flavor.equals("customer")) {
            Member mem = state.memberByPhone(phone);
            if (mem == null && c.link != null) mem = link(phone, c.link);
            if (mem == null) return m("status", "CodeIsInvalid", "auth", "");
            if ("Pending".equals(mem.access_status)) mem.access_status = "Done";
            key = "user";
            profile = CustomerApi.user(mem);
        } else if (flavor.equals("seller")) {
            Person p = state.sellerPerson(phone);
            if (p == null) {
                p = new Person();
                p.mobile = phone;
            }
            key = "employee";
            profile = p;
        } else {
            Person p = null;
            for (Person v : state.visitors) if (phone.equals(State.phone(v.mobile))) p = v;
            if (p == null) {
                p = new Person();
                p.mobile = phone;
                state.visitors.add(p);
            }
            key = "visitor";
            profile = p;
        }
        c.used = true;
        Session s = new Session();
        s.flavor = flavor;
        s.phone = phone;
        String token = hex(40);
        sessions.put(token, s);
        return m("status", "OK", "auth", token, key, profile);
    }

    /** Gives the phone to the head with this national id, or to a new one-person household. */
    private Member link(String phone, String nationalId) {
        Member mem = state.memberByNationalId(nationalId);
        if (mem == null) {
            Household h = new Household();
            h.id = hex(24);
            h.allocation = h.balance = state.settings.default_allocation;
            mem = new Member();
            mem.name = state.t("new_user_name");
            mem.family = state.t("new_user_family");
            mem.national_id = nationalId;
            mem.city_name = "";
            mem.is_head = true;
            mem.access_status = "Done";
            mem.home = h;
            h.members.add(mem);
            state.households.add(h);
            state.addTx(h, "Allocation", h.allocation, null, new ArrayList<>());
        }
        mem.phone = phone;
        return mem;
    }

    // ---- image storage: S3-style form upload and file serving ----

    private void upload(HttpExchange ex) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = ct == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!ex.getRequestMethod().equals("POST") || bm == null || !bm.find()) {
            send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        // ISO-8859-1 maps bytes to chars one to one, so the file part converts back unchanged.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        Upload file = null;
        for (String part : body.split("--" + Pattern.quote(bm.group(1)))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = part.substring(0, sep);
            String value = part.substring(sep + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!nm.find()) continue;
            if (nm.group(1).equals("file")) {
                Matcher tm = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
                file = new Upload();
                file.bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                file.type = tm.find() ? tm.group(1) : "application/octet-stream";
            } else {
                fields.put(nm.group(1), value);
            }
        }
        int code;
        synchronized (state) {
            String key = fields.get("key");
            if (file != null && key != null && state.uploads.containsKey(key) && state.uploads.get(key) == null) {
                state.uploads.put(key, file);
                code = 204;
            } else {
                code = 403;
            }
        }
        send(ex, code, "text/plain", new byte[0]);
    }

    private void file(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/files/".length());
        Upload u;
        synchronized (state) {
            u = state.uploads.get(key);
        }
        if (u != null) {
            send(ex, 200, u.type, u.bytes);
        } else if (key.startsWith("seed/")) {
            send(ex, 200, "image/png", placeholder());
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The image served for every seeded picture: a small plain PNG made once. */
    private synchronized byte[] placeholder() throws IOException {
        if (placeholderPng == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, new Color(120, 170, 210).getRGB());
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            placeholderPng = b.toByteArray();
        }
        return placeholderPng;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, code == 204 || body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
