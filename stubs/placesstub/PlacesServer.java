// Stand-in for the places web service's radar search (GET .../place/radarsearch/json) that PlacesFetchTask calls; the
// real one can't be had. It answers from the places data file (see PlacesData): the places of the asked type within
// the radius of the location, nearest first, at most 200, in the JSON shape the app's models read. The app finds it
// through the string resource places_url (http://127.0.0.1:8081/maps/api/place/). Run it alone with
// `java placesstub.PlacesServer [port]` (default 8081) on the test class path (PlacesData reads with org.json), or
// start(port)/stop() from tests; requests() counts the searches served.
package placesstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PlacesServer {

    private static final String ROOT = "/maps/api/place/";
    private static final double EARTH_RADIUS = 6371009;
    private static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Places stand-in at http://127.0.0.1:" + port + ROOT);
    }

    /** Starts on the loopback address; port 0 takes any free port. Returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        requests.set(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ROOT, PlacesServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** How many searches were answered since start. */
    public static int requests() {
        return requests.get();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String search = exchange.getRequestURI().getPath().substring(ROOT.length());
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        JsonObject reply;
        int status = 200;
        if (search.equals("radarsearch/json")) {
            reply = search(params);
        } else {
            reply = new JsonObject();
            reply.addProperty("status", "INVALID_REQUEST");
            status = 404;
        }
        if (status == 200) requests.incrementAndGet();
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject search(Map<String, String> params) {
        JsonObject reply = new JsonObject();
        String[] location = params.getOrDefault("location", "").split(",");
        List<PlacesData.Entry> all = PlacesData.load();
        if (location.length != 2 || params.get("radius") == null || all == null) {
            reply.addProperty("status", "INVALID_REQUEST");
            return reply;
        }
        final double lat = Double.parseDouble(location[0]);
        final double lng = Double.parseDouble(location[1]);
        double radius = Double.parseDouble(params.get("radius"));
        String type = params.get("type");
        List<PlacesData.Entry> found = new ArrayList<>();
        for (PlacesData.Entry entry : all) {
            if ((type == null || entry.types.contains(type)) && distance(lat, lng, entry.lat, entry.lng) <= radius) {
                found.add(entry);
            }
        }
        found.sort(Comparator.comparingDouble(e -> distance(lat, lng, e.lat, e.lng)));
        JsonArray results = new JsonArray();
        for (PlacesData.Entry entry : found.subList(0, Math.min(200, found.size()))) results.add(toJson(entry));
        reply.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        reply.add("results", results);
        return reply;
    }

    private static JsonObject toJson(PlacesData.Entry entry) {
        JsonObject place = new JsonObject();
        place.addProperty("place_id", entry.placeId);
        place.addProperty("name", entry.name);
        place.addProperty("vicinity", entry.vicinity);
        JsonArray types = new JsonArray();
        for (String type : entry.types) types.add(type);
        place.add("types", types);
        JsonObject location = new JsonObject();
        location.addProperty("lat", entry.lat);
        location.addProperty("lng", entry.lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        place.add("geometry", geometry);
        return place;
    }

    /** Great-circle distance in meters. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
