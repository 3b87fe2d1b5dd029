/*
 * Stand-in for the CustomEvent of Crashlytics Answers: a named event with string attributes,
 * built as the app builds it (new CustomEvent(name).putCustomAttribute(key, value)...).
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "\"" + name + "\" " + attributes;
    }
}
