// Stand-in for the restaurant branch app's server: a small HTTP server on 127.0.0.1 serving the
// endpoints the app calls under /api/, with its state in memory, loaded from a plain JSON seed
// (system property backend.seed, default stubs/backend/seed.json) and reloaded by reset().
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {
    private static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern PHONE = Pattern.compile("\\(\\d{1,4}\\) \\d{5,15}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final HttpServer server;
    private final ExecutorService executor;
    private JsonObject st;
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** The endpoints that need a signed-in branch account (auth/logout excepted): (request, account) -> reply. */
    private final Map<String, BiFunction<Req, JsonObject, JsonObject>> routes = new HashMap<>();

    /** An app-level failure: answered with HTTP 200, the message and errors.global (plus field errors). */
    private static final class Fail extends RuntimeException {
        final String code;
        final JsonObject fields = new JsonObject();

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }

        Fail field(String name, String value) {
            fields.addProperty(name, value);
            return this;
        }
    }

    private static final class Req {
        String method, path, locale, base, auth = "";
        boolean badBody;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String[]> files = new HashMap<>(); // name -> {filename, content type}
        final Map<String, byte[]> fileData = new HashMap<>();

        String p(String k) {
            List<String> v = params.get(k);
            return v == null || v.isEmpty() || v.get(0) == null ? "" : v.get(0).trim();
        }

        void put(String k, String v) {
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        routes();
    }

    public static BackendStandIn start(int port) {
        try {
            BackendStandIn b = new BackendStandIn(port);
            b.reset();
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public synchronized void reset() {
        try {
            String text = new String(Files.readAllBytes(Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json"))),
                    StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\\{day([+-]\\d+)\\}").matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find())
                m.appendReplacement(sb, LocalDate.now().plusDays(Long.parseLong(m.group(1))).toString());
            m.appendTail(sb);
            st = JsonParser.parseString(sb.toString()).getAsJsonObject();
            uploads.clear();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        BackendStandIn b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(b.baseUrl());
    }

    // ---- HTTP plumbing ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Req r = read(ex);
            int code = 200;
            String type = "application/json; charset=utf-8";
            byte[] body;
            synchronized (this) {
                if (r.path == null) {
                    code = 404;
                    body = json(r, fail(new Fail("not_found", "Not found")));
                } else if (r.method.equals("GET") && r.path.startsWith("files/")) {
                    String name = r.path.substring(6);
                    body = file(name);
                    if (body == null) {
                        code = 404;
                        body = json(r, fail(new Fail("not_found", "No such file")));
                    } else type = name.endsWith(".png") ? "image/png" : "image/jpeg";
                } else if (r.method.equals("GET") && r.path.equals("wholesale/index")) {
                    type = "text/html; charset=utf-8";
                    JsonObject a = account(r.p("token"));
                    if (a == null) code = 403;
                    body = wholesale(a).getBytes(StandardCharsets.UTF_8);
                } else {
                    JsonObject reply;
                    try {
                        reply = route(r);
                    } catch (Fail f) {
                        reply = fail(f);
                        if (f.code.equals("not_found")) code = 404;
                    } catch (RuntimeException e) {
                        code = 500;
                        reply = fail(new Fail("server_error", String.valueOf(e)));
                    }
                    body = json(r, reply);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        r.path = path.startsWith("/api/") ? path.substring(5) : null;
        String loc = ex.getRequestHeaders().getFirst("locale");
        r.locale = loc == null || loc.trim().isEmpty() ? "ar" : loc.trim();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host == null ? ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort() : host) + "/api/";
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) r.auth = auth.trim();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), r);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(chunk)) > 0; ) buf.write(chunk, 0, n);
        byte[] body = buf.toByteArray();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        ct = ct == null ? "" : ct.toLowerCase();
        String text = new String(body, StandardCharsets.UTF_8);
        if (ct.startsWith("multipart/")) parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"), r);
        else if (ct.contains("json") || text.trim().startsWith("{")) {
            try {
                JsonElement e = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
                r.badBody = !e.isJsonObject();
                if (e.isJsonObject())
                    for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
                        if (en.getValue().isJsonPrimitive()) r.put(en.getKey(), en.getValue().getAsString());
            } catch (RuntimeException e) {
                r.badBody = true;
            }
        } else parseUrlEncoded(text, r);
        return r;
    }

    private static void parseUrlEncoded(String s, Req r) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            r.put(decode(k), decode(v));
        }
    }

    private static String decode(String v) {
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return v;
        }
    }

    private static void parseMultipart(byte[] body, String contentType, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return;
        String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1);
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) break;
            int next = all.indexOf(delim, start);
            if (next < 0) break;
            String part = all.substring(start, next);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String head = part.substring(0, split);
                int from = start + split + 4, to = next - 2;
                Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                Matcher tm = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
                if (nm.find() && to >= from) {
                    byte[] data = Arrays.copyOfRange(body, from, to);
                    if (fm.find()) {
                        r.files.put(nm.group(1), new String[]{fm.group(1), tm.find() ? tm.group(1).trim() : ""});
                        r.fileData.put(nm.group(1), data);
                    } else r.put(nm.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private byte[] json(Req r, JsonObject reply) {
        return GSON.toJson(localize(reply, r.locale)).replace("{base}", r.base).getBytes(StandardCharsets.UTF_8);
    }

    /** Texts kept per language in the seed ({"en":..,"ar":..,"tr":..}) become the string of the request's locale. */
    private static JsonElement localize(JsonElement e, String lang) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(localize(x, lang));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = e.getAsJsonObject();
        if (o.has("en") && Arrays.asList("en", "ar", "tr").containsAll(o.keySet()))
            return o.has(lang) ? o.get(lang) : o.get("en");
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> en : o.entrySet()) c.add(en.getKey(), localize(en.getValue(), lang));
        return c;
    }

    private static JsonObject fail(Fail f) {
        JsonObject o = new JsonObject(), errors = f.fields.deepCopy();
        o.addProperty("message", f.getMessage());
        errors.addProperty("global", f.code);
        o.add("errors", errors);
        return o;
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("message", "success");
        o.add("data", data);
        return o;
    }

    private static JsonObject result(String result) {
        JsonObject d = new JsonObject();
        d.addProperty("result", result);
        return ok(d);
    }

    // ---- state helpers ----

    private JsonArray arr(String name) {
        return st.getAsJsonArray(name);
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private JsonObject find(String name, String key, String value) {
        for (JsonElement e : arr(name))
            if (s(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    private List<JsonObject> where(String name, Predicate<JsonObject> p) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : arr(name)) if (p.test(e.getAsJsonObject())) l.add(e.getAsJsonObject());
        return l;
    }

    private String nextId(String name) {
        int max = 0;
        for (JsonElement e : arr(name)) max = Math.max(max, toInt(s(e.getAsJsonObject(), "id"), 0));
        return String.valueOf(max + 1);
    }

    private static void need(boolean ok, String code, String message) {
        if (!ok) throw new Fail(code, message);
    }

    private static void invalid(boolean ok, String message) {
        need(ok, "validation_error", message);
    }

    private static int toInt(String v, int fallback) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static BigDecimal num(String v) {
        try {
            return new BigDecimal(v.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static LocalDateTime time(String v) {
        try {
            return LocalDateTime.parse(v.trim(), MINUTES);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(MINUTES);
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (from.has(k)) o.add(k, from.get(k));
        return o;
    }

    private static JsonObject page(Req r, String key, List<JsonObject> list, Function<JsonObject, JsonObject> view) {
        String p = r.p("page");
        int page = p.isEmpty() ? 1 : toInt(p, 0);
        invalid(page >= 1, "The page must be a number from 1.");
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) items.add(view.apply(list.get(i)));
        JsonObject d = new JsonObject();
        d.addProperty("more_available", list.size() > page * PAGE_SIZE ? "1" : "0");
        d.add(key, items);
        return ok(d);
    }

    private static JsonObject all(String key, List<JsonObject> list, Function<JsonObject, JsonObject> view) {
        JsonArray items = new JsonArray();
        for (JsonObject o : list) items.add(view.apply(o));
        JsonObject d = new JsonObject();
        d.addProperty("more_available", "0");
        d.add(key, items);
        return ok(d);
    }

    private JsonObject account(String token) {
        JsonObject tokens = st.getAsJsonObject("tokens");
        if (token.isEmpty() || !tokens.has(token)) return null;
        JsonObject a = find("accounts", "id", tokens.get(token).getAsString());
        return a != null && s(a, "type").equals("BRANCH") && s(a, "status").equals("ACTIVE") ? a : null;
    }

    private static String token(Req r) {
        String h = r.auth;
        return h.regionMatches(true, 0, "bearer ", 0, 7) ? h.substring(7).trim() : h;
    }

    /** Checks that a branch id sent by the app is the signed-in account's branch. */
    private static void own(JsonObject acct, String branchId) {
        invalid(!branchId.isEmpty(), "The branch id is required.");
        need(branchId.equals(s(acct, "branch_id")), "you_do_not_have_permission_to_do_this", "This branch is not yours.");
    }

    private static String phone(String v) {
        return v.trim().replaceAll("\\s+", " ");
    }

    // ---- routes ----

    private void routes() {
        routes.put("POST auth/logout", (r, a) -> {
            st.getAsJsonObject("tokens").remove(token(r));
            return result("logged_out");
        });
        routes.put("POST tokens/set_token", this::setToken);
        routes.put("GET restaurants/get_branch", (r, a) -> {
            own(a, r.p("branch_id"));
            return branchReply(a);
        });
        routes.put("POST restaurants/update_status", this::updateStatus);
        routes.put("POST restaurants/update_settings", this::updateSettings);
        routes.put("GET orders", this::orders);
        routes.put("POST orders/accept_order", this::acceptOrder);
        routes.put("POST orders/mark_order_dishes_ready", this::markReady);
        routes.put("POST orders/assign_driver", this::assignDriver);
        routes.put("POST orders/mark_order_delivered", this::markDelivered);
        routes.put("POST v2/orders/CreateRest", this::createRest);
        routes.put("GET restaurants/drivers", this::drivers);
        routes.put("POST restaurants/link_driver", (r, a) -> saveDriver(r, a, false));
        routes.put("POST restaurants/update_driver", (r, a) -> saveDriver(r, a, true));
        routes.put("POST restaurants/unlink_driver", this::unlinkDriver);
        routes.put("GET notifications", this::notifications);
        routes.put("GET dishes", this::dishes);
        routes.put("GET dishes/categories", this::categories);
        routes.put("POST restaurants/toggle_availability", this::toggleAvailability);
        routes.put("POST dishes/update_details", this::updateDish);
        routes.put("GET reservations", this::reservations);
        routes.put("POST reservations/approve", this::approveReservation);
        routes.put("GET restaurants/get_branch_reviews", this::reviews);
        routes.put("GET transactions", this::transactions);
        routes.put("GET restaurants/get_covered_areas", (r, a) -> {
            own(a, r.p("branch_id"));
            return coveredAreas(a, r.locale);
        });
        routes.put("GET get_municipality_neighborhoods_multiple", (r, a) -> neighborhoods(r));
        routes.put("POST restaurants/create_covered_area", this::createArea);
        routes.put("POST restaurants/update_covered_area", this::updateArea);
        routes.put("POST restaurants/delete_covered_area", this::deleteArea);
        routes.put("POST restaurants/update_status_covered_area", this::areaStatus);
    }

    private JsonObject route(Req r) {
        String key = r.method + " " + r.path;
        boolean content = r.method.equals("GET") && (r.path.startsWith("contents/show/") || r.path.startsWith("contents/index/"));
        boolean open = key.equals("POST auth/login_via_branch_app") || key.equals("POST contact/guest");
        if (!content && !open && !routes.containsKey(key)) throw new Fail("not_found", "No such endpoint: " + key);
        invalid(!r.badBody, "The request body is not a JSON object.");
        if (key.equals("POST auth/login_via_branch_app")) return login(r);
        if (key.equals("POST contact/guest")) return contact(r);
        if (key.equals("POST auth/logout")) return routes.get(key).apply(r, null);
        if (r.path.startsWith("contents/show/")) return content(r.path.substring(14));
        if (content) {
            String type = r.path.substring(15);
            return all("contents", where("contents", c -> s(c, "type").equals(type)),
                    c -> pick(c, "id", "title", "body", "created_at"));
        }
        if (r.auth.isEmpty()) throw new Fail("token_not_provided", "The token was not provided.");
        JsonObject acct = account(token(r));
        if (acct == null) throw new Fail("token_invalid", "The token is not valid.");
        return routes.get(key).apply(r, acct);
    }

    private JsonObject login(Req r) {
        String phone = phone(r.p("phone_number")), password = r.p("password");
        invalid(!phone.isEmpty() && !password.isEmpty(), "The phone number and the password are required.");
        JsonObject a = null;
        for (JsonObject x : where("accounts", x -> phone(s(x, "phone_number")).equals(phone))) a = x;
        need(a != null, "account_does_not_exist", "No account has this phone number.");
        need(s(a, "password").equals(password), "password_is_not_correct", "The password is not correct.");
        need(s(a, "type").equals("BRANCH"), "account_is_not_valid_for_this_app", "This account can't sign in to the branch app.");
        need(!s(a, "status").equals("PENDING_VERIFICATION"), "account_pending_verification", "The account is waiting for verification.");
        need(!s(a, "status").equals("PENDING_APPROVAL"), "account_pending_approval", "The account is waiting for approval.");
        String token = UUID.randomUUID().toString().replace("-", "");
        st.getAsJsonObject("tokens").addProperty(token, s(a, "id"));
        JsonObject user = pick(a, "id", "name", "email", "phone_number", "image", "type", "status");
        JsonObject b = branch(a);
        user.addProperty("city", s(b, "city"));
        user.addProperty("country", s(b, "country"));
        user.addProperty("online", s(b, "online"));
        user.addProperty("registration_type", "PHONE");
        user.addProperty("token", token);
        JsonObject d = new JsonObject();
        d.addProperty("result", "logged_in");
        d.add("user", user);
        d.add("branch", branchView(b));
        return ok(d);
    }

    private JsonObject contact(Req r) {
        for (String f : new String[]{"name", "email", "phone_number", "subject", "message"})
            invalid(!r.p(f).isEmpty(), "The " + f.replace('_', ' ') + " field is required.");
        invalid(EMAIL.matcher(r.p("email")).matches(), "The email is not a valid email address.");
        JsonObject m = new JsonObject();
        for (String f : new String[]{"name", "email", "phone_number", "subject", "message"}) m.addProperty(f, r.p(f));
        m.addProperty("created_at", now());
        arr("contact_messages").add(m);
        return result("message_sent");
    }

    private JsonObject setToken(Req r, JsonObject acct) {
        invalid(!r.p("token").isEmpty() && !r.p("device_id").isEmpty(), "The token and the device id are required.");
        invalid(Arrays.asList("ANDROID", "IOS").contains(r.p("device_type")), "The device type must be ANDROID or IOS.");
        JsonArray list = arr("device_tokens");
        for (int i = list.size() - 1; i >= 0; i--)
            if (s(list.get(i).getAsJsonObject(), "device_id").equals(r.p("device_id"))) list.remove(i);
        JsonObject t = new JsonObject();
        t.addProperty("account_id", s(acct, "id"));
        for (String f : new String[]{"token", "device_type", "device_id", "locale"}) t.addProperty(f, r.p(f));
        list.add(t);
        return result("token_saved");
    }

    private JsonObject content(String id) {
        JsonObject c = find("contents", "id", id);
        need(c != null && s(c, "type").equals("page"), "content_not_found", "No page has this id.");
        JsonObject v = pick(c, "id", "title", "body", "created_at");
        v.addProperty("description", "");
        JsonObject d = new JsonObject();
        d.add("content", v);
        return ok(d);
    }

    // ---- branch ----

    private JsonObject branch(JsonObject acct) {
        return find("branches", "id", s(acct, "branch_id"));
    }

    private JsonObject branchReply(JsonObject acct) {
        JsonObject d = new JsonObject();
        d.add("branch", branchView(branch(acct)));
        return ok(d);
    }

    /** The branch with its ratings averaged from its reviews and "open" from today's hours. */
    private JsonObject branchView(JsonObject b) {
        JsonObject v = b.deepCopy();
        List<JsonObject> rs = where("reviews", x -> s(x, "branch_id").equals(s(b, "id")));
        double total = 0;
        for (String k : new String[]{"speed_rating", "food_rating", "service_rating"}) {
            double sum = 0;
            for (JsonObject x : rs) sum += num(s(x, k)) == null ? 0 : num(s(x, k)).doubleValue();
            double avg = rs.isEmpty() ? 0 : sum / rs.size();
            total += avg;
            v.addProperty(k, String.format(Locale.ROOT, "%.1f", avg));
        }
        v.addProperty("rating", String.format(Locale.ROOT, "%.1f", total / 3 / 2));
        String day = LocalDate.now().getDayOfWeek().name().substring(0, 3).toLowerCase();
        boolean open = false;
        try {
            LocalTime o = LocalTime.parse(s(b, day + "_opening_time")), c = LocalTime.parse(s(b, day + "_closing_time")), n = LocalTime.now();
            open = c.isAfter(o) ? !n.isBefore(o) && n.isBefore(c) : !n.isBefore(o) || n.isBefore(c);
        } catch (RuntimeException ignored) {
        }
        v.addProperty("open", open ? "1" : "0");
        return v;
    }

    private JsonObject updateStatus(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        invalid(r.p("online").equals("1") || r.p("online").equals("0"), "Online must be 1 or 0.");
        branch(acct).addProperty("online", r.p("online"));
        return result(r.p("online").equals("1") ? "online" : "offline");
    }

    private JsonObject updateSettings(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        int cap = toInt(r.p("maximum_order_capacity"), -1), time = toInt(r.p("delivery_time"), -1);
        invalid(cap >= 1 && cap <= 999, "The maximum order capacity must be from 1 to 999.");
        invalid(time >= 1 && time <= 999, "The delivery time must be from 1 to 999 minutes.");
        invalid(r.p("phone_number").length() >= 5 && r.p("phone_number").length() <= 100, "The phone number must have 5 to 100 characters.");
        for (String f : new String[]{"minimun_order", "delivery_fee"})
            invalid(num(r.p(f)) != null && num(r.p(f)).signum() >= 0, "The " + f.replace('_', ' ') + " must be a number from 0.");
        invalid(num(r.p("covered_area_diameter")) != null && num(r.p("covered_area_diameter")).compareTo(BigDecimal.ONE) >= 0,
                "The covered area diameter must be at least 1.");
        invalid(r.p("online").isEmpty() || r.p("online").equals("1") || r.p("online").equals("0"), "Online must be 1 or 0.");
        JsonObject b = branch(acct);
        for (String f : new String[]{"maximum_order_capacity", "delivery_time", "phone_number", "minimun_order", "delivery_fee", "covered_area_diameter", "online"})
            if (!r.p(f).isEmpty()) b.addProperty(f, r.p(f));
        return branchReply(acct);
    }

    // ---- orders ----

    private JsonObject orders(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        List<JsonObject> list = where("orders", o -> s(o, "branch_id").equals(s(acct, "branch_id")));
        list.sort(Comparator.comparing((JsonObject o) -> !s(o, "status").equals("PENDING"))
                .thenComparing(o -> s(o, "created_at"), Comparator.reverseOrder())
                .thenComparing(o -> toInt(s(o, "id"), 0), Comparator.reverseOrder()));
        return page(r, "orders", list, this::orderView);
    }

    private JsonObject orderView(JsonObject o) {
        JsonObject v = pick(o, "id", "code", "status", "order_type", "special_flag", "special_flag_text", "created_at", "due_date",
                "payment_method", "customer_notes", "restaurant_notes", "estimated_time_to_prepare", "address",
                "customer_name_from_rest", "customer_mobile_from_rest", "customer_address_from_rest");
        BigDecimal price = BigDecimal.ZERO, discount = BigDecimal.ZERO;
        JsonArray dishes = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject(), dish = it.getAsJsonObject("dish").deepCopy();
            BigDecimal q = new BigDecimal(toInt(s(it, "quantity"), 1)), unit = num(s(dish, "price")), off = num(s(dish, "discount"));
            off = off == null ? BigDecimal.ZERO : off;
            dish.addProperty("cost", money(unit.subtract(off)));
            for (JsonElement sd : it.getAsJsonArray("side_dishes"))
                for (JsonElement val : sd.getAsJsonObject().getAsJsonArray("values"))
                    if (val.getAsJsonObject().has("status") && val.getAsJsonObject().get("status").getAsBoolean()) unit = unit.add(num(s(val.getAsJsonObject(), "price")));
            price = price.add(unit.multiply(q));
            discount = discount.add(off.multiply(q));
            JsonObject d = it.deepCopy();
            d.add("dish", dish);
            dishes.add(d);
        }
        if (dishes.size() == 0) price = num(s(o, "price"));
        BigDecimal fee = num(s(o, "delivery_fee")), coupon = num(s(o, "discount_method_amount"));
        fee = fee == null ? BigDecimal.ZERO : fee;
        coupon = coupon == null ? BigDecimal.ZERO : coupon;
        BigDecimal cost = price.add(fee).subtract(discount).subtract(coupon);
        v.addProperty("price", money(price));
        v.addProperty("discount", money(discount));
        v.addProperty("discount_method_amount", money(coupon));
        v.addProperty("delivery_fee", money(fee));
        v.addProperty("cost", money(cost));
        v.add("dishes", dishes);
        JsonObject c = find("customers", "id", s(o, "customer_id"));
        if (c != null) v.add("customer", pick(c, "id", "name", "phone_number", "image"));
        JsonObject driver = find("drivers", "id", s(o, "driver_id"));
        if (driver != null) v.add("driver", driverView(driver));
        JsonObject reason = find("contents", "id", s(o, "cancellation_reason_id"));
        if (reason != null) {
            v.addProperty("cancellation_reason_id", s(o, "cancellation_reason_id"));
            v.add("declined_reason", reason.get("title"));
        }
        String who = c != null ? s(c, "name") : s(o, "customer_name_from_rest");
        String where = o.has("address") ? s(o.getAsJsonObject("address"), "address") : s(o, "customer_address_from_rest");
        v.addProperty("share_text", "Order " + s(o, "code") + " (" + s(o, "order_type") + ", " + s(o, "status") + ")\n" + who
                + (where.isEmpty() ? "" : "\n" + where) + "\nTotal: " + money(cost) + " TL, " + s(o, "payment_method"));
        return v;
    }

    private JsonObject orderOf(JsonObject acct, String id) {
        invalid(!id.isEmpty(), "The order id is required.");
        JsonObject o = find("orders", "id", id);
        invalid(o != null, "No order has this id.");
        need(s(o, "branch_id").equals(s(acct, "branch_id")), "you_do_not_have_permission_to_do_this", "This order is not for your branch.");
        return o;
    }

    private static final String STATUS_NOT_VALID = "the_desired_status_is_either_already_selected_or_not_currently_valid";

    private JsonObject acceptOrder(Req r, JsonObject acct) {
        JsonObject o = orderOf(acct, r.p("order_id"));
        String status = r.p("status");
        invalid(status.equals("PREPARING") || status.equals("DECLINED"), "The status must be PREPARING or DECLINED.");
        need(s(o, "status").equals("PENDING"), STATUS_NOT_VALID, "The order is no longer waiting for a decision.");
        if (status.equals("PREPARING")) {
            int minutes = toInt(r.p("estimated_time_to_prepare"), -1);
            invalid(minutes >= 1 && minutes <= 999, "The time to prepare must be from 1 to 999 minutes.");
            o.addProperty("estimated_time_to_prepare", String.valueOf(minutes));
            o.addProperty("due_date", LocalDateTime.now().plusMinutes(minutes).format(MINUTES));
        } else {
            JsonObject reason = find("contents", "id", r.p("cancellation_reason_id"));
            invalid(reason != null && s(reason, "type").equals("cancellation_reason"), "Pick a reason for declining.");
            o.addProperty("cancellation_reason_id", r.p("cancellation_reason_id"));
        }
        o.addProperty("status", status);
        o.addProperty("restaurant_notes", r.p("restaurant_notes"));
        return result(status);
    }

    private JsonObject markReady(Req r, JsonObject acct) {
        JsonObject o = orderOf(acct, r.p("order_id"));
        need(s(o, "order_type").equals("TAKEAWAY"), "order_type_is_not_suitable_for_this_status", "Only takeaway orders become ready.");
        need(s(o, "status").equals("PREPARING"), STATUS_NOT_VALID, "Only an order in preparation can become ready.");
        o.addProperty("status", "READY");
        JsonObject d = new JsonObject();
        d.addProperty("result", "READY");
        d.addProperty("status", "READY");
        return ok(d);
    }

    private JsonObject assignDriver(Req r, JsonObject acct) {
        JsonObject o = orderOf(acct, r.p("order_id"));
        invalid(!r.p("driver_id").isEmpty(), "The driver id is required.");
        need(s(o, "order_type").equals("DELIVERY"), "order_type_is_not_suitable_for_assigning_a_driver", "Only delivery orders get a driver.");
        need(s(o, "status").equals("PREPARING") && s(o, "driver_id").isEmpty(), "order_status_is_not_suitable_for_assigning_a_driver",
                "A driver is assigned to an order in preparation.");
        JsonObject driver = find("drivers", "id", r.p("driver_id"));
        need(driver != null, "this_driver_does_not_exist", "No driver has this id.");
        need(linked(driver, s(acct, "branch_id")), "the_driver_is_not_linked_to_this_branch", "The driver is not linked to this branch.");
        o.addProperty("driver_id", s(driver, "id"));
        o.addProperty("status", "ON_THE_WAY");
        driver.addProperty("available", "0");
        return result("ON_THE_WAY");
    }

    private JsonObject markDelivered(Req r, JsonObject acct) {
        JsonObject o = orderOf(acct, r.p("order_id"));
        String status = r.p("status"), pay = r.p("payment_method");
        invalid(status.equals("DELIVERED") || status.equals("NOT_DELIVERED"), "The status must be DELIVERED or NOT_DELIVERED.");
        invalid(pay.isEmpty() || pay.equals("CASH") || pay.equals("BANKCARD"), "The payment method must be CASH or BANKCARD.");
        String now = s(o, "status");
        boolean handedOver = now.equals("READY") || now.equals("ON_THE_WAY") || (now.equals("PREPARING") && !s(o, "driver_id").isEmpty());
        need(handedOver, STATUS_NOT_VALID, "The order is not ready or on its way.");
        o.addProperty("status", status);
        if (!pay.isEmpty()) o.addProperty("payment_method", pay);
        o.addProperty("delivery_notes", r.p("notes"));
        JsonObject driver = find("drivers", "id", s(o, "driver_id"));
        if (driver != null) driver.addProperty("available", "1");
        if (status.equals("DELIVERED")) {
            JsonObject t = new JsonObject();
            t.addProperty("id", nextId("transactions"));
            t.addProperty("branch_id", s(o, "branch_id"));
            t.addProperty("entity_type", "ORDER");
            t.addProperty("entity_id", s(o, "id"));
            t.addProperty("payment_method", s(o, "payment_method"));
            t.addProperty("amount", s(orderView(o), "cost"));
            t.addProperty("transaction_type", "CREDIT");
            t.addProperty("created_at", now());
            arr("transactions").add(t);
        }
        return result(status);
    }

    private JsonObject createRest(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        invalid(r.p("type").isEmpty() || r.p("type").equals("REST_DELIVERY"), "The type must be REST_DELIVERY.");
        String[][] required = {{"customer_name_from_rest", "customer name"}, {"customer_mobile_from_rest", "customer mobile"},
                {"customer_address_from_rest", "customer address"}, {"price", "price"}, {"due_date", "time to prepare"}};
        for (String[] f : required) invalid(!r.p(f[0]).isEmpty(), "The " + f[1] + " field is required.");
        invalid(num(r.p("price")) != null && num(r.p("price")).signum() > 0, "The price must be a number above 0.");
        invalid(Arrays.asList("CASH", "BANKCARD", "ONLINE").contains(r.p("payment_method")), "The payment method must be CASH, BANKCARD or ONLINE.");
        JsonObject o = new JsonObject();
        String id = nextId("orders");
        o.addProperty("id", id);
        o.addProperty("code", "LZ-" + (10000 + Integer.parseInt(id)));
        o.addProperty("branch_id", s(acct, "branch_id"));
        o.addProperty("status", "PREPARING");
        o.addProperty("order_type", "REST_DELIVERY");
        o.addProperty("payment_method", r.p("payment_method"));
        o.addProperty("created_at", now());
        int minutes = toInt(r.p("due_date"), -1);
        o.addProperty("due_date", minutes > 0 ? LocalDateTime.now().plusMinutes(minutes).format(MINUTES) : r.p("due_date"));
        o.addProperty("estimated_time_to_prepare", minutes > 0 ? String.valueOf(minutes) : "");
        o.add("items", new JsonArray());
        o.addProperty("price", money(num(r.p("price"))));
        o.addProperty("delivery_fee", s(branch(acct), "delivery_fee"));
        o.addProperty("discount_method_amount", "0");
        o.addProperty("special_flag", "0");
        o.addProperty("special_flag_text", "");
        o.addProperty("customer_notes", r.p("customer_note"));
        o.addProperty("restaurant_notes", r.p("restaurant_notes"));
        for (String f : new String[]{"customer_name_from_rest", "customer_mobile_from_rest", "customer_address_from_rest"}) o.addProperty(f, r.p(f));
        arr("orders").add(o);
        return result(id);
    }

    // ---- drivers ----

    private static boolean linked(JsonObject driver, String branchId) {
        return driver.getAsJsonArray("branch_ids").contains(new JsonPrimitive(branchId));
    }

    private static JsonObject driverView(JsonObject d) {
        JsonObject v = pick(d, "id", "name", "image", "phone_number", "email", "rating", "online", "available");
        v.addProperty("type", "DRIVER");
        v.addProperty("status", "ACTIVE");
        return v;
    }

    private JsonObject drivers(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        List<JsonObject> list = where("drivers", d -> linked(d, s(acct, "branch_id")));
        list.sort(Comparator.comparing(d -> toInt(s(d, "id"), 0)));
        return page(r, "drivers", list, BackendStandIn::driverView);
    }

    private JsonObject saveDriver(Req r, JsonObject acct, boolean update) {
        own(acct, r.p("branch_id"));
        JsonObject driver = null;
        if (update) {
            driver = find("drivers", "id", r.p("driver_id"));
            need(driver != null, "this_driver_does_not_exist", "No driver has this id.");
            need(linked(driver, s(acct, "branch_id")), "the_driver_is_not_linked_to_this_branch", "The driver is not linked to this branch.");
        }
        String name = r.p("name"), phone = phone(r.p("phone_number")), email = r.p("email"), password = r.p("password");
        invalid(!name.isEmpty() && !phone.isEmpty() && !password.isEmpty(), "The name, phone number and password are required.");
        need(PHONE.matcher(phone).matches(), "this_attribute_is_not_valid", "The phone number is not valid.");
        if (!email.isEmpty() && !EMAIL.matcher(email).matches())
            throw new Fail("this_attribute_is_not_a_valid_email", "The email is not valid.").field("email", "this_attribute_is_not_a_valid_email");
        need(password.equals(r.p("password_confirmation")), "this_attribute_does_not_match", "The password confirmation does not match.");
        String self = update ? s(driver, "id") : "";
        if (!where("drivers", d -> phone(s(d, "phone_number")).equals(phone) && !s(d, "id").equals(self)).isEmpty())
            throw new Fail("validation_error", "The phone number is already taken.").field("phone_number", "phone_number_already_exists");
        if (!update) {
            driver = new JsonObject();
            driver.addProperty("id", nextId("drivers"));
            driver.addProperty("image", "");
            driver.addProperty("rating", "0.0");
            driver.addProperty("online", "0");
            driver.addProperty("available", "1");
            JsonArray branches = new JsonArray();
            branches.add(s(acct, "branch_id"));
            driver.add("branch_ids", branches);
            arr("drivers").add(driver);
        }
        driver.addProperty("name", name);
        driver.addProperty("phone_number", phone);
        driver.addProperty("email", email);
        driver.addProperty("password", password);
        return result(s(driver, "id"));
    }

    private JsonObject unlinkDriver(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        JsonObject driver = find("drivers", "id", r.p("driver_id"));
        need(driver != null, "this_driver_does_not_exist", "No driver has this id.");
        need(linked(driver, s(acct, "branch_id")), "the_driver_is_not_linked_to_this_branch", "The driver is not linked to this branch.");
        driver.getAsJsonArray("branch_ids").remove(new JsonPrimitive(s(acct, "branch_id")));
        return result("unlinked");
    }

    // ---- notifications, menu ----

    private JsonObject notifications(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        List<JsonObject> list = where("notifications", n -> s(n, "branch_id").equals(s(acct, "branch_id")));
        list.sort(Comparator.comparing((JsonObject n) -> s(n, "created_at")).reversed());
        return all("notifications", list, n -> pick(n, "id", "title", "body", "created_at"));
    }

    private JsonObject dishView(JsonObject d) {
        JsonObject v = new JsonObject();
        JsonObject cat = find("categories", "id", s(d, "category_id"));
        v.addProperty("dish_id", toInt(s(d, "id"), 0));
        v.addProperty("branch_id", toInt(s(d, "branch_id"), 0));
        v.add("dish_category", cat == null ? new JsonPrimitive("") : cat.get("title"));
        v.addProperty("dish_title", s(d, "title"));
        v.addProperty("dish_description", s(d, "description"));
        v.addProperty("dish_image", s(d, "image"));
        v.addProperty("price", s(d, "price"));
        v.addProperty("discount", s(d, "discount"));
        v.addProperty("cost", money(num(s(d, "price")).subtract(num(s(d, "discount")))));
        v.addProperty("currency", "TL");
        v.addProperty("available", s(d, "available"));
        v.addProperty("dish_status", s(d, "available").equals("1") ? "ACTIVE" : "SUSPENDED");
        v.addProperty("stock", toInt(s(d, "stock"), 0));
        v.addProperty("rating_count", toInt(s(d, "rating_count"), 0));
        return v;
    }

    private static boolean inRange(String value, String from, String to, String what) {
        BigDecimal v = num(value), lo = from.isEmpty() ? null : num(from), hi = to.isEmpty() ? null : num(to);
        invalid((from.isEmpty() || lo != null) && (to.isEmpty() || hi != null), "The " + what + " range must be numbers.");
        return v != null && (lo == null || v.compareTo(lo) >= 0) && (hi == null || v.compareTo(hi) <= 0);
    }

    private JsonObject dishes(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        String cat = r.p("parent_category_id"), img = r.p("has_image"), status = r.p("status");
        invalid(img.isEmpty() || img.equals("1") || img.equals("0"), "has_image must be 1 or 0.");
        invalid(status.isEmpty() || status.equals("ACTIVE") || status.equals("SUSPENDED"), "The status must be ACTIVE or SUSPENDED.");
        List<JsonObject> list = where("dishes", d -> s(d, "branch_id").equals(s(acct, "branch_id"))
                && (cat.isEmpty() || s(d, "category_id").equals(cat))
                && (img.isEmpty() || s(d, "image").isEmpty() == img.equals("0"))
                && (status.isEmpty() || s(d, "available").equals(status.equals("ACTIVE") ? "1" : "0"))
                && inRange(s(d, "price"), r.p("from_price"), r.p("to_price"), "price")
                && inRange(s(d, "stock"), r.p("from_stock"), r.p("to_stock"), "stock"));
        list.sort(Comparator.comparing((JsonObject d) -> toInt(s(d, "category_id"), 0)).thenComparing(d -> toInt(s(d, "id"), 0)));
        return all("dishes", list, this::dishView);
    }

    private JsonObject categories(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        return all("categories", where("categories", c -> !where("dishes",
                d -> s(d, "branch_id").equals(s(acct, "branch_id")) && s(d, "category_id").equals(s(c, "id"))).isEmpty()),
                c -> pick(c, "id", "title"));
    }

    private JsonObject toggleAvailability(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        JsonObject d = find("dishes", "id", r.p("dish_id"));
        need(d != null && s(d, "branch_id").equals(r.p("branch_id")), "this_dish_does_not_belong_to_this_branch", "This dish is not on your menu.");
        d.addProperty("available", s(d, "available").equals("1") ? "0" : "1");
        JsonObject data = new JsonObject();
        data.addProperty("result", "toggled");
        data.addProperty("available", s(d, "available"));
        return ok(data);
    }

    private JsonObject updateDish(Req r, JsonObject acct) {
        invalid(!r.p("dish_id").isEmpty(), "The dish id is required.");
        JsonObject d = find("dishes", "id", r.p("dish_id"));
        invalid(d != null, "No dish has this id.");
        need(s(d, "branch_id").equals(s(acct, "branch_id")), "you_do_not_have_permission_to_do_this", "This dish is not on your menu.");
        invalid(!r.p("title").isEmpty(), "The title is required.");
        invalid(num(r.p("price")) != null && num(r.p("price")).signum() >= 0, "The price must be a number from 0.");
        d.addProperty("title", r.p("title"));
        d.addProperty("price", money(num(r.p("price"))));
        d.addProperty("description", r.p("description"));
        String del = r.p("delete_image");
        if (del.equals("true") || del.equals("1")) d.addProperty("image", "");
        if (r.files.containsKey("image")) {
            String[] f = r.files.get("image");
            invalid(r.fileData.get("image").length > 0, "The image is empty.");
            String ext = f[1].contains("png") || f[0].toLowerCase().endsWith(".png") ? ".png" : ".jpg";
            String name = "upload_" + (uploads.size() + 1) + ext;
            uploads.put(name, r.fileData.get("image"));
            d.addProperty("image", "{base}files/" + name);
        }
        JsonObject data = new JsonObject();
        data.add("dish", dishView(d));
        return ok(data);
    }

    private byte[] file(String name) {
        if (uploads.containsKey(name)) return uploads.get(name);
        if (!name.matches("[A-Za-z0-9_.-]+\\.png")) return null;
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.55f, 0.85f);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- reservations, reviews, transactions ----

    private JsonObject reservations(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        List<JsonObject> list = where("reservations", x -> s(x, "branch_id").equals(s(acct, "branch_id")));
        list.sort(Comparator.comparing((JsonObject x) -> s(x, "reservation_time")).reversed());
        return page(r, "reservations", list, x -> {
            JsonObject v = pick(x, "id", "approved", "status", "reservation_time", "number_of_people", "customer_notes",
                    "restaurant_notes", "table", "created_at");
            JsonObject c = find("customers", "id", s(x, "customer_id"));
            if (c != null) v.add("customer", pick(c, "id", "name", "image", "phone_number"));
            return v;
        });
    }

    private JsonObject approveReservation(Req r, JsonObject acct) {
        invalid(!r.p("reservation_id").isEmpty(), "The reservation id is required.");
        JsonObject x = find("reservations", "id", r.p("reservation_id"));
        invalid(x != null, "No reservation has this id.");
        need(s(x, "branch_id").equals(s(acct, "branch_id"))
                        && (r.p("restaurant_branch_id").isEmpty() || r.p("restaurant_branch_id").equals(s(acct, "branch_id"))),
                "you_do_not_have_permission_to_do_this", "This reservation is not for your branch.");
        String status = r.p("status").toLowerCase(), approved = r.p("approved");
        String decision = status.equals("approved") ? "1" : status.equals("declined") ? "0"
                : status.isEmpty() && (approved.equals("1") || approved.equals("0")) ? approved : null;
        invalid(decision != null, "The status must be approved or declined.");
        need(s(x, "approved").isEmpty() && s(x, "status").equals("PENDING"), STATUS_NOT_VALID, "The reservation is already decided.");
        x.addProperty("approved", decision);
        x.addProperty("status", decision.equals("1") ? "APPROVED" : "DECLINED");
        x.addProperty("restaurant_notes", r.p("partner_notes").isEmpty() ? r.p("restaurant_notes") : r.p("partner_notes"));
        if (!r.p("table").isEmpty()) x.addProperty("table", r.p("table"));
        if (!r.p("estimated_time_to_prepare").isEmpty()) x.addProperty("estimated_time_to_prepare", r.p("estimated_time_to_prepare"));
        return result(s(x, "status"));
    }

    private JsonObject reviews(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        List<JsonObject> list = where("reviews", x -> s(x, "branch_id").equals(s(acct, "branch_id")));
        list.sort(Comparator.comparing((JsonObject x) -> s(x, "created_at")).reversed());
        return page(r, "reviews", list, x -> {
            JsonObject v = pick(x, "id", "comment", "created_at", "speed_rating", "food_rating", "service_rating", "images");
            JsonObject c = find("customers", "id", s(x, "customer_id"));
            StringBuilder hidden = new StringBuilder();
            for (String w : (c == null ? "" : s(c, "name")).split("\\s+"))
                if (!w.isEmpty()) hidden.append(hidden.length() > 0 ? " " : "").append(w.charAt(0)).append("***");
            v.addProperty("review_by_hidden", hidden.toString());
            return v;
        });
    }

    private JsonObject transactions(Req r, JsonObject acct) {
        invalid(r.p("accountable_type").equals("BRANCH"), "The accountable type must be BRANCH.");
        own(acct, r.p("accountable_id"));
        String pay = r.p("payment_method");
        invalid(pay.isEmpty() || pay.equals("CASH") || pay.equals("BANKCARD"), "The payment method must be CASH, BANKCARD or empty.");
        String fromText = r.p("from_date"), toText = r.p("to_date");
        LocalDateTime from = fromText.isEmpty() || fromText.equals("null") ? null : time(fromText);
        LocalDateTime to = toText.isEmpty() || toText.equals("null") ? null : time(toText);
        invalid((from != null || fromText.isEmpty() || fromText.equals("null")) && (to != null || toText.isEmpty() || toText.equals("null")),
                "The dates must be written yyyy-MM-dd HH:mm.");
        invalid(from == null || to == null || !from.isAfter(to), "The start date must not be after the end date.");
        List<JsonObject> list = where("transactions", t -> {
            LocalDateTime at = time(s(t, "created_at"));
            return s(t, "branch_id").equals(s(acct, "branch_id")) && (pay.isEmpty() || s(t, "payment_method").equals(pay))
                    && at != null && (from == null || !at.isBefore(from)) && (to == null || !at.isAfter(to));
        });
        list.sort(Comparator.comparing((JsonObject t) -> s(t, "created_at")).reversed());
        BigDecimal total = BigDecimal.ZERO, pct = num(s(branch(acct), "app_percentage"));
        for (JsonObject t : list) total = total.add(num(s(t, "amount")));
        BigDecimal app = total.multiply(pct).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        JsonObject stats = new JsonObject();
        stats.addProperty("total", money(total));
        stats.addProperty("app_percentage", money(pct));
        stats.addProperty("app_share", money(app));
        stats.addProperty("branch_share", money(total.subtract(app)));
        JsonObject d = all("transactions", list, t -> pick(t, "id", "entity_type", "entity_id", "transaction_type", "payment_method",
                "amount", "created_at")).getAsJsonObject("data");
        d.add("stats", stats);
        return ok(d);
    }

    // ---- covered areas ----

    private static final Map<String, String> AREA_STATUS = new HashMap<>();

    static {
        AREA_STATUS.put("1", "ACTIVE");
        AREA_STATUS.put("0", "DISABLED");
        AREA_STATUS.put("2", "SUSPENDED");
    }

    private static String name(JsonObject o, String locale) {
        return s(o, locale.equals("ar") ? "name_ar" : "name_en");
    }

    private JsonObject areaView(JsonObject a, String locale) {
        JsonObject v = pick(a, "id", "branch_id", "neighborhood_id", "delivery_time", "delivery_fee", "minimun_order",
                "minimum_free_shipping", "area_status");
        JsonObject n = find("neighborhoods", "id", s(a, "neighborhood_id")), m = find("municipalities", "id", s(n, "municipality_id"));
        v.addProperty("neighborhood_name", name(n, locale));
        v.addProperty("municipality_id", s(n, "municipality_id"));
        v.addProperty("municipality_name", name(m, locale));
        v.addProperty("city_id", s(m, "city_id"));
        for (Map.Entry<String, String> e : AREA_STATUS.entrySet())
            if (e.getValue().equals(s(a, "area_status"))) v.addProperty("status", e.getKey());
        return v;
    }

    private JsonObject coveredAreas(JsonObject acct, String locale) {
        JsonObject d = new JsonObject();
        JsonArray areas = new JsonArray(), munis = new JsonArray();
        for (JsonObject a : where("covered_areas", a -> s(a, "branch_id").equals(s(acct, "branch_id")))) areas.add(areaView(a, locale));
        for (JsonObject m : where("municipalities", m -> s(m, "city_id").equals(s(branch(acct), "city_id"))))
            munis.add(pick(m, "id", "city_id", "name_ar", "name_en"));
        d.add("covered_areas", areas);
        d.add("municipalities", munis);
        return ok(d);
    }

    private JsonObject neighborhoods(Req r) {
        List<String> ids = new ArrayList<>();
        for (String k : new String[]{"municipality_ids[]", "municipality_ids"})
            for (String v : r.params.getOrDefault(k, new ArrayList<>())) if (!v.trim().isEmpty()) ids.add(v.trim());
        for (String id : ids) invalid(find("municipalities", "id", id) != null, "No municipality has the id " + id + ".");
        return all("neighborhoods", where("neighborhoods", n -> ids.contains(s(n, "municipality_id"))), n -> {
            JsonObject v = new JsonObject();
            v.addProperty("id", s(n, "id"));
            v.addProperty("name", name(n, r.locale));
            v.addProperty("municipality_id", s(n, "municipality_id"));
            v.addProperty("municipality_name", name(find("municipalities", "id", s(n, "municipality_id")), r.locale));
            return v;
        });
    }

    private JsonObject areaOf(Req r, JsonObject acct) {
        invalid(!r.p("area_id").isEmpty(), "The area id is required.");
        JsonObject a = find("covered_areas", "id", r.p("area_id"));
        invalid(a != null, "No covered area has this id.");
        need(s(a, "branch_id").equals(s(acct, "branch_id")), "you_do_not_have_permission_to_do_this", "This area is not your branch's.");
        return a;
    }

    /** Reads the area sent as JSON in the form field "data" and writes its fields into the stored area. */
    private void fillArea(Req r, JsonObject area, JsonObject acct) {
        JsonObject in;
        try {
            in = JsonParser.parseString(r.p("data")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail("validation_error", "The area data is not valid JSON.");
        }
        String nid = s(in, "neighborhood_id");
        invalid(find("neighborhoods", "id", nid) != null, "Pick a neighbourhood.");
        invalid(where("covered_areas", a -> s(a, "branch_id").equals(s(acct, "branch_id")) && s(a, "neighborhood_id").equals(nid)
                && !s(a, "id").equals(s(area, "id"))).isEmpty(), "This neighbourhood is already covered.");
        int time = toInt(s(in, "delivery_time"), -1);
        invalid(time >= 1 && time <= 999, "The delivery time must be from 1 to 999 minutes.");
        for (String f : new String[]{"delivery_fee", "minimun_order", "minimum_free_shipping"}) {
            String v = s(in, f).isEmpty() && f.equals("minimum_free_shipping") ? "0" : s(in, f);
            invalid(num(v) != null && num(v).signum() >= 0, "The " + f.replace('_', ' ') + " must be a number from 0.");
            area.addProperty(f, money(num(v)));
        }
        String status = s(in, "status");
        invalid(status.isEmpty() || AREA_STATUS.containsKey(status), "The status must be 1, 0 or 2.");
        area.addProperty("neighborhood_id", nid);
        area.addProperty("delivery_time", String.valueOf(time));
        if (!status.isEmpty() || !area.has("area_status")) area.addProperty("area_status", AREA_STATUS.get(status.isEmpty() ? "1" : status));
    }

    private JsonObject createArea(Req r, JsonObject acct) {
        own(acct, r.p("branch_id"));
        JsonObject a = new JsonObject();
        fillArea(r, a, acct);
        a.addProperty("id", nextId("covered_areas"));
        a.addProperty("branch_id", s(acct, "branch_id"));
        arr("covered_areas").add(a);
        JsonObject d = new JsonObject();
        d.add("area", areaView(a, r.locale));
        return ok(d);
    }

    private JsonObject updateArea(Req r, JsonObject acct) {
        JsonObject a = areaOf(r, acct), copy = a.deepCopy();
        fillArea(r, copy, acct);
        for (Map.Entry<String, JsonElement> e : copy.entrySet()) a.add(e.getKey(), e.getValue());
        return coveredAreas(acct, r.locale);
    }

    private JsonObject deleteArea(Req r, JsonObject acct) {
        arr("covered_areas").remove(areaOf(r, acct));
        return coveredAreas(acct, r.locale);
    }

    private JsonObject areaStatus(Req r, JsonObject acct) {
        JsonObject a = areaOf(r, acct);
        invalid(AREA_STATUS.containsKey(r.p("status")), "The status must be 1, 0 or 2.");
        a.addProperty("area_status", AREA_STATUS.get(r.p("status")));
        return result(s(a, "area_status"));
    }

    // ---- wholesale page ----

    private String wholesale(JsonObject acct) {
        if (acct == null)
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Wholesale</title></head>"
                    + "<body><h1>Wholesale</h1><p>This link is not valid. Sign in to the app again.</p></body></html>";
        JsonObject b = branch(acct);
        StringBuilder rows = new StringBuilder();
        for (JsonObject d : where("dishes", d -> s(d, "branch_id").equals(s(b, "id"))))
            rows.append("<tr><td>").append(esc(s(d, "title"))).append("</td><td>").append(toInt(s(d, "stock"), 0)).append("</td></tr>");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Wholesale - " + esc(s(b, "title")) + "</title></head>"
                + "<body><h1>Wholesale</h1><p>Branch: <b>" + esc(s(b, "title")) + "</b></p><p>Signed in as " + esc(s(acct, "name"))
                + "</p><table><tr><th>Item</th><th>Stock</th></tr>" + rows + "</table></body></html>";
    }

    private static String esc(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
