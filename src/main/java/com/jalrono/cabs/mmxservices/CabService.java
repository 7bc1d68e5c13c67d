/*
 * Bound service that creates one CabSearchBinder with the application context and returns that
 * same instance to every binding client.
 */
package com.jalrono.cabs.mmxservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CabService extends Service
{
    private CabSearchBinder mCabSearchBinder = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mCabSearchBinder = new CabSearchBinder(getApplicationContext());
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return mCabSearchBinder;
    }
}
