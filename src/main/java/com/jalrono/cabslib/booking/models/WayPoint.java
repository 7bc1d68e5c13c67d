package com.jalrono.cabslib.booking.models;

import java.io.Serializable;

/**
 * A stop of a shared ride: where a rider is picked up or dropped off.
 */
public class WayPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        PICK_UP, DROP_OFF;

        /**
         * Matches the name ignoring case, "_", "-" and spaces, so "DROP_OFF", "drop-off" and
         * "dropoff" all give DROP_OFF. Null for anything else.
         */
        public static Type fromValue(String value) {
            if (value != null) {
                String plain = value.replaceAll("[_\\- ]", "");
                for (Type type : values()) {
                    if (type.name().replace("_", "").equalsIgnoreCase(plain)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    private double latitude;
    private double longitude;
    private String riderId;
    private Type type;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRiderId(String riderId) {
        this.riderId = riderId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
