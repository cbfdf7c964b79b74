/*
 * Builds thumbnails and fills in size and duration details for local photo, video and audio
 * entries. processThumbPic picks a builder by the entry's type: photos are decoded at a reduced
 * sample size and then cropped, videos give a frame near the 20 second mark, and audio gives its
 * embedded cover art. The first metadata read for an entry stores width, height or duration on it
 * and sets its fetched flag to 1, so later calls skip that read. The three private builders are
 * synchronized, so one fetcher instance runs them one at a time.
 */
package com.meltelin.fireair.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.meltelin.fireair.provider.LocalMediaInfo;

public class ThumbsFetcher extends ThumbsWorker
{
    private static final String TAG = "ThumbsFetcher"; 
    /**
     * Target thumbnail edge in pixels, and also the divisor for the photo sample size.
     */
    private static int DEFAULT_THUMB_HEIGHT = 240;
    private static int DEFAULT_THUMB_WIDTH = 240;

    public ThumbsFetcher(Context context, int imageWidth, int imageHeight)
    {
        super(context);
    }
    
    public ThumbsFetcher(Context context)
    {
        super(context);
    }
    
    /**
     * Returns a full-size video frame, unscaled, or null when none can be taken; unlike the
     * private builders it neither reads metadata nor holds the instance lock.
     */
    public Bitmap processThumbVideo(Object o)
    {
        LocalMediaInfo mediaInfo = (LocalMediaInfo)o;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try 
        {
            retriever.setDataSource(Utils.convertMediaPath(mediaInfo.mPath));
            // 4000*5000 microseconds is 20,000,000, i.e. 20 seconds; OPTION_CLOSEST picks the
            // nearest frame even if it is not a sync frame.
            Bitmap bitmap = retriever.getFrameAtTime(4000*5000, MediaMetadataRetriever.OPTION_CLOSEST);// 取得在预定位置的桢   

            if ( null == bitmap)
            {
                return null;    
            }
            // A frame with no pixel bytes is treated the same as no frame.
            if(bitmap.getByteCount() == 0)
            {
                return null;
            }
            
            return bitmap;
        }
        catch (IllegalArgumentException ex)
        {         
            // Assume this is a corrupt video file         
            ex.printStackTrace();
        } 
        finally
        {
            // The retriever is released on every exit, including the early returns above.
            try { retriever.release(); } catch (java.io.IOException e) { }
        }
        return null;
    }
    
    private synchronized Bitmap processThumbPicPhoto(LocalMediaInfo mediaInfo)
    {
        String path = mediaInfo.mPath;
        BitmapFactory.Options dstOpts = new BitmapFactory.Options();
        // First pass reads only the image dimensions into dstOpts without allocating pixels.
        dstOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, dstOpts);
        dstOpts.inJustDecodeBounds = false;
        int bheight  = dstOpts.outHeight;
        int bwidth = dstOpts.outWidth;
        // Size is recorded once; the flag stays 1 afterwards so these values are not overwritten.
        if(mediaInfo.mMediaInfoGetted == 0)
        {
            mediaInfo.mWidth = bwidth;
            mediaInfo.mHeight = bheight;
            mediaInfo.mMediaInfoGetted = 1;
        }
        
        int widthRatio = 0;      
        int heightRatio = 0;
            
        widthRatio = bwidth/DEFAULT_THUMB_WIDTH;
        heightRatio = bheight/DEFAULT_THUMB_HEIGHT;
        // The smaller ratio keeps both decoded sides at least 240 when the source is that large;
        // e.g. 1920x1080 gives 8 and 4, so sample size 4 and a 480x270 decode, while an image
        // under 240 on a side gives 0, which becomes 1.
        widthRatio = widthRatio < heightRatio ? widthRatio:heightRatio;
        dstOpts.inSampleSize = widthRatio>0?widthRatio:1;
        if(bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
        bitmap = BitmapFactory.decodeFile(path,dstOpts);  
        
        // Center-crops and scales to exactly 240x240; with this option the sampled bitmap must not
        // be used afterwards.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, DEFAULT_THUMB_WIDTH, DEFAULT_THUMB_HEIGHT, 
        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
       return bitmap;
    }
    
    private synchronized Bitmap processThumbPicVideo(LocalMediaInfo mediaInfo)
    {
        String path = mediaInfo.mPath;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();    
        try 
        {
            retriever.setDataSource(Utils.convertMediaPath(path));
            
            if(mediaInfo.mMediaInfoGetted == 0)
            {
                String duration = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);                                  
                String videoWidth = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeight = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if(duration != null)
                {
                    // Metadata values are decimal strings; a non-numeric one throws and lands in
                    // the catch below, returning null.
                    mediaInfo.mDuration = Integer.valueOf(duration);                        
                    Log.v(TAG,"processThumbPic mediaInfo="+mediaInfo+" mDuration ="+mediaInfo.mDuration);
                }
                if(videoWidth != null)
                {
                    mediaInfo.mWidth = Integer.valueOf(videoWidth);
                }
                if(videoHeight != null)
                {
                    mediaInfo.mHeight= Integer.valueOf(videoHeight); 
                }
                mediaInfo.mMediaInfoGetted = 1;
            }
            
            // Same 20 second point, but OPTION_PREVIOUS_SYNC takes the sync frame at or before it.
            Bitmap bitmap = retriever.getFrameAtTime(4000*5000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);// 取得在预定位置的桢 
            if (null == bitmap)
            {
                return null;
            }
                
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, DEFAULT_THUMB_WIDTH, DEFAULT_THUMB_HEIGHT, 
            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            return bitmap;
        }
        catch (Exception ex) 
        {         
            // Assume this is a corrupt video file         
            
        } 
        finally
        {
            try { retriever.release(); } catch (java.io.IOException e) { }
        }
        return null;
    }
    
    private synchronized Bitmap processThumbPicAudio(LocalMediaInfo mediaInfo)
    {
        String path = mediaInfo.mPath;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();    
        try 
        {
            mmr.setDataSource(Utils.convertMediaPath(path));
            
            // Audio only records duration; width and height are left as they were.
            if(mediaInfo.mMediaInfoGetted == 0)
            {
                String duration = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);                                  
            
                if(duration != null)
                {
                    mediaInfo.mDuration = Integer.valueOf(duration);
                    Log.v(TAG,"processThumbPicAudio mediaInfo.mDuration = "+mediaInfo.mDuration);
                }
                mediaInfo.mMediaInfoGetted = 1;
            }
            byte[] art = mmr.getEmbeddedPicture();
            // Without embedded art the audio gets no thumbnail; the art is returned at its own
            // size, not cropped to 240x240.
            if (art != null && art.length > 0)
            {
                Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                return bitmap;
            }
            else
            {
                return null;
            } 
        }
        catch (Exception ex)
        {         
            // Assume this is a corrupt audio file         
            
        } 
        finally
        {
            try { mmr.release(); } catch (java.io.IOException e) { }
        }
        return null;
    }
    
    @Override
    protected Bitmap processThumbPic(Object o)
    {
        LocalMediaInfo mediaInfo = (LocalMediaInfo)o;
        Bitmap bitmap = null;
        // Any other type value yields null without touching the entry.
        if(mediaInfo.mType == 0) // photo
        {
            bitmap = processThumbPicPhoto(mediaInfo);
        }
        else if(mediaInfo.mType == 1) // video
        {
            bitmap = processThumbPicVideo(mediaInfo);
        }
        else if(mediaInfo.mType == 2) // audio
        {
            bitmap = processThumbPicAudio(mediaInfo);
        }
        return bitmap;
    }
}
