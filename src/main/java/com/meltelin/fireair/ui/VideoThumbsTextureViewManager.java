/*
 * Hands out one shared instance whose suspend and resume calls do nothing, so lists may call them
 * on pause and resume without effect.
 */
package com.meltelin.fireair.ui;

import android.content.Context;

/**
 * Owns the TextureViews that play video previews in the tiles, suspended while a list is paused.
 * Every list turns these animated thumbnails off (ThumbsWorker.setAthumbEnable(false)), so there
 * is none to suspend or resume.
 */
public class VideoThumbsTextureViewManager {
	private static VideoThumbsTextureViewManager mInstance;

	public static synchronized VideoThumbsTextureViewManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new VideoThumbsTextureViewManager();
		}
		return mInstance;
	}

	public void suspendAllTextureView() {
	}

	public void resumeAllTextureView() {
	}
}
