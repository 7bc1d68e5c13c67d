/*
 * Stand-in backend: the Google web services the app calls at maps.googleapis.com — place
 * autocomplete, place details, geocoding by address, reverse geocoding and driving directions —
 * answered over the small gazetteer stubs/data/places.json. Distances are straight (haversine)
 * distances between coordinates; a route is the straight line through its points, driven at the
 * city speed of stubs/data/providers.json.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class GoogleMapsEndpoints implements Module {
    private static final double EARTH_RADIUS_KM = 6371.0088;

    public static final class Place {
        public String id;
        public String name;
        public String area;
        public String city;
        public String country;
        public double lat;
        public double lng;
        /** "Airport", "Train Station", "Places To Visit" or null. */
        public String category;
        public int popularity;

        /** The address as Google formats it: name, area, city, country. */
        public String address() {
            return name + ", " + area + ", " + city + ", " + country;
        }

        JSONObject geometry() {
            return Reply.obj("location", Reply.obj("lat", lat, "lng", lng));
        }
    }

    /** The gazetteer; a test may add places. */
    public final List<Place> places = new ArrayList<>();

    public GoogleMapsEndpoints() {
        try {
            JSONArray all = new JSONObject(StubServer.data("places.json")).getJSONArray("places");
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                Place place = new Place();
                place.id = p.getString("id");
                place.name = p.getString("name");
                place.area = p.getString("area");
                place.city = p.getString("city");
                place.country = p.getString("country");
                place.lat = p.getDouble("lat");
                place.lng = p.getDouble("lng");
                place.category = p.isNull("category") ? null : p.getString("category");
                place.popularity = p.optInt("popularity");
                places.add(place);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("stubs/data/places.json", e);
        }
    }

    @Override
    public void register(StubServer server) {
        // None of these routes checks an API key; Google's web services refuse a request without a
        // valid key.
        String host = "maps.googleapis.com";

        // Given a location, matches here are ordered strictly by distance from it, where Google
        // only biases predictions toward that point; without a location, the most popular places
        // come first.
        server.on("GET", host, "/maps/api/place/autocomplete/json", call -> {
            String input = call.query("input");
            if (input == null || input.trim().isEmpty()) {
                return Reply.json(Reply.obj("status", "INVALID_REQUEST", "predictions", new JSONArray()));
            }
            double[] near = latLng(call.query("location"));
            List<Place> found = new ArrayList<>();
            for (Place place : snapshot()) {
                if (matches(place, input)) {
                    found.add(place);
                }
            }
            found.sort(near == null ? Comparator.comparingInt((Place p) -> -p.popularity)
                    : Comparator.comparingDouble((Place p) -> km(near[0], near[1], p.lat, p.lng)));
            JSONArray predictions = new JSONArray();
            for (Place place : found.subList(0, Math.min(5, found.size()))) {
                predictions.put(Reply.obj("description", place.address(), "place_id", place.id));
            }
            return Reply.json(Reply.obj("status", found.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", predictions));
        });

        server.on("GET", host, "/maps/api/place/details/json", call -> {
            Place place = byId(call.query("placeid"));
            if (place == null) {
                return Reply.json(Reply.obj("status", "NOT_FOUND"));
            }
            return Reply.json(Reply.obj("status", "OK", "result", Reply.obj("place_id", place.id, "name", place.name,
                    "formatted_address", place.address(), "geometry", place.geometry())));
        });

        server.on("GET", host, "/maps/api/geocode/json", call -> {
            List<Place> found = new ArrayList<>();
            double[] latLng = latLng(call.query("latlng"));
            String address = call.query("address");
            if (latLng != null) {
                found.addAll(snapshot());
                found.sort(Comparator.comparingDouble(p -> km(latLng[0], latLng[1], p.lat, p.lng)));
                // Reverse geocoding here gives just the one nearest gazetteer place, however far
                // away it is, where Google usually returns several results for a point.
                found = found.subList(0, Math.min(1, found.size()));
            } else if (address != null) {
                for (Place place : snapshot()) {
                    if (place.address().equalsIgnoreCase(address.trim())) {
                        found.add(0, place);
                    } else if (matches(place, address.split(",")[0])) {
                        found.add(place);
                    }
                }
            } else {
                return Reply.json(Reply.obj("status", "INVALID_REQUEST", "results", new JSONArray()));
            }
            JSONArray results = new JSONArray();
            for (Place place : found) {
                results.put(Reply.obj("place_id", place.id, "formatted_address", place.address(), "geometry", place.geometry()));
            }
            return Reply.json(Reply.obj("status", found.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results));
        });

        server.on("GET", host, "/maps/api/directions/json", call -> {
            double[] origin = latLng(call.query("origin"));
            double[] destination = latLng(call.query("destination"));
            if (origin == null || destination == null) {
                return Reply.json(Reply.obj("status", "INVALID_REQUEST", "routes", new JSONArray()));
            }
            List<double[]> points = new ArrayList<>();
            points.add(origin);
            String waypoints = call.query("waypoints");
            if (waypoints != null) {
                for (String part : waypoints.split("\\|")) {
                    double[] point = latLng(part);
                    if (point != null) {
                        points.add(point);
                    }
                }
            }
            points.add(destination);
            double speed = server.module(SearchEndpoints.class).citySpeedKmph;
            JSONArray legs = new JSONArray();
            for (int i = 0; i + 1 < points.size(); i++) {
                // A leg is the straight great-circle distance between its two points, driven at
                // one fixed speed, not a road route as Google computes it.
                double legKm = km(points.get(i)[0], points.get(i)[1], points.get(i + 1)[0], points.get(i + 1)[1]);
                long seconds = Math.round(legKm / speed * 3600);
                // The duration text is always whole minutes rounded up, so 5400 s reads "90 mins",
                // where Google writes longer times in hours and minutes.
                legs.put(Reply.obj(
                        "distance", Reply.obj("value", Math.round(legKm * 1000), "text", String.format(Locale.US, "%.1f km", legKm)),
                        "duration", Reply.obj("value", seconds, "text", ((seconds + 59) / 60) + " mins")));
            }
            JSONObject route = Reply.obj("overview_polyline", Reply.obj("points", encodePolyline(points)), "legs", legs);
            return Reply.json(Reply.obj("status", "OK", "routes", new JSONArray().put(route)));
        });
    }

    public synchronized Place byId(String id) {
        for (Place place : places) {
            if (place.id.equals(id)) {
                return place;
            }
        }
        return null;
    }

    /** The place with this formatted address (any case), or null. */
    public synchronized Place byAddress(String address) {
        for (Place place : places) {
            if (place.address().equalsIgnoreCase(address)) {
                return place;
            }
        }
        return null;
    }

    synchronized List<Place> snapshot() {
        return new ArrayList<>(places);
    }

    /** Every word typed starts a word of the place's name, area or city. */
    static boolean matches(Place place, String input) {
        String[] words = (place.name + " " + place.area + " " + place.city).toLowerCase(Locale.US).split("[\\s,]+");
        for (String typed : input.toLowerCase(Locale.US).trim().split("[\\s,]+")) {
            boolean found = false;
            for (String word : words) {
                if (word.startsWith(typed)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** "lat,lng" as two numbers, or null. */
    static double[] latLng(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    public static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Google's encoded polyline format (coordinates in 1e-5 degrees, zig-zag, 5-bit chunks). */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
