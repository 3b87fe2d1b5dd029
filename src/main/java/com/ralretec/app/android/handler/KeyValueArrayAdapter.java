/*
 * Feeds a list widget with key/value pairs and shows each value as the row text while the key
 * stays behind it. Pairs come in through two parallel arrays, a two-column table, or the entries
 * and entry-values setters, which add rows once both arrays are present. Lookups by position then
 * return either half of a pair.
 */
package com.ralretec.app.android.handler;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import java.util.List;

public class KeyValueArrayAdapter extends ArrayAdapter<KeyValueArrayAdapter.KeyValue> {

    private String[] entries;
    private String[] entryValues;

    public KeyValueArrayAdapter(@NonNull Context context, @LayoutRes int resource, KeyValue[] objects) {
        super(context, resource, objects);
    }

    public KeyValueArrayAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull KeyValue[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public KeyValueArrayAdapter(@NonNull Context context, @LayoutRes int resource, List<KeyValue> objects) {
        super(context, resource, objects);
    }

    public KeyValueArrayAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull List<KeyValue> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public KeyValueArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public KeyValueArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    /**
     * This is an inner class, not a static one, so code outside the adapter needs an adapter
     * instance to build one.
     */
    public class KeyValue {
        public String key;
        public String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * ArrayAdapter puts this, the value, in each row's text field: the row itself, or the view
         * of textViewResourceId.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    public void setKeyValue(String[] keys, String[] values) {
        // The check runs before any row is added, so mismatched lengths leave the list unchanged.
        if (keys.length != values.length)
            throw new RuntimeException("The length of keys and values is not in agreement.");

        for (int i = 0, len = keys.length; i < len; i++) {
            add(new KeyValue(keys[i], values[i]));
        }
    }

    public void setKeyValue(String[][] keyValue) {
        // Each inner array needs at least two items: index 0 is the key, index 1 the value, and
        // anything after is ignored.
        for (int i = 0, len = keyValue.length; i < len; i++)
            add(new KeyValue(keyValue[i][0], keyValue[i][1]));
    }

    public void setEntries(String[] entries) {
        this.entries = entries;
        // Entry values become the keys and entries the shown values; for example, values {"a","b"}
        // and entries {"A","B"} give rows A and B with keys a and b.
        if (entryValues != null)
            setKeyValue(entryValues, entries);
    }

    public void setEntryValues(String[] entryValues) {
        this.entryValues = entryValues;
        // Once both arrays are present, each call appends a full new set of rows instead of
        // replacing the old ones.
        if (entries != null)
            setKeyValue(entryValues, entries);
    }

    public String getValue(int position) {
        return getItem(position).value;
    }

    public String getKey(int position) {
        return getItem(position).key;
    }

    /**
     * An entry is the shown text and an entry value is the key, matching how the setters above
     * pair them.
     */
    public String getEntry(int position) {
        return getValue(position);
    }

    public String getEntryValue(int position) {
        return getKey(position);
    }

}
