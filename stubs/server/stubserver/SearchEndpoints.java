/*
 * Stand-in backend: the in-city cab search of the app's server and the providers' own APIs that the
 * app's on-device clients call (CabProviderFactory). Providers, rate cards and vehicle filters come
 * from stubs/data/providers.json, places from the gazetteer (GoogleMapsEndpoints). Every cab and
 * fare is computed: a cab stands a short, fixed-per-spot distance from the pick-up; a trip is the
 * straight (haversine) distance at the city speed, its fare the rate card's minimum fare for the
 * first km, then per km and per minute, times the rate card's surge (a cab with a surge carries it
 * as a surcharge). A SHARE cab is a shared ride: its fare is per seat (an estimate's "seats", at
 * least one) and its noOfSeats the most one booking takes. Also the nearby popular places and the
 * user's home and work.
 *
 *   POST /api/v2/cabs/search               providers, filters, search token (intercity: IntercityEndpoints)
 *   GET  /api/v2/cabs/poll                 cabs of the polled providers (intercity: IntercityEndpoints)
 *   POST /api/v2/cabs/ride-estimate        a fare-estimate token; GET /api/v1/cabs/poll its fares
 *   POST /api/v1/cabs/ride-estimate-details  the fares of one provider (with fare ids)
 *   GET  /rest/content/namedentity/nearby/categoriedNamedEntity   popular places near a point
 *   POST|DELETE /api/v3/users/places/home|work                    the user's home and work
 *   GET  <provider apiHost>/v1/products, /v1/estimates            (miles and seconds)
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Serves the in-city cab search and fare estimates from rate cards held in memory. A search or
 * estimate request becomes a Trip, kept under a random hex token. The matching poll looks that
 * token up and answers only for the requested provider ids the Trip lists, building cabs or
 * estimates from their rate cards. Each estimate is also stored in fares under a new fare id.
 * Endpoints read providers through providers() and provider(id) when called, so a test's edits
 * show in later answers. The per-provider API hosts are registered once, from the list as it stood
 * at register time.
 */
public final class SearchEndpoints implements Module {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final double KM_PER_MILE = 1.609344;

    /** The vehicle filters the search answers with. */
    public final JSONArray filters;
    /** The providers of providers.json, in order; a test may remove or change one. */
    public final List<JSONObject> providers = new ArrayList<>();
    public final String countryCode;
    public final double citySpeedKmph;
    /** Every fare handed out with a fare id, by that id: providerId, typeId, displayName, amountMin. */
    public final Map<String, JSONObject> fares = new LinkedHashMap<>();

    private final Map<String, Trip> searches = new LinkedHashMap<>();
    private final Map<String, Trip> estimates = new LinkedHashMap<>();

    /** A pick-up, an optional drop and the product type, as a search or an estimate gives them. */
    static final class Trip {
        double lat;
        double lng;
        double dropLat;
        double dropLng;
        boolean hasDrop;
        int productType;
        int seats = 1;
        List<Long> providerIds = new ArrayList<>();

        double km() {
            return GoogleMapsEndpoints.km(lat, lng, dropLat, dropLng);
        }
    }

    public SearchEndpoints() {
        try {
            JSONObject data = new JSONObject(StubServer.data("providers.json"));
            filters = data.getJSONArray("filters");
            countryCode = data.getString("countryCode");
            citySpeedKmph = data.getDouble("citySpeedKmph");
            JSONArray all = data.getJSONArray("providers");
            for (int i = 0; i < all.length(); i++) {
                providers.add(all.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("stubs/data/providers.json", e);
        }
    }

    @Override
    public void register(StubServer server) {
        Accounts accounts = server.module(Accounts.class);
        IntercityEndpoints intercity = server.module(IntercityEndpoints.class);

        server.on("POST", "/api/v2/cabs/search", call -> {
            JSONObject body = call.json();
            if (body.optInt("productType", 2) != 2) {
                return intercity.search(body);
            }
            if (!body.has("latitude") || !body.has("longitude")) {
                return Reply.error(400, "latitude and longitude are required");
            }
            Trip trip = new Trip();
            trip.lat = body.getDouble("latitude");
            trip.lng = body.getDouble("longitude");
            trip.hasDrop = body.optString("destinationAddress", "").length() > 0;
            trip.dropLat = body.optDouble("destinationLatitude", 0);
            trip.dropLng = body.optDouble("destinationLongitude", 0);
            trip.productType = body.optInt("productType", 2);
            JSONArray online = new JSONArray();
            JSONArray offline = new JSONArray();
            JSONArray searchProviders = new JSONArray();
            for (JSONObject provider : providers()) {
                if (!provider.optBoolean("enabled") || product(provider, trip.productType) == null) {
                    continue;
                }
                if (provider.getBoolean("online")) {
                    online.put(provider);
                    searchProviders.put(provider.getLong("_id"));
                    trip.providerIds.add(provider.getLong("_id"));
                } else {
                    offline.put(provider);
                }
            }
            String token = Accounts.randomHex(12);
            synchronized (searches) {
                searches.put(token, trip);
            }
            return Reply.data(Reply.obj("filters", filters, "countryCode", countryCode,
                    "providers", Reply.obj("online", online, "offline", offline),
                    "searchProviders", searchProviders, "searchToken", token));
        });

        server.on("GET", "/api/v2/cabs/poll", call -> {
            if (intercity.searching(call.query("searchToken"))) {
                return intercity.poll(call);
            }
            Trip trip;
            synchronized (searches) {
                trip = searches.get(call.query("searchToken"));
            }
            if (trip == null) {
                return Reply.error(404, "Unknown search");
            }
            JSONArray completed = new JSONArray();
            JSONObject results = new JSONObject();
            for (long id : ids(call.query("providers"))) {
                JSONObject provider = provider(id);
                if (provider == null || !trip.providerIds.contains(id)) {
                    continue;
                }
                JSONArray responses = new JSONArray();
                for (JSONObject rate : rates(provider, trip.productType)) {
                    responses.put(cab(provider, rate, trip));
                }
                completed.put(String.valueOf(id));
                results.put(String.valueOf(id), Reply.obj("productSubType", trip.productType, "responses", responses));
            }
            return Reply.data(Reply.obj("completedProviders", completed, "providerToResults", results));
        });

        server.on("POST", "/api/v2/cabs/ride-estimate", call -> {
            JSONObject body = call.json();
            Trip trip = trip(body);
            JSONArray ids = body.optJSONArray("providerIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                trip.providerIds.add(ids.getLong(i));
            }
            String token = Accounts.randomHex(12);
            synchronized (estimates) {
                estimates.put(token, trip);
            }
            return Reply.data(Reply.obj("searchToken", token));
        });

        server.on("GET", "/api/v1/cabs/poll", call -> {
            Trip trip;
            synchronized (estimates) {
                trip = estimates.get(call.query("searchToken"));
            }
            if (trip == null) {
                return Reply.error(404, "Unknown estimate");
            }
            JSONArray completed = new JSONArray();
            JSONObject results = new JSONObject();
            for (long id : ids(call.query("providers"))) {
                JSONObject provider = provider(id);
                if (provider == null || !trip.providerIds.contains(id)) {
                    continue;
                }
                completed.put(String.valueOf(id));
                results.put(String.valueOf(id), Reply.obj("fareEstimateResponses", estimates(provider, trip)));
            }
            return Reply.data(Reply.obj("completedProviders", completed, "providerToResults", results));
        });

        server.on("POST", "/api/v1/cabs/ride-estimate-details", call -> {
            JSONObject body = call.json();
            Trip trip = trip(body);
            JSONArray ids = body.optJSONArray("providerIds");
            JSONObject provider = ids == null || ids.length() == 0 ? null : provider(ids.getLong(0));
            if (provider == null) {
                return Reply.error(404, "Unknown provider");
            }
            return Reply.data(Reply.obj("fareEstimateResponses", estimates(provider, trip)));
        });

        server.on("GET", "/rest/content/namedentity/nearby/categoriedNamedEntity", call -> {
            double[] lngLat = GoogleMapsEndpoints.latLng(call.query("longlat"));
            String types = call.query("type");
            if (lngLat == null || types == null) {
                return Reply.json(Reply.obj("exception", true, "data", "[]"));
            }
            int limit = parseInt(call.query("limit"), 3);
            double radius = parseInt(call.query("radiusInKm"), 20);
            List<String> keys = java.util.Arrays.asList(String.valueOf(call.query("keys")).split(","));
            List<GoogleMapsEndpoints.Place> places = server.module(GoogleMapsEndpoints.class).snapshot();
            places.sort((a, b) -> b.popularity - a.popularity);
            JSONArray groups = new JSONArray();
            for (String type : types.split(",")) {
                JSONArray items = new JSONArray();
                for (GoogleMapsEndpoints.Place place : places) {
                    if (items.length() < limit && type.trim().equals(place.category)
                            && GoogleMapsEndpoints.km(lngLat[1], lngLat[0], place.lat, place.lng) <= radius) {
                        JSONObject item = Reply.obj("_id", Reply.obj("$oid", place.id));
                        putIf(item, keys, "r", place.name);
                        putIf(item, keys, "la", place.lat);
                        putIf(item, keys, "ln", place.lng);
                        putIf(item, keys, "cn", place.city);
                        items.put(item);
                    }
                }
                if (items.length() > 0) {
                    groups.put(Reply.obj(type.trim(), Reply.obj("items", items)));
                }
            }
            return Reply.json(Reply.obj("exception", false, "data", groups.toString()));
        });

        server.on("*", "/api/v3/users/places/*", call -> {
            Accounts.User user = accounts.user(call);
            if (user == null) {
                return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
            }
            String type = call.path.substring("/api/v3/users/places/".length()).toUpperCase(Locale.US);
            if (!type.equals("HOME") && !type.equals("WORK")) {
                return Reply.error(404, "Unknown place type " + type);
            }
            synchronized (user.places) {
                if (call.method.equals("POST")) {
                    JSONObject place = call.json();
                    if (!place.has("address") || !place.has("lat") || !place.has("lon")) {
                        return Reply.error(400, "address, lat and lon are required");
                    }
                    user.places.put(type, Reply.obj("id", place.optString("id", null), "address", place.getString("address"),
                            "lat", place.getDouble("lat"), "lon", place.getDouble("lon")));
                } else if (call.method.equals("DELETE")) {
                    user.places.remove(type);
                } else {
                    return Reply.text(405, call.method + " not allowed");
                }
                return Reply.data(new JSONObject(user.places.toString()));
            }
        });

        // The providers' own APIs (CabProviderFactory): distance in miles, duration in seconds.
        for (JSONObject provider : providers()) {
            String apiHost = provider.optString("apiHost", null);
            if (apiHost == null) {
                continue;
            }
            long id = provider.optLong("_id");
            server.on("GET", apiHost, "/v1/products", call -> {
                JSONObject current = provider(id);
                double[] at = {Double.parseDouble(call.query("lat")), Double.parseDouble(call.query("lng"))};
                Trip trip = new Trip();
                trip.lat = at[0];
                trip.lng = at[1];
                trip.productType = 2;
                JSONArray products = new JSONArray();
                for (JSONObject rate : current == null ? new ArrayList<JSONObject>() : rates(current, 2)) {
                    products.put(Reply.obj("id", rate.getString("typeId"), "name", rate.getString("displayName"),
                            "eta", cab(current, rate, trip).getInt("timeInMinutes")));
                }
                return Reply.json(Reply.obj("products", products));
            });
            server.on("GET", apiHost, "/v1/estimates", call -> {
                JSONObject current = provider(id);
                Trip trip = new Trip();
                trip.lat = Double.parseDouble(call.query("start_lat"));
                trip.lng = Double.parseDouble(call.query("start_lng"));
                trip.dropLat = Double.parseDouble(call.query("end_lat"));
                trip.dropLng = Double.parseDouble(call.query("end_lng"));
                trip.hasDrop = true;
                trip.productType = 2;
                JSONArray estimates = current == null ? new JSONArray() : estimates(current, trip);
                for (int i = 0; i < estimates.length(); i++) {
                    JSONObject estimate = estimates.getJSONObject(i);
                    estimate.put("distance", round2(trip.km() / KM_PER_MILE));
                    estimate.put("duration", minutes(trip) * 60);
                    estimate.remove("tripDistance");
                    estimate.remove("timeInMinutes");
                }
                return Reply.json(Reply.obj("estimates", estimates));
            });
        }
    }

    /** Trip minutes at the city speed, at least one. */
    public int minutes(Trip trip) {
        return Math.max(1, (int) Math.ceil(trip.km() / citySpeedKmph * 60));
    }

    /** The fare of a rate card (with its surge) for a trip of this many km and minutes, in whole currency units. */
    public static long fare(JSONObject rate, double km, int minutes) throws JSONException {
        JSONObject fixed = rate.getJSONObject("fixedCostPerKm");
        double minimumKm = 0;
        double minimumFare = 0;
        Iterator<String> keys = fixed.keys();
        if (keys.hasNext()) {
            String key = keys.next();
            minimumKm = Double.parseDouble(key);
            minimumFare = fixed.getDouble(key);
        }
        return Math.round((minimumFare + Math.max(0, km - minimumKm) * rate.getDouble("acPerKm")
                + minutes * rate.optDouble("costPerMin", 0)) * rate.optDouble("surge", 1));
    }

    /** One cab of a rate card near the trip's pick-up: always the same one for the same spot. */
    private JSONObject cab(JSONObject provider, JSONObject rate, Trip trip) throws JSONException {
        long id = provider.getLong("_id");
        String typeId = rate.getString("typeId");
        Random spot = new Random(31L * (31L * id + typeId.hashCode()) + Math.round(trip.lat * 1000) * 7919L + Math.round(trip.lng * 1000));
        double away = 0.3 + spot.nextDouble() * 2.7;
        double bearing = spot.nextDouble() * 2 * Math.PI;
        double cabLat = trip.lat + away / 111.32 * Math.cos(bearing);
        double cabLng = trip.lng + away / (111.32 * Math.cos(Math.toRadians(trip.lat))) * Math.sin(bearing);
        JSONObject fixed = rate.getJSONObject("fixedCostPerKm");
        String minimumKm = fixed.keys().hasNext() ? fixed.keys().next() : "0";
        JSONObject cab = Reply.obj("cabId", id + "-" + typeId, "cabType", rate.getString("displayName"),
                "cabCategory", rate.getString("carType"), "typeId", typeId,
                "latitude", cabLat, "longitude", cabLng, "distanceFromDriver", round2(away),
                "timeInMinutes", Math.max(1, (int) Math.ceil(away / citySpeedKmph * 60)),
                "baseFare", rate.getDouble("acPerKm"), "minimumFare", fixed.optDouble(minimumKm, 0),
                "minimumDistance", Double.parseDouble(minimumKm), "rideCostPerMinute", rate.optDouble("costPerMin", 0),
                "cancellationCharge", rate.optDouble("cancellationCharge", 0),
                "currency", rate.optString("currency", "INR"), "noOfSeats", rate.optInt("noOfSeats", 4));
        if ("SHARE".equals(rate.getString("carType"))) {
            cab.put("shared", true);
        }
        if (rate.optDouble("surge", 1) > 1) {
            cab.put("surcharges", new JSONArray().put(Reply.obj("name", "Surge", "type", "multiplier",
                    "value", rate.getDouble("surge"), "description", rate.getDouble("surge") + "x the usual fare")));
        }
        // providers.json has no night rates: the day's apply by night too.
        cab.put("nightBaseFare", cab.getDouble("baseFare"));
        cab.put("nightMinimumFare", cab.getDouble("minimumFare"));
        if (trip.hasDrop) {
            cab.put("estimatedFare", fare(rate, trip.km(), minutes(trip)));
        }
        String redirect = provider.optString("redirectUrl", null);
        if (redirect != null) {
            cab.put("redirectUrl", redirect.replace("{lat}", String.valueOf(trip.lat))
                    .replace("{lng}", String.valueOf(trip.lng)).replace("{typeId}", typeId));
        }
        return cab;
    }

    /** The fare estimates of every cab type of a provider for a trip, each with a new fare id. */
    private JSONArray estimates(JSONObject provider, Trip trip) throws JSONException {
        JSONArray out = new JSONArray();
        double km = trip.km();
        int minutes = minutes(trip);
        for (JSONObject rate : rates(provider, trip.productType)) {
            long low = fare(rate, km, minutes) * ("SHARE".equals(rate.getString("carType")) ? trip.seats : 1);
            long high = Math.round(low * 1.1);
            String fareId = Accounts.randomHex(8);
            synchronized (fares) {
                fares.put(fareId, Reply.obj("providerId", provider.getLong("_id"), "typeId", rate.getString("typeId"),
                        "displayName", rate.getString("displayName"), "amountMin", low, "amountMax", high));
            }
            out.put(Reply.obj("product_id", rate.getString("typeId"), "displayName", rate.getString("displayName"),
                    "cabCategory", rate.getString("carType"), "currency", rate.optString("currency", "INR"),
                    "amountMin", low, "amountMax", high, "minMaxRange", low + "-" + high,
                    "tripDistance", round2(km), "timeInMinutes", minutes, "fareId", fareId,
                    "expiresAt", System.currentTimeMillis() + 10 * 60 * 1000L));
        }
        return out;
    }

    private static Trip trip(JSONObject body) throws JSONException {
        Trip trip = new Trip();
        trip.lat = body.getDouble("sourceLatitude");
        trip.lng = body.getDouble("sourceLongitude");
        trip.dropLat = body.getDouble("destinationLatitude");
        trip.dropLng = body.getDouble("destinationLongitude");
        trip.hasDrop = true;
        trip.productType = body.optInt("productSubType", 2);
        trip.seats = Math.max(1, body.optInt("seats", 1));
        return trip;
    }

    public synchronized List<JSONObject> providers() {
        return new ArrayList<>(providers);
    }

    public synchronized JSONObject provider(long id) {
        for (JSONObject provider : providers) {
            if (provider.optLong("_id") == id) {
                return provider;
            }
        }
        return null;
    }

    static JSONObject product(JSONObject provider, int productType) {
        JSONArray products = provider.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && product.optInt("id") == productType && product.optBoolean("enabled", true)) {
                return product;
            }
        }
        return null;
    }

    /** The rate cards of a provider's product, one a cab type. */
    public static List<JSONObject> rates(JSONObject provider, int productType) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONObject product = product(provider, productType);
        JSONArray rates = product == null ? null : product.optJSONArray("rates");
        for (int i = 0; rates != null && i < rates.length(); i++) {
            out.add(rates.getJSONObject(i));
        }
        return out;
    }

    private static List<Long> ids(String joined) {
        List<Long> ids = new ArrayList<>();
        if (joined != null) {
            for (String part : joined.split(",")) {
                try {
                    ids.add(Long.parseLong(part.trim()));
                } catch (NumberFormatException ignored) {
                    // not a provider id
                }
            }
        }
        return ids;
    }

    private static int parseInt(String value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static void putIf(JSONObject item, List<String> keys, String key, Object value) throws JSONException {
        if (keys.contains(key)) {
            item.put(key, value);
        }
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
