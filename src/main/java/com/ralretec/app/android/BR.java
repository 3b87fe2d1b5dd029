package com.ralretec.app.android;

/**
 * Assigns a unique integer per variable name.
 * This integer is used by data binding to speed up lookups for variable names.
 */
public class BR {
    /**
     * Value 0 is the data binding id meaning all properties changed.
     */
    public static final int _all = 0;
}
