/*
 * Declares no members, so it behaves as CabApplication does.
 */
package com.jalrono.cabs;

public class EasyCabApplication extends CabApplication {
}
