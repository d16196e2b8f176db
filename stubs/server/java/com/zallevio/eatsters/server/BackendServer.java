/*
 * Stands in for the app's backend API (the server behind common/api/ApiService.java and
 * EatsterApiService.kt, paths v3/...). A small HTTP server on 127.0.0.1 (JDK httpserver + Gson)
 * holding its state in memory, seeded from stubs/server/seed.json (system property eatsters.seed);
 * every answer is computed from that state, the request and the server clock (real now + offset).
 */
package com.zallevio.eatsters.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {

    /** Seconds from order creation until the restaurant accepts it (waitingForRestaurantAnswer → preparing). */
    static final long ACCEPT_SECONDS = 60;
    /** Seconds an order waits for pickup after ready_at before it counts as done. */
    static final long PICKUP_WINDOW = 30 * 60;
    /** Drive-in: seconds in the car after arrival (or ready_at) until delivering, and delivering until done. */
    static final long CAR_WAIT = 60, DELIVERING = 120;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final ZoneId zone = ZoneId.systemDefault();
    private HttpServer http;
    private ExecutorService pool;
    private volatile long offsetMillis;
    private final AtomicInteger inFlight = new AtomicInteger();

    private String minAndroidVersion;
    private final Map<Integer, String> categories = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> restaurants = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> meals = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> sideDishCategories = new HashMap<>();
    private final Map<Integer, JsonObject> coupons = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<JsonObject> kiosks = new ArrayList<>();
    private final Map<Integer, KioskOrder> kioskOrders = new HashMap<>();
    private final List<JsonObject> places = new ArrayList<>();

    static class User {
        int id;
        String email, password, nick, phone, token, fbId, stripeCustomerId, deviceToken, deviceUuid;
        final Set<Integer> subscriptions = new TreeSet<>();
        final Map<Integer, Integer> loyaltyBase = new HashMap<>(), claimed = new HashMap<>();
    }

    static class Order {
        int id, prep, score;
        Integer pick, table, seats, carriage;
        String number, code, inviteCode, comment, paymentIntent;
        User user;
        JsonObject restaurant, coupon;
        long created, requested, arrived, canceledAt, changedAt;
        double total, totalWithoutDiscount, couponValue, tip;
        boolean toBox, loyaltyClaim;
        JsonArray items = new JsonArray(), additions = new JsonArray(), discounts = new JsonArray(), messageIds = new JsonArray();
        final Map<Integer, Integer> leftovers = new HashMap<>();
        final List<Integer> declinedBy = new ArrayList<>();
    }

    static class KioskOrder {
        int id;
        String kioskId;
        final List<Order> orders = new ArrayList<>();
    }

    static class ApiError extends RuntimeException {
        final int http, status;

        ApiError(int http, int status, String message) {
            super(message);
            this.http = http;
            this.status = status;
        }
    }

    // region start / stop / clock

    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer();
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.load(new String(Files.readAllBytes(Paths.get(System.getProperty("eatsters.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8));
            server.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-server");
                t.setDaemon(true);
                return t;
            });
            server.http.setExecutor(server.pool);
            server.http.createContext("/", ex -> {
                server.inFlight.incrementAndGet();
                try {
                    server.handle(ex);
                } finally {
                    server.inFlight.decrementAndGet();
                }
            });
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("backend server failed to start", e);
        }
    }

    /** The base URL the app's Retrofit joins with its relative v3/... paths. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Requests being answered right now (tests let them land before the next test starts). */
    public int requestsInFlight() {
        return inFlight.get();
    }

    /** Makes the server's clock run ahead, e.g. so that orders move on toward and past ready_at. */
    public void advanceClock(long seconds) {
        offsetMillis += seconds * 1000;
    }

    long now() {
        return (System.currentTimeMillis() + offsetMillis) / 1000;
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend server running at " + server.url());
    }

    // endregion

    // region seed

    private void load(String json) {
        JsonObject seed = JsonParser.parseString(json).getAsJsonObject();
        minAndroidVersion = str(seed, "min_android_version", "1");
        for (JsonElement e : seed.getAsJsonArray("categories")) categories.put(i(e, "id"), str(e, "name", ""));
        for (JsonElement e : seed.getAsJsonArray("restaurants")) restaurants.put(i(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("side_dish_categories")) sideDishCategories.put(i(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("meals")) meals.put(i(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("coupons")) coupons.put(i(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("places")) places.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("kiosks")) kiosks.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = i(o, "id");
            u.email = str(o, "email", null);
            u.password = str(o, "password", null);
            u.nick = str(o, "nickname", null);
            u.phone = str(o, "phone", null);
            u.token = str(o, "token", UUID.randomUUID().toString());
            u.stripeCustomerId = "cus_local" + u.id;
            if (o.has("subscriptions")) for (JsonElement s : o.getAsJsonArray("subscriptions")) u.subscriptions.add(s.getAsInt());
            if (o.has("loyalty")) for (Map.Entry<String, JsonElement> l : o.getAsJsonObject("loyalty").entrySet())
                u.loyaltyBase.put(Integer.parseInt(l.getKey()), l.getValue().getAsInt());
            users.put(u.id, u);
        }
        // Kiosk orders are placed through the same rules as the app's orders, some minutes back.
        for (JsonElement e : seed.getAsJsonArray("kiosk_orders")) {
            KioskOrder k = new KioskOrder();
            k.id = i(e, "id");
            k.kioskId = str(e, "kiosk_id", null);
            for (JsonElement spec : e.getAsJsonObject().getAsJsonArray("orders")) {
                JsonObject order = new JsonObject();
                order.addProperty("restaurant_id", i(spec, "restaurant_id"));
                JsonArray items = new JsonArray();
                for (JsonElement it : spec.getAsJsonObject().getAsJsonArray("items")) {
                    JsonObject item = new JsonObject();
                    item.addProperty("meal_id", i(it, "meal_id"));
                    item.addProperty("amount", i(it, "amount"));
                    JsonArray sides = new JsonArray();
                    if (it.getAsJsonObject().has("side_dish_ids")) for (JsonElement sd : it.getAsJsonObject().getAsJsonArray("side_dish_ids")) {
                        JsonObject side = new JsonObject();
                        side.addProperty("id", sd.getAsInt());
                        side.addProperty("amount", 1);
                        sides.add(side);
                    }
                    item.add("order_item_side_dishes_attributes", sides);
                    items.add(item);
                }
                order.add("order_items_attributes", items);
                k.orders.add(createOrder(null, order, now() - 60L * i(spec, "minutes_ago")));
            }
            kioskOrders.put(k.id, k);
        }
    }

    // endregion

    // region HTTP

    /** One request: path segments after v3/, query and form parameters (repeated keys kept), JSON body, caller. */
    class Req {
        String method;
        String[] seg;
        final Map<String, List<String>> params = new HashMap<>();
        JsonObject json;
        User user;

        String p(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String key) {
            List<String> v = params.get(key);
            return v == null ? Collections.<String>emptyList() : v;
        }

        Integer pInt(String key) {
            String v = p(key);
            try {
                return v == null || v.isEmpty() ? null : Integer.valueOf(v);
            } catch (NumberFormatException e) {
                throw new ApiError(422, 422, "bad number " + key);
            }
        }

        Double pDouble(String key) {
            String v = p(key);
            try {
                return v == null || v.isEmpty() ? null : Double.valueOf(v);
            } catch (NumberFormatException e) {
                throw new ApiError(422, 422, "bad number " + key);
            }
        }

        int page() {
            Integer v = pInt("page");
            return v == null || v < 1 ? 1 : v;
        }

        int perPage(int byDefault) {
            Integer v = pInt("per_page");
            return v == null || v < 1 ? byDefault : v;
        }

        User auth() {
            if (user == null) throw new ApiError(401, 401, "Unauthorized");
            return user;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonElement body;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath().replaceAll("^/+", "");
            parseParams(ex.getRequestURI().getRawQuery(), r.params);
            String raw = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("json") && !raw.trim().isEmpty()) r.json = JsonParser.parseString(raw).getAsJsonObject();
            else if (type.contains("x-www-form-urlencoded")) parseParams(raw, r.params);
            if (!path.startsWith("v3/")) throw new ApiError(404, 404, "Not found");
            String[] seg = path.substring(3).split("/");
            for (int k = 0; k < seg.length; k++) seg[k] = decode(seg[k]);
            r.seg = seg;
            synchronized (this) {
                String token = ex.getRequestHeaders().getFirst("Authorization");
                for (User u : users.values()) if (token != null && token.equals(u.token)) r.user = u;
                body = route(r);
            }
        } catch (ApiError e) {
            code = e.http;
            body = error(e.status, e.getMessage());
        } catch (JsonParseException | IllegalStateException e) {
            code = 422;
            body = error(422, "Malformed body: " + e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            body = error(500, String.valueOf(e));
        }
        byte[] out = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonElement route(Req r) {
        String[] s = r.seg;
        int n = s.length;
        String a = s[0], b = n > 1 ? s[1] : "", c = n > 2 ? s[2] : "";
        if (r.method.equals("GET")) {
            switch (a) {
                case "user":
                    if (n == 2 && b.equals("versions")) return obj("android_version", System.getProperty("eatsters.minAndroidVersion", minAndroidVersion));
                    if (n == 2 && b.equals("profile")) return profile(r.auth());
                    break;
                case "search":
                    if (n == 1) return search(r);
                    if (n == 2 && b.equals("suggestions")) return suggestions();
                    break;
                case "restaurants":
                    if (n == 1) return paged(r, restaurantsJson(filterRestaurants(r, true), r), 20);
                    if (n == 2 && b.equals("count_by")) return obj("count", filterRestaurants(r, true).size());
                    if (n == 2) return restaurantJson(restaurant(b), r.user, r.pDouble("lat"), r.pDouble("lng"));
                    break;
                case "categories":
                    if (n == 1) return categoriesJson(r);
                    break;
                case "meals":
                    if (n == 1) return mealList(r);
                    if (n == 2) return mealJson(meal(b), true);
                    break;
                case "coupons":
                    if (n == 2) return coupon(r.auth(), b, r.pInt("restaurant_id"));
                    break;
                case "orders":
                    if (n == 1) return myOrders(r);
                    if (n == 2) return orderJson(ownOrder(r.auth(), b));
                    if (n == 3 && c.equals("invite")) return orderJson(invited(b));
                    if (n == 3 && c.equals("decline_invite")) return declineInvite(r.user, b);
                    break;
                case "kiosks":
                    if (n == 2 && b.equals("order")) return kioskOrder(r.pInt("kiosk_order_id"));
                    if (n == 2) return kiosk(b);
                    break;
                default:
            }
        } else if (r.method.equals("POST")) {
            switch (a) {
                case "user":
                    if (n == 2) return userPost(r, b);
                    break;
                case "restaurants":
                    if (n == 3) return restaurantPost(r.auth(), restaurant(b), c);
                    break;
                case "orders":
                    if (n == 1) return orderCreated(createOrder(r.auth(), r.json == null ? null : r.json.getAsJsonObject("order"), now()));
                    if (n == 3) return orderPost(r, ownOrder(r.auth(), b), c);
                    break;
                default:
            }
        }
        throw new ApiError(404, 404, "Not found: " + r.method + " v3/" + String.join("/", s));
    }

    // endregion

    // region users

    private JsonElement userPost(Req r, String action) {
        String email = r.p("email");
        switch (action) {
            case "check_email":
                if (userByEmail(required(email, "email")) != null) throw new ApiError(401, 401, "An account with this email exists");
                return success("Email is free");
            case "authenticate": {
                User u = userByEmail(required(email, "email"));
                if (u == null) throw new ApiError(404, 404, "No account with this email");
                if (u.password == null || !u.password.equals(r.p("password"))) throw new ApiError(403, 403, "Wrong email or password");
                return userJson(u);
            }
            case "register": {
                required(email, "email");
                String password = required(r.p("password"), "password");
                if (userByEmail(email) != null) throw new ApiError(401, 401, "An account with this email exists");
                String nick = r.p("nickname");
                checkNick(null, nick);
                User u = new User();
                u.id = 1;
                for (int id : users.keySet()) u.id = Math.max(u.id, id + 1);
                u.email = email;
                u.password = password;
                u.nick = nick;
                u.phone = r.p("phone");
                u.deviceToken = r.p("device_token");
                u.token = UUID.randomUUID().toString();
                u.stripeCustomerId = "cus_local" + u.id;
                users.put(u.id, u);
                return userJson(u);
            }
            case "reset-password":
                if (userByEmail(required(email, "email")) == null) throw new ApiError(404, 404, "No account with this email");
                return success("Password reset email sent");
            case "update-device-token": {
                User u = r.auth();
                u.deviceToken = required(r.p("device_token"), "device_token");
                u.deviceUuid = r.p("device_uuid");
                return success("Device token updated");
            }
            case "update-phone": {
                User u = r.auth();
                u.phone = required(r.p("phone"), "phone");
                return userJson(u);
            }
            case "update-nickname": {
                User u = r.auth();
                String nick = required(r.p("nickname"), "nickname");
                checkNick(u, nick);
                u.nick = nick;
                return userJson(u);
            }
            default:
                throw new ApiError(404, 404, "Not found: v3/user/" + action);
        }
    }

    private void checkNick(User self, String nick) {
        if (nick == null) return;
        for (User u : users.values())
            if (u != self && nick.equalsIgnoreCase(u.nick)) throw new ApiError(422, 4011, "Nickname is taken");
    }

    private User userByEmail(String email) {
        for (User u : users.values()) if (email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    /** The user under the keys of the app's common/model/User.java. */
    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("token", u.token);
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        o.addProperty("nickname", u.nick);
        o.addProperty("fb_id", u.fbId);
        o.addProperty("stripe_customer_id", u.stripeCustomerId);
        return o;
    }

    private JsonObject profile(User u) {
        JsonObject o = userJson(u);
        o.addProperty("id", u.id);
        JsonArray subs = new JsonArray();
        for (int id : u.subscriptions) {
            JsonObject s = new JsonObject();
            s.addProperty("id", id);
            s.addProperty("name", str(restaurants.get(id), "name", ""));
            s.addProperty("is_subscribed", true);
            subs.add(s);
        }
        o.add("subscriptions", subs);
        return o;
    }

    // endregion

    // region restaurants

    private JsonObject restaurant(String id) {
        JsonObject r = restaurants.get(parseId(id));
        if (r == null) throw new ApiError(404, 404, "Restaurant not found");
        return r;
    }

    private JsonElement restaurantPost(User u, JsonObject r, String action) {
        int id = i(r, "id");
        switch (action) {
            case "subscribe":
                u.subscriptions.add(id);
                return success("Subscribed");
            case "unsubscribe":
                u.subscriptions.remove(id);
                return success("Unsubscribed");
            case "loyalty_claim": {
                int max = i(r, "max_loyalty");
                if (max <= 0 || loyalty(u, id) < max) throw new ApiError(422, 422, "Not enough loyalty points");
                u.claimed.merge(id, max, Integer::sum);
                return success("Reward claimed");
            }
            default:
                throw new ApiError(404, 404, "Not found: " + action);
        }
    }

    /** Points: seeded ones + floor(total / 5) for every order not canceled, less the gifts claimed. */
    private int loyalty(User u, int restaurantId) {
        if (u == null) return 0;
        int points = u.loyaltyBase.getOrDefault(restaurantId, 0) - u.claimed.getOrDefault(restaurantId, 0);
        for (Order o : orders) {
            if (o.user != u || i(o.restaurant, "id") != restaurantId || o.canceledAt > 0) continue;
            points += (int) Math.floor(o.total / 5);
            if (o.loyaltyClaim) points -= i(o.restaurant, "max_loyalty");
        }
        return points;
    }

    /** The list behind v3/restaurants, count_by and categories: distance/radius, pick-up types, categories, sales. */
    private List<JsonObject> filterRestaurants(Req r, boolean byCategories) {
        final Double lat = r.pDouble("lat"), lng = r.pDouble("lng");
        Integer radius = r.pInt("radius");
        // The app sends 5 (km) from its filter and 5000 (m) elsewhere.
        Double radiusKm = radius == null ? null : radius <= 100 ? radius : radius / 1000.0;
        Set<Integer> options = new TreeSet<>();
        for (String t : r.all("pick_up_type[]")) {
            if (t.equals("to_go")) options.add(1);
            if (t.equals("seat")) { options.add(2); options.add(5); }
            if (t.equals("drive_in")) options.add(3);
            if (t.equals("train")) options.add(6);
        }
        Set<Integer> cats = new TreeSet<>();
        if (byCategories) for (String cat : r.all("categories[]")) cats.add(parseId(cat));
        boolean withSales = "true".equals(r.p("with_sales"));
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject rest : restaurants.values()) {
            if (lat != null && lng != null && radiusKm != null && distance(rest, lat, lng) > radiusKm) continue;
            if (!options.isEmpty() && Collections.disjoint(options, ints(rest.getAsJsonArray("delivery_options")))) continue;
            if (!cats.isEmpty() && Collections.disjoint(cats, mealCategories(rest))) continue;
            if (withSales && !hasLeftovers(rest) && !hasHappyHours(rest)) continue;
            result.add(rest);
        }
        final long now = now();
        result.sort(Comparator.<JsonObject>comparingInt(x -> canOrder(x, now) ? 0 : 1)
                .thenComparingDouble(x -> lat == null || lng == null ? 0 : distance(x, lat, lng))
                .thenComparingInt(x -> i(x, "id")));
        return result;
    }

    private List<JsonElement> restaurantsJson(List<JsonObject> list, Req r) {
        List<JsonElement> result = new ArrayList<>();
        for (JsonObject rest : list) result.add(restaurantJson(rest, r.user, r.pDouble("lat"), r.pDouble("lng")));
        return result;
    }

    private JsonObject restaurantJson(JsonObject r, User u, Double lat, Double lng) {
        int id = i(r, "id");
        long now = now();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        for (String k : new String[]{"name", "description", "address", "category", "currency", "phone", "loyalty_description"})
            o.addProperty(k, str(r, k, null));
        o.addProperty("picture_url", picture(r));
        o.addProperty("latitude", d(r, "latitude"));
        o.addProperty("longitude", d(r, "longitude"));
        if (r.has("drive_latitude")) o.addProperty("drive_latitude", d(r, "drive_latitude"));
        if (r.has("drive_longitude")) o.addProperty("drive_longitude", d(r, "drive_longitude"));
        o.addProperty("distance", lat == null || lng == null ? 0 : Math.round(distance(r, lat, lng) * 1000) / 1000.0);
        for (String k : new String[]{"max_loyalty", "prep_time_min", "prep_time_max", "average_preptime", "special_behavior"})
            o.addProperty(k, i(r, k));
        o.addProperty("packaging_price", d(r, "packaging_price"));
        o.addProperty("is_active", bool(r, "is_active"));
        o.addProperty("is_open", isOpen(r, now));
        o.addProperty("is_festival_mode", bool(r, "is_festival_mode"));
        o.addProperty("is_self_service", bool(r, "is_self_service"));
        o.addProperty("today_closing_at", closingAt(r, now));
        o.add("business_hours", businessHours(r, now));
        o.add("delivery_options", r.has("delivery_options") ? r.get("delivery_options") : new JsonArray());
        o.addProperty("has_leftovers", hasLeftovers(r));
        o.addProperty("has_happy_hours", hasHappyHours(r));
        o.addProperty("subscribed", u != null && u.subscriptions.contains(id));
        int followers = 0;
        for (User f : users.values()) if (f.subscriptions.contains(id)) followers++;
        o.addProperty("followers_count", followers);
        o.addProperty("loyalty", loyalty(u, id));
        double scoreSum = d(r, "score") * i(r, "total_scores_count");
        int scores = i(r, "total_scores_count");
        for (Order ord : orders) if (ord.score > 0 && i(ord.restaurant, "id") == id) { scoreSum += ord.score; scores++; }
        o.addProperty("score", scores == 0 ? 0 : Math.round(scoreSum / scores * 10) / 10.0);
        o.addProperty("total_scores_count", scores);
        return o;
    }

    private boolean hasLeftovers(JsonObject r) {
        for (JsonObject m : restaurantMeals(r)) if (m.has("leftover") && i(m.get("leftover"), "leftover_portions") > 0) return true;
        return false;
    }

    private boolean hasHappyHours(JsonObject r) {
        for (JsonObject m : restaurantMeals(r)) if (happyHourWindow(m, now()) != null) return true;
        return false;
    }

    private List<JsonObject> restaurantMeals(JsonObject r) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject m : meals.values()) if (i(m, "restaurant_id") == i(r, "id") && !m.has("variant_of")) result.add(m);
        return result;
    }

    private Set<Integer> mealCategories(JsonObject r) {
        Set<Integer> result = new TreeSet<>();
        for (JsonObject m : restaurantMeals(r)) result.add(i(m, "category_id"));
        return result;
    }

    private JsonObject categoriesJson(Req r) {
        Set<Integer> ids = new TreeSet<>();
        for (JsonObject rest : filterRestaurants(r, false)) ids.addAll(mealCategories(rest));
        JsonArray data = new JsonArray();
        for (int id : ids) {
            JsonObject c = new JsonObject();
            c.addProperty("id", id);
            c.addProperty("name", categories.get(id));
            data.add(c);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    // endregion

    // region opening hours (local time of the server's zone; epoch seconds on the wire)

    /** The [open, close] window of the given day, or null when closed that day. */
    private long[] window(JsonObject r, LocalDate day) {
        JsonElement hours = r.get("hours");
        String spec = hours == null ? "" : hours.isJsonArray()
                ? hours.getAsJsonArray().get(day.getDayOfWeek().getValue() % 7).getAsString() : hours.getAsString();
        return daily(spec, day);
    }

    /** "HH:mm-HH:mm" on the given day; a close past 24:00 ends on the next day. */
    private long[] daily(String spec, LocalDate day) {
        if (spec == null || spec.trim().isEmpty()) return null;
        String[] p = spec.trim().split("-");
        long start = day.atStartOfDay(zone).toEpochSecond();
        return new long[]{start + minutes(p[0]) * 60, start + minutes(p[1]) * 60};
    }

    private static long minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Long.parseLong(p[0]) * 60 + Long.parseLong(p[1]);
    }

    private LocalDate today(long now) {
        return Instant.ofEpochSecond(now).atZone(zone).toLocalDate();
    }

    private boolean isOpen(JsonObject r, long now) {
        return openUntil(r, now) > 0;
    }

    private boolean canOrder(JsonObject r, long now) {
        return bool(r, "is_active") && isOpen(r, now);
    }

    /** End of the opening window that holds now (yesterday's may run past midnight), else 0. */
    private long openUntil(JsonObject r, long now) {
        long closing = 0;
        for (LocalDate day : new LocalDate[]{today(now).minusDays(1), today(now)}) {
            long[] w = window(r, day);
            if (w != null && w[0] <= now && now < w[1]) closing = Math.max(closing, w[1]);
        }
        return closing;
    }

    /** today_closing_at: end of the open window, else of today's window, else 0. */
    private long closingAt(JsonObject r, long now) {
        long[] w = window(r, today(now));
        return isOpen(r, now) ? openUntil(r, now) : w == null ? 0 : w[1];
    }

    /** day 0 = Sunday .. 6, this week's opening and closing in epoch seconds, 0/0 when closed. */
    private JsonArray businessHours(JsonObject r, long now) {
        LocalDate today = today(now);
        LocalDate sunday = today.minusDays(today.getDayOfWeek().getValue() % 7);
        JsonArray result = new JsonArray();
        for (int day = 0; day < 7; day++) {
            long[] w = window(r, sunday.plusDays(day));
            JsonObject h = new JsonObject();
            h.addProperty("day", day);
            h.addProperty("opentime", w == null ? 0 : w[0]);
            h.addProperty("closetime", w == null ? 0 : w[1]);
            result.add(h);
        }
        return result;
    }

    /** Today's happy-hour window while it hasn't ended (a repeating one moves on to tomorrow's), else null. */
    private long[] happyHourWindow(JsonObject meal, long now) {
        if (!meal.has("happy_hours")) return null;
        JsonObject hh = meal.getAsJsonObject("happy_hours");
        long[] w = daily(str(hh, "hours", ""), today(now));
        if (w != null && now >= w[1]) w = bool(hh, "is_repeating") ? daily(str(hh, "hours", ""), today(now).plusDays(1)) : null;
        return w;
    }

    // endregion

    // region meals

    private JsonObject meal(String id) {
        JsonObject m = meals.get(parseId(id));
        if (m == null) throw new ApiError(404, 404, "Meal not found");
        return m;
    }

    private JsonObject mealList(Req r) {
        Set<Integer> restaurantIds = new TreeSet<>(), cats = new TreeSet<>(), ids = new TreeSet<>();
        for (String v : r.all("restaurant_ids[]")) restaurantIds.add(parseId(v));
        for (String v : r.all("categories[]")) cats.add(parseId(v));
        for (String v : r.all("ids[]")) ids.add(parseId(v));
        List<JsonElement> result = new ArrayList<>();
        for (JsonObject m : meals.values()) {
            if (ids.isEmpty() ? m.has("variant_of") : !ids.contains(i(m, "id"))) continue;
            if (!restaurantIds.isEmpty() && !restaurantIds.contains(i(m, "restaurant_id"))) continue;
            if (!cats.isEmpty() && !cats.contains(i(m, "category_id"))) continue;
            result.add(mealJson(m, true));
        }
        return paged(r, result, 100);
    }

    private JsonObject mealJson(JsonObject m, boolean withVariants) {
        long now = now();
        int id = i(m, "id");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("restaurant_id", i(m, "restaurant_id"));
        for (String k : new String[]{"name", "description", "ingredients", "badge"}) o.addProperty(k, str(m, k, k.equals("badge") ? null : ""));
        o.addProperty("price", d(m, "price"));
        o.addProperty("prep_time", i(m, "prep_time"));
        o.addProperty("weight", i(m, "weight"));
        o.addProperty("picture_url", picture(m));
        o.addProperty("is_bundle", false);
        o.addProperty("is_hidden", bool(m, "is_hidden"));
        o.addProperty("packaging_price", d(m, "packaging_price"));
        o.addProperty("packaging_size", m.has("packaging_size") ? i(m, "packaging_size") : 1);
        JsonObject category = new JsonObject();
        category.addProperty("id", i(m, "category_id"));
        category.addProperty("name", categories.get(i(m, "category_id")));
        o.add("meal_category", category);
        if (m.has("leftover")) o.add("leftover", m.get("leftover").deepCopy());
        long[] hw = happyHourWindow(m, now);
        if (hw != null) {
            JsonObject hh = m.getAsJsonObject("happy_hours"), h = new JsonObject();
            h.addProperty("id", i(hh, "id"));
            h.addProperty("meal_id", id);
            h.addProperty("price", d(hh, "price"));
            h.addProperty("start_time", iso(hw[0]));
            h.addProperty("end_time", iso(hw[1]));
            h.addProperty("is_repeating", bool(hh, "is_repeating"));
            o.add("happy_hours", h);
        }
        JsonArray sides = new JsonArray();
        if (m.has("side_dish_category_ids")) for (int c : ints(m.getAsJsonArray("side_dish_category_ids"))) sides.add(sideDishCategories.get(c).deepCopy());
        o.add("meal_dish_categories", sides);
        o.add("related_meal_ids", m.has("related_meal_ids") ? m.get("related_meal_ids") : new JsonArray());
        o.add("variant_ids", m.has("variant_ids") ? m.get("variant_ids") : new JsonArray());
        JsonArray variants = new JsonArray();
        if (withVariants && m.has("variant_ids")) for (int v : ints(m.getAsJsonArray("variant_ids"))) variants.add(mealJson(meals.get(v), false));
        o.add("variants", variants);
        return o;
    }

    // endregion

    // region search

    private JsonObject search(Req r) {
        String query = norm(r.p("search_query"));
        Double lat = r.pDouble("lat"), lng = r.pDouble("lng");
        List<JsonObject> found = new ArrayList<>(), predictions = new ArrayList<>();
        if (!query.isEmpty()) {
            for (JsonObject rest : restaurants.values()) {
                if (!bool(rest, "is_active") || !(norm(str(rest, "name", "")).contains(query) || norm(str(rest, "category", "")).contains(query))) continue;
                found.add(searchResult(String.valueOf(i(rest, "id")), str(rest, "name", ""),
                        ints(rest.getAsJsonArray("delivery_options")).contains(6) ? "train" : "restaurant", rest, lat, lng));
            }
            for (JsonObject m : meals.values()) {
                JsonObject rest = restaurants.get(i(m, "restaurant_id"));
                if (m.has("variant_of") || bool(m, "is_hidden") || !bool(rest, "is_active") || !norm(str(m, "name", "")).contains(query)) continue;
                found.add(searchResult(String.valueOf(i(m, "id")), str(m, "name", ""), "meal", rest, lat, lng));
            }
            for (JsonObject p : places) {
                if (!norm(str(p, "name", "")).contains(query)) continue;
                JsonObject res = searchResult(str(p, "place_id", ""), str(p, "name", ""), "place", null, lat, lng);
                res.addProperty("latitude", d(p, "lat"));
                res.addProperty("longitude", d(p, "lng"));
                res.addProperty("address", str(p, "address", null));
                if (lat != null && lng != null) res.addProperty("distance", round3(km(lat, lng, d(p, "lat"), d(p, "lng"))));
                predictions.add(res);
            }
        }
        if (lat != null && lng != null) {
            Comparator<JsonObject> byDistance = Comparator.comparingDouble(x -> x.get("distance").getAsDouble());
            found.sort(byDistance);
            predictions.sort(byDistance);
        }
        JsonObject o = paged(r, new ArrayList<JsonElement>(found), 50);
        o.add("predictions", gson.toJsonTree(predictions));
        return o;
    }

    private JsonObject searchResult(String id, String name, String type, JsonObject rest, Double lat, Double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("search_type", type);
        if (rest != null) {
            o.addProperty("restaurant_id", i(rest, "id"));
            o.addProperty("latitude", d(rest, "latitude"));
            o.addProperty("longitude", d(rest, "longitude"));
            o.addProperty("address", str(rest, "address", null));
            if (lat != null && lng != null) o.addProperty("distance", round3(distance(rest, lat, lng)));
        }
        return o;
    }

    /** Popular first: the restaurants with most orders and followers, and the meals ordered most. */
    private JsonArray suggestions() {
        final Map<Integer, Integer> restaurantScore = new HashMap<>(), mealScore = new HashMap<>();
        for (User u : users.values()) for (int id : u.subscriptions) restaurantScore.merge(id, 1, Integer::sum);
        for (Order o : orders) {
            restaurantScore.merge(i(o.restaurant, "id"), 1, Integer::sum);
            for (JsonElement it : o.items) mealScore.merge(i(it, "meal_id"), i(it, "amount"), Integer::sum);
        }
        List<JsonObject> rs = new ArrayList<>(), ms = new ArrayList<>();
        for (JsonObject rest : restaurants.values()) if (bool(rest, "is_active")) rs.add(rest);
        for (JsonObject m : meals.values()) if (!m.has("variant_of") && !bool(m, "is_hidden")) ms.add(m);
        rs.sort(Comparator.<JsonObject>comparingInt(x -> -restaurantScore.getOrDefault(i(x, "id"), 0)).thenComparingInt(x -> i(x, "id")));
        ms.sort(Comparator.<JsonObject>comparingInt(x -> -mealScore.getOrDefault(i(x, "id"), 0)).thenComparingInt(x -> i(x, "id")));
        JsonArray result = new JsonArray();
        for (JsonObject rest : rs.subList(0, Math.min(3, rs.size())))
            result.add(searchResult(String.valueOf(i(rest, "id")), str(rest, "name", ""),
                    ints(rest.getAsJsonArray("delivery_options")).contains(6) ? "train" : "restaurant", rest, null, null));
        for (JsonObject m : ms.subList(0, Math.min(3, ms.size())))
            result.add(searchResult(String.valueOf(i(m, "id")), str(m, "name", ""), "meal", restaurants.get(i(m, "restaurant_id")), null, null));
        return result;
    }

    // endregion

    // region coupons

    private JsonObject couponFor(int couponId, String code, int restaurantId) {
        for (JsonObject c : coupons.values()) {
            boolean match = code != null ? code.equalsIgnoreCase(str(c, "code", "")) : i(c, "id") == couponId;
            JsonArray only = c.getAsJsonArray("restaurant_ids");
            if (match && (only == null || only.size() == 0 || ints(only).contains(restaurantId))) return c;
        }
        return null;
    }

    private JsonObject coupon(User u, String code, Integer restaurantId) {
        JsonObject c = couponFor(0, code, restaurantId == null ? 0 : restaurantId);
        if (c == null) throw new ApiError(404, 404, "Coupon not found");
        return voucherJson(c);
    }

    private JsonObject voucherJson(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", i(c, "id"));
        o.addProperty("code", str(c, "code", ""));
        o.addProperty("discount", i(c, "discount"));
        o.addProperty("quantity", i(c, "quantity"));
        if (c.has("max_discount")) o.addProperty("max_discount", i(c, "max_discount"));
        return o;
    }

    // endregion

    // region orders

    /** Places an order from the posted {"order": …}: checks opening (6011), leftovers (6012), coupon and loyalty; recomputes the totals. */
    private Order createOrder(User u, JsonObject req, long created) {
        if (req == null) throw new ApiError(422, 422, "Missing order");
        JsonObject rest = restaurants.get(i(req, "restaurant_id"));
        if (rest == null) throw new ApiError(404, 404, "Restaurant not found");
        int restaurantId = i(rest, "id");
        long requested = req.has("requested_time") && !req.get("requested_time").isJsonNull() ? req.get("requested_time").getAsLong() : 0;
        if (!canOrder(rest, created) || Math.max(requested, created) > closingAt(rest, created))
            throw new ApiError(422, 6011, "The restaurant is closed");
        JsonArray posted = req.getAsJsonArray("order_items_attributes");
        if (posted == null || posted.size() == 0) throw new ApiError(422, 422, "The order has no items");
        Order o = new Order();
        o.user = u;
        o.restaurant = rest;
        o.created = created;
        o.requested = requested;
        double meals = 0;
        int prep = 0, itemId = orders.size() * 100;
        for (JsonElement e : posted) {
            JsonObject in = e.getAsJsonObject();
            boolean leftover = bool(in, "is_leftover");
            JsonObject m = leftover ? mealByLeftover(i(in, "meal_id")) : this.meals.get(i(in, "meal_id"));
            if (m == null || i(m, "restaurant_id") != restaurantId) throw new ApiError(422, 422, "Unknown meal " + i(in, "meal_id"));
            int amount = Math.max(1, i(in, "amount"));
            long[] hw = happyHourWindow(m, created);
            double price = leftover ? d(m.get("leftover"), "leftover_price")
                    : bool(in, "is_happy_hour") && hw != null ? d(m.get("happy_hours"), "price") : d(m, "price");
            if (leftover) o.leftovers.merge(i(m.get("leftover"), "id"), amount, Integer::sum);
            JsonObject item = new JsonObject();
            item.addProperty("id", ++itemId);
            item.addProperty("meal_id", i(m, "id"));
            item.addProperty("name", str(m, "name", ""));
            item.addProperty("amount", amount);
            item.addProperty("price", price);
            item.addProperty("picture_url", picture(m));
            item.addProperty("is_leftover", leftover);
            item.addProperty("note", str(in, "note", null));
            JsonArray sides = new JsonArray();
            meals += price * amount;
            if (in.has("order_item_side_dishes_attributes")) for (JsonElement se : in.getAsJsonArray("order_item_side_dishes_attributes")) {
                int sideAmount = i(se, "amount");
                if (sideAmount <= 0) continue;
                JsonObject sd = sideDish(m, i(se, "id"));
                JsonObject side = new JsonObject();
                side.addProperty("id", i(sd, "id"));
                side.addProperty("side_dish_id", i(sd, "side_dish_id"));
                side.addProperty("name", str(sd, "name", ""));
                side.addProperty("side_dish_weight", i(sd, "weight"));
                side.addProperty("side_dish_ingredients", str(sd, "ingredients", null));
                side.addProperty("price", d(sd, "price"));
                side.addProperty("is_multiple_portions", bool(sd, "is_multiple_portions"));
                side.addProperty("amount", sideAmount);
                sides.add(side);
                meals += d(sd, "price") * sideAmount;
            }
            item.add("side_dishes", sides);
            o.items.add(item);
            prep = Math.max(prep, i(m, "prep_time"));
        }
        for (Map.Entry<Integer, Integer> l : o.leftovers.entrySet())
            if (i(mealByLeftover(l.getKey()).get("leftover"), "leftover_portions") < l.getValue())
                throw new ApiError(422, 6012, "Not enough leftover portions");
        JsonObject coupon = null;
        if (req.has("coupon_id") && !req.get("coupon_id").isJsonNull()) {
            coupon = couponFor(i(req, "coupon_id"), null, restaurantId);
            if (coupon == null || i(coupon, "quantity") <= 0) throw new ApiError(404, 404, "Coupon not available");
        }
        o.loyaltyClaim = bool(req, "loyalty_claim");
        if (o.loyaltyClaim && (i(rest, "max_loyalty") <= 0 || loyalty(u, restaurantId) < i(rest, "max_loyalty")))
            throw new ApiError(422, 422, "Not enough loyalty points");
        o.tip = d(req, "included_tip");
        double roundUp = 0;
        if (req.has("additions")) for (JsonElement a : req.getAsJsonArray("additions")) {
            o.additions.add(a.deepCopy());
            if ("round_up".equals(str(a, "item_type", ""))) roundUp += d(a, "amount");
        }
        double subtotal = meals + Math.max(0, o.tip) + roundUp;
        if (coupon != null) {
            double off = i(coupon, "discount") >= 100 ? subtotal : subtotal * i(coupon, "discount") / 100.0;
            o.couponValue = coupon.has("max_discount") ? Math.min(off, i(coupon, "max_discount")) : off;
        }
        double total = subtotal - o.couponValue;
        if (req.has("discounts")) for (JsonElement dsc : req.getAsJsonArray("discounts")) {
            o.discounts.add(dsc.deepCopy());
            if ("covid".equals(str(dsc, "type", ""))) total = total * (100 - i(dsc, "amount")) / 100.0;
        }
        o.total = Math.round(total * 100) / 100.0;
        o.totalWithoutDiscount = Math.round(subtotal * 100) / 100.0;
        o.couponValue = Math.round(o.couponValue * 100) / 100.0;
        o.prep = prep > 0 ? prep : i(rest, "average_preptime");
        o.pick = req.has("pick_up_option") ? i(req, "pick_up_option") : null;
        o.toBox = !req.has("to_box") || bool(req, "to_box");
        o.table = optInt(req, "table_number");
        o.seats = optInt(req, "booked_seats");
        o.carriage = optInt(req, "carriage");
        // All checks passed: take the portions and the coupon use.
        for (Map.Entry<Integer, Integer> l : o.leftovers.entrySet()) addPortions(l.getKey(), -l.getValue());
        if (coupon != null) {
            coupon.addProperty("quantity", i(coupon, "quantity") - 1);
            o.coupon = voucherJson(coupon);
        }
        o.id = 1;
        for (Order other : orders) o.id = Math.max(o.id, other.id + 1);
        o.number = "A" + (100 + o.id);
        o.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        o.inviteCode = randomCode(8);
        o.changedAt = created;
        orders.add(o);
        return o;
    }

    private JsonObject orderCreated(Order o) {
        JsonObject r = new JsonObject();
        r.addProperty("id", o.id);
        r.addProperty("number", o.number);
        r.addProperty("code", o.code);
        return r;
    }

    private JsonObject mealByLeftover(int leftoverId) {
        for (JsonObject m : meals.values()) if (m.has("leftover") && i(m.get("leftover"), "id") == leftoverId) return m;
        return null;
    }

    private void addPortions(int leftoverId, int delta) {
        JsonObject l = mealByLeftover(leftoverId).getAsJsonObject("leftover");
        l.addProperty("leftover_portions", i(l, "leftover_portions") + delta);
    }

    /** A side dish of the meal's categories, by its id (or side_dish_id). */
    private JsonObject sideDish(JsonObject meal, int id) {
        if (meal.has("side_dish_category_ids")) for (int c : ints(meal.getAsJsonArray("side_dish_category_ids")))
            for (JsonElement sd : sideDishCategories.get(c).getAsJsonArray("dish_category_side_dishes"))
                if (i(sd, "id") == id || i(sd, "side_dish_id") == id) return sd.getAsJsonObject();
        throw new ApiError(422, 422, "Unknown side dish " + id);
    }

    private Order ownOrder(User u, String id) {
        int orderId = parseId(id);
        for (Order o : orders) if (o.id == orderId && o.user == u) return o;
        throw new ApiError(404, 404, "Order not found");
    }

    private Order invited(String code) {
        for (Order o : orders) if (code.equals(o.inviteCode)) return o;
        throw new ApiError(404, 404, "Invite not found");
    }

    private JsonObject declineInvite(User u, String code) {
        Order o = invited(code);
        o.declinedBy.add(u == null ? 0 : u.id);
        return orderJson(o);
    }

    private JsonObject myOrders(Req r) {
        User u = r.auth();
        final long now = now();
        List<Order> mine = new ArrayList<>();
        for (Order o : orders) if (o.user == u) mine.add(o);
        mine.sort(Comparator.<Order>comparingLong(o -> -updatedAt(o, now)).thenComparingInt(o -> -o.id));
        List<JsonElement> data = new ArrayList<>();
        for (Order o : mine) data.add(orderJson(o));
        return paged(r, data, 30);
    }

    private JsonElement orderPost(Req r, Order o, String action) {
        long now = now();
        String status = status(o, now)[0];
        switch (action) {
            case "create-payment-intent": {
                o.paymentIntent = "pi_" + randomCode(16).toLowerCase(Locale.ROOT);
                JsonObject p = new JsonObject();
                p.addProperty("id", o.paymentIntent);
                p.addProperty("client_secret", o.paymentIntent + "_secret_" + randomCode(12).toLowerCase(Locale.ROOT));
                p.addProperty("status", "requires_payment_method");
                p.addProperty("amount", r.pInt("amount"));
                p.addProperty("currency", r.p("currency"));
                return p;
            }
            case "cancel":
                if (o.canceledAt == 0) {
                    if (status.equals("done")) throw new ApiError(422, 422, "The order is done");
                    o.canceledAt = now;
                    for (Map.Entry<Integer, Integer> l : o.leftovers.entrySet()) addPortions(l.getKey(), l.getValue());
                    if (o.coupon != null) {
                        JsonObject c = coupons.get(i(o.coupon, "id"));
                        c.addProperty("quantity", i(c, "quantity") + 1);
                    }
                }
                return success("Order canceled");
            case "drive_in":
                if (o.pick == null || o.pick != 4 || o.canceledAt > 0 || o.arrived > 0
                        || status.equals("waitingForRestaurantAnswer") || status.equals("done"))
                    throw new ApiError(422, 422, "Drive-in arrival is not possible now");
                o.arrived = now;
                return orderJson(o);
            case "score": {
                JsonObject review = r.json;
                int score = review == null ? 0 : i(review, "score");
                if (score < 1 || score > 5) throw new ApiError(422, 422, "Score must be 1 to 5");
                o.score = score;
                o.comment = str(review, "comment", null);
                o.messageIds = review.has("message_ids") ? review.getAsJsonArray("message_ids") : new JsonArray();
                o.changedAt = now;
                return orderJson(o);
            }
            default:
                throw new ApiError(404, 404, "Not found: " + action);
        }
    }

    /** {status, since}: waitingForRestaurantAnswer → preparing → waitingToPickup → done; drive-in after arrival waitingInCar → delivering → done. */
    private String[] status(Order o, long now) {
        long accept = o.created + ACCEPT_SECONDS, ready = readyAt(o);
        if (o.canceledAt > 0) return st("canceled", o.canceledAt);
        if (o.arrived > 0) {
            long deliver = Math.max(o.arrived, ready) + CAR_WAIT, done = deliver + DELIVERING;
            if (now < deliver) return st("waitingInCar", o.arrived);
            return now < done ? st("delivering", deliver) : st("done", done);
        }
        if (now < accept) return st("waitingForRestaurantAnswer", o.created);
        if (now < ready) return st("preparing", accept);
        return now < ready + PICKUP_WINDOW ? st("waitingToPickup", ready) : st("done", ready + PICKUP_WINDOW);
    }

    private static String[] st(String status, long since) {
        return new String[]{status, String.valueOf(since)};
    }

    private long readyAt(Order o) {
        return Math.max(o.requested, o.created + ACCEPT_SECONDS + o.prep * 60L);
    }

    private long updatedAt(Order o, long now) {
        return Math.max(Long.parseLong(status(o, now)[1]), o.changedAt);
    }

    private JsonObject orderJson(Order o) {
        long now = now();
        String status = status(o, now)[0];
        boolean accepted = !status.equals("waitingForRestaurantAnswer");
        JsonObject j = new JsonObject();
        j.addProperty("id", o.id);
        j.addProperty("number", o.number);
        j.addProperty("status", status);
        j.addProperty("is_canceled", o.canceledAt > 0);
        j.addProperty("total", o.total);
        j.addProperty("total_without_discount", o.totalWithoutDiscount);
        j.addProperty("applied_coupon_value", o.couponValue);
        j.addProperty("included_tip", o.tip);
        j.addProperty("refunded_amount", 0);
        j.add("additions", o.additions);
        j.add("discounts", o.discounts);
        if (o.coupon != null) j.add("coupon", o.coupon);
        j.addProperty("created_at", iso(o.created));
        j.addProperty("updated_at", iso(updatedAt(o, now)));
        j.addProperty("requested_time", iso(o.requested > 0 ? o.requested : o.created));
        if (o.arrived > 0) j.addProperty("arrived_at", iso(o.arrived));
        j.addProperty("ready_at", accepted ? readyAt(o) : 0);
        j.addProperty("seconds_left", accepted ? Math.max(0, readyAt(o) - now) : 0);
        j.addProperty("prep_time", o.prep);
        j.addProperty("inviteCode", o.inviteCode);
        j.addProperty("pick_up_option", o.pick);
        j.addProperty("to_box", o.toBox);
        j.addProperty("table_number", o.table);
        j.addProperty("booked_seats", o.seats);
        j.addProperty("carriage", o.carriage);
        j.addProperty("is_festival_mode", bool(o.restaurant, "is_festival_mode"));
        j.addProperty("loyalty_claim", o.loyaltyClaim);
        if (o.score > 0) {
            j.addProperty("score", o.score);
            j.addProperty("comment", o.comment);
            j.add("message_ids", o.messageIds);
        }
        if (o.user != null) {
            JsonObject user = new JsonObject();
            user.addProperty("nickname", o.user.nick);
            user.addProperty("nick", o.user.nick);
            j.add("user", user);
        }
        j.add("order_items", o.items);
        j.add("restaurant", restaurantJson(o.restaurant, o.user, null, null));
        return j;
    }

    // endregion

    // region kiosks

    private JsonObject kiosk(String id) {
        for (JsonObject k : kiosks) {
            if (!id.equals(str(k, "remote_id", null)) && !id.equals(String.valueOf(i(k, "id")))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", i(k, "id"));
            o.addProperty("remote_id", str(k, "remote_id", null));
            o.addProperty("phone", str(k, "phone", null));
            o.addProperty("enabled", bool(k, "enabled"));
            JsonArray list = new JsonArray();
            for (int r : ints(k.getAsJsonArray("restaurant_ids"))) list.add(restaurantJson(restaurants.get(r), null, null, null));
            o.add("restaurants", list);
            return o;
        }
        throw new ApiError(404, 404, "Kiosk not found");
    }

    private JsonObject kioskOrder(Integer id) {
        KioskOrder k = id == null ? null : kioskOrders.get(id);
        if (k == null) throw new ApiError(404, 404, "Kiosk order not found");
        JsonObject o = new JsonObject();
        o.addProperty("id", k.id);
        o.addProperty("kiosk_id", k.kioskId);
        JsonArray list = new JsonArray();
        for (Order order : k.orders) list.add(orderJson(order));
        o.add("orders", list);
        return o;
    }

    // endregion

    // region helpers

    private JsonObject paged(Req r, List<JsonElement> all, int defaultPerPage) {
        int page = r.page(), perPage = r.perPage(defaultPerPage);
        JsonArray data = new JsonArray();
        for (int k = (page - 1) * perPage; k < Math.min(all.size(), page * perPage); k++) data.add(all.get(k));
        JsonObject o = new JsonObject();
        o.addProperty("page", page);
        o.addProperty("total_count", all.size());
        o.addProperty("per_page", perPage);
        o.add("data", data);
        return o;
    }

    private static JsonObject success(String message) {
        JsonObject data = new JsonObject();
        data.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.add("data", data);
        return o;
    }

    private static JsonObject error(int status, String message) {
        JsonObject errors = new JsonObject();
        errors.addProperty("status", status);
        errors.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.add("errors", errors);
        return o;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number) o.addProperty(key, (Number) value);
        else o.addProperty(key, String.valueOf(value));
        return o;
    }

    /** Protocol-relative (the app prepends "https:"), pointing at this machine. */
    private String picture(JsonObject o) {
        return o.has("picture") ? "//127.0.0.1:" + http.getAddress().getPort() + "/" + str(o, "picture", "") : null;
    }

    private static String iso(long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).toString();
    }

    private double distance(JsonObject r, double lat, double lng) {
        return km(lat, lng, d(r, "latitude"), d(r, "longitude"));
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double round3(double v) {
        return Math.round(v * 1000) / 1000.0;
    }

    private static String norm(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private String randomCode(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < length; k++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) throw new ApiError(422, 422, "Missing " + name);
        return value.trim();
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(404, 404, "Not found: " + id);
        }
    }

    private static Set<Integer> ints(JsonArray a) {
        Set<Integer> result = new TreeSet<>();
        if (a != null) for (JsonElement e : a) result.add(e.getAsInt());
        return result;
    }

    private static JsonElement field(JsonElement o, String key) {
        JsonElement v = o == null || !o.isJsonObject() ? null : o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v;
    }

    private static int i(JsonElement o, String key) {
        JsonElement v = field(o, key);
        return v == null ? 0 : v.getAsInt();
    }

    private static Integer optInt(JsonObject o, String key) {
        JsonElement v = field(o, key);
        return v == null ? null : v.getAsInt();
    }

    private static double d(JsonElement o, String key) {
        JsonElement v = field(o, key);
        return v == null ? 0 : v.getAsDouble();
    }

    private static boolean bool(JsonElement o, String key) {
        JsonElement v = field(o, key);
        return v != null && v.getAsBoolean();
    }

    private static String str(JsonElement o, String key, String byDefault) {
        JsonElement v = field(o, key);
        return v == null ? byDefault : v.getAsString();
    }

    private static void parseParams(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq)), value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // endregion
}
