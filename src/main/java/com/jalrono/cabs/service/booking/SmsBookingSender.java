/*
 * Books and cancels cabs over SMS when no network is available. Each send builds a tilde-separated
 * payload, Base64- and URL-encodes it, prefixes an environment tag and texts it to a fixed number.
 * A receiver registered before sending reports whether the SMS left the device, and a second
 * receiver registered after sending waits for the reply SMS. The reply receiver accepts only
 * messages whose sender address contains IXICAB, dispatches on a two-letter prefix, and on success
 * parses the booking details from the message lines. Every receiver unregisters itself once it has
 * handled a result, and all outcomes go to the optional SmsBookingListener.
 */
package com.jalrono.cabs.service.booking;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Base64;
import android.util.Log;

import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.common.location.Airport;
import com.jalrono.cabslib.common.location.LatLng;
import com.jalrono.cabslib.common.location.Location;
import com.jalrono.cabslib.common.location.RailwayStation;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.cabslib.search.models.Surcharge;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class SmsBookingSender {

    public static final String TAG = "a";

    /**
     * Reply prefixes, matched against the start of the trimmed reply text: book success, book
     * failure, cancel failure and cancel success.
     */
    private static String BOOK_SUCCESS_PREFIX = "BS";
    private static String BOOK_FAILURE_PREFIX = "BF";
    private static String CANCEL_FAILURE_PREFIX = "CF";
    private static String CANCEL_SUCCESS_PREFIX = "CS";

    /**
     * Destination of every outgoing booking and cancel SMS.
     */
    private final String phoneNumber;

    private SmsBookingListener listener;
    private Context context;
    /**
     * Created once in the constructor and reused across sends. Each is registered again on every
     * send and unregisters itself after its result.
     */
    private BroadcastReceiver bookingReceiver;
    private BroadcastReceiver cancelReceiver;
    private BroadcastReceiver smsReceiver;

    public SmsBookingSender(Context context) {
        phoneNumber = "5550100100";

        this.context = context;
        bookingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the four listed SmsManager errors count as failures. Any other result code
                // gives no callback, but the receiver still unregisters.
                switch (getResultCode()) {
                    case Activity.RESULT_OK: {
                        if (listener != null) {
                            listener.onBookingSent();
                        }
                        break;
                    }
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_RADIO_OFF: {
                        if (listener != null) {
                            listener.onBookingFailed();
                        }
                        break;
                    }
                }
                // Unregistered after the first status, so each later send has to register it
                // again.
                unregisterSafely(context, this);
            }
        };
        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK: {
                        if (listener != null) {
                            listener.onCancelSent();
                        }
                        break;
                    }
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_RADIO_OFF: {
                        // A failed cancel send is reported as onCancelConfirmed, the same callback
                        // the HTTP path uses for a null or error cancel response.
                        if (listener != null) {
                            listener.onCancelConfirmed();
                        }
                        break;
                    }
                }
                unregisterSafely(context, this);

            }

        };
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs;
                // A missing extras bundle is ignored. Otherwise the raw "pdus" array from the
                // SMS_RECEIVED broadcast is converted part by part.
                if (bundle == null) return;
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }

                if (msgs.length == 0) return;

                // The bodies of all parts are joined in order, so a multipart reply is parsed as
                // one text.
                String sms = new String();
                for (SmsMessage msg : msgs) {
                    sms += msg.getMessageBody();
                }

                if (StringUtils.isEmpty(sms)) {
                    return;
                }
                // Only the sender address of the first part is checked. Messages from other
                // senders leave the receiver registered, still waiting for the reply.
                if (!msgs[0].getOriginatingAddress().contains("IXICAB")) {
                    return;
                }

                // A reply from the expected sender that has none of the four prefixes is ignored,
                // and the receiver stays registered.
                if (sms.trim().startsWith(BOOK_SUCCESS_PREFIX)) {
                    if (listener != null) {
                        Booking booking = parseBooking(sms);
                        if (booking != null) {
                            listener.onBookingParsed(booking);
                        } else {
                            listener.onBookingFailed();
                        }
                    }
                    unregisterSafely(context, this);
                } else if (sms.trim().startsWith(BOOK_FAILURE_PREFIX)) {
                    if (listener != null) {
                        listener.onBookingFailed();
                    }
                    unregisterSafely(context, this);
                } else if (sms.trim().startsWith(CANCEL_FAILURE_PREFIX)) {
                    if (listener != null) {
                        listener.onCancelConfirmed();
                    }
                    unregisterSafely(context, this);
                } else if (sms.trim().startsWith(CANCEL_SUCCESS_PREFIX)) {
                    if (listener != null) {
                        listener.onCancelFailed();
                    }
                    unregisterSafely(context, this);
                }
            }

            private Booking parseBooking(String sms) {
                try {
                    String[] parts = sms.split("\n");

                    // Create booking
                    Booking booking = new Booking();
                    booking.setProductType(ProductType.INTRACITY);
                    booking.setBookingId(parts[2].split(" - ")[1]);
                    booking.setProviderName(parts[3].split(" - ")[1]);
                    booking.setCabNumber(parts[4].split(" - ")[1]);
                    booking.setDriverName(parts[5].split(" - ")[1]);
                    booking.setDriverNumber(parts[6].split(" - ")[1]);

                    // The first space-separated token of the ETA value is the number, so "ETA - 7
                    // mins" gives 7.0.
                    String minStr = parts[7].split(" - ")[1].split(" ")[0];
                    booking.setEta(Double.parseDouble(minStr));

                    booking.setCarModel(parts[8]);

                    if (parts[9].contains("Surge")) {
                        String surge = parts[9].split(" - ")[1];
                        // The multiplier is the text before the first 'x', so "Surge - 1.5x" gives
                        // 1.5. Without an 'x', the substring call throws and the general catch
                        // returns null.
                        String surgeStr = surge.substring(0, surge.indexOf('x')).trim();

                        Surcharge surcharge = new Surcharge();
                        surcharge.setSurchargeType(Surcharge.SURCHARGETYPE.MULITPLIER);
                        surcharge.setValue(Double.valueOf(surgeStr));

                        booking.setSurcharge(surcharge);
                    }

                    return booking;
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.e(TAG, "Error getting SMS code.");
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing SMS.");
                    e.printStackTrace();
                }

                return null;
            }
        };
    }

    /**
     * Send a sms for booking cab.
     */
    public void sendBookingSms(BookCabRequest request) {
        // The payload fields, in order, each followed by '~' except the last: the literal 1, BOOK,
        // request source, app version code, Android ID and user ID. Then come station code,
        // station type, an always-empty field, latitude, longitude and the current time in
        // milliseconds.
        StringBuilder sb =
                new StringBuilder("1~")
                        .append("BOOK~")
                        .append(HttpClient.getInstance().getSource())
                        .append("~").append(AppInfo.getVersionCode(context))
                        .append("~").append(CabUtils.getAndroidId(context))
                        .append("~").append(IxiAuth.getInstance().getUserId() + "~");

        // If location is set via pick-up location
        String stationCode = null;
        String stationType = null;
        // These stay null unless the location is a LatLng. Null values are written as empty fields
        // below so every field keeps its position, and coordinates get six decimals, so 12.5 is
        // written as "12.500000".
        Double lat = null, lng = null;
        Location location = request.getPickUpLocation();
        if (location != null) {
            location = request.getPickUpLocation();
            if (location instanceof Airport) {
                stationCode = ((Airport) location).getCode();
                stationType = "A";
            } else if (location instanceof RailwayStation) {
                stationCode = ((RailwayStation) location).getCode();
                stationType = "T";
            } else if (location instanceof LatLng) {
                lat = ((LatLng) location).getLatitude();
                lng = ((LatLng) location).getLongitude();
            }
        }

        // Append arguments
        sb.append(stationCode == null ? "" : stationCode).append("~")
                .append(stationType == null ? "" : stationType).append("~")
                .append("").append("~")
                .append(lat == null ? "" : new DecimalFormat("0.000000").format(lat.doubleValue())).append("~")
                .append(lng == null ? "" : new DecimalFormat("0.000000").format(lng.doubleValue())).append("~");

        // Append timestamp
        sb.append(System.currentTimeMillis());

        try {
            // Base64.DEFAULT inserts line breaks and may end in '=' padding. URL-encoding then
            // escapes those characters, along with '+' and '/', as %XX sequences.
            String smsMsg = Base64.encodeToString(sb.toString().getBytes("UTF-8"), Base64.DEFAULT);
            smsMsg = URLEncoder.encode(smsMsg, "UTF-8");

            // The environment tag and its trailing space come before the encoded payload.
            smsMsg = getSmsPrefix() + smsMsg;

            // Registered before sending so that a receiver already exists when the sent-status
            // broadcast for this SMS arrives.
            context.registerReceiver(bookingReceiver, new IntentFilter("jalrono.cab.book.SENT"));
            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(phoneNumber, null, smsMsg,
                    PendingIntent.getBroadcast(context, 0,
                            new Intent("jalrono.cab.book.SENT"), 0), null);

            // Stays registered until a reply from the expected sender with a known prefix arrives.
            context.registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onBookingFailed();
            }
        }
    }

    /**
     * Chooses the tag from the current network environment. Any environment not listed gets the
     * same tag as PROD.
     */
    private String getSmsPrefix() {
        if (NetworkUtils.Environment.PROD == NetworkUtils.getEnvironment()) {
            return "IXIGOC ";
        } else if (NetworkUtils.Environment.NEO == NetworkUtils.getEnvironment()) {
            return "IXIGOCNEO ";
        } else if (NetworkUtils.Environment.BUILD1 == NetworkUtils.getEnvironment()) {
            return "IXIGOCBUILD1 ";
        } else if (NetworkUtils.Environment.BUILD2 == NetworkUtils.getEnvironment()) {
            return "IXIGOCBUILD2 ";
        } else if (NetworkUtils.Environment.BUILD3 == NetworkUtils.getEnvironment()) {
            return "IXIGOCBUILD3 ";
        } else if (NetworkUtils.Environment.BUILD4 == NetworkUtils.getEnvironment()) {
            return "IXIGOCBUILD4 ";
        } else if (NetworkUtils.Environment.APP1 == NetworkUtils.getEnvironment()) {
            return "IXIGOCAPP1 ";
        } else if (NetworkUtils.Environment.APP2 == NetworkUtils.getEnvironment()) {
            return "IXIGOCAPP2 ";
        } else if (NetworkUtils.Environment.APP3 == NetworkUtils.getEnvironment()) {
            return "IXIGOCAPP3 ";
        } else if (NetworkUtils.Environment.APP4 == NetworkUtils.getEnvironment()) {
            return "IXIGOCAPP4 ";
        } else {
            return "IXIGOC ";
        }
    }

    /**
     * Send a sms for canceling the booking.
     */
    public void sendCancelSms(Booking booking) {
        // Encode booking elements
        StringBuilder sb =
                new StringBuilder("" + 1).append("~")
                        .append("CANCEL~")
                        .append(HttpClient.getInstance().getSource())
                        .append("~").append(AppInfo.getVersionCode(context))
                        .append("~").append(CabUtils.getAndroidId(context))
                        .append("~").append(IxiAuth.getInstance().getUserId() + "~")
                        .append(booking.getBookingId()).append("~")
                        .append(System.currentTimeMillis());

        // The cancel payload holds the literal 1, CANCEL, source, version code, Android ID, user
        // ID, booking ID and time in milliseconds. It is '~'-separated and encoded exactly like
        // the booking SMS.
        try {
            String smsMsg = Base64.encodeToString(sb.toString().getBytes("UTF-8"), Base64.DEFAULT);
            smsMsg = URLEncoder.encode(smsMsg, "UTF-8");

            smsMsg = getSmsPrefix() + smsMsg;

            // Listens on the same sent action as the booking receiver but fires the cancel
            // callbacks.
            context.registerReceiver(cancelReceiver, new IntentFilter("jalrono.cab.book.SENT"));
            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(phoneNumber, null, smsMsg,
                    PendingIntent.getBroadcast(context, 0,
                            new Intent("jalrono.cab.book.SENT"), 0), null);

            context.registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onCancelConfirmed();
            }
        }
    }

    /**
     * Receivers unregister themselves and may already be gone. Android throws
     * IllegalArgumentException for a receiver that is not registered, which is logged and ignored
     * here.
     */
    private void unregisterSafely(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void setListener(SmsBookingListener listener) {
        this.listener = listener;
    }

    /**
     * Shared with ApiBookingSender. "Sent" means the request left the device, "parsed" carries a
     * confirmed booking, and the cancel callbacks follow the same mapping in both senders.
     */
    public interface SmsBookingListener {
        void onBookingSent();

        void onBookingParsed(Booking booking);

        void onBookingFailed();

        void onCancelSent();

        void onCancelConfirmed();

        void onCancelFailed();
    }
}
