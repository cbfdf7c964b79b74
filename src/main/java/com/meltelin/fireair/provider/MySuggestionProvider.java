/*
 * Provides recent-search suggestions under this authority; the two-line mode stores a second
 * display line with each saved query.
 */
package com.meltelin.fireair.provider;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {

	public final static String AUTHORITY = "com.meltelin.fireair.MySuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

	public MySuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}

}
