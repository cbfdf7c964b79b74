/*
 * Saves two recent queries with SearchRecentSuggestions under MySuggestionProvider's authority and
 * mode, then reads the suggestions table back through the content resolver to check that each
 * query kept its second line.
 */
package com.meltelin.fireair.provider;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Recent searches, saved and read back through the provider the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class MySuggestionProviderTest {

    private static List<String> suggestions(Context context) {
        List<String> rows = new ArrayList<String>();
        // SearchRecentSuggestions keeps its rows at the suggestions path under the authority.
        Uri uri = Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/suggestions");
        // Sorted by display1, so films comes before news whatever the save order.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, "display1 ASC")) {
            // getColumnIndexOrThrow fails the test if the provider's mode has no display2 column.
            while (cursor.moveToNext())
                rows.add(cursor.getString(cursor.getColumnIndexOrThrow("display1")) + " / "
                        + cursor.getString(cursor.getColumnIndexOrThrow("display2")));
        }
        return rows;
    }

    @Test
    public void savedQueriesComeBackWithTheirSecondLine() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A second line can be saved only when the mode includes two-line suggestions, or
        // saveRecentQuery throws.
        SearchRecentSuggestions recent = new SearchRecentSuggestions(app, MySuggestionProvider.AUTHORITY,
                MySuggestionProvider.MODE);
        recent.saveRecentQuery("news", "Evening news");
        recent.saveRecentQuery("films", "Films tonight");
        // The platform saves each query on a thread of its own.
        for (int i = 0; i < 500 && suggestions(app).size() < 2; i++)
            Thread.sleep(10);
        // The loop only waits, so if both rows never arrive this assertion reports what was there.
        assertEquals(Arrays.asList("films / Films tonight", "news / Evening news"), suggestions(app));
    }
}
