/*
 * Plain record of one media item: URI, name, TYPE_ kind and index.
 */
package com.meltelin.fireair.core;

import android.net.Uri;

public class MediaInfo {
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_AUDIO = 2;
	public Uri uri;
	public String name;
	public int type;
	public int index;
}
