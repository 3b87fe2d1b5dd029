package com.ralretec.app.android.domain;

import lombok.Data;

/**
 * The server's error body; message stays null until assigned.
 */
@Data
public class Error {

    String message;
}
