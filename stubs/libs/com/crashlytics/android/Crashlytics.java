/*
 * Stand-in for the Crashlytics kit of the Fabric SDK: the kit object the app hands to
 * Fabric.with(...). It holds nothing; Fabric logs that it was given.
 */
package com.crashlytics.android;

public class Crashlytics {

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
