/*
 * A bound service that books and cancels cabs, using the HTTP sender when the device is online and
 * the SMS sender otherwise. Clients bind, take the service through LocalBinder.getService, set a
 * BookingListener, then call bookCab or cancelBooking. Both senders report into one shared
 * callback. That callback relays events to the client listener and records analytics from three
 * fields: the last request, the last confirmed booking and the booking being cancelled.
 */
package com.jalrono.cabs.service.booking;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jalrono.cabs.helper.CabAnalytics;
import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.lib.utils.NetworkUtils;

public class CabBookingService extends Service {
    public static final String TAG = CabBookingService.class.getSimpleName();

    private SmsBookingSender smsSender;
    /**
     * Shared by both senders, so it cannot tell which path produced an event. Every client call is
     * guarded because the listener may be unset.
     */
    private SmsBookingSender.SmsBookingListener bookingCallback = new SmsBookingSender.SmsBookingListener() {
        @Override
        public void onBookingSent() {
            if (listener != null) {
                listener.onBookingStarted();
            }
        }

        @Override
        public void onBookingFailed() {
            if (listener != null) {
                // Neither sender supplies error text, so an empty message is passed.
                listener.onBookingFailed("");
            }
        }

        @Override
        public void onBookingParsed(Booking booking) {
            if (listener != null) {
                listener.onBookingConfirmed(booking);
            }
            // Reads lastRequest, which bookCab sets after dispatch. This point is reached only
            // from an AsyncTask result or an SMS broadcast, and both are delivered after bookCab
            // has returned.
            CabAnalytics.trackCabBook(CabBookingService.this, lastRequest.getPickUpAddress(), lastRequest.getDropAddress(), booking.getProviderName(), lastRequest.getProductType());
            lastBooking = booking;
        }

        @Override
        public void onCancelSent() {
            if (listener != null) {
                listener.getClass();
            }
        }

        @Override
        public void onCancelConfirmed() {
            if (listener != null) {
                listener.onCancelled();
            }
        }

        @Override
        public void onCancelFailed() {
            if (listener != null) {
                listener.onCancelFailed();
            }
            // Prefers the booking passed to cancelBooking and falls back to the last confirmed
            // one.
            Booking cancelled = cancelRequestBooking != null ? cancelRequestBooking : lastBooking;
            if (cancelled != null) {
                CabAnalytics.trackCabCancel(cancelled.getBookingId(), cancelled.getProviderName(),
                        cancelled.getProductType());
            }
        }

    };

    private ApiBookingSender apiSender;
    private BookingListener listener;
    private BookCabRequest lastRequest;
    private Booking lastBooking;
    private Booking cancelRequestBooking;

    @Override
    public void onCreate() {
        super.onCreate();

        // Both senders get the same callback, so results from either path look alike to the
        // client.
        smsSender = new SmsBookingSender(this);
        smsSender.setListener(bookingCallback);

        apiSender = new ApiBookingSender(this);
        apiSender.setListener(bookingCallback);
    }

    public void bookCab(BookCabRequest request) {
        // Connectivity is checked on every call, so a booking and its cancellation can go through
        // different channels.
        if (NetworkUtils.isConnected(this)) {
            apiSender.sendBooking(request);
            CabAnalytics.trackCabBookRequested(request, "API");
        } else {
            smsSender.sendBookingSms(request);
            CabAnalytics.trackCabBookRequested(request, "SMS");
        }

        this.lastRequest = request;
    }

    public void cancelBooking(Booking booking) {
        // Stored before dispatch so onCancelFailed can record analytics for this booking.
        this.cancelRequestBooking = booking;
        if (NetworkUtils.isConnected(this)) {
            apiSender.cancelBooking(booking);
            CabAnalytics.trackCabCancelRequested(booking, "API");
        } else {
            smsSender.sendCancelSms(booking);
            CabAnalytics.trackCabCancelRequested(booking, "SMS");
        }
    }

    public void setListener(BookingListener listener) {
        this.listener = listener;
    }

    public interface BookingListener {
        void onBookingStarted();
        void onBookingConfirmed(Booking booking);
        void onBookingFailed(String errorMessage);
        void onCancelled();
        void onCancelFailed();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public final class LocalBinder extends Binder {
        public CabBookingService getService() {
            return CabBookingService.this;
        }
    }

    /**
     * Detaching the callback keeps late HTTP results or SMS broadcasts from reaching the client
     * listener after the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if (apiSender != null) {
            apiSender.setListener(null);
        }
        if (smsSender != null) {
            smsSender.setListener(null);
        }
        super.onDestroy();
    }
}
