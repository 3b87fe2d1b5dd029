package com.ralretec.app.android.domain;

import lombok.Data;

/**
 * The latest firmware: version like "v1.2", the file's url and the release message.
 */
@Data
public class Firmware {

    String version;

    String url;

    String message;
}
