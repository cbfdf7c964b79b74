/*
 * Holds shared fixed values; here only the names of the predefined media categories.
 */
package com.meltelin.fireair.constant;

public class Constants {
	/**
	 * Media categories that LocalMediaInfoAdapter.loadFolderMedias takes in place of a folder:
	 * all media, the latest played, the latest camera shots. None starts with "/".
	 */
	public static final String[] PREDEF_CATEGORY = { "all", "latest_play", "latest_camera" };
}
