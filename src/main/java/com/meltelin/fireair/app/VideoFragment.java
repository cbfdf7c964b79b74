/*
 * Shows local videos in a grid whose cells can flip in 3D to show the file name. A tap plays the
 * video through the DLNA player, or through a local viewer when the player does not take it, and a
 * long press starts a drag that carries a play intent. onCreate registers a scan broadcast
 * receiver, loads the folder's media into the shared LocalMediaInfoAdapter and wires the
 * ThumbsFetcher to it. The grid adapter reads counts and items through that fetcher. mRotatedItems
 * is guarded by its own lock and shared by the info button listener, the flip animation, its end
 * listener and view recycling. onPause and onResume undo each other's thumbnail, texture view and
 * media listener steps.
 */
package com.meltelin.fireair.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelin.fireair.R;
import com.meltelin.fireair.core.DlnaMediaProvider;
import com.meltelin.fireair.core.DlnaPlayerService;
import com.meltelin.fireair.core.FireairMediaPlayer;
import com.meltelin.fireair.provider.LocalMediaInfo;
import com.meltelin.fireair.provider.LocalMediaInfoAdapter;
import com.meltelin.fireair.ui.VideoThumbsTextureViewManager;
import com.meltelin.fireair.util.ThumbsCache;
import com.meltelin.fireair.util.ThumbsFetcher;
import com.meltelin.fireair.util.Utils;

import java.io.File;

public class VideoFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    private static final String TAG = "info";

    /**
     * 1024*1024*200 gives 209,715,200 bytes for the thumbnail disk cache.
     */
    private static final int THUMBS_DISKCACHE_SIZE = 1024*1024*200; //200MB
    public static final String IMAGE_CACHE_DIR = "thumbs";
    
    private LayoutInflater mLayoutInflater;
    private GridView mGridView;
    private VideoThumbsAdapter mAdapter;
    private TextView mTextviewNoMedia;
    private View mMediaScanProgressView = null;
    /**
     * Counts scan-start broadcasts not yet matched by a finish; the progress bar stays visible
     * while it is above zero.
     */
    private int mMediaScanProgressViewRefCounter = 0;
    private VideoThumbsTextureViewManager mThumbsTextureViewManager;
    private ThumbsFetcher mThumbsFetcher;
    /**
     * Keyed by grid position. An entry with direction true means that cell shows its info side.
     * Entries are set to null, not removed, after a back flip ends or the cell is recycled.
     */
    private final SparseArray<RotatedItem> mRotatedItems = new SparseArray<RotatedItem>();
    private LocalMediaInfoAdapter mLocalMediaInfoAdapter;
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Passed unchanged to LocalMediaInfoAdapter.loadFolderMedias, both at creation and on every
     * scan finish.
     */
    private int mSortMehod = 1;
    private String mSelectedFolder = "/mnt"; // /mnt，表示选择所有的全部图片、视频
    /**
     * Set in onPause and cleared in onResume. The receiver stays registered while paused, so this
     * flag keeps a scan start from showing the progress bar.
     */
    private Boolean mOnPause = false;

    /**
     * Updates the selected marker only for cells on screen; cells scrolled in later get it from
     * getView. Type 1 is the value this fragment uses for videos everywhere.
     */
    private final FireairMediaPlayer.MediaChangedListener mMediaChangedListener = new FireairMediaPlayer.MediaChangedListener() {
        @Override
        public void updateMediaSelected(int type, final int index, final boolean selected) {
            if(type==1){
                final Activity activity = getActivity();
                if(activity!=null){
                    // Views may only be touched on the UI thread, so the update is posted there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int first = mGridView.getFirstVisiblePosition();
                            int last = mGridView.getLastVisiblePosition();
                            if(index>=first&&index<=last){
                                // Child indexes count from the first visible cell: with first 12
                                // and index 15 this reads child 3.
                                View itemV = mGridView.getChildAt(index-first);
                                ItemViewHolder holder = (ItemViewHolder) itemV.getTag();            
                                holder.mSelectedV.setVisibility(selected?View.VISIBLE:View.GONE);
                            }
                        }
                    });
                } 
            }
        }       
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "VideoFragment######onCreate()..");
        registerBroadcast();      
        
        final ThumbsCache.ImageCacheParams cacheParams = new ThumbsCache.ImageCacheParams(IMAGE_CACHE_DIR);
        // getMemoryClass gives megabytes. With 48 it is 48*1048576/3/5 = 3,355,443 bytes, a
        // fifteenth of the heap.
        cacheParams.memCacheSize = 1024*1024 * Utils.getMemoryClass(getActivity()) / 3/5; // heapSize/3/5
        cacheParams.diskCacheSize = THUMBS_DISKCACHE_SIZE;
        mThumbsFetcher = new ThumbsFetcher(getActivity());
        mLocalMediaInfoAdapter = LocalMediaInfoAdapter.getInstance(getActivity(), 1);       
        // onCreateView has not run yet, so mTextviewNoMedia is null and this call leaves the
        // empty-state text alone.
        loadFolderMedias(mSortMehod, mSelectedFolder, false);
        // The grid adapter reads size and items through the fetcher, so this must be set before
        // onCreateView attaches the grid.
        mThumbsFetcher.setAdapter(mLocalMediaInfoAdapter);        
        mThumbsFetcher.setLoadingImage(R.drawable.video_loading_thumb1);
        mThumbsFetcher.setImageCache(ThumbsCache.findOrCreateCache(getActivity(), cacheParams));
        mThumbsTextureViewManager = VideoThumbsTextureViewManager.getInstance(getActivity());
        mThumbsFetcher.setVideoThumbsTextureViewManager(mThumbsTextureViewManager);
        mThumbsFetcher.setAthumbEnable(false);
        // The context argument is ignored by the adapter's constructor.
        mAdapter = new VideoThumbsAdapter(getActivity()); 
    }
    
    @Override
    public void onDestroy() {
        Log.e(TAG, "VideoFragment######onDestroy()..");
        // The receiver lives from onCreate to onDestroy, so it keeps receiving while the fragment
        // is paused.
        unregisterBroadcast();
        super.onDestroy();
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "VideoFragment######onCreateView()..");
        mLayoutInflater = inflater;
        View v = mLayoutInflater.inflate(R.layout.tab_content_medias_video, container, false);
        mGridView = (GridView) v.findViewById(R.id.gridView);
        mTextviewNoMedia = (TextView)v.findViewById(R.id.textview_no_media);
        
        mMediaScanProgressView = v.findViewById(R.id.progressbar_mediascan);
        // mAdapter was built in onCreate, which runs before this method.
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        return v;
    }
    
    @Override
    public void onPause() {
        Log.e(TAG, "VideoFragment######onPause()..");
        mOnPause = true;
        // Each step here is reversed in onResume.
        mThumbsFetcher.setExitTasksEarly(true);
        mThumbsTextureViewManager.suspendAllTextureView();
        FireairMediaPlayer.getInstance(VideoFragment.this.getActivity()).deregisterMediaChangedListener(mMediaChangedListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.e(TAG, "VideoFragment######onResume()..");
        super.onResume();
        mOnPause = false;
        mThumbsFetcher.setExitTasksEarly(false);
        mThumbsTextureViewManager.resumeAllTextureView();
        // Rebinding visible cells refreshes their thumbnails and the selected marker, which may
        // have changed while the listener was deregistered.
        mAdapter.notifyDataSetChanged();
        FireairMediaPlayer.getInstance(VideoFragment.this.getActivity()).registerMediaChangedListener(mMediaChangedListener);
    }
    
    /******************      register Broadcast           **********************/
    private void registerBroadcast() {        
        // The null check stops a second registration of the same receiver.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    Log.v(TAG, "onReceive" + intent.getAction());
                    if (action.equals("com.meltelin.fireair.BROADCAST.photoscan_start")) {
                        // Starts are dropped while paused, but finishes still decrement; the clamp
                        // in showMediaScannerProgressBar keeps the counter from going negative.
                        if (!mOnPause) {
                            showMediaScannerProgressBar(true);
                        }
                    } else if (action.equals("com.meltelin.fireair.BROADCAST.photoscan_finish")) {
                        // Handled even while paused, so the count drops and the grid is current
                        // on resume.
                        AppConfig.getInstance(getActivity()).setBoolean("media_scanned", true);
                        // Decrements the scan counter before the reload, so the bar hides once
                        // every counted scan has finished.
                        showMediaScannerProgressBar(false);
                        loadFolderMedias(mSortMehod, mSelectedFolder, false);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.meltelin.fireair.BROADCAST.photoscan_start");
            intentFilter.addAction("com.meltelin.fireair.BROADCAST.photoscan_finish");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            
            // Registered on the activity, so onDestroy must unregister through the same activity.
            getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }
    
    private void unregisterBroadcast() {
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }
    
    /******************      media no found           **********************/
    private void setBackgroundTextview(int mediasNum) {
        if (mTextviewNoMedia != null) {
            if (mediasNum == 0) {
                mTextviewNoMedia.setText(getString(R.string.str_no_media));
                mTextviewNoMedia.setVisibility(View.VISIBLE);
            } else {
                mTextviewNoMedia.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Reloads the shared adapter and shows the no-media text when the count is zero; the count is
     * returned as well.
     */
    private int loadFolderMedias(int sortMehod, String dir, boolean containSubDir) {
        int ret = mLocalMediaInfoAdapter.loadFolderMedias(sortMehod, dir, containSubDir);
        Log.d(TAG, "########loadFolderMedias()..num = " + ret);
        setBackgroundTextview(ret);
        return ret;
    }
    
    /**
     * Reference counted: two starts then one finish leave 1 and the bar visible, and the second
     * finish gives 0 and hides it. An extra finish is clamped back to 0. Before onCreateView the
     * view is null and the counter is left unchanged.
     */
    public void showMediaScannerProgressBar(boolean show) {
        if (mMediaScanProgressView != null) {
            if (show) {
                mMediaScanProgressViewRefCounter++;
            } else {
                mMediaScanProgressViewRefCounter--;
            }
            if (mMediaScanProgressViewRefCounter < 0) {
                mMediaScanProgressViewRefCounter = 0;
            }
            mMediaScanProgressView.setVisibility(mMediaScanProgressViewRefCounter <= 0 ? View.GONE : View.VISIBLE);
        }
    }
        
    /**
     * 旋转动画监听器
     */
    private final Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            synchronized (mRotatedItems) {
                final int position = ((Rotate3dAnimation)animation).getPosition();
                RotatedItem rItem = mRotatedItems.get(position);
                // The entry is cleared only if it is still in the back state. If a forward flip
                // for the same position started meanwhile, direction is true and the entry is
                // kept.
                if (rItem!=null && !rItem.direction) {
                    mRotatedItems.put(position, null);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };    
    
    /**
     * 信息按钮点击监听器
     */
    private final View.OnClickListener mItemInfoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            synchronized (mRotatedItems) {
                // The info button must be a direct child of the cell view that carries the
                // ItemViewHolder tag.
                final View item = (View) v.getParent();
                final ItemViewHolder holder = (ItemViewHolder) item.getTag();
                final int position = holder.mPosition;
                RotatedItem rItem = mRotatedItems.get(position);
                // A cell already showing info flips back to its thumbnail.
                if (rItem!=null && rItem.direction) {
                    rItem.direction = false;
                    final Rotate3dAnimation animation =
                            new Rotate3dAnimation(item.getWidth() / 2, item.getHeight() / 2, position, false);
                    // Back flips get the listener so their entry is cleared when they end. The
                    // forward flip below has none, so its entry stays with direction true.
                    animation.setAnimationListener(mAnimationListener);
                    item.startAnimation(animation);
                } else {
                    //此处给其他正翻转的视图恢复原状态
                    final int n = mRotatedItems.size();
                    // In this branch the tapped cell's own entry is null or not flipped, so the
                    // loop only flips back other cells and leaves one info side at most.
                    for (int i=0; i<n; ++i) {
                        final int pos = mRotatedItems.keyAt(i);
                        final RotatedItem flippedItem = mRotatedItems.get(pos);
                        if(flippedItem!=null && flippedItem.direction) {
                            flippedItem.direction = false;
                            final Rotate3dAnimation reverseAnimation =
                                    new Rotate3dAnimation(flippedItem.view.getWidth() / 2, flippedItem.view.getHeight() / 2, pos, false);
                            reverseAnimation.setAnimationListener(mAnimationListener);
                            flippedItem.view.startAnimation(reverseAnimation);
                        }
                    }                    
                    
                    // Reuses an entry whose back flip may still be running, keeping its stored
                    // view.
                    if (rItem==null) {
                        rItem = new RotatedItem(item);
                        rItem.direction = true;
                        mRotatedItems.put(position, rItem);
                    } else {
                        rItem.direction = true;
                    }
                    // This forward flip has no listener, so the entry stays in mRotatedItems until
                    // a back flip or recycling clears it.
                    final Rotate3dAnimation animation =
                            new Rotate3dAnimation(item.getWidth() / 2, item.getHeight() / 2, position, true);                    
                    item.startAnimation(animation);
                }
            }
        }
        
    };    
    
    /**
     * mPosition is the adapter position the view currently shows; getView compares it with the new
     * position to spot recycling.
     */
    private static class ItemViewHolder {
        int mPosition;
        ImageView mThumbIv;
        ImageView mInfoIv;
        TextView mInfoTv;
        View mSelectedV;
    }  
    
    private static class RotatedItem {
        boolean direction; // true:图片朝右侧，展示文件信息; false:正面，显示缩略图
        final View view;
        
        RotatedItem(View v) {
            view = v;
        }
    }    
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The intent carries the file URI, media type 1, index and name inside ClipData. The
        // thumbnail view is both the drag shadow and the local state. Returning true consumes the
        // long press.
        LocalMediaInfo info = (LocalMediaInfo) mLocalMediaInfoAdapter.getItem(position);
        
        Intent i = new Intent("com.sofrwinner.fireair.ACTION_DLNA_PLAY");    
        Uri uri = Uri.fromFile(new File(info.mPath));
        i.setData(uri);
        i.putExtra("mediaType", 1);       
        i.putExtra("mediaIndex", info.mNum);
        i.putExtra("mediaName", info.mName);
        
        ItemViewHolder iVH = (ItemViewHolder)(view.getTag());
        iVH.mThumbIv.startDrag(ClipData.newIntent("Intent", i), new View.DragShadowBuilder(iVH.mThumbIv), iVH.mThumbIv, 0);
        return true;        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // A tap on a flipped cell only flips it back and does not start playback.
        RotatedItem rItem = mRotatedItems.get(position);
        if (rItem!=null && rItem.direction) {
            //动画：正面朝外，展示图片缩略图
            rItem.direction = false;
            final Rotate3dAnimation animation =
                    new Rotate3dAnimation(view.getWidth() / 2, view.getHeight() / 2, position, false);
            animation.setAnimationListener(mAnimationListener);
            view.startAnimation(animation);
        } else {
            // 点击缩略图，开始播放
            LocalMediaInfo info = (LocalMediaInfo) mLocalMediaInfoAdapter.getItem(position);
            DlnaMediaProvider.DlnaMediaInfo mediaInfo = new DlnaMediaProvider.DlnaMediaInfo();
            mediaInfo.index = info.mNum;
            mediaInfo.type = 1;
            mediaInfo.path = info.mPath;
            mediaInfo.name = info.mName;

            FireairMediaPlayer mp = FireairMediaPlayer.getInstance(getActivity());  
            DlnaMediaProvider mediaProvider = DlnaMediaProvider.get(VideoFragment.this.getActivity(), 1);
            // The tapped item becomes the provider's current media before the provider is handed
            // to the player.
            mediaProvider.setCurrent(mediaInfo);
            mp.setMediaProvider(mediaProvider);
            
            if (!mp.enterPlay()) {
                playMediaLocal(info);
            }
        }
    }

    private void playMediaLocal(LocalMediaInfo info) {
        Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(info.mPath));
        i.setDataAndType(uri, "video/*");
        startActivity(i);
    }
    
    
    // 视频旋转动画
    private class Rotate3dAnimation extends Animation {
        /**
         * 旋转视觉距离
         */
        public static final float DEPTH_Z = 310.0f;
        /**
         * Pivot point in the cell's own coordinates, taken as half its width and height.
         */
        private final float centerX;
        private final float centerY;
        /**
         * Grid position used to find the cell's entry in mRotatedItems and, on forward flips, its
         * name.
         */
        private final int position;
        private final boolean direction; // true:图片朝右侧，展示文件信息; false:正面，显示缩略图
        private Camera camera;
        /**
         * 记录中轴线坐标
         *
         * @param cX
         * @param cY
         * @param p
         *            列表位置
         * @param d
         *            true：图片朝右侧，展示文件信息； false：正面朝外展示图片
         */
        public Rotate3dAnimation(float cX, float cY, int p, boolean d) {
            position = p;
            direction = d;
            centerX = cX;
            centerY = cY;
            // Each flip lasts 300 ms.
            setDuration(300);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The Camera is created here, so applyTransformation needs the framework to call
            // initialize first.
            camera = new Camera();
        }

        public int getPosition() {
            return position;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            synchronized (mRotatedItems) {
                // If the entry was cleared by recycling, no rotation is applied and the view draws
                // flat.
                final RotatedItem rItem = mRotatedItems.get(position);
                if (rItem != null) {
                    final ItemViewHolder h = (ItemViewHolder) rItem.view.getTag();
                    // Text is swapped near the halfway point, when the card is edge-on. A window
                    // is used instead of an exact value because frames arrive at discrete times.
                    if (interpolatedTime>=0.5f && interpolatedTime<0.6f) {
                        if (direction) {
                            h.mInfoTv.setVisibility(View.VISIBLE);
                            LocalMediaInfo info = (LocalMediaInfo) mLocalMediaInfoAdapter.getItem(position);
                            h.mInfoTv.setText(info.mName);
                        } else {
                            h.mInfoTv.setVisibility(View.GONE);
                        }
                    }

                    // Forward runs 0 to 180 degrees, back runs 360 to 180. After halfway 180 is
                    // subtracted: forward t=0.75 gives 135-180 = -45, and both flips end at 0, so
                    // the card never shows mirrored.
                    final float from = direction ? 0 : 360;
                    final float to = direction ? 180 : 180;
                    float degree;
                    boolean reverse; // 是否翻转90度之后?
                    degree = from + (to - from) * interpolatedTime;
                    reverse = (interpolatedTime > 0.5f);

                    if (reverse) {
                        degree -= 180f;
                    }

                    // Depth peaks at halfway, 310*0.5 = 155, and is zero at both ends; at t=0.25
                    // it is 77.5.
                    final float depthZ = DEPTH_Z * (0.5f - Math.abs(interpolatedTime - 0.5f));
                    final Matrix matrix = t.getMatrix();

                    // save and restore reset the camera each frame, so rotations do not add up
                    // across frames.
                    camera.save();
                    camera.translate(0.0f, 0.0f, depthZ);
                    camera.rotateY(degree);
                    camera.getMatrix(matrix);
                    camera.restore();

                    // The pre- and post-translations make the rotation turn around the cell's
                    // center instead of its top-left corner.
                    matrix.preTranslate(-centerX, -centerY);
                    matrix.postTranslate(centerX, centerY);
                }
            }
        }
    } 

    @SuppressWarnings("unused")
    private class VideoThumbsAdapter extends BaseAdapter {
        public VideoThumbsAdapter(Context context){}
        @Override
        public int getCount() {
            // This is the LocalMediaInfoAdapter given to the fetcher in onCreate, the same one the
            // click handlers read.
            return mThumbsFetcher.getAdapter().getSize();
        }
        @Override
        public Object getItem(int position) {
            return mThumbsFetcher.getAdapter().getItem(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) { // if it's not recycled, initialize some attributes
                convertView = mLayoutInflater.inflate(R.layout.video_grid_item, null);
                holder = new ItemViewHolder();
                holder.mThumbIv = (ImageView) convertView.findViewById(R.id.grid_item_image);
                holder.mInfoIv = (ImageView) convertView.findViewById(R.id.media_info_iv);
                holder.mInfoTv = (TextView) convertView.findViewById(R.id.media_info_tv); 
                // The listener is attached once per inflated view and kept when the view is
                // recycled.
                holder.mInfoIv.setOnClickListener(mItemInfoClickListener); 
                holder.mSelectedV = convertView.findViewById(R.id.selected_itemv);
                
                convertView.setTag(holder);
            } else {
                synchronized (mRotatedItems) {   
                    holder = (ItemViewHolder)convertView.getTag();
                    // A recycled view that showed another position gives up its flip entry and
                    // hides its info text, so the new item does not appear flipped.
                    if (holder.mPosition != position) {
                        RotatedItem item = mRotatedItems.get(holder.mPosition);
                        if (item!=null) {
                            mRotatedItems.put(holder.mPosition, null);
                            ((ItemViewHolder)item.view.getTag()).mInfoTv.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // Set only after the comparison above, which needs the old position.
            holder.mPosition = position;
              
            mThumbsFetcher.loadThumbs(position, convertView);
            
            FireairMediaPlayer mp = FireairMediaPlayer.getInstance(getActivity());     
            DlnaPlayerService service = mp.getPlayerService();
            if(service!=null){
                DlnaMediaProvider.DlnaMediaInfo info = service.getCurrentMedia();
                // Marks the cell whose position equals the player's current index, and only when
                // that media is a video (type 1).
                if((info.index==position)&&(info.type==1)){
                    holder.mSelectedV.setVisibility(View.VISIBLE);
                }else{
                    holder.mSelectedV.setVisibility(View.GONE);
                }
            }
            return convertView;
        }    
    }
}
