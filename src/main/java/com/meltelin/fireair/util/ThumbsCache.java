/*
 * Looks up thumbnails first in an LruCache sized by bitmap bytes, then in JPEG files named by the
 * MD5 of their key; a hit on disk is copied back into memory. Adding writes to both and then trims
 * the folder, oldest modification time first, until its total fits the disk size. Instances are
 * shared per name through a static map.
 */
package com.meltelin.fireair.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Thumbnails by key: a memory cache in front of a disk cache, each bounded in bytes. One cache per
 * name for the whole process, so the lists share it and it outlives their activities.
 */
public class ThumbsCache
{
    /**
     * Guarded by the class lock of findOrCreateCache, the only place that reads or writes it.
     */
    private static final HashMap<String, ThumbsCache> sCaches = new HashMap<String, ThumbsCache>();
    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;
    private final long mDiskCacheSize;

    public static class ImageCacheParams
    {
        public final String uniqueName;
        public int memCacheSize;
        public int diskCacheSize;

        public ImageCacheParams(String uniqueName)
        {
            this.uniqueName = uniqueName;
        }
    }

    /**
     * The first caller of a name gives the sizes; the disk cache lies in the app's cache folder.
     */
    public static synchronized ThumbsCache findOrCreateCache(Context context, ImageCacheParams params)
    {
        ThumbsCache cache = sCaches.get(params.uniqueName);
        if (cache == null)
        {
            cache = new ThumbsCache(new File(context.getCacheDir(), params.uniqueName), params);
            sCaches.put(params.uniqueName, cache);
        }
        return cache;
    }

    private ThumbsCache(File diskCacheDir, ImageCacheParams params)
    {
        mDiskCacheDir = diskCacheDir;
        mDiskCacheSize = params.diskCacheSize;
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // The LruCache limit is in bytes because sizeOf returns each bitmap's byte count:
                // a memCacheSize of 4194304 holds four 512x512 ARGB_8888 bitmaps of 1 MB each.
                return bitmap.getByteCount();
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key)
    {
        return mMemoryCache.get(key);
    }

    /**
     * Reads the disk; not on the UI thread.
     */
    public synchronized Bitmap getBitmapFromDiskCache(String key)
    {
        File file = diskFile(key);
        // A missing or undecodable file gives null, and nothing is put in memory.
        Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null)
        {
            mMemoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Writes the disk, dropping the oldest files past the disk cache size; not on the UI thread.
     */
    public synchronized void addBitmapToCache(String key, Bitmap bitmap)
    {
        mMemoryCache.put(key, bitmap);
        // The folder is made on each write, so it may be deleted between calls.
        mDiskCacheDir.mkdirs();
        try (OutputStream out = new FileOutputStream(diskFile(key)))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        catch (IOException e)
        {
            // A failed write skips the trim, and the bitmap stays in the memory cache.
            return;
        }
        File[] files = mDiskCacheDir.listFiles();
        // The new file counts toward the total; being the newest, it is deleted last, and only if
        // it alone still exceeds the size.
        long total = 0;
        for (File file : files)
        {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>()
        {
            @Override
            public int compare(File a, File b)
            {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // E.g. with a 2 MB limit and files of 0.9, 0.8 and 0.7 MB, oldest first: the total is 2.4
        // MB, and deleting the 0.9 MB file leaves 1.5 MB and stops.
        for (int i = 0; total > mDiskCacheSize && i < files.length; i++)
        {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File diskFile(String key)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // %032x keeps leading zeros, so every file name is 32 hex digits.
            return new File(mDiskCacheDir, String.format("%032x", new BigInteger(1, digest)));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
