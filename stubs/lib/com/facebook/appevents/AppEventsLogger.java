package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger: keeps each logged event in EVENTS.
 */
public final class AppEventsLogger {
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    public static volatile boolean activated;

    /**
     * One logged event; purchases have an amount and currency, other events null for both.
     */
    public static final class Event {
        public final String appId;
        public final String name;
        public final Bundle parameters;
        public final BigDecimal amount;
        public final Currency currency;

        Event(String appId, String name, Bundle parameters, BigDecimal amount, Currency currency) {
            this.appId = appId;
            this.name = name;
            this.parameters = parameters;
            this.amount = amount;
            this.currency = currency;
        }
    }

    private final String appId;

    private AppEventsLogger(String appId) {
        this.appId = appId;
    }

    /**
     * Only sets a flag in this stub, unlike the Facebook SDK, which logs an app activation event.
     */
    public static void activateApp(Application application) {
        activated = true;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        EVENTS.add(new Event(appId, eventName, null, null, null));
    }

    public void logEvent(String eventName, Bundle parameters) {
        EVENTS.add(new Event(appId, eventName, parameters, null, null));
    }

    /**
     * Logged under the name purchase in this stub; the Facebook SDK uses its own purchase event
     * name.
     */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        EVENTS.add(new Event(appId, "purchase", null, purchaseAmount, currency));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        EVENTS.add(new Event(appId, "purchase", parameters, purchaseAmount, currency));
    }
}
