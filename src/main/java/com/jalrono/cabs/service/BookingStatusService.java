/*
 * A bound Android service with no behavior of its own. onBind returns a new binder that exposes
 * nothing, onCreate only defers to the superclass, and every start request is answered with
 * START_NOT_STICKY.
 */
package com.jalrono.cabs.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jalrono.lib.utils.RemoteConstants;

public class BookingStatusService extends Service {

    public static final String TAG = BookingStatusService.class.getSimpleName();

    private static final int INVITE_AND_EARN_AMOUNT = RemoteConstants.getInteger("inviteAndEarnAmount", 50);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public final class LocalBinder extends Binder {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

}
