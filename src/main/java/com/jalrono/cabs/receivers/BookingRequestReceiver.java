/*
 * Maps three one-tap booking actions, matched case-insensitively, onto OneTapBookService start
 * requests. The station or airport code extra is copied under the service's own key. Any other
 * action is ignored. The service is started with startService, so this code holds no wake lock.
 */
package com.jalrono.cabs.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.jalrono.cabs.service.OneTapBookService;

public class BookingRequestReceiver extends WakefulBroadcastReceiver {

    public static final String TAG = BookingRequestReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing STATION_CODE extra is passed on as null.
        if("com.jalrono.cabs.ONE_TAP_BOOK_USING_STATION_CODE".equalsIgnoreCase(intent.getAction())) {
            Intent innerIntent = new Intent(context, OneTapBookService.class);
            innerIntent.setAction("ACTION_BOOK_USING_STATION_CODE");
            innerIntent.putExtra("KEY_STATION_CODE",
                    intent.getStringExtra("STATION_CODE"));
            context.startService(innerIntent);
        } else if("com.jalrono.cabs.ONE_TAP_BOOK_USING_AIRPORT_CODE".equalsIgnoreCase(intent.getAction())) {
            Intent innerIntent = new Intent(context, OneTapBookService.class);
            innerIntent.setAction("ACTION_BOOK_USING_AIRPORT_CODE");
            innerIntent.putExtra("KEY_AIRPORT_CODE",
                    intent.getStringExtra("AIRPORT_CODE"));
            context.startService(innerIntent);
        } else if("com.jalrono.cabs.ONE_TAP_BOOK".equalsIgnoreCase(intent.getAction())) {
            Intent innerIntent = new Intent(context, OneTapBookService.class);
            innerIntent.setAction("ACTION_BOOK");
            context.startService(innerIntent);
        }
    }
}
