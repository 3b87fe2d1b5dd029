/*
 * Holds device state, such as lock, battery, mode settings, wheel size and version, in one
 * process-wide shared instance, with Lombok-generated accessors.
 */
package com.ralretec.app.android.domain;

import java.io.Serializable;

import lombok.Data;

@Data
public class Ralretec implements Serializable  {

    private static volatile Ralretec instance;

    public Ralretec() {
    }

    boolean connected;

    int id;

    int lock;

    int autoLock;

    int battery;

    int sensitive;

    int charging;

    int lowPower;

    int motion;

    int direction;

    int wheelSize;

    int coverage;

    int mute;

    int rssi;

    int security;

    int device;

    String version = "";

    /**
     * Creates the shared instance on the first call. The method is already synchronized, so the
     * inner check under the class lock repeats the same guard.
     */
    public static synchronized Ralretec getInstance() {

        if (instance == null) {
            synchronized (Ralretec.class) {
                if (instance == null) {
                    instance = new Ralretec();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the shared instance; passing null makes the next getInstance create a fresh one.
     * The constructor is public, so other instances can still exist outside this one.
     */
    public static synchronized void setInstance(Ralretec instance) {
        Ralretec.instance = instance;
    }
}
