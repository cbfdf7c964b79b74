/*
 * Names the provider's authority and the two content URIs that callers and LocalMediaProvider
 * share; both URIs are built from AUTHORITY, so they stay in step.
 */
package com.meltelin.fireair.provider;

import android.net.Uri;

/**
 * The local media table of LocalMediaProvider. Its columns: _id, type (0 photo, 1 video,
 * 2 audio), dir, name, path, duration, bookmark, mediainfogetted, hashcode, activemedia,
 * filesize, latestplaytime, width, height.
 */
public class LocalMediaProviderContract {
	public static final String AUTHORITY = "com.meltelin.fireair.localmedia";
	public static final Uri MEDIAINFO_TABLE_CONTENTURI = Uri.parse("content://" + AUTHORITY + "/mediainfo");
	/** The same table read one row per dir. */
	public static final Uri FOLDER_PATH_CONTENTURI = Uri.parse("content://" + AUTHORITY + "/folder");
}
