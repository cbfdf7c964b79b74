/*
 * Reads the display size from the resource metrics and maps the configuration orientation to the
 * two codes below.
 */
package com.tellato.net.state;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, and the orientation as 257 (portrait) or 258 (landscape).
 */
public class Screen {

	private static final int ORIENTATION_PORTRAIT = 257;
	private static final int ORIENTATION_LANDSCAPE = 258;

	private DisplayMetrics mMetrics;

	public Screen(Context context) {
		mMetrics = context.getResources().getDisplayMetrics();
	}

	public int getWidth() {
		return mMetrics.widthPixels;
	}

	public int getHeight() {
		return mMetrics.heightPixels;
	}

	public static int getCurrentScreenOritattion(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		// Any value other than landscape, undefined included, counts as portrait.
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? ORIENTATION_LANDSCAPE
				: ORIENTATION_PORTRAIT;
	}
}
