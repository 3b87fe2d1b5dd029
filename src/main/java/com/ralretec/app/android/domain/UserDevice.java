/*
 * Holds one user's link to one device, with status, master user's name and image, and flags, and
 * keeps one shared, replaceable instance for the whole app.
 */
package com.ralretec.app.android.domain;

import com.ralretec.app.android.domain.code.UserDeviceStatus;

import java.io.Serializable;

import lombok.Data;

@Data
public class UserDevice implements Serializable {

    int id;

    UserDeviceStatus status;

    String masterUserName;

    String masterUserProfileImg;

    boolean active;

    boolean connectable;

    User user;
    Device device;

    // -----------------------
    // singleton
    static volatile private UserDevice instance = null;
    /**
     * Double-checked locking: the volatile field lets the unlocked check see a fully built object,
     * and the lock stops two threads from each creating one.
     */
    public static UserDevice getInstance() {
        if( instance == null ) {
            synchronized ( UserDevice.class ) {
                if (instance == null) {
                    instance = new UserDevice();
                }
            }
        }
        return instance;
    }

    /**
     * Passing null makes the next getInstance build a fresh empty object.
     */
    public synchronized static void setInstance(UserDevice user) {
        UserDevice.instance = user;
    }

}
