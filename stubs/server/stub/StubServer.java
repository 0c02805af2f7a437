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

/**
 * Stand-in replacement of the app's backend for local runs and tests (not the real server): HTTP on
 * 127.0.0.1, the JSON envelope, sessions and sign-in, image storage. Customer calls are posted to /,
 * seller calls to /store, visitor calls to /visitor; CustomerApi, SellerApi and VisitorApi answer them.
 */
public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Answers the app may keep in its response cache, with their lifetime in seconds.
     */
    private static final Map<String, String> CACHE = Map.of("getProvince", "3600", "getProvinceCity", "3600", "getCategories", "3600");

    private final HttpServer http;
    private final ExecutorService pool;
    private final State state;
    private final CustomerApi customerApi;
    private final SellerApi sellerApi;
    private final VisitorApi visitorApi;
    /**
     * Sessions by auth token.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * Codes sent by SMS, by the phone_code_hash given with them.
     */
    private final Map<String, Challenge> challenges = new HashMap<>();
    /**
     * The last code sent to each phone, for lastCode.
     */
    private final Map<String, String> lastCodes = new HashMap<>();
    private byte[] placeholderPng;

    /**
     * A signed-in phone of one flavor, and the device it registered.
     */
    static class Session {
        String flavor;
        String phone;
        JsonObject device;
    }

    /**
     * A sign-in code sent to a phone. link is the national id that a customer phone unknown so far is
     * given to on sign-in (see link).
     */
    static class Challenge {
        String phone;
        String flavor;
        String code;
        String link;
        long expires;
        boolean used;
        int attempts;
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 = a free port) with the seed of stubs/seed.json (or -Dstub.seed).
     */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("stub.seed", "stubs/seed.json")), StandardCharsets.UTF_8)) {
            state = GSON.fromJson(reader, State.class);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        state.baseUrl = "http://127.0.0.1:" + port();
        state.prepare();
        customerApi = new CustomerApi(state);
        sellerApi = new SellerApi(state);
        visitorApi = new VisitorApi(state);
        http.createContext("/", exchange -> handleApi(exchange, "customer", "/"));
        http.createContext("/store", exchange -> handleApi(exchange, "seller", "/store"));
        http.createContext("/visitor", exchange -> handleApi(exchange, "visitor", "/visitor"));
        http.createContext("/upload", this::handleUpload);
        http.createContext("/files/", this::handleFile);
        pool = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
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

    /**
     * The last sign-in code "sent by SMS" to this phone (any accepted form), or null.
     */
    public String lastCode(String phone) {
        synchronized (state) {
            return lastCodes.get(normalizePhone(phone));
        }
    }

    /**
     * The device registered for a session, or null when the token has no session.
     */
    public JsonObject deviceOf(String token) {
        synchronized (state) {
            Session session = sessions.get(token);
            return session == null ? null : session.device;
        }
    }

    /**
     * Moves the server's clock forward, so codes, tokens, payments and invoices can expire in a test.
     */
    public void advanceClock(long seconds) {
        synchronized (state) {
            state.clockOffset += seconds;
        }
    }

    /**
     * Runs the server on its own: --port (18080 unless given) and --seed (a seed file).
     */
    public static void main(String[] args) throws IOException {
        int port = 18080;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
            if (args[i].equals("--seed")) {
                System.setProperty("stub.seed", args[i + 1]);
            }
        }
        StubServer server = start(port);
        System.out.println("listening on http://127.0.0.1:" + server.port() + "  (customer /, seller /store, visitor /visitor)");
    }

    /**
     * Reads the envelope of a call posted to the flavor's path and writes the reply's envelope. A request
     * with data_v5 gets its answer back in data_v5, others in data.
     */
    private void handleApi(HttpExchange exchange, String flavor, String path) throws IOException {
        String requestPath = exchange.getRequestURI().getPath();
        boolean pathMatches = requestPath.equals(path) || requestPath.equals(path + "/") || path.equals("/") && requestPath.isEmpty();
        if (!pathMatches || !exchange.getRequestMethod().equals("POST")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            boolean dataV5 = request.has("data_v5") && !request.get("data_v5").isJsonNull();
            JsonElement data;
            if (dataV5) {
                data = JsonParser.parseString(request.get("data_v5").getAsString()).getAsJsonObject().get("data");
            } else {
                data = request.get("data");
            }
            String method = stringField(request, "method");
            JsonObject input = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
            Object answer;
            synchronized (state) {
                answer = dispatch(flavor, method, stringField(request, "auth_token"), input);
            }
            reply.put("status", "OK");
            if (dataV5) {
                reply.put("data_v5", GSON.toJson(map("data", answer)));
            } else {
                reply.put("data", answer);
            }
            if (CACHE.containsKey(method)) {
                reply.put("cache", CACHE.get(method));
            }
        } catch (Fail fail) {
            reply.put("status", fail.status);
            reply.put("status_det", fail.statusDetail);
        } catch (RuntimeException e) {
            System.out.println("[stub] bad request on " + flavor + ": " + e);
            reply.put("status", "ERROR_GENERIC");
        }
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sign-in needs no session; every other call needs a session of this flavor.
     */
    private Object dispatch(String flavor, String method, String token, JsonObject data) {
        if (method == null) {
            throw Fail.generic();
        }
        switch (method) {
            case "sendCode":
                return sendCode(flavor, data);
            case "signIn":
                return signIn(flavor, data);
        }
        Session session = token == null ? null : sessions.get(token);
        if (session == null || !session.flavor.equals(flavor)) {
            throw new Fail("ERROR_ACTION", "INVALID_AUTH");
        }
        switch (method) {
            case "registerDevice":
                session.device = data;
                return map();
            case "logout":
                sessions.remove(token);
                return map();
        }
        Object answer;
        if (flavor.equals("customer")) {
            Member member = state.memberByPhone(session.phone);
            if (member == null) {
                throw new Fail("ERROR_ACTION", "INVALID_AUTH");
            }
            answer = customerApi.handle(method, data, member);
        } else if (flavor.equals("seller")) {
            answer = sellerApi.handle(method, data, session.phone);
        } else {
            answer = visitorApi.handle(method, data, session.phone);
        }
        if (answer == null) {
            throw Fail.generic();
        }
        return answer;
    }

    /**
     * Sends a sign-in code; the SMS sender is this console and lastCode. A customer phone unknown or
     * marked aux_required is first asked for the national id (aux_data).
     */
    private Object sendCode(String flavor, JsonObject data) {
        String phone = normalizePhone(stringField(data, "phone_number"));
        if (phone == null) {
            throw Fail.generic();
        }
        String nationalId = stringField(data, "aux_data");
        String link = null;
        if (flavor.equals("customer")) {
            Member member = state.memberByPhone(phone);
            if (member == null || member.aux_required) {
                if (nationalId == null || nationalId.isEmpty()) {
                    return map("status", "SendAuxData", "aux_data_title", state.text("aux_data_title"), "aux_data_max_digits", 10);
                }
                if (!nationalId.matches("\\d{10}")) {
                    return map("status", "InvalidAuxData");
                }
                if (member != null) {
                    if (!nationalId.equals(member.national_id)) {
                        return map("status", "InvalidAuxData");
                    }
                } else {
                    Member holder = state.memberByNationalId(nationalId);
                    if (holder != null && !(holder.is_head && holder.phone == null)) {
                        return map("status", "InvalidAuxData");
                    }
                    link = nationalId;
                }
            }
        }
        Challenge challenge = new Challenge();
        challenge.phone = phone;
        challenge.flavor = flavor;
        challenge.code = randomDigits(state.settings.sms_digits);
        challenge.expires = state.now() + state.settings.sms_ttl_s;
        challenge.link = link;
        String hash = randomHex(32);
        challenges.put(hash, challenge);
        lastCodes.put(phone, challenge.code);
        System.out.println("[SMS] to " + phone + ": code " + challenge.code);
        return map("status", "OK", "phone_code_hash", hash, "code_digits_count", state.settings.sms_digits);
    }

    /**
     * Checks the code and opens a session. Five wrong codes end the challenge. A new seller phone
     * signs in with an empty record, a new visitor phone is added to the visitors.
     */
    private Object signIn(String flavor, JsonObject data) {
        String phone = normalizePhone(stringField(data, "phone_number"));
        Challenge challenge = challenges.get(stringField(data, "phone_code_hash"));
        if (challenge == null || !challenge.phone.equals(phone) || !challenge.flavor.equals(flavor)) {
            return map("status", "CodeIsInvalid", "auth", "");
        }
        if (challenge.used) {
            return map("status", "CodeIsUsed", "auth", "");
        }
        if (state.now() > challenge.expires) {
            return map("status", "CodeIsExpired", "auth", "");
        }
        if (!challenge.code.equals(stringField(data, "phone_code"))) {
            challenge.attempts++;
            if (challenge.attempts >= 5) {
                challenge.expires = 0;
            }
            return map("status", "CodeIsInvalid", "auth", "");
        }
        String profileKey;
        Object profile;
        if (flavor.equals("customer")) {
            Member member = state.memberByPhone(phone);
            if (member == null && challenge.link != null) {
                member = link(phone, challenge.link);
            }
            if (member == null) {
                return map("status", "CodeIsInvalid", "auth", "");
            }
            if ("Pending".equals(member.access_status)) {
                member.access_status = "Done";
            }
            profileKey = "user";
            profile = CustomerApi.user(member);
        } else if (flavor.equals("seller")) {
            Person seller = state.sellerPerson(phone);
            if (seller == null) {
                seller = new Person();
                seller.mobile = phone;
            }
            profileKey = "employee";
            profile = seller;
        } else {
            Person visitor = null;
            for (Person known : state.visitors) {
                if (phone.equals(normalizePhone(known.mobile))) {
                    visitor = known;
                }
            }
            if (visitor == null) {
                visitor = new Person();
                visitor.mobile = phone;
                state.visitors.add(visitor);
            }
            profileKey = "visitor";
            profile = visitor;
        }
        challenge.used = true;
        Session session = new Session();
        session.flavor = flavor;
        session.phone = phone;
        String token = randomHex(40);
        sessions.put(token, session);
        return map("status", "OK", "auth", token, profileKey, profile);
    }

    /**
     * Gives the phone to the head with this national id, or to a new one-person household.
     */
    private Member link(String phone, String nationalId) {
        Member member = state.memberByNationalId(nationalId);
        if (member == null) {
            Household household = new Household();
            household.id = randomHex(24);
            household.balance = state.settings.default_allocation;
            household.allocation = household.balance;
            member = new Member();
            member.name = state.text("new_user_name");
            member.family = state.text("new_user_family");
            member.national_id = nationalId;
            member.city_name = "";
            member.is_head = true;
            member.access_status = "Done";
            member.home = household;
            household.members.add(member);
            state.households.add(household);
            state.addTransaction(household, "Allocation", household.allocation, null, new ArrayList<>());
        }
        member.phone = phone;
        return member;
    }

    /**
     * S3-style form upload: takes the file posted under a key that uploadImage handed out and that
     * has no file yet.
     */
    private void handleUpload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!exchange.getRequestMethod().equals("POST") || boundary == null || !boundary.find()) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        // ISO-8859-1 maps bytes to chars one to one, so the file part converts back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        Upload file = null;
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int separator = part.indexOf("\r\n\r\n");
            if (separator < 0) {
                continue;
            }
            String head = part.substring(0, separator);
            String value = part.substring(separator + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            if (name.group(1).equals("file")) {
                Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
                file = new Upload();
                file.bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                file.type = type.find() ? type.group(1) : "application/octet-stream";
            } else {
                fields.put(name.group(1), value);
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
        send(exchange, code, "text/plain", new byte[0]);
    }

    /**
     * Serves an uploaded file, or the placeholder for a seeded picture (keys under seed/).
     */
    private void handleFile(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/files/".length());
        Upload upload;
        synchronized (state) {
            upload = state.uploads.get(key);
        }
        if (upload != null) {
            send(exchange, 200, upload.type, upload.bytes);
        } else if (key.startsWith("seed/")) {
            send(exchange, 200, "image/png", placeholder());
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * The image served for every seeded picture: a small plain PNG made once.
     */
    private synchronized byte[] placeholder() throws IOException {
        if (placeholderPng == null) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, new Color(120, 170, 210).getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            placeholderPng = png.toByteArray();
        }
        return placeholderPng;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, code == 204 || body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
