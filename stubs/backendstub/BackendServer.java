// Stand-in for the app's own backend, the HTTP POST service under /marko/public and /app/public that ApiClient,
// HttpPostTask, TaskSyncTask and ContactSyncAdapter call (the real one can't be had). It keeps accounts with passwords
// and issued tokens, verifies phone numbers by SMS code, stores and shares tasks, and matches contacts to accounts,
// all in memory. There is no SMS gateway or mail server: the code or password it would send is logged and kept for
// lastSent. Run it alone with `java backendstub.BackendServer [port]` (default 8080), or start(0)/stop() from tests.
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {

    private static final String[] ROOTS = {"/marko/public/", "/app/public/"};
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Task fields kept as sent, under the names the app sends and reads back. */
    private static final String[] TASK_FIELDS = {"text", "status", "type", "radius", "reserved_by", "completed_by",
            "time_reminder", "date_reminder", "recurrent_reminder", "recurring_time_millis", "place_in_list",
            "imported_from_google_cal", "calendar_id"};
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    private static final Map<String, String> sent = new HashMap<>();
    private static final List<User> users = new ArrayList<>();
    private static final Map<String, User> tokens = new HashMap<>();
    private static final Map<Long, String[]> smsCodes = new HashMap<>();
    private static final Map<Long, ServerTask> tasks = new LinkedHashMap<>();
    private static final Map<String, Long> placeIds = new HashMap<>();
    private static final Map<Long, Map<Long, Link>> links = new HashMap<>();

    static class User {
        long id, updated;
        String email, password, name, lastName, phone, fbId;
    }

    static class ServerTask {
        long id, createdBy, created, updated;
        JsonObject fields = new JsonObject();
        Set<Long> users = new LinkedHashSet<>();
    }

    /** One account as a contact of another, with the groups the owner put it in. */
    static class Link {
        boolean family, friends, work;
        long updated;
    }

    static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at http://127.0.0.1:" + port + ROOTS[0] + " and " + ROOTS[1]);
    }

    /** Starts with empty data on the loopback address; port 0 takes any free port. Returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        synchronized (LOCK) {
            sent.clear(); users.clear(); tokens.clear(); smsCodes.clear(); tasks.clear(); placeIds.clear(); links.clear();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The last SMS code sent to a phone number, or the last new password mailed to an email address. */
    public static String lastSent(String address) {
        synchronized (LOCK) {
            return sent.get(address);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            String endpoint = null;
            for (String root : ROOTS) {
                if (path.startsWith(root)) endpoint = path.substring(root.length());
            }
            if (endpoint == null || !"POST".equals(exchange.getRequestMethod())) throw new Refused(404, "Not found");
            Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (LOCK) {
                reply = answer(endpoint, params, exchange.getRequestHeaders().getFirst("X-Auth-Token"));
            }
        } catch (Refused e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = error(e.toString());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject answer(String endpoint, Map<String, String> p, String token) {
        switch (endpoint) {
            case "register": return register(p);
            case "login": return login(p);
            case "resetpassword": return resetPassword(p);
        }
        User user = tokens.get(token);
        if (user == null) throw new Refused(401, "Invalid auth token");
        switch (endpoint) {
            case "changename":
                user.name = required(p, "name");
                user.lastName = p.getOrDefault("last_name", "");
                user.updated = System.currentTimeMillis();
                return data("user", userJson(user));
            case "changepassword":
                if (!user.password.equals(p.get("old_password"))) throw new Refused(400, "The old password is incorrect");
                user.password = required(p, "new_password");
                return data("user", userJson(user));
            case "getsmscode":
                String phone = required(p, "phone_number");
                String code = String.format("%04d", RANDOM.nextInt(10000));
                smsCodes.put(user.id, new String[]{phone, code});
                send(phone, code, "true".equals(p.get("fallback")) ? "second try, region " + p.get("country_code") : "SMS");
                return new JsonObject();
            case "verifysmscode":
                String[] pending = smsCodes.get(user.id);
                if (pending == null || !pending[1].equals(p.getOrDefault("phone_token", "").trim())) {
                    throw new Refused(400, "The verification code is invalid");
                }
                smsCodes.remove(user.id);
                user.phone = pending[0];
                user.updated = System.currentTimeMillis();
                return data("user", userJson(user));
            case "v2/synctasks": return syncTasks(user, p);
            case "v2/synccontacts": return syncContacts(user, p);
        }
        throw new Refused(404, "Not found");
    }

    private static JsonObject register(Map<String, String> p) {
        String email = required(p, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refused(400, "The email must be a valid email address");
        if (findByEmail(email) != null) throw new Refused(400, "The email has already been taken");
        User user = new User();
        user.id = users.size() + 1;
        user.email = email;
        user.password = required(p, "password");
        user.name = required(p, "name");
        user.lastName = p.getOrDefault("last_name", "");
        user.fbId = p.get("fb_id");
        user.updated = System.currentTimeMillis();
        users.add(user);
        return signedIn(user);
    }

    private static JsonObject login(Map<String, String> p) {
        User user = findByEmail(p.get("email"));
        if (user == null || !user.password.equals(p.get("password"))) throw new Refused(401, "Invalid email or password");
        return signedIn(user);
    }

    private static JsonObject resetPassword(Map<String, String> p) {
        User user = findByEmail(required(p, "email"));
        if (user == null) throw new Refused(404, "No account with this email");
        user.password = UUID.randomUUID().toString().substring(0, 8);
        send(user.email, user.password, "mail, new password");
        return new JsonObject();
    }

    private static JsonObject signedIn(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JsonObject reply = data("user", userJson(user));
        reply.getAsJsonObject("data").addProperty("token", token);
        return reply;
    }

    /** Stores the sent tasks, then returns those of this user changed since timestamp. */
    private static JsonObject syncTasks(User user, Map<String, String> p) {
        long now = System.currentTimeMillis();
        String next = format(now);
        long since = parse(p.get("timestamp"));
        JsonObject newIdMap = new JsonObject();
        String sentData = p.get("data");
        JsonArray upload = sentData == null || sentData.isEmpty() ? new JsonArray() : new JsonParser().parse(sentData).getAsJsonArray();
        for (JsonElement element : upload) {
            JsonObject t = element.getAsJsonObject();
            ServerTask task = tasks.get(number(t, "globalId"));
            if (task != null && task.createdBy != user.id && !task.users.contains(user.id)) continue;
            if (task == null) {
                task = new ServerTask();
                task.id = tasks.size() + 1;
                task.created = now;
                long createdBy = number(t, "created_by");
                task.createdBy = findById(createdBy) != null ? createdBy : user.id;
                tasks.put(task.id, task);
                long localId = number(t, "id");
                if (localId > 0) newIdMap.addProperty(String.valueOf(localId), task.id);
            }
            for (String name : TASK_FIELDS) {
                JsonElement value = pick(t, name);
                if (value != null) task.fields.add(name, value);
            }
            JsonElement placeType = pick(t, "placeType");
            if (placeType != null) {
                task.fields.add("placeType", placeType.isJsonObject() && placeType.getAsJsonObject().has("value")
                        ? object("value", placeType.getAsJsonObject().get("value")) : JsonNull.INSTANCE);
            }
            JsonElement place = pick(t, "place");
            if (place != null) {
                task.fields.add("place", place.isJsonObject() ? placeJson(place.getAsJsonObject()) : JsonNull.INSTANCE);
            }
            task.users.clear();
            task.users.add(task.createdBy);
            task.users.add(user.id);
            JsonElement onTask = pick(t, "usersOnTask");
            if (onTask != null && onTask.isJsonArray()) {
                for (JsonElement u : onTask.getAsJsonArray()) {
                    JsonObject o = u.getAsJsonObject();
                    long id = o.has("globalId") ? number(o, "globalId") : number(o, "id");
                    if (findById(id) != null) task.users.add(id);
                }
            }
            task.updated = now;
        }
        JsonArray changed = new JsonArray();
        int completed = 0;
        for (ServerTask task : tasks.values()) {
            if (task.createdBy != user.id && !task.users.contains(user.id)) continue;
            if (number(task.fields, "status") == 4 && number(task.fields, "completed_by") == user.id) completed++;
            if (task.updated >= since) changed.add(taskJson(task));
        }
        JsonObject inner = new JsonObject();
        inner.addProperty("completedTasksNum", completed);
        inner.add("newIdMap", newIdMap);
        inner.add("tasks", changed);
        JsonObject reply = data("data", inner);
        reply.addProperty("date", next);
        return reply;
    }

    /** Matches the sent phone numbers and Facebook ids to accounts and returns the changed ones as friends. */
    private static JsonObject syncContacts(User user, Map<String, String> p) {
        long now = System.currentTimeMillis();
        String next = format(now);
        long since = parse(p.get("timestamp"));
        Map<Long, Link> mine = links.computeIfAbsent(user.id, k -> new HashMap<>());
        JsonArray numbers = new JsonParser().parse(required(p, "numbers")).getAsJsonObject().getAsJsonArray("numbers");
        for (JsonElement element : numbers) {
            JsonObject contact = element.getAsJsonObject();
            String phone = string(contact, "phone_number");
            String fbId = string(contact, "fbID");
            for (User other : users) {
                boolean samePhone = phone != null && !phone.isEmpty() && phone.equals(other.phone);
                boolean sameFb = fbId != null && !fbId.isEmpty() && fbId.equals(other.fbId);
                if (other == user || !(samePhone || sameFb)) continue;
                Link link = mine.computeIfAbsent(other.id, k -> new Link());
                link.family = flag(contact, "family");
                link.friends = flag(contact, "friends");
                link.work = flag(contact, "work");
                link.updated = now;
            }
        }
        JsonArray friends = new JsonArray();
        for (Map.Entry<Long, Link> entry : mine.entrySet()) {
            User other = findById(entry.getKey());
            Link link = entry.getValue();
            long updated = Math.max(link.updated, other.updated);
            if (updated < since) continue;
            JsonObject friend = new JsonObject();
            friend.addProperty("user_id", String.valueOf(other.id));
            friend.addProperty("name", other.name);
            friend.addProperty("last_name", other.lastName);
            friend.addProperty("email", other.email);
            if (other.phone != null) friend.addProperty("phone_number", other.phone);
            if (other.fbId != null) friend.addProperty("fbID", other.fbId);
            friend.addProperty("family", link.family ? "1" : "0");
            friend.addProperty("friends", link.friends ? "1" : "0");
            friend.addProperty("work", link.work ? "1" : "0");
            friend.add("updated_at", object("date", format(updated)));
            friends.add(friend);
        }
        JsonObject reply = new JsonObject();
        reply.add("friends", friends);
        reply.addProperty("date", next);
        return reply;
    }

    private static JsonObject taskJson(ServerTask task) {
        JsonObject json = new JsonObject();
        json.addProperty("id", task.id);
        json.addProperty("created_by", task.createdBy);
        json.add("created_at", object("date", format(task.created)));
        json.add("updated_at", object("date", format(task.updated)));
        // Absent rather than null: the app reads a present null reminder as the text "null".
        for (Map.Entry<String, JsonElement> field : task.fields.entrySet()) {
            if (!field.getValue().isJsonNull()) json.add(field.getKey(), field.getValue());
        }
        JsonArray onTask = new JsonArray();
        for (long id : task.users) {
            User u = findById(id);
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("first_name", u.name);
            o.addProperty("last_name", u.lastName);
            o.addProperty("phone_number", u.phone);
            o.addProperty("email", u.email);
            onTask.add(o);
        }
        json.add("usersOnTask", onTask);
        return json;
    }

    /** The place, sent in the Places API form, in the form the app reads back. */
    private static JsonObject placeJson(JsonObject sent) {
        JsonElement geometry = pick(sent, "geometry");
        JsonObject location = geometry != null && geometry.isJsonObject() && geometry.getAsJsonObject().has("location")
                ? geometry.getAsJsonObject().getAsJsonObject("location") : new JsonObject();
        String googleId = string(sent, "place_id");
        if (googleId == null) googleId = "";
        JsonObject place = new JsonObject();
        place.addProperty("googlePlaceId", googleId);
        place.addProperty("id", placeIds.computeIfAbsent(googleId, k -> (long) placeIds.size() + 1));
        place.add("name", pick(sent, "name"));
        place.add("address", pick(sent, "formatted_address"));
        place.add("vicinity", pick(sent, "vicinity"));
        place.add("latitude", pick(location, "lat"));
        place.add("longitude", pick(location, "lng"));
        place.add("priceLevel", pick(sent, "price_level"));
        place.add("rating", pick(sent, "rating"));
        place.add("radius", pick(sent, "radius"));
        return place;
    }

    private static JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", String.valueOf(user.id));
        json.addProperty("name", user.name);
        json.addProperty("last_name", user.lastName);
        json.addProperty("phone_number", user.phone);
        json.addProperty("email", user.email);
        if (user.fbId != null) json.addProperty("fb_id", user.fbId);
        return json;
    }

    private static void send(String address, String secret, String how) {
        sent.put(address, secret);
        System.out.println("[backend stand-in] would send to " + address + " (" + how + "): " + secret);
    }

    private static User findByEmail(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email == null ? "" : email)) return u;
        return null;
    }

    private static User findById(long id) {
        return id > 0 && id <= users.size() ? users.get((int) id - 1) : null;
    }

    private static String required(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.isEmpty()) throw new Refused(400, "The " + key + " field is required");
        return value;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JsonElement pick(JsonObject o, String... keys) {
        for (String key : keys) if (o.has(key)) return o.get(key);
        return null;
    }

    private static long number(JsonObject o, String... keys) {
        JsonElement e = pick(o, keys);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsBigDecimal().longValue();
        } catch (RuntimeException notNumber) {
            return 0;
        }
    }

    private static String string(JsonObject o, String... keys) {
        JsonElement e = pick(o, keys);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && ("true".equals(e.getAsString()) || "1".equals(e.getAsString()));
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else o.addProperty(key, (String) value);
        return o;
    }

    private static JsonObject data(String key, JsonElement value) {
        JsonObject inner = new JsonObject();
        inner.add(key, value);
        JsonObject reply = new JsonObject();
        reply.add("data", inner);
        return reply;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static String format(long millis) {
        return DATE.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    /** Whole seconds, so a task changed in the same second as the last reply's date comes down again. */
    private static long parse(String date) {
        try {
            return LocalDateTime.parse(date, DATE).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException unreadable) {
            return 0;
        }
    }
}
