package com.jalrono.cabslib.booking.models;

import java.io.Serializable;

/**
 * One rider on a booking. me marks whether the rider is the current user.
 */
public class Rider implements Serializable {

    private String name;
    private boolean me;
    private String riderId;
    /**
     * True once the rider has left the cab; nothing sets it yet, so every rider counts as riding.
     */
    private boolean droppedOff;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getMe() {
        return me;
    }

    public void setMe(boolean me) {
        this.me = me;
    }

    public boolean isDroppedOff() {
        return droppedOff;
    }
}
