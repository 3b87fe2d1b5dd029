package com.ralretec.app.android.domain;

import lombok.Data;

/**
 * The token set the server answers on sign-in and refresh; id is the signed-in user's id.
 */
@Data
public class OAuth {

    String access_token;

    String refresh_token;

    int id;
}
