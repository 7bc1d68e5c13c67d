/*
 * An ActivityInfo subclass whose only addition is a preset package name field.
 */
package com.jalrono.cabs;

import android.content.pm.ActivityInfo;

public class EasyActivityInfo extends ActivityInfo {



    public String flyTaxiPackageName;

    public EasyActivityInfo() {
        this.flyTaxiPackageName = "com.flytaxi.hktaxi";
    }
}
