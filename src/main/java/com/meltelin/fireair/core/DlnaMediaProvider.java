/*
 * Keeps one shared playlist cursor per media type, restoring and saving its play mode through
 * AppConfig. It picks the next or previous item from a thumbnail adapter by index and wraps the
 * adapter entry in a small DlnaMediaInfo. Callers must set a current item with setCurrent before
 * stepping, because getNext and getPrev work from that item's index.
 */
package com.meltelin.fireair.core;

import android.content.Context;

import com.meltelin.fireair.app.AppConfig;
import com.meltelin.fireair.provider.LocalMediaInfo;
import com.meltelin.fireair.provider.LocalMediaInfoAdapter;
import com.meltelin.fireair.util.ThumbsWorker;

import java.util.HashMap;
import java.util.Random;

public class DlnaMediaProvider {
	public static final int DLNA_PLAYMODE_ONCE = 0;
	public static final int DLNA_PLAYMODE_SEQUENCE = 1;
	public static final int DLNA_PLAYMODE_REPEAT_ALL = 2;
	public static final int DLNA_PLAYMODE_REPEAT_ONE = 3;
	public static final int DLNA_PLAYMODE_REPEAT_RANDOM = 4;

	/**
	 * One provider per media type, keyed by the type as a string, created lazily on first get and
	 * kept for the life of the process.
	 */
	private static HashMap<String,DlnaMediaProvider> mInstances = 
			new HashMap<String,DlnaMediaProvider>();
	
	
	/**
	 * Accepts only types 0, 1 and 2, which use the photo, video and audio preference keys; any
	 * other type returns null. A new instance gets its saved play mode, or REPEAT_ALL, ONCE and
	 * REPEAT_ALL by default.
	 */
	public static DlnaMediaProvider get(Context ctx, int type) {
		DlnaMediaProvider dmp = null;
		// for type 0, 1, 2
		if (type == 0) {
			dmp = mInstances.get(String.valueOf(0));
			if (dmp == null) {
				dmp = new DlnaMediaProvider(LocalMediaInfoAdapter.getInstance(ctx, 0), 0);
				dmp.setPlayMode(ctx, AppConfig.getInstance(ctx).getInt("DlnaPhotoPlayMode", 
						DLNA_PLAYMODE_REPEAT_ALL));
				mInstances.put(String.valueOf(0), dmp);
			}
		} else if (type == 1) {
			dmp = mInstances.get(String.valueOf(1));
			if (dmp == null) {
				dmp = new DlnaMediaProvider(LocalMediaInfoAdapter.getInstance(ctx, 1), 1);
				dmp.setPlayMode(ctx, AppConfig.getInstance(ctx).getInt("DlnaVideoPlayMode", 
						DLNA_PLAYMODE_ONCE));
				mInstances.put(String.valueOf(1), dmp);
			}
		} else if (type == 2) {
			dmp = mInstances.get(String.valueOf(2));
			if (dmp == null) {
				dmp = new DlnaMediaProvider(LocalMediaInfoAdapter.getInstance(ctx, 2), 2);
				dmp.setPlayMode(ctx, AppConfig.getInstance(ctx).getInt("DlnaAudioPlayMode", 
						DLNA_PLAYMODE_REPEAT_ALL));
				mInstances.put(String.valueOf(2), dmp);
			}
		}
		return dmp;
	}
	
	private final ThumbsWorker.ThumbsWorkAdapter mMediaAdapter;
	private final int mMediaType;
	/**
	 * Starts at 0, which equals DLNA_PLAYMODE_ONCE.
	 */
	private int mPlayMode;
	private DlnaMediaInfo mCurrentMedia;
	
	public DlnaMediaProvider(ThumbsWorker.ThumbsWorkAdapter mediaAdapter, int mediaType) {
		mMediaAdapter = mediaAdapter;
		mMediaType = mediaType;
	}
	
	/**
	 * Writes the preference only when the mode changes. Since mPlayMode starts at 0, setting ONCE
	 * on a fresh instance stores nothing and leaves the mode at 0.
	 */
	public void setPlayMode(Context ctx, int playMode) {
		if (mPlayMode != playMode) {
			mPlayMode = playMode;
			switch (mMediaType) {
			case 0:
				AppConfig.getInstance(ctx).setInt("DlnaPhotoPlayMode", mPlayMode);
				break;
			case 1:
				AppConfig.getInstance(ctx).setInt("DlnaVideoPlayMode", mPlayMode);
				break;
			case 2:
				AppConfig.getInstance(ctx).setInt("DlnaAudioPlayMode", mPlayMode);
				break;
			}
		}
	}
	
	public int getPlayMode() {
		return mPlayMode;
	}
	
	public void setCurrent(DlnaMediaInfo dlnaMedia) {
		mCurrentMedia = dlnaMedia;
	}
	
	public DlnaMediaInfo getCurrent() {
		return mCurrentMedia;
	}
	
	/**
	 * With ignorePlayMode, as for a manual skip, the list always wraps and only RANDOM stays
	 * random. Otherwise the mode decides: ONCE gives no next item, SEQUENCE stops at the end,
	 * REPEAT_ALL wraps and REPEAT_ONE repeats. Example: size 5, current index 4, REPEAT_ALL gives
	 * 0, SEQUENCE gives -1 and returns null. changeCurrent moves the cursor only when a different
	 * item is found.
	 */
	public DlnaMediaInfo getNext(boolean ignorePlayMode, boolean changeCurrent) {
		int size = mMediaAdapter.getSize();
		boolean isLastOne = (mCurrentMedia.index == size - 1);
		int indexOfNext = -1;
		DlnaMediaInfo dlnaMedia;
		if (ignorePlayMode) {
			if (mPlayMode == DLNA_PLAYMODE_REPEAT_RANDOM) {
				indexOfNext = new Random().nextInt(size);
			} else if (isLastOne) {
				indexOfNext = 0;
			} else {
				indexOfNext = mCurrentMedia.index + 1;
			}
		} else {
			switch (mPlayMode) {
			case DLNA_PLAYMODE_SEQUENCE:
				if (!isLastOne) {
					indexOfNext = mCurrentMedia.index + 1;
				}
				break;
			case DLNA_PLAYMODE_REPEAT_ALL:
				if (isLastOne) {
					indexOfNext = 0;
				} else {
					indexOfNext = mCurrentMedia.index + 1;
				}
				break;
			case DLNA_PLAYMODE_REPEAT_ONE:
				indexOfNext = mCurrentMedia.index;
				break;
			case DLNA_PLAYMODE_REPEAT_RANDOM:
				indexOfNext = new Random().nextInt(size);
				break;
			}
		}
		if (indexOfNext == -1) {
			dlnaMedia = null;
		} else if (indexOfNext == mCurrentMedia.index) {
			dlnaMedia = mCurrentMedia;
		} else {
			dlnaMedia = getDlnaMedia((LocalMediaInfo)mMediaAdapter.getItem(indexOfNext));
			if (changeCurrent && dlnaMedia != null) {
				mCurrentMedia = dlnaMedia;
			}
		}
		return dlnaMedia;
	}
	
	/**
	 * Always wraps, whatever the mode, except that RANDOM picks any index. Example: size 5 and
	 * current index 0 gives 4.
	 */
	public DlnaMediaInfo getPrev(boolean changeCurrent) {
		int size = mMediaAdapter.getSize();
		boolean isFirstOne = (mCurrentMedia.index == 0);
		int indexOfPrev;
		if (mPlayMode == DLNA_PLAYMODE_REPEAT_RANDOM) {
			indexOfPrev = new Random().nextInt(size);
		} else if (isFirstOne) {
			indexOfPrev = size - 1;
		} else {
			indexOfPrev = mCurrentMedia.index - 1;
		}
		DlnaMediaInfo dlnaMedia = getDlnaMedia((LocalMediaInfo)mMediaAdapter.getItem(indexOfPrev));
		if (changeCurrent && dlnaMedia != null) {
			mCurrentMedia = dlnaMedia;
		}
		return dlnaMedia;
	}
	
	/**
	 * Returns null for a null entry. The index is taken from mNum, and getNext and getPrev compare
	 * it with adapter positions.
	 */
	private static DlnaMediaInfo getDlnaMedia(LocalMediaInfo localMedia) {
		DlnaMediaInfo dlnaMedia = null;
		if (localMedia != null) {
			dlnaMedia = new DlnaMediaInfo();
			dlnaMedia.index = localMedia.mNum;
			dlnaMedia.type = localMedia.mType;
			dlnaMedia.name = localMedia.mName;
			dlnaMedia.path = localMedia.mPath;
			dlnaMedia.duration = localMedia.mDuration;
		}
		return dlnaMedia;
	}
	
	/**
	 * A plain value holder. Instances are created fresh by getDlnaMedia, so two lookups of the
	 * same entry give separate objects.
	 */
	public static class DlnaMediaInfo {
		public int index;
		public int type;
		public String name;
		public String path;
		public int duration;
	}
	
}
