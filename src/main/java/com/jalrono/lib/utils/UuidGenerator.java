package com.jalrono.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random UUID per install: made on first use and kept in preferences, so every later call, in
 * any process start, returns the same value until the app's data is cleared.
 */
public class UuidGenerator {

    private static final String PREFS_NAME = "UUID_PREFS";
    private static final String KEY_UUID = "INSTALL_UUID";

    private final Context context;

    public UuidGenerator(Context context) {
        this.context = context.getApplicationContext();
    }

    public UUID getUuid() {
        synchronized (UuidGenerator.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String uuid = prefs.getString(KEY_UUID, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_UUID, uuid).commit();
            }
            return UUID.fromString(uuid);
        }
    }
}
