/*
 * Stand-in backend: outstation (intercity) cabs. The cities of the app's city pickers
 * (stubs/data/cities.json): the origins, and the cities a trip can reach from one; the intercity
 * search and its poll, which SearchEndpoints hands over by product type and search token, priced
 * from the intercity rate cards of stubs/data/providers.json over the road distance between the
 * two cities; the price of an intercity booking, which BookingEndpoints books and keeps (price(),
 * its coupon and its cancellation charge); the provider's payment page that takes the advance; and
 * the providers' cancellation terms page (ShellEndpoints' CMS terms).
 *
 *   GET /action/content/city?searchFor=getCabOrigin&type=               the origins, a JSON array
 *   GET /action/content/city?searchFor=getCabConnectivity&originId=&type=  {popular, others}
 *   GET /redirect.ixi?type=4&provider=&bookingId=                       to the booking's payment page
 *   GET /cabs/payment/<bookingId>                                       the payment page (link "pay")
 *   GET /cabs/payment/<bookingId>/pay    takes the advance, then on to payment_success_url_<providerId>
 *   GET /cabs/payment/success                                           the page paying ends on
 *   GET /cabs/intercity/terms                                           the cancellation terms
 *
 * A round trip goes there and back: at least minChargeableKm a day for each calendar day from the
 * departure to the return (both counted) at acPerKm, plus the driver's allowance (driverCharges) a
 * day. A one-way trip is the road distance (at least minChargeableKm) at acPerKm plus one day's
 * allowance. The advance is advancePercent of the fare after any coupon. As the cancellation
 * terms say, a paid booking cancelled within 24 hours of its pick-up keeps the advance; cancelled
 * earlier, all of it comes back.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class IntercityEndpoints implements Module {
    public static final int ROUND_TRIP = 1;
    public static final int ONE_WAY = 3;
    static final String HOST = "https://www.travelportal.example";
    private static final long DAY = 24 * 3600_000L;

    /** The cities of cities.json: xid, name, state, lat, lon, popular. */
    public final List<JSONObject> cities = new ArrayList<>();
    public final double roadFactor;
    public final double maxTripKm;
    private final JSONArray filters;
    private final Map<String, Search> searches = new LinkedHashMap<>();
    private final Map<String, Quote> quotes = new LinkedHashMap<>();
    private StubServer server;

    /** A search: the product, the two cities, the days and the providers to poll. */
    private static final class Search {
        int productType;
        double roadKm;
        int days;
        List<Long> providerIds = new ArrayList<>();
    }

    /** The price of an intercity booking: its rate card, the fare before and after a coupon. */
    private static final class Quote {
        BookingEndpoints.Booking booking;
        JSONObject rate;
        double fare;
        double discount;
    }

    public IntercityEndpoints() {
        try {
            JSONObject data = new JSONObject(StubServer.data("cities.json"));
            roadFactor = data.getDouble("roadFactor");
            maxTripKm = data.getDouble("maxTripKm");
            JSONArray all = data.getJSONArray("cities");
            for (int i = 0; i < all.length(); i++) {
                cities.add(all.getJSONObject(i));
            }
            filters = new JSONObject(StubServer.data("providers.json")).getJSONArray("intercityFilters");
        } catch (JSONException e) {
            throw new IllegalStateException("stubs/data/cities.json or providers.json", e);
        }
    }

    @Override
    public void register(StubServer server) {
        this.server = server;

        server.on("GET", "/action/content/city", call -> {
            int type = intParam(call.query("type"), ROUND_TRIP);
            if ("getCabOrigin".equals(call.query("searchFor"))) {
                JSONArray origins = new JSONArray();
                for (JSONObject city : cities) {
                    if (!reachable(city).isEmpty() && !providers(type).isEmpty()) {
                        origins.put(city);
                    }
                }
                return Reply.json(origins);
            }
            if ("getCabConnectivity".equals(call.query("searchFor"))) {
                JSONObject origin = city(intParam(call.query("originId"), -1));
                if (origin == null) {
                    return Reply.text(404, "no city " + call.query("originId"));
                }
                JSONArray popular = new JSONArray();
                JSONArray others = new JSONArray();
                for (JSONObject city : providers(type).isEmpty() ? new ArrayList<JSONObject>() : reachable(origin)) {
                    (city.optBoolean("popular") ? popular : others).put(city);
                }
                return Reply.json(Reply.obj("popular", popular, "others", others));
            }
            return Reply.text(404, "unknown city search " + call.query("searchFor"));
        });

        server.on("GET", "/redirect.ixi", call -> {
            Quote quote = quote(call.query("bookingId"));
            if (!"4".equals(call.query("type")) || quote == null) {
                return Reply.text(404, "nothing to redirect to");
            }
            return Reply.redirect(HOST + "/cabs/payment/" + quote.booking.id);
        });

        server.on("GET", "/cabs/payment/*", call -> {
            String[] parts = call.path.substring("/cabs/payment/".length()).split("/");
            if (parts[0].equals("success")) {
                return Reply.html("<html><body><h1>Payment received</h1><p>You can return to the app.</p></body></html>");
            }
            Quote quote = quote(parts[0]);
            if (quote == null) {
                return Reply.text(404, "no booking " + parts[0]);
            }
            return parts.length > 1 && parts[1].equals("pay") ? pay(quote) : paymentPage(quote);
        });

        server.on("GET", "/cabs/intercity/terms", call -> {
            JSONObject cms = server.module(ShellEndpoints.class).content.optJSONObject("cabs/intercityCancellation/jsonData");
            JSONArray terms = cms == null ? new JSONArray() : cms.optJSONArray("cancellationTerms");
            StringBuilder html = new StringBuilder("<html><body><h1>Cancellation terms</h1><ul>");
            for (int i = 0; terms != null && i < terms.length(); i++) {
                html.append("<li>").append(terms.getString(i)).append("</li>");
            }
            return Reply.html(html.append("</ul></body></html>").toString());
        });
    }

    // ---------------------------------------------------------------------------------------
    // Search (SearchEndpoints hands over a search whose productType is not in-city, and its polls)

    /** The answer to an intercity search (IntercityCabSearchRequest.toString()). */
    public Reply search(JSONObject body) throws JSONException {
        Search search = new Search();
        search.productType = body.optInt("productType");
        JSONObject origin = city(body.optJSONObject("originCity") == null ? -1 : body.getJSONObject("originCity").optLong("xId", -1));
        JSONObject destination = city(body.optJSONObject("destinationCity") == null ? -1 : body.getJSONObject("destinationCity").optLong("xId", -1));
        if (origin == null || destination == null || !reachable(origin).contains(destination)) {
            return Reply.error(400, "Outstation cabs do not run between these cities");
        }
        long departure = body.optLong("departureDate");
        long ret = body.optLong("returnDate", 0);
        if (search.productType != ONE_WAY && ret < departure) {
            return Reply.error(400, "The return date must come after the departure");
        }
        search.roadKm = roadKm(origin, destination);
        search.days = search.productType == ONE_WAY ? 1 : days(departure, ret);
        JSONArray online = new JSONArray();
        JSONArray offline = new JSONArray();
        JSONArray ids = new JSONArray();
        for (JSONObject provider : providers(search.productType)) {
            if (provider.getBoolean("online")) {
                online.put(provider);
                ids.put(provider.getLong("_id"));
                search.providerIds.add(provider.getLong("_id"));
            } else {
                offline.put(provider);
            }
        }
        String token = "IC" + Accounts.randomHex(12);
        synchronized (searches) {
            searches.put(token, search);
        }
        return Reply.data(Reply.obj("filters", filters, "countryCode", "IN",
                "providers", Reply.obj("online", online, "offline", offline), "searchProviders", ids, "searchToken", token));
    }

    /** Whether a search token is one of this module's searches. */
    public boolean searching(String token) {
        synchronized (searches) {
            return token != null && searches.containsKey(token);
        }
    }

    /** The cabs of the polled providers: one a rate card, priced for the trip. */
    public Reply poll(Call call) throws JSONException {
        Search search;
        synchronized (searches) {
            search = searches.get(call.query("searchToken"));
        }
        SearchEndpoints providers = server.module(SearchEndpoints.class);
        JSONArray completed = new JSONArray();
        JSONObject results = new JSONObject();
        for (String part : String.valueOf(call.query("providers")).split(",")) {
            long id = intParam(part.trim(), -1);
            JSONObject provider = providers.provider(id);
            if (provider == null || !search.providerIds.contains(id)) {
                continue;
            }
            JSONArray responses = new JSONArray();
            for (JSONObject rate : SearchEndpoints.rates(provider, search.productType)) {
                JSONObject price = price(rate, search.productType, search.roadKm, search.days);
                JSONObject cab = Reply.obj("cabId", id + "-" + rate.getString("typeId"), "typeId", rate.getString("typeId"),
                        "cabType", rate.getString("displayName"), "cabCategory", rate.getString("carType"),
                        "logo", rate.optString("logo", null), "baseFare", rate.getDouble("acPerKm"),
                        "minimumDistance", rate.getDouble("minChargeableKm"), "noOfSeats", rate.optInt("noOfSeats", 4),
                        "cancellationCharge", rate.optDouble("cancellationCharge", 0), "currency", rate.optString("currency", "INR"));
                for (String key : new String[]{"estimatedFare", "advanceAmount", "tripDistance", "driverCharge", "includedDistance"}) {
                    if (price.has(key)) {
                        cab.put(key, price.get(key));
                    }
                }
                responses.put(cab);
            }
            completed.put(String.valueOf(id));
            results.put(String.valueOf(id), Reply.obj("productSubType", search.productType, "responses", responses));
        }
        return Reply.data(Reply.obj("completedProviders", completed, "providerToResults", results));
    }

    // ---------------------------------------------------------------------------------------
    // Bookings (BookingEndpoints keeps them; these price them)

    /**
     * Prices a new intercity booking from its request (BookCabRequest.toJson: the cab by its type
     * id, else by its name, as a booking confirmed again names it) and leaves it waiting for its
     * advance, with the cities, dates, price and provider the app reads. BookingEndpoints calls
     * it under its lock, before it keeps the booking.
     */
    public void price(BookingEndpoints.Booking b) throws BookingEndpoints.Refusal, JSONException {
        JSONObject request = b.request;
        JSONObject origin = city(request.optLong("originCityId", -1));
        JSONObject destination = city(request.optLong("destinationCityId", -1));
        JSONObject provider = server.module(SearchEndpoints.class).provider(b.providerId);
        JSONObject rate = null;
        for (JSONObject candidate : provider == null ? new ArrayList<JSONObject>() : SearchEndpoints.rates(provider, b.productSubType)) {
            if (request.has("typeId") ? candidate.getString("typeId").equals(request.optString("typeId"))
                    : candidate.getString("displayName").equalsIgnoreCase(request.optString("displayName"))) {
                rate = candidate;
            }
        }
        if (origin == null || destination == null || !reachable(origin).contains(destination) || rate == null) {
            throw new BookingEndpoints.Refusal(BookingEndpoints.INVALID_REQUEST, "This cab does not run between these cities");
        }
        long dropDate = dropDate(request.optString("dropDate", ""));
        if (b.productSubType != ONE_WAY && dropDate < b.pickupTime) {
            throw new BookingEndpoints.Refusal(BookingEndpoints.INVALID_REQUEST, "The return date must come after the departure");
        }
        Quote quote = new Quote();
        quote.booking = b;
        quote.rate = new JSONObject(rate.toString());
        int days = b.productSubType == ONE_WAY ? 1 : days(b.pickupTime, dropDate);
        JSONObject price = price(rate, b.productSubType, roadKm(origin, destination), days);
        quote.fare = price.getDouble("estimatedFare");
        quote.rate.put("tripDistance", price.getDouble("tripDistance"));
        quote.rate.put("driverCharges", price.getDouble("driverCharge"));
        if (price.has("includedDistance")) {
            quote.rate.put("includedKms", price.getDouble("includedDistance"));
        }
        update(quote);

        JSONObject product = new JSONObject(SearchEndpoints.product(provider, b.productSubType).toString());
        product.put("rates", new JSONArray().put(quote.rate));
        JSONObject bookedProvider = new JSONObject(provider.toString());
        bookedProvider.put("products", new JSONArray().put(product));
        b.fixedStatus = "payment_pending";
        b.extra.put("originCity", origin.getString("name"));
        b.extra.put("originCityId", origin.getLong("xid"));
        b.extra.put("destinationCity", destination.getString("name"));
        b.extra.put("destinationCityId", destination.getLong("xid"));
        if (b.productSubType != ONE_WAY) {
            b.extra.put("dropDate", dropDate);
        }
        b.extra.put("tripDuration", days);
        b.extra.put("redirectParams", Reply.obj("bookingId", b.id));
        b.extra.put("provider", bookedProvider);
        synchronized (quotes) {
            quotes.put(b.id, quote);
        }
    }

    /** The fare of an intercity booking before any coupon. */
    public double fare(BookingEndpoints.Booking b) {
        return quote(b.id).fare;
    }

    /**
     * A coupon's discount taken off (or 0: none) an intercity booking's fare; the advance follows.
     * Returns the booking's fare and advance now.
     */
    public JSONObject discount(BookingEndpoints.Booking b, double discount) throws JSONException {
        Quote quote = quote(b.id);
        quote.discount = discount;
        update(quote);
        return Reply.obj("estimatedFare", quote.rate.getDouble("estimatedFare"), "advanceAmount", quote.rate.getDouble("advanceAmount"));
    }

    /** What cancelling an intercity booking now costs: its advance within 24 hours of the pick-up. */
    public double cancellationCharge(BookingEndpoints.Booking b, long now) throws JSONException {
        Quote quote = quote(b.id);
        double charge = now >= b.pickupTime - DAY ? b.advancePaid : 0;
        if (quote != null) {
            quote.rate.put("refundableAmount", b.advancePaid - charge);
        }
        return charge;
    }

    /** The payment page of a booking's provider, its one link pays the advance. */
    private Reply paymentPage(Quote quote) throws JSONException {
        BookingEndpoints.Booking b = quote.booking;
        String provider = b.extra.getJSONObject("provider").getString("name");
        long advance = Math.round(quote.rate.getDouble("advanceAmount"));
        synchronized (server.module(BookingEndpoints.class)) {
            if (!"payment_pending".equals(b.fixedStatus)) {
                return Reply.html("<html><body><h1>" + provider + "</h1><p>Booking " + b.id + " is "
                        + b.fixedStatus.toLowerCase(Locale.US) + ".</p></body></html>");
            }
        }
        return Reply.html("<html><body><h1>" + provider + "</h1><p>Booking " + b.id + ": " + b.extra.getString("originCity")
                + " to " + b.extra.getString("destinationCity") + "</p><p>Advance to pay: \u20b9" + advance + "</p>"
                + "<a id=\"pay\" href=\"" + HOST + "/cabs/payment/" + b.id + "/pay\">Pay \u20b9" + advance + "</a></body></html>");
    }

    /** Takes the advance: the booking is booked, then the page goes on to the app's success URL. */
    private Reply pay(Quote quote) throws JSONException {
        BookingEndpoints.Booking b = quote.booking;
        synchronized (server.module(BookingEndpoints.class)) {
            if (!"payment_pending".equals(b.fixedStatus)) {
                return Reply.text(409, "booking " + b.id + " is " + b.fixedStatus);
            }
            b.fixedStatus = "BOOKED";
            b.advancePaid = quote.rate.getDouble("advanceAmount");
            quote.rate.put("refundableAmount", b.advancePaid);
        }
        String success = server.module(StartEndpoints.class).remoteConstants.optString("payment_success_url_" + b.providerId, "");
        if (success.isEmpty()) {
            return Reply.html("<html><body><h1>Payment received</h1></body></html>");
        }
        return Reply.redirect(success + (success.contains("?") ? "&" : "?") + "bookingId=" + b.id);
    }

    // ---------------------------------------------------------------------------------------
    // Fares and cities

    /**
     * A rate card's price for a trip of this road distance and these days: the cab's fields
     * estimatedFare, advanceAmount, tripDistance, driverCharge (and includedDistance one way).
     */
    static JSONObject price(JSONObject rate, int productType, double roadKm, int days) throws JSONException {
        double minimumKm = rate.optDouble("minChargeableKm", 0);
        double driver = rate.optDouble("driverCharges", 0) * days;
        double tripKm = productType == ONE_WAY ? roadKm : 2 * roadKm;
        double fare = Math.round(Math.max(tripKm, minimumKm * days) * rate.getDouble("acPerKm") + driver);
        JSONObject price = Reply.obj("estimatedFare", fare, "advanceAmount", advance(rate, fare), "tripDistance", tripKm,
                "driverCharge", driver);
        if (productType == ONE_WAY) {
            price.put("includedDistance", roadKm);
        }
        return price;
    }

    private static double advance(JSONObject rate, double fare) {
        return Math.round(fare * rate.optDouble("advancePercent", 0) / 100);
    }

    /** Writes a booking's fare (less its coupon's discount) and advance into its rate card, which the app reads. */
    private static void update(Quote quote) throws JSONException {
        double fare = quote.fare - quote.discount;
        quote.rate.put("estimatedFare", fare);
        quote.rate.put("advanceAmount", advance(quote.rate, fare));
    }

    private Quote quote(String bookingId) {
        synchronized (quotes) {
            return bookingId == null ? null : quotes.get(bookingId);
        }
    }

    /** The enabled providers with this product. */
    private List<JSONObject> providers(int productType) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject provider : server.module(SearchEndpoints.class).providers()) {
            if (provider.optBoolean("enabled") && SearchEndpoints.product(provider, productType) != null) {
                out.add(provider);
            }
        }
        return out;
    }

    public JSONObject city(long xid) {
        for (JSONObject city : cities) {
            if (city.optLong("xid") == xid) {
                return city;
            }
        }
        return null;
    }

    /** The cities a trip can reach from this one, nearest first. */
    private List<JSONObject> reachable(JSONObject origin) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject city : cities) {
            if (city != origin && roadKm(origin, city) <= maxTripKm) {
                out.add(city);
            }
        }
        out.sort((a, b) -> Double.compare(roadKm(origin, a), roadKm(origin, b)));
        return out;
    }

    /** Road km between two cities, whole. */
    public double roadKm(JSONObject a, JSONObject b) {
        return Math.round(GoogleMapsEndpoints.km(a.optDouble("lat"), a.optDouble("lon"), b.optDouble("lat"), b.optDouble("lon")) * roadFactor);
    }

    /** Calendar days from one time to another, both counted, as the phone's calendar has them. */
    public static int days(long from, long to) {
        ZoneId zone = ZoneId.systemDefault();
        return (int) ChronoUnit.DAYS.between(Instant.ofEpochMilli(from).atZone(zone).toLocalDate(),
                Instant.ofEpochMilli(to).atZone(zone).toLocalDate()) + 1;
    }

    private static long dropDate(String text) {
        try {
            return new SimpleDateFormat("ddMMyyyyHH:mm", Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static int intParam(String value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
