package com.ralretec.app.android.domain;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class User implements Serializable {

    int id;

    String username;

    String email;

    String profileImg;

    int weight;

    /**
     * Not part of the user JSON; set by hand after sign-in.
     */
    String accessToken;

    List<UserDevice> userDevices;

    // -----------------------
    // singleton
    static volatile private User instance = null;
    /**
     * Lazily creates an empty User on first use; the volatile field plus the second null check
     * inside the lock ensure only one is created across threads.
     */
    public static User getInstance() {
        if( instance == null ) {
            synchronized ( User.class ) {
                if (instance == null) {
                    instance = new User();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the shared instance; passing null makes the next getInstance() create a fresh empty
     * one.
     */
    public synchronized static void setInstance(User user) {
        User.instance = user;
    }

}
