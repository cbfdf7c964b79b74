/*
 * Binds media thumbnails to list item views through a two-level cache and a background pool of two
 * threads that every worker shares. loadThumbs tags the item's image view with the media path and
 * shows a memory-cache hit at once. On a miss it sets a placeholder and queues a task that tries
 * the disk cache, then the subclass's processThumbPic, stores the result and posts it to the main
 * thread. The tag is the only link between a task and its view: a recycled view gets a new tag, so
 * stale tasks skip their work or drop their result. setAdapter must come before loadThumbs, or
 * nothing loads.
 */
package com.meltelin.fireair.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;

import com.meltelin.fireair.R;
import com.meltelin.fireair.provider.LocalMediaInfo;
import com.meltelin.fireair.ui.VideoThumbsTextureViewManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads the thumbnails of a media list into its item views: from the cache when it holds them,
 * otherwise made by processThumbPic in the background while the item shows a placeholder.
 */
public abstract class ThumbsWorker
{
    /**
     * Static, so every worker shares it: at most two thumbnails are made at a time, and further
     * tasks wait in the pool's queue. The factory is given Process.THREAD_PRIORITY_BACKGROUND.
     */
    private static final Executor sExecutor = Executors.newFixedThreadPool(2,
            new PriorityThreadFactory("thumbs", Process.THREAD_PRIORITY_BACKGROUND));
    /**
     * Posts finished bitmaps back to the main thread, the only thread that may touch the
     * ImageView.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    protected final Context mContext;
    private ThumbsWorkAdapter mAdapter;
    private ThumbsCache mImageCache;
    /** 0 shows each item's placeholder by its media type. */
    private int mLoadingImage;
    private VideoThumbsTextureViewManager mTextureViewManager;
    private boolean mAthumbEnable;
    /**
     * volatile because pool threads read it while the UI thread sets it. A task checks it only
     * when it starts, so a task already past that check still finishes.
     */
    private volatile boolean mExitTasksEarly;

    /**
     * The media list behind the items, read by position.
     */
    public static abstract class ThumbsWorkAdapter
    {
        public abstract Object getItem(int num);

        public abstract int getSize();
    }

    protected ThumbsWorker(Context context)
    {
        mContext = context;
    }

    /**
     * Makes the thumbnail of a LocalMediaInfo, or null; runs in the background.
     */
    protected abstract Bitmap processThumbPic(Object data);

    public void setAdapter(ThumbsWorkAdapter adapter)
    {
        mAdapter = adapter;
    }

    public ThumbsWorkAdapter getAdapter()
    {
        return mAdapter;
    }

    public void setLoadingImage(int resId)
    {
        mLoadingImage = resId;
    }

    /**
     * Each item shows the placeholder of its own media type, for lists that mix them.
     */
    public void initLoadingImage()
    {
        mLoadingImage = 0;
    }

    public void setImageCache(ThumbsCache cache)
    {
        mImageCache = cache;
    }

    public void setVideoThumbsTextureViewManager(VideoThumbsTextureViewManager manager)
    {
        mTextureViewManager = manager;
    }

    /**
     * Animated video thumbnails; every list turns them off, so the thumbnails are still images.
     */
    public void setAthumbEnable(boolean enable)
    {
        mAthumbEnable = enable;
    }

    /**
     * While set, no thumbnail is made; the items keep their placeholders.
     */
    public void setExitTasksEarly(boolean exitTasksEarly)
    {
        mExitTasksEarly = exitTasksEarly;
    }

    /**
     * Shows the thumbnail of the item at position in its grid_item_image, if the item has one. A
     * thumbnail made in the background is shown only if the view still shows the same media.
     */
    public void loadThumbs(int position, View itemView)
    {
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.grid_item_image);
        // A view without grid_item_image, or a worker with no adapter yet, is left as it is.
        if (imageView == null || mAdapter == null)
        {
            return;
        }
        // The cast assumes every item of the adapter is a LocalMediaInfo. Its mPath is the key for
        // both caches and also the view's tag.
        final LocalMediaInfo media = (LocalMediaInfo) mAdapter.getItem(position);
        final String key = media.mPath;
        // The tag is set before any return, so a task still running for this view's previous media
        // sees a different tag and gives up.
        imageView.setTag(key);
        Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Example: with mLoadingImage 0, an item of mType 2 gets audio_loading_thumb, and any type
        // other than 1 or 2 gets the photo placeholder.
        imageView.setImageResource(mLoadingImage != 0 ? mLoadingImage
                : media.mType == 1 ? R.drawable.video_loading_thumb1
                : media.mType == 2 ? R.drawable.audio_loading_thumb : R.drawable.photo_loading_thumb);
        // While early exit is requested, the placeholder stays and no task is queued.
        if (mExitTasksEarly)
        {
            return;
        }
        sExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again on the pool thread, because the task may have waited in the queue
                // while the view was recycled or early exit was requested.
                if (mExitTasksEarly || !key.equals(imageView.getTag()))
                {
                    return;
                }
                // The disk lookup runs here, off the main thread, unlike the memory lookup above.
                Bitmap thumb = mImageCache == null ? null : mImageCache.getBitmapFromDiskCache(key);
                if (thumb == null)
                {
                    // Only a miss in both caches pays for processThumbPic. A null result is
                    // neither cached nor posted, so the placeholder stays.
                    thumb = processThumbPic(media);
                    if (thumb != null && mImageCache != null)
                    {
                        mImageCache.addBitmapToCache(key, thumb);
                    }
                }
                final Bitmap result = thumb;
                if (result != null)
                {
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The view may have been rebound while the post waited; comparing the
                            // tag again keeps another item's thumbnail out of it.
                            if (key.equals(imageView.getTag()))
                            {
                                imageView.setImageBitmap(result);
                            }
                        }
                    });
                }
            }
        });
    }
}
