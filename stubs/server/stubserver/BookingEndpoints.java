/*
 * Stand-in backend: cab bookings. The app's own booking endpoints (book, the status polls, cancel,
 * the signed-in user's bookings, payment methods, cancellation reasons, coupons, the drop update,
 * reviews, the surge confirmation page) and the booking half of the providers' own APIs that the
 * app calls for the providers it books directly (CabProviderFactory: Ola at devapi.olacabs.com,
 * Uber at api.uber.com). Bookings are kept per user and every call is checked against the app's
 * session token (and, at a provider, against the user's linked account with it). A provider token
 * the app sends with the user's session (pAccessToken) that the provider's sign-in service issued,
 * as the booking screen's connect dialog gets one, is taken as the user's linked account from then
 * on, as a credentials post would make it.
 *
 * An in-city booking runs by the server's clock: confirmed, driver assigned, arriving, started,
 * completed, each when its time comes. The driver drives toward the pick-up and then along the
 * route to the drop, at stubs/data/bookings.json's speed; one minute of a ride passes in
 * minuteMillis of the server's clock; a test may freeze() the clock and move it on with
 * advance(minutes). The
 * fare is the provider's rate card (bookings.json) applied to the distance and time driven.
 *
 * The store is plain for other products to use: book(user, request, app) makes a booking from the
 * app's request (in-city ones get their timeline here; intercity ones are priced by
 * IntercityEndpoints and wait for their advance; others can fill timeline and legs themselves),
 * bookings(user) and booking(user, id) read, json(booking) writes the booking JSON the app parses,
 * and Booking.extra adds keys to it.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class BookingEndpoints implements Module {
    public static final int INVALID_REQUEST = 40000;
    public static final int REASON_REQUIRED = 40020;
    public static final int UNKNOWN_PROVIDER = 40021;
    public static final int PROVIDER_TOKEN_INVALID = 40104;
    public static final int BOOKING_NOT_FOUND = 40404;
    public static final int NOT_CANCELLABLE = 40910;
    public static final int DROP_NOT_EDITABLE = 40911;
    public static final int COUPON_UNKNOWN = 40920;

    /** The page that asks the rider to accept a surge; its link goes to the app's redirect URI. */
    public static final String SURGE_PAGE = "https://www.travelportal.example/cabs/surge-confirm/";
    public static final String SURGE_REDIRECT = "https://www.travel.example/cabs/surge";

    private static final String[] PROVIDER_HOSTS = {"devapi.olacabs.com", "api.uber.com"};
    private static final int[] PROVIDER_IDS = {202, 208};

    /** A stretch the driver covers between two times, straight from one point to the other. */
    public static final class Leg {
        public double[] from;
        public double[] to;
        public long t0;
        public long t1;

        public Leg(double[] from, double[] to, long t0, long t1) {
            this.from = from;
            this.to = to;
            this.t0 = t0;
            this.t1 = t1;
        }

        double[] at(long t) {
            double f = t1 <= t0 ? 1 : Math.max(0, Math.min(1, (t - t0) / (double) (t1 - t0)));
            return new double[]{from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f};
        }
    }

    /** One booking as the server keeps it. Points are {latitude, longitude}. */
    public static final class Booking {
        public final String id;
        public final String uid;
        public final int providerId;
        public final int productSubType;
        /** Made through the provider's own API (the app then reports it to our server). */
        public final boolean app;
        public final JSONObject request;
        public final long bookedAt;
        /** The status (wire value) from each time on; fixedStatus, when set, wins. */
        public final TreeMap<Long, String> timeline = new TreeMap<>();
        public final List<Leg> legs = new ArrayList<>();
        public String fixedStatus;
        public long pickupTime;
        public double[] pickup;
        public String pickupAddress;
        public double[] drop;
        public String dropAddress;
        public JSONObject driver;
        public double surge = 1;
        public String surgeId;
        public String couponCode;
        public int seats = 1;
        public String paymentMethodId;
        public boolean reported;
        public long startAt;
        public long endAt;
        public long arrivingAt;
        public double charge;
        public double advancePaid;
        public String cancelReason;
        /** Keys other products add to the booking JSON. */
        public final JSONObject extra = new JSONObject();

        Booking(String id, String uid, int providerId, int productSubType, boolean app, JSONObject request, long bookedAt) {
            this.id = id;
            this.uid = uid;
            this.providerId = providerId;
            this.productSubType = productSubType;
            this.app = app;
            this.request = request;
            this.bookedAt = bookedAt;
        }

        public String status(long now) {
            if (fixedStatus != null) {
                return fixedStatus;
            }
            Map.Entry<Long, String> entry = timeline.floorEntry(now);
            return entry == null ? "processing" : entry.getValue();
        }

        public double[] driverAt(long now) {
            if (legs.isEmpty()) {
                return null;
            }
            Leg current = legs.get(0);
            for (Leg leg : legs) {
                if (leg.t0 <= now) {
                    current = leg;
                }
            }
            return now < current.t0 ? current.from : current.at(now);
        }
    }

    /** A request the server turns down: answered as {"errors":{code,message}}. */
    public static final class Refusal extends Exception {
        public final int code;

        public Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final JSONObject rules;
    private final JSONArray coupons;
    private final long minute;
    private final Map<String, Booking> bookings = new LinkedHashMap<>();
    /** Reviews the users posted, by uid. */
    public final Map<String, List<JSONObject>> reviews = new LinkedHashMap<>();
    private long offset;
    private Long frozenAt;
    private int count;
    private Accounts accounts;
    private IntercityEndpoints intercity;
    private ProviderSignInPages signIn;

    public BookingEndpoints() {
        try {
            rules = new JSONObject(StubServer.data("bookings.json"));
            coupons = new JSONObject(StubServer.data("coupons.json")).getJSONArray("coupons");
            minute = rules.getLong("minuteMillis");
        } catch (JSONException e) {
            throw new IllegalStateException("stubs/data/bookings.json or coupons.json", e);
        }
    }

    /** The server's clock. */
    public synchronized long now() {
        return (frozenAt != null ? frozenAt : System.currentTimeMillis()) + offset;
    }

    /** Stops the clock where it is: from now on only advance() moves it. */
    public synchronized void freeze() {
        frozenAt = System.currentTimeMillis();
    }

    /** Moves the server's clock on by this many minutes of a ride. */
    public synchronized void advance(double rideMinutes) {
        offset += (long) (rideMinutes * minute);
    }

    public synchronized List<Booking> bookings(Accounts.User user) {
        List<Booking> list = new ArrayList<>();
        for (Booking b : bookings.values()) {
            if (b.uid.equals(user.uid) && (!b.app || b.reported) && !"surge_pricing".equals(b.fixedStatus)) {
                list.add(b);
            }
        }
        Collections.reverse(list);
        return list;
    }

    public synchronized Booking booking(Accounts.User user, String id) {
        Booking b = id == null ? null : bookings.get(id);
        return b != null && b.uid.equals(user.uid) ? b : null;
    }

    @Override
    public void register(StubServer server) {
        accounts = server.module(Accounts.class);
        intercity = server.module(IntercityEndpoints.class);
        signIn = server.module(ProviderSignInPages.class);

        server.on("POST", "/api/v2/cabs/book", call -> signedIn(call, user -> {
            Booking b = book(user, call.json(), false);
            return Reply.data(json(b));
        }));

        // The poll while a provider confirms, and the booking's state for the loaders.
        server.on("POST", "/api/v2/cabs/booking/status", call -> signedIn(call, user ->
                Reply.data(json(own(user, call.param("bookingId"))))));

        server.on("POST", "/api/v2/cabs/status", call -> signedIn(call, user -> {
            Booking b = own(user, call.param("bookingId"));
            if ("cancelled".equalsIgnoreCase(call.form("status"))) {
                // A booking the provider's own API cancelled, reported by the app.
                synchronized (this) {
                    b.fixedStatus = "CANCELLED";
                }
                return Reply.data(Reply.obj("bookingId", b.id, "status", "CANCELLED"));
            }
            return Reply.data(json(b));
        }));

        server.on("POST", "/api/v2/cabs/cancel", call -> signedIn(call, user ->
                Reply.data(cancel(own(user, call.param("bookingId")), call.param("reason")))));

        // A booking made through the provider's own API, reported by the app.
        server.on("POST", "/api/v2/cabs/booking", call -> signedIn(call, user -> {
            Booking b = own(user, call.param("bookingId"));
            synchronized (this) {
                b.reported = true;
            }
            return Reply.data(Reply.obj("bookingId", b.id, "status", "reported"));
        }));

        server.on("GET", "/api/v2/cabs/user/booking", call -> signedIn(call, user -> {
            if (call.query("bookingId") != null) {
                return Reply.data(json(own(user, call.query("bookingId"))));
            }
            int skip = intParam(call.query("skip"), 0);
            int limit = intParam(call.query("limit"), 10);
            boolean past = "true".equalsIgnoreCase(call.query("past"));
            JSONArray page = new JSONArray();
            int index = 0;
            long now = now();
            for (Booking b : bookings(user)) {
                if (past && !isPast(b, now)) {
                    continue;
                }
                if (index >= skip && page.length() < limit) {
                    page.put(json(b));
                }
                index++;
            }
            return Reply.data(page);
        }));

        server.on("GET", "/api/v2/cabs/provider/payment/methods", call -> signedIn(call, user -> {
            int providerId = intParam(call.query("pId"), 0);
            linkedAccount(user, providerId, call.header("pAccessToken"));
            JSONArray methods = provider(providerId).optJSONArray("paymentMethods");
            if (methods == null) {
                methods = new JSONArray();
            }
            String lastUsed = methods.length() > 0 ? methods.getJSONObject(0).getString("paymentMethodId") : null;
            synchronized (this) {
                for (Booking b : bookings.values()) {
                    if (b.uid.equals(user.uid) && b.providerId == providerId && b.paymentMethodId != null) {
                        lastUsed = b.paymentMethodId;
                    }
                }
            }
            return Reply.data(Reply.obj("lastUsed", lastUsed, "paymentMethods", methods));
        }));

        server.on("GET", "/api/v2/cabs/provider/cancel/reasons", call -> signedIn(call, user -> {
            int providerId = intParam(call.query("pId"), 0);
            linkedAccount(user, providerId, call.header("pAccessToken"));
            JSONArray reasons = provider(providerId).optJSONArray("cancelReasons");
            return Reply.data(Reply.obj("reasons", reasons == null ? new JSONArray() : reasons));
        }));

        server.on("*", "/api/v2/cabs/coupon", call -> signedIn(call, user -> {
            JSONObject body = call.json();
            String code = body.optString("couponCode", "");
            Booking b = body.has("bookingId") ? own(user, body.getString("bookingId")) : null;
            if (b != null && b.productSubType != 2) {
                return Reply.data(intercityCoupon(call.method, b, code));
            }
            if ("DELETE".equalsIgnoreCase(call.method)) {
                if (b != null) {
                    synchronized (this) {
                        b.couponCode = null;
                    }
                }
                return Reply.data(Reply.obj("valid", false, "description", "Coupon " + code + " removed"));
            }
            JSONObject answer = coupon(code, body.optInt("providerId"), b != null ? b.request : body);
            if (b != null && answer.getBoolean("valid")) {
                synchronized (this) {
                    b.couponCode = code.toUpperCase(Locale.US);
                }
            }
            return Reply.data(answer);
        }));

        server.on("POST", "/api/v2/cabs/address", call -> signedIn(call, user -> {
            Booking b = own(user, call.param("bookingId"));
            JSONObject body = call.json();
            changeDrop(b, body.optDouble("dropLatitude", 0), body.optDouble("dropLongitude", 0), body.optString("dropAddress", null));
            return Reply.data(Reply.obj("status", "success", "message", "Drop changed to " + b.dropAddress));
        }));

        server.on("POST", "/api/v1/cabs/review", call -> signedIn(call, user -> {
            JSONObject review = new JSONObject();
            for (String field : new String[]{"carQuality", "driverQuality", "punctualityQuality", "cleanlinessQuality"}) {
                int value = intParam(call.form(field), -1);
                if (value < 0 || value > 5) {
                    throw new Refusal(INVALID_REQUEST, "Ratings go from 0 to 5");
                }
                review.put(field, value);
            }
            review.put("providerId", intParam(call.form("providerId"), 0));
            review.put("productId", intParam(call.form("productId"), 0));
            review.put("review", call.form("review") == null ? "" : call.form("review"));
            synchronized (this) {
                reviews.computeIfAbsent(user.uid, k -> new ArrayList<>()).add(review);
            }
            return Reply.data(Reply.obj("status", "success"));
        }));

        // The provider's page where the rider accepts the higher fare.
        server.on("GET", "/cabs/surge-confirm/*", call -> {
            String surgeId = call.path.substring("/cabs/surge-confirm/".length());
            Booking pending = null;
            synchronized (this) {
                for (Booking b : bookings.values()) {
                    if (surgeId.equals(b.surgeId) && "surge_pricing".equals(b.fixedStatus)) {
                        pending = b;
                    }
                }
            }
            if (pending == null) {
                return Reply.text(404, "no surge waiting for " + surgeId);
            }
            String name = provider(pending.providerId).getString("name") + " " + pending.request.optString("displayName");
            return Reply.html("<html><body><h1>Fares are higher right now</h1><p>" + name + " costs " + pending.surge
                    + "x the usual fare.</p><a id=\"accept\" href=\"" + SURGE_REDIRECT + "?surge_confirmation_id=" + surgeId
                    + "\">Accept " + pending.surge + "x</a></body></html>");
        });

        for (int i = 0; i < PROVIDER_HOSTS.length; i++) {
            registerProvider(server, PROVIDER_HOSTS[i], PROVIDER_IDS[i]);
        }
    }

    /** The booking half of a provider's own API (see CabProviderFactory's comment). */
    private void registerProvider(StubServer server, String host, int providerId) {
        server.on("POST", host, "/v1/bookings", call -> atProvider(call, providerId, user -> {
            JSONObject request = call.json();
            if (request.optInt("providerId") != providerId) {
                throw new Refusal(UNKNOWN_PROVIDER, "Not a booking for " + provider(providerId).getString("name"));
            }
            return Reply.json(json(book(user, request, true)));
        }));
        server.on("GET", host, "/v1/bookings/*", call -> atProvider(call, providerId, user -> {
            String[] parts = call.path.split("/");
            return Reply.json(json(own(user, parts[3])));
        }));
        server.on("POST", host, "/v1/bookings/*", call -> atProvider(call, providerId, user -> {
            String[] parts = call.path.split("/");
            if (parts.length != 5 || !"cancel".equals(parts[4])) {
                return Reply.text(404, "no such provider call " + call.path);
            }
            return Reply.data(cancel(own(user, parts[3]), call.param("reason")));
        }));
        server.on("POST", host, "/v1/coupons", call -> atProvider(call, providerId, user -> {
            JSONObject body = call.json();
            JSONObject answer = coupon(body.optString("couponCode", ""), providerId, body);
            return Reply.json(Reply.obj("valid", answer.getBoolean("valid"), "amount", answer.opt("amount"),
                    "description", answer.opt("description")));
        }));
    }

    interface UserCall {
        Reply handle(Accounts.User user) throws Exception;
    }

    Reply signedIn(Call call, UserCall handler) throws Exception {
        Accounts.User user = accounts.user(call);
        if (user == null) {
            return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
        }
        try {
            return handler.handle(user);
        } catch (Refusal refusal) {
            return Reply.error(refusal.code, refusal.getMessage());
        }
    }

    /**
     * A provider's API knows the rider by the token of their linked account, which the app sends
     * as "Authorization: Bearer"; an unknown token is answered 401.
     */
    private Reply atProvider(Call call, int providerId, UserCall handler) throws Exception {
        Accounts.User user = accounts.byProviderToken(providerId, call.bearer());
        if (user == null) {
            return Reply.text(401, "unknown access token");
        }
        try {
            return handler.handle(user);
        } catch (Refusal refusal) {
            return Reply.json(Reply.obj("errors", Reply.obj("code", refusal.code, "message", refusal.getMessage())));
        }
    }

    private void linkedAccount(Accounts.User user, int providerId, String token) throws Refusal {
        synchronized (user.providerAccounts) {
            JSONObject account = user.providerAccounts.get(providerId);
            if (account == null || token == null || !token.equals(account.optString("token"))) {
                Integer issuer = signIn.providerOf(token);
                if (issuer == null || issuer != providerId) {
                    throw new Refusal(PROVIDER_TOKEN_INVALID, "invalid_access_token");
                }
                user.providerAccounts.put(providerId, Reply.obj("token", token));
            }
        }
    }

    private synchronized Booking own(Accounts.User user, String id) throws Refusal {
        Booking b = booking(user, id);
        if (b == null) {
            throw new Refusal(BOOKING_NOT_FOUND, "No booking " + id);
        }
        return b;
    }

    private JSONObject provider(int providerId) throws Refusal, JSONException {
        JSONObject provider = rules.getJSONObject("providers").optJSONObject(String.valueOf(providerId));
        if (provider == null) {
            throw new Refusal(UNKNOWN_PROVIDER, "Bookings with provider " + providerId + " are not taken");
        }
        return provider;
    }

    private JSONObject rates(int providerId, String displayName) throws Refusal, JSONException {
        JSONObject cabs = provider(providerId).getJSONObject("cabs");
        JSONObject rate = cabs.optJSONObject(displayName == null ? "" : displayName.toLowerCase(Locale.US));
        return rate != null ? rate : cabs.getJSONObject("*");
    }

    // ---------------------------------------------------------------------------------------
    // Booking

    /**
     * A booking from the app's request (BookCabRequest.toJson): in-city ones are planned here; a
     * surge-priced cab without an accepted surge id stays pending with the page to accept it.
     */
    public synchronized Booking book(Accounts.User user, JSONObject request, boolean app) throws Refusal, JSONException {
        int providerId = request.optInt("providerId");
        JSONObject provider = provider(providerId);
        int product = request.optInt("productSubType", 2);
        double lat = request.optDouble("pickUpLatitude", 0);
        double lng = request.optDouble("pickUpLongitude", 0);
        if (lat == 0 && lng == 0) {
            throw new Refusal(INVALID_REQUEST, "The pick-up point is missing");
        }
        if (product != 2) {
            return bookIntercity(user, request, providerId, product);
        }
        boolean hasDrop = request.optDouble("dropLatitude", 0) != 0 || request.optDouble("dropLongitude", 0) != 0;
        if (request.optBoolean("destinationRequired") && !hasDrop) {
            throw new Refusal(INVALID_REQUEST, provider.getString("name") + " needs a drop point");
        }
        String displayName = request.optString("displayName", "");
        double surge = rates(providerId, displayName).optDouble("surge", 1);
        long now = now();

        String surgeId = request.optString("surgeConfirmId", "");
        if (surge > 1 && !surgeId.isEmpty()) {
            for (Booking pending : bookings.values()) {
                if (surgeId.equals(pending.surgeId) && pending.uid.equals(user.uid) && "surge_pricing".equals(pending.fixedStatus)
                        && pending.providerId == providerId && displayName.equalsIgnoreCase(pending.request.optString("displayName"))) {
                    pending.fixedStatus = null;
                    fill(pending, request);
                    plan(pending, now + (long) (provider.optDouble("confirmMinutes") * minute));
                    return pending;
                }
            }
        }

        Booking b = new Booking(newId(providerId), user.uid, providerId, product, app, request, now);
        fill(b, request);
        b.surge = surge;
        bookings.put(b.id, b);
        if (surge > 1) {
            b.fixedStatus = "surge_pricing";
            b.surgeId = "S" + Accounts.randomHex(6);
            return b;
        }
        plan(b, now + (long) (provider.optDouble("confirmMinutes") * minute));
        return b;
    }

    /** An intercity booking: IntercityEndpoints prices it, and it waits for its advance. */
    private Booking bookIntercity(Accounts.User user, JSONObject request, int providerId, int product) throws Refusal, JSONException {
        Booking b = new Booking(newId(providerId), user.uid, providerId, product, false, request, now());
        fill(b, request);
        intercity.price(b);
        bookings.put(b.id, b);
        return b;
    }

    private String newId(int providerId) {
        count++;
        return String.format(Locale.US, "CB%d%05d", providerId, 1000 + count);
    }

    private void fill(Booking b, JSONObject request) throws JSONException {
        place(b, request);
        b.paymentMethodId = request.has("paymentMethodId") ? request.optString("paymentMethodId") : null;
        String coupon = request.optString("couponCode", "");
        try {
            b.couponCode = !coupon.isEmpty() && coupon(coupon, b.providerId, request).optBoolean("valid") ? coupon.toUpperCase(Locale.US) : null;
        } catch (Refusal refusal) {
            b.couponCode = null;
        }
        b.pickupTime = pickupTime(request.optString("pickUpDate", ""), b.bookedAt);
    }

    private static void place(Booking b, JSONObject request) {
        b.pickup = new double[]{request.optDouble("pickUpLatitude", 0), request.optDouble("pickUpLongitude", 0)};
        b.pickupAddress = request.optString("pickUpAddress", "");
        if (request.optDouble("dropLatitude", 0) != 0 || request.optDouble("dropLongitude", 0) != 0) {
            b.drop = new double[]{request.optDouble("dropLatitude"), request.optDouble("dropLongitude")};
            b.dropAddress = request.optString("dropAddress", "");
        }
        b.seats = Math.max(1, request.optInt("seats", 1));
    }

    private static long pickupTime(String text, long otherwise) {
        try {
            return new SimpleDateFormat("ddMMyyyyHH:mm", Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return otherwise;
        }
    }

    /** The ride's timeline from the moment the provider confirms it. */
    private void plan(Booking b, long confirmed) throws JSONException {
        double speedPerMinute = rules.getDouble("speedKmh") / 60;
        double bearing = (count * 67) % 360;
        double[] start = move(b.pickup, rules.getDouble("driverDistanceKm"), bearing);
        double approach = rules.getDouble("driverDistanceKm") / speedPerMinute;
        long assigned = confirmed + (long) (rules.getDouble("assignMinutes") * minute);
        long arrived = assigned + (long) (approach * minute);
        b.arrivingAt = assigned + (long) ((rules.getDouble("driverDistanceKm") - rules.getDouble("arrivingKm")) / speedPerMinute * minute);
        b.startAt = arrived + (long) (rules.getDouble("boardMinutes") * minute);
        double[] to = b.drop != null ? b.drop : move(b.pickup, rules.getDouble("tripKmWithoutDrop"), bearing);
        b.endAt = b.startAt + (long) (km(b.pickup, to) / speedPerMinute * minute);
        b.driver = rules.getJSONArray("drivers").getJSONObject(count % rules.getJSONArray("drivers").length());
        b.timeline.clear();
        b.timeline.put(confirmed, "BOOKED");
        b.timeline.put(assigned, "call_driver");
        b.timeline.put(b.arrivingAt, "arriving");
        b.timeline.put(b.startAt, "in_progress");
        b.timeline.put(b.endAt, "ride_complete");
        b.legs.clear();
        b.legs.add(new Leg(start, b.pickup, assigned, arrived));
        b.legs.add(new Leg(b.pickup, to, b.startAt, b.endAt));
    }

    private static boolean ongoing(String status) {
        return "BOOKED".equals(status) || "call_driver".equals(status) || "arriving".equals(status)
                || "in_progress".equals(status);
    }

    private static boolean terminal(String status) {
        switch (status.toLowerCase(Locale.US)) {
            case "cancelled": case "ride_complete": case "ride_end": case "no_booking": case "rejected":
            case "payment_failure": case "booking_failure": case "booking_expired":
                return true;
            default:
                return false;
        }
    }

    /** As the app counts it (Booking.isStale): ended, or its pick-up time long gone. */
    public boolean isPast(Booking b, long now) throws JSONException {
        return terminal(b.status(now)) || now - b.pickupTime > rules.getLong("pastAfterHours") * 3600_000L;
    }

    private synchronized void changeDrop(Booking b, double lat, double lng, String address) throws Refusal, JSONException {
        long now = now();
        if (!provider(b.providerId).optBoolean("editDestination") || b.productSubType != 2) {
            throw new Refusal(DROP_NOT_EDITABLE, provider(b.providerId).getString("name") + " does not take a new drop during a ride");
        }
        if (!ongoing(b.status(now))) {
            throw new Refusal(DROP_NOT_EDITABLE, "This ride can no longer be changed");
        }
        if (lat == 0 && lng == 0) {
            throw new Refusal(INVALID_REQUEST, "The new drop point is missing");
        }
        double[] to = {lat, lng};
        double speedPerMinute = rules.getDouble("speedKmh") / 60;
        b.timeline.remove(b.endAt);
        Leg last = b.legs.get(b.legs.size() - 1);
        if (now < b.startAt) {
            last.to = to;
            last.t1 = b.startAt + (long) (km(b.pickup, to) / speedPerMinute * minute);
        } else {
            double[] here = b.driverAt(now);
            last.to = here;
            last.t1 = now;
            last = new Leg(here, to, now, now + (long) (km(here, to) / speedPerMinute * minute));
            b.legs.add(last);
        }
        b.endAt = last.t1;
        b.timeline.put(b.endAt, "ride_complete");
        b.drop = to;
        b.dropAddress = address;
    }

    /** The cancel answer ("data" of the cancel call) with the charge the state gives. */
    synchronized JSONObject cancel(Booking b, String reason) throws Refusal, JSONException {
        long now = now();
        String status = b.status(now);
        JSONObject provider = provider(b.providerId);
        if ("CANCELLED".equalsIgnoreCase(status)) {
            return Reply.obj("providerId", b.providerId, "error", true, "message", "This booking is already cancelled",
                    "status", "BOOKING_ALREADY_CANCELLED");
        }
        if ("in_progress".equals(status)) {
            throw new Refusal(NOT_CANCELLABLE, "The ride has started and can no longer be cancelled");
        }
        if (terminal(status)) {
            throw new Refusal(NOT_CANCELLABLE, "This booking has ended");
        }
        if (provider.optBoolean("cancellationReasonRequired") && (reason == null || reason.trim().isEmpty())) {
            throw new Refusal(REASON_REQUIRED, provider.getString("name") + " needs a reason to cancel this ride");
        }
        b.charge = b.arrivingAt > 0 && now >= b.arrivingAt ? provider.optDouble("cancellationCharge", 0) : 0;
        if (b.productSubType != 2) {
            b.charge = intercity.cancellationCharge(b, now);
        }
        double refund = Math.max(0, b.advancePaid - b.charge);
        b.fixedStatus = "CANCELLED";
        b.cancelReason = reason;
        String message = b.charge > 0 ? "Booking cancelled. A cancellation fee of \u20b9" + Math.round(b.charge) + " applies"
                : "Booking cancelled";
        return Reply.obj("providerId", b.providerId, "error", false, "message", message, "status", "CANCELLED",
                "refundAmount", refund);
    }

    // ---------------------------------------------------------------------------------------
    // Fares and coupons

    /** The fare of a trip of this many km and minutes, before any coupon. */
    private double fare(Booking b, double tripKm, double minutes) throws Refusal, JSONException {
        JSONObject rate = rates(b.providerId, b.request.optString("displayName"));
        double fare = rate.getDouble("baseFare") + rate.getDouble("perKm") * tripKm + rate.getDouble("perMin") * minutes;
        if (rate.optBoolean("perSeat")) {
            fare *= b.seats;
        }
        return Math.round(fare * b.surge);
    }

    /**
     * The coupon answer for a fare: valid with the discount, or not valid with the reason. The
     * fare is the request's estimate, else the rate card on the straight-line trip.
     */
    private JSONObject coupon(String code, int providerId, JSONObject request) throws Refusal, JSONException {
        JSONObject coupon = null;
        for (int i = 0; i < coupons.length(); i++) {
            if (coupons.getJSONObject(i).getString("code").equalsIgnoreCase(code.trim())) {
                coupon = coupons.getJSONObject(i);
            }
        }
        if (coupon == null) {
            throw new Refusal(COUPON_UNKNOWN, "There is no coupon " + code);
        }
        JSONArray providers = coupon.getJSONArray("providers");
        boolean forProvider = providers.length() == 0;
        for (int i = 0; i < providers.length(); i++) {
            forProvider |= providers.getInt(i) == providerId;
        }
        if (!forProvider) {
            return Reply.obj("valid", false, "description", code + " does not apply to " + provider(providerId).getString("name"));
        }
        if (new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now())).compareTo(coupon.getString("validUntil")) > 0) {
            return Reply.obj("valid", false, "description", code + " expired on " + coupon.getString("validUntil"));
        }
        String category = coupon.getString("category");
        if ("CASHBACK".equals(category)) {
            return Reply.obj("valid", true, "category", category, "amount", String.valueOf(coupon.getInt("amount")),
                    "description", "\u20b9" + coupon.getInt("amount") + " comes back to you after the ride");
        }
        double fare = request.optDouble("estimatedFare", 0);
        if (fare <= 0) {
            Booking probe = new Booking("", "", providerId, 2, false, request, now());
            place(probe, request);
            probe.surge = rates(providerId, request.optString("displayName")).optDouble("surge", 1);
            double[] to = probe.drop != null ? probe.drop : probe.pickup;
            double tripKm = km(probe.pickup, to);
            fare = fare(probe, tripKm, tripKm / (rules.getDouble("speedKmh") / 60));
        }
        double discount = Math.min(coupon.getDouble("max"), Math.round(fare * coupon.getDouble("percent") / 100));
        return Reply.obj("valid", true, "category", category, "amount", String.valueOf(Math.round(discount)),
                "estimatedFare", fare - discount,
                "description", "You save \u20b9" + Math.round(discount) + " on this ride");
    }

    /**
     * A coupon applied to (POST) or removed from (DELETE) an intercity booking: valid with the
     * booking's fare and advance after it, which IntercityEndpoints works out.
     */
    private synchronized JSONObject intercityCoupon(String method, Booking b, String code) throws Refusal, JSONException {
        if ("DELETE".equalsIgnoreCase(method)) {
            if (b.couponCode == null) {
                return Reply.obj("valid", false, "description", "No coupon to remove");
            }
            b.couponCode = null;
            JSONObject answer = intercity.discount(b, 0);
            return answer.put("valid", true).put("description", "Coupon " + code + " removed");
        }
        JSONObject answer = coupon(code, b.providerId, Reply.obj("estimatedFare", intercity.fare(b)));
        if (answer.getBoolean("valid")) {
            b.couponCode = code.toUpperCase(Locale.US);
            JSONObject price = intercity.discount(b, "DISCOUNT".equals(answer.getString("category"))
                    ? Double.parseDouble(answer.getString("amount")) : 0);
            answer.put("estimatedFare", price.get("estimatedFare")).put("advanceAmount", price.get("advanceAmount"));
        }
        return answer;
    }

    // ---------------------------------------------------------------------------------------
    // The booking JSON (CabJsonParser.parseBooking)

    public synchronized JSONObject json(Booking b) throws Refusal, JSONException {
        long now = now();
        String status = b.status(now);
        JSONObject provider = provider(b.providerId);
        Accounts.User user = accounts.byUid(b.uid);
        boolean waiting = "processing".equals(status) && b.fixedStatus == null;
        JSONObject json = Reply.obj("id", b.id, "bookingId", b.id, "providerId", b.providerId,
                "providerName", provider.getString("name"), "providerNumber", provider.optString("number"),
                "providerAttributes", Reply.obj("myfSearch", false,
                        "rideTrackingSupported", provider.optBoolean("rideTrackingSupported"),
                        "cancellationReasonRequired", provider.optBoolean("cancellationReasonRequired")),
                "editDestination", provider.optBoolean("editDestination"), "app", b.app,
                "productSubType", b.productSubType, "status", status, "error", false,
                "bookingConfirmed", !waiting && !"surge_pricing".equals(status), "wait", waiting,
                "cancelType", "Server", "email", user == null ? null : user.email,
                "mobile", user == null ? null : user.mobile, "bookingDate", b.pickupTime,
                "pickupAddress", b.pickupAddress, "pickupLocation", new JSONArray().put(b.pickup[1]).put(b.pickup[0]),
                "cabType", b.request.optString("cabType", null), "cabDisplayName", b.request.optString("displayName", null),
                "carTypeId", b.request.optString("typeId", null));
        if (b.drop != null) {
            json.put("dropAddress", b.dropAddress);
            json.put("dropLocation", new JSONArray().put(b.drop[1]).put(b.drop[0]));
        }
        if (waiting) {
            json.put("displayText", "Waiting for " + provider.getString("name") + " to confirm");
        }
        if (b.surge > 1) {
            json.put("surcharge", Reply.obj("name", "Surge", "type", "multiplier", "value", b.surge,
                    "description", b.surge + "x the usual fare"));
        }
        if ("surge_pricing".equals(status)) {
            json.put("surgeConfirmUrl", SURGE_PAGE + b.surgeId);
            json.put("displayText", "Fares are " + b.surge + "x right now");
        }
        if (b.couponCode != null) {
            json.put("couponApplied", b.couponCode);
        }
        if (b.driver != null && !waiting) {
            json.put("driverName", b.driver.getString("name"));
            json.put("driverNumber", b.driver.getString("number"));
            json.put("cabNumber", b.driver.getString("cabNumber"));
            json.put("carModel", b.driver.getString("carModel"));
            json.put("driverRating", b.driver.getDouble("rating"));
        }
        double speedPerMinute = rules.getDouble("speedKmh") / 60;
        if (ongoing(status) && b.fixedStatus == null) {
            double[] at = b.driverAt(now);
            json.put("driverLocation", Reply.obj("latitude", at[0], "longitude", at[1]));
            if (!"in_progress".equals(status)) {
                json.put("eta", Math.ceil(km(at, b.pickup) / speedPerMinute));
                json.put("tripStartOtp", String.valueOf(1000 + Math.abs(b.id.hashCode()) % 9000));
            } else {
                json.put("drop", Reply.obj("eta", Math.ceil((b.endAt - now) / (double) minute)));
            }
        }
        if ("ride_complete".equals(status)) {
            tripInfo(b, json);
        }
        for (java.util.Iterator<String> keys = b.extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, b.extra.get(key));
        }
        return json;
    }

    /** The fare of the ride as driven, with its breakup and the coupon's part. */
    private void tripInfo(Booking b, JSONObject json) throws Refusal, JSONException {
        double tripKm = 0;
        for (Leg leg : b.legs) {
            if (leg.t0 >= b.startAt) {
                tripKm += km(leg.from, leg.to);
            }
        }
        double minutes = Math.round((b.endAt - b.startAt) / (double) minute);
        JSONObject rate = rates(b.providerId, b.request.optString("displayName"));
        double amount = fare(b, tripKm, minutes);
        double discount = 0;
        String message = null;
        if (b.couponCode != null) {
            JSONObject coupon = coupon(b.couponCode, b.providerId, Reply.obj("estimatedFare", amount));
            if ("CASHBACK".equals(coupon.optString("category"))) {
                message = coupon.getString("description");
            } else if (coupon.optBoolean("valid")) {
                discount = Double.parseDouble(coupon.getString("amount"));
            }
        }
        JSONArray breakup = new JSONArray()
                .put(Reply.obj("display_text", "Base fare", "value", rate.getDouble("baseFare")))
                .put(Reply.obj("display_text", String.format(Locale.US, "Distance (%.1f km)", tripKm), "value",
                        Math.round(rate.getDouble("perKm") * tripKm)))
                .put(Reply.obj("display_text", String.format(Locale.US, "Ride time (%d min)", (long) minutes), "value",
                        Math.round(rate.getDouble("perMin") * minutes)));
        if (b.surge > 1) {
            breakup.put(Reply.obj("display_text", "Surge (" + b.surge + "x)", "value", amount - Math.round(amount / b.surge)));
        }
        json.put("fareBreakup", breakup);
        json.put("tripInfo", Reply.obj("amount", amount, "discount", discount, "payable_amount", amount - discount,
                "distance", Reply.obj("value", Math.round(tripKm), "unit", "KM"),
                "wait_time", Reply.obj("value", Math.round(rules.getDouble("boardMinutes")), "unit", "mins"),
                "ride_duration", (long) minutes, "message", message, "billing_enabled", true));
    }

    // ---------------------------------------------------------------------------------------
    // Geometry

    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static double[] move(double[] from, double distanceKm, double bearingDegrees) {
        double bearing = Math.toRadians(bearingDegrees);
        double dLat = distanceKm / 111.0 * Math.cos(bearing);
        double dLng = distanceKm / (111.0 * Math.cos(Math.toRadians(from[0]))) * Math.sin(bearing);
        return new double[]{from[0] + dLat, from[1] + dLng};
    }

    private static int intParam(String value, int otherwise) {
        try {
            return value == null ? otherwise : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
