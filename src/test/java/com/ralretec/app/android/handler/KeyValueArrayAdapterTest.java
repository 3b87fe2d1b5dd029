/*
 * Checks, under Robolectric with a plain Application, that KeyValueArrayAdapter shows each pair's
 * entry text in both its row and drop-down views, while getKey and getEntryValue return the value
 * given at the same position.
 */
package com.ralretec.app.android.handler;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralretec.app.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyValueArrayAdapterTest {

    @Test
    public void rowsShowValuesWhileKeysStayByPosition() {
        Application context = RuntimeEnvironment.getApplication();
        KeyValueArrayAdapter adapter =
                new KeyValueArrayAdapter(context, R.layout.list_text_item, R.id.textView);
        // Entries arrive before their keys; the pairs are added once both are set.
        adapter.setEntries(new String[]{"26 inch", "28 inch"});
        adapter.setEntryValues(new String[]{"2070", "2200"});

        FrameLayout parent = new FrameLayout(context);
        assertEquals(2, adapter.getCount());
        // Position 1 pairs "28 inch" with "2200": the view shows the first and getKey gives the
        // second; position 0 likewise pairs "26 inch" with "2070".
        assertEquals("28 inch", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.textView)).getText().toString());
        assertEquals("26 inch", ((TextView) adapter.getDropDownView(0, null, parent).findViewById(R.id.textView)).getText().toString());
        assertEquals("2200", adapter.getKey(1));
        assertEquals("2070", adapter.getEntryValue(0));
    }
}
