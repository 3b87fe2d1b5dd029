/*
 * Holds an error code and its description, with Lombok-generated accessors.
 */
package com.ralretec.app.android.domain;

import lombok.Data;

@Data
public class AuthError {

    String error;

    String error_description;
}
