/*
 * Stand-in backend: one-tap booking and the app's images. The app's one-tap book
 * and cancel calls (OneTapBookService through CabBookingService and ApiBookingSender), the SMS
 * gateway that takes the same requests as text messages when the phone is offline
 * (SmsBookingSender) and answers by SMS, the provider logos the widget shows, and the
 * vehicle-type pictures of the cab filters and cab results.
 *
 *   POST /api/v2/cabs/onetap/book     {stationCode, stationType "T" station | "A" airport}, or
 *                                     {pickUpLatitude, pickUpLongitude}: the booking, under "data"
 *   POST /api/v2/cabs/onetap/cancel   {bookingId}: the cancel answer, under "data"
 *   SMS to GATEWAY                    "<environment prefix> <URL-encoded Base64 of
 *                                     1~BOOK~src~version~androidId~userId~stationCode~stationType~~lat~lng~millis
 *                                     or 1~CANCEL~src~version~androidId~userId~bookingId~millis>", from the
 *                                     user's own phone; the answer goes back by SMS from SENDER:
 *                                     "BS" and the booking's lines "label - value", "BF", "CS" or "CF"
 *   GET  /img/touch/providers/cab_provider_<id>.png   the provider's logo (a small PNG of its colour)
 *   GET  /img/touch/vehicle-types/<type>[_unselected|_map].png   a vehicle type's picture, for the
 *                                     pictures stubs/data/providers.json names (filters, rate cards):
 *                                     a PNG of the type's colour, pale when unselected
 *
 * A one-tap booking is an in-city cab of the user's linked Ola account (the first cab of Ola's
 * in-city rates in stubs/data/providers.json), at a station or airport of
 * stubs/data/named_entities.json (ShellEndpoints) or at a point, named after the nearest place of
 * the gazetteer (GoogleMapsEndpoints); it is kept in BookingEndpoints' store and runs as any
 * in-city booking there.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class OneTapEndpoints implements Module {
    /** The gateway's number (SmsBookingSender) and the sender id its answers come from. */
    public static final String GATEWAY = "5550100100";
    public static final String SENDER = "VK-IXICAB";
    public static final int NO_OLA_ACCOUNT = 40105;
    public static final int UNKNOWN_PLACE = 40406;
    private static final int OLA = 202;
    private static final String CANCEL_REASON = "Cancelled with One Tap";

    private Accounts accounts;
    private BookingEndpoints bookings;
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        accounts = server.module(Accounts.class);
        bookings = server.module(BookingEndpoints.class);

        server.on("POST", "/api/v2/cabs/onetap/book", call -> bookings.signedIn(call, user -> {
            JSONObject body = call.json();
            BookingEndpoints.Booking b = book(user, body.optString("stationCode", ""), body.optString("stationType", ""),
                    body.optDouble("pickUpLatitude", 0), body.optDouble("pickUpLongitude", 0));
            return Reply.data(bookings.json(b));
        }));

        server.on("POST", "/api/v2/cabs/onetap/cancel", call -> bookings.signedIn(call, user ->
                Reply.data(bookings.cancel(own(user, call.param("bookingId")), CANCEL_REASON))));

        server.on("GET", "/img/touch/providers/*", call -> {
            String name = call.path.substring("/img/touch/providers/".length());
            if (!name.matches("cab_provider_[0-9]+\\.png")) {
                return Reply.text(404, "no image " + name);
            }
            int id = Integer.parseInt(name.replaceAll("[^0-9]", ""));
            return new Reply(200, "image/png", png(24, 24, colour(id)));
        });

        // The vehicle types in the order providers.json first names their pictures.
        Set<String> pictures = new LinkedHashSet<>();
        List<String> types = new ArrayList<>();
        Matcher named = Pattern.compile("/img/touch/vehicle-types/(([a-z]+)(_unselected|_map)?\\.png)").matcher(StubServer.data("providers.json"));
        while (named.find()) {
            pictures.add(named.group(1));
            if (!types.contains(named.group(2))) {
                types.add(named.group(2));
            }
        }
        server.on("GET", "/img/touch/vehicle-types/*", call -> {
            String name = call.path.substring("/img/touch/vehicle-types/".length());
            if (!pictures.contains(name)) {
                return Reply.text(404, "no image " + name);
            }
            int rgb = colour(types.indexOf(name.replaceFirst("(_unselected|_map)?\\.png$", "")));
            return new Reply(200, "image/png", png(48, 48, name.endsWith("_unselected.png") ? pale(rgb) : rgb));
        });
    }

    /**
     * An SMS the network carries from a phone to a number; the gateway takes those sent to its
     * own, books or cancels as the API would and answers the phone by SMS.
     */
    public void smsReceived(String from, String to, String text) {
        if (!GATEWAY.equals(to)) {
            return;
        }
        String[] f;
        try {
            String encoded = text.substring(text.indexOf(' ') + 1).trim();
            f = new String(java.util.Base64.getMimeDecoder().decode(URLDecoder.decode(encoded, StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8).split("~", -1);
        } catch (IllegalArgumentException e) {
            server.module(AuthEndpoints.class).sendSms(SENDER, from, "BF\nThe request could not be read");
            return;
        }
        boolean cancel = f.length > 1 && "CANCEL".equals(f[1]);
        String answer;
        try {
            answer = answer(from, f, cancel);
        } catch (BookingEndpoints.Refusal refusal) {
            answer = (cancel ? "CF" : "BF") + "\n" + refusal.getMessage();
        } catch (JSONException | RuntimeException e) {
            answer = (cancel ? "CF" : "BF") + "\nThe request could not be read";
        }
        server.module(AuthEndpoints.class).sendSms(SENDER, from, answer);
    }

    private String answer(String from, String[] f, boolean cancel) throws BookingEndpoints.Refusal, JSONException {
        Accounts.User user = accounts.byUid(f[5]);
        if (user == null || user.mobile == null || !digits(from).endsWith(digits(user.mobile))) {
            throw new BookingEndpoints.Refusal(Accounts.INVALID_SESSION, "Send the request from the phone of your account");
        }
        if (cancel) {
            JSONObject result = bookings.cancel(own(user, f[6]), CANCEL_REASON);
            return result.optBoolean("error") ? "CF\n" + result.optString("message") : "CS\n" + result.optString("message");
        }
        BookingEndpoints.Booking b = book(user, f[6], f[7], f[9].isEmpty() ? 0 : Double.parseDouble(f[9]),
                f[10].isEmpty() ? 0 : Double.parseDouble(f[10]));
        JSONObject json = bookings.json(b);
        StringBuilder sms = new StringBuilder("BS\nYour cab is booked\n")
                .append("Booking ID - ").append(b.id).append('\n')
                .append("Provider - ").append(json.getString("providerName")).append('\n')
                .append("Cab - ").append(json.optString("cabNumber")).append('\n')
                .append("Driver - ").append(json.optString("driverName")).append('\n')
                .append("Driver number - ").append(json.optString("driverNumber")).append('\n')
                .append("ETA - ").append((long) json.optDouble("eta", 1)).append(" min\n")
                .append(json.optString("carModel")).append('\n');
        sms.append(b.surge > 1 ? "Surge - " + b.surge + "x" : "Have a safe ride");
        return sms.toString();
    }

    /** An in-city Ola cab at the station or airport with this code, or at the point. */
    private BookingEndpoints.Booking book(Accounts.User user, String code, String codeType, double lat, double lng)
            throws BookingEndpoints.Refusal, JSONException {
        if (user.providerAccounts.get(OLA) == null) {
            throw new BookingEndpoints.Refusal(NO_OLA_ACCOUNT, "Link your Ola account to book with One Tap");
        }
        String address;
        if (!code.isEmpty()) {
            JSONObject entity = namedEntity(code, "A".equals(codeType) ? "airport" : "T".equals(codeType) ? "station" : null);
            if (entity == null) {
                throw new BookingEndpoints.Refusal(UNKNOWN_PLACE, "No station or airport with code " + code);
            }
            lat = entity.getDouble("la");
            lng = entity.getDouble("ln");
            address = entity.getString("name");
        } else if (lat != 0 || lng != 0) {
            address = nearestPlace(lat, lng);
        } else {
            throw new BookingEndpoints.Refusal(BookingEndpoints.INVALID_REQUEST, "The pick-up point is missing");
        }
        JSONObject rate = olaCab();
        JSONObject request = Reply.obj("providerId", OLA, "productSubType", 2, "pickUpLatitude", lat, "pickUpLongitude", lng,
                "pickUpAddress", address, "displayName", rate.getString("displayName"), "typeId", rate.getString("typeId"),
                "cabType", rate.getString("carType"));
        return bookings.book(user, request, false);
    }

    private JSONObject namedEntity(String code, String type) {
        JSONArray entities = server.module(ShellEndpoints.class).namedEntities;
        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.optJSONObject(i);
            if (entity != null && type != null && entity.optString("code").equalsIgnoreCase(code)
                    && entity.optString("type").equalsIgnoreCase(type)) {
                return entity;
            }
        }
        return null;
    }

    private String nearestPlace(double lat, double lng) {
        GoogleMapsEndpoints.Place nearest = null;
        for (GoogleMapsEndpoints.Place place : server.module(GoogleMapsEndpoints.class).places) {
            if (nearest == null || GoogleMapsEndpoints.km(lat, lng, place.lat, place.lng)
                    < GoogleMapsEndpoints.km(lat, lng, nearest.lat, nearest.lng)) {
                nearest = place;
            }
        }
        return nearest == null ? String.format(java.util.Locale.US, "%.5f, %.5f", lat, lng) : nearest.address();
    }

    private JSONObject olaCab() throws JSONException {
        for (JSONObject provider : server.module(SearchEndpoints.class).providers) {
            if (provider.optInt("_id") == OLA) {
                JSONArray products = provider.getJSONArray("products");
                for (int i = 0; i < products.length(); i++) {
                    if (products.getJSONObject(i).optInt("id") == 2) {
                        return products.getJSONObject(i).getJSONArray("rates").getJSONObject(0);
                    }
                }
            }
        }
        throw new JSONException("providers.json has no in-city Ola cab");
    }

    private BookingEndpoints.Booking own(Accounts.User user, String id) throws BookingEndpoints.Refusal {
        BookingEndpoints.Booking b = bookings.booking(user, id);
        if (b == null) {
            throw new BookingEndpoints.Refusal(BookingEndpoints.BOOKING_NOT_FOUND, "No booking " + id);
        }
        return b;
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    /**
     * A colour of its own for each provider (by id) or vehicle type (by index), strong enough to
     * tell the logos and pictures apart on white.
     */
    private static int colour(int providerId) {
        int[] palette = {0x2E7D32, 0x1565C0, 0xC62828, 0xEF6C00, 0x6A1B9A, 0x00838F, 0x4E342E};
        return palette[providerId % palette.length];
    }

    /** The colour mixed three parts in four with white. */
    private static int pale(int rgb) {
        int pale = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int c = rgb >> shift & 0xFF;
            pale |= (c + (255 - c) * 3 / 4) << shift;
        }
        return pale;
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16 & 0xFF);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        int length = data.length;
        png.write(new byte[]{(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length}, 0, 4);
        png.write(typeBytes, 0, 4);
        png.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long value = crc.getValue();
        png.write(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}, 0, 4);
    }
}
