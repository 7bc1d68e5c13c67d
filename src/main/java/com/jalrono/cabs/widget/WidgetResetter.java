/*
 * Resets the widget side of a booking by sending a RESET action to WidgetControllerService and an
 * ACTION_RESET action to OneTapBookService; a null context does nothing.
 */
package com.jalrono.cabs.widget;

import android.content.Context;
import android.content.Intent;

import com.jalrono.cabs.service.OneTapBookService;

public final class WidgetResetter {
    public static void reset(Context context) {
        if (context == null) return;
        Intent i = new Intent(context, WidgetControllerService.class);
        i.setAction("RESET");
        context.startService(i);

        Intent cabService = new Intent(context, OneTapBookService.class);
        cabService.setAction("ACTION_RESET");
        context.startService(cabService);
    }
}
