/*
 * Shows the device's audio items as a list and plays a tapped item through FireairMediaPlayer, or
 * through an outside app when enterPlay returns false. Rows come from a LocalMediaInfoAdapter of
 * type 2 and get thumbnails through a ThumbsFetcher. onCreate must run before onCreateView, since
 * the list adapter is built there, and getView uses the inflater that onCreateView stores. A
 * receiver registered in onCreate tracks scan start and finish broadcasts. A media listener,
 * active from onResume to onPause, marks the playing row. The click handlers, the animation
 * listener and Rotate3dAnimation share mRotatedItems to flip rows about the Y axis.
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
import android.widget.ImageView;
import android.widget.ListView;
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

/**
 * Acts as its own list click and long-click listener; both handlers are attached to mListView in
 * onCreateView.
 */
public class AudioFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "info";

    private TextView mTextviewNoMedia;
    private BroadcastReceiver mBroadcastReceiver;

    private AudioThumbsAdapter mAdapter;
    private LayoutInflater mLayoutInflater;
    private ThumbsFetcher mThumbsFetcher;
    private LocalMediaInfoAdapter mLocalMediaInfoAdapter;
    private VideoThumbsTextureViewManager mThumbsTextureViewManager;
    private ListView mListView;
    /**
     * Stays null until onCreateView runs; until then showMediaScannerProgressBar ignores its
     * calls.
     */
    private View mMediaScanProgressView = null;
    /**
     * Counts scan starts not yet matched by a finish; the progress view is visible only while the
     * count is above zero.
     */
    private int mMediaScanProgressViewRefCounter = 0;
    /**
     * Keyed by list position; an entry whose direction is true is a row currently turned. Entries
     * are set to null after a row turns back. Every access shown locks on this map.
     */
    private final SparseArray<RotatedItem> mRotatedItems = new SparseArray<RotatedItem>();

    /**
     * The sort method and folder are passed unchanged to each loadFolderMedias call in this class.
     */
    private int mSortMehod = 1;
    private String mSelectedFolder = "/mnt";
    /**
     * True from onPause until onResume; the receiver reads it to decide whether to count a scan
     * start.
     */
    private Boolean mOnPause = false;

    /**
     * 200 * 1024 * 1024 = 209715200 bytes.
     */
    private final static int THUMBS_DISKCACHE_SIZE = 200 * 1024 * 1024;
    public static final String IMAGE_CACHE_DIR = "thumbs";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "AudioFragment######onCreate()..");

        registerBroadcast();

        mAdapter = new AudioThumbsAdapter(getActivity());
        ThumbsCache.ImageCacheParams cacheParams = new ThumbsCache.ImageCacheParams(IMAGE_CACHE_DIR);
        // Scales the memory cache by the app's memory class in megabytes: if that were 64, this
        // gives 1048576 * 64 / 15 = 4473924 bytes, with integer division.
        cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity())/15;
        cacheParams.diskCacheSize = THUMBS_DISKCACHE_SIZE;
        // The ThumbsFetcher loads thumbnails into the list items
        mThumbsFetcher = new ThumbsFetcher(getActivity());
        // Type 2 is the same code this class uses for these items in getView, the drag intent, the
        // DlnaMediaInfo and the media listener.
        mLocalMediaInfoAdapter = LocalMediaInfoAdapter.getInstance(getActivity(), 2);
        mThumbsFetcher.setAdapter(mLocalMediaInfoAdapter);
        mThumbsFetcher.setLoadingImage(R.drawable.audio_loading_thumb);
        mThumbsFetcher.setImageCache(ThumbsCache.findOrCreateCache(getActivity(), cacheParams));
        mThumbsTextureViewManager = VideoThumbsTextureViewManager.getInstance(getActivity());
        mThumbsFetcher.setVideoThumbsTextureViewManager(mThumbsTextureViewManager);
        mThumbsFetcher.setAthumbEnable(false);

        // At this point onCreateView has not run, so mTextviewNoMedia is null and the no-media
        // text is not updated by this first load.
        loadFolderMedias(mSortMehod, mSelectedFolder,false);

    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "AudioFragment######onDestroy()..");
        // Pairs with registerBroadcast in onCreate, so the receiver lives for the fragment's whole
        // life, including while paused.
        unregisterBroadcast();

        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, "AudioFragment######onCreateView()..");
        // Kept for getView, which inflates row layouts with it.
        mLayoutInflater = inflater;

        View view = mLayoutInflater.inflate(R.layout.tab_content_medias_audio, container, false);
        mListView = (ListView)view.findViewById(R.id.listView);
        mTextviewNoMedia = (TextView) view.findViewById(R.id.textview_no_media);
        mMediaScanProgressView = view.findViewById(R.id.progressbar_mediascan);

        // mAdapter was created in onCreate, so it is non-null here.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        return view;
    }


    @Override
    public void onPause() {
        Log.e(TAG, "AudioFragment######onPause()..");
        mOnPause = true;

        // The fetcher and texture views are paused here and resumed in onResume. The media
        // listener is removed, so no row updates arrive while paused.
        mThumbsFetcher.setExitTasksEarly(true);
        mThumbsTextureViewManager.suspendAllTextureView();
        FireairMediaPlayer.getInstance(getActivity()).deregisterMediaChangedListener(mMediaChangedListener);
        super.onPause();
    }


    @Override
    public void onResume() {
        Log.e(TAG, "AudioFragment######onResume()..");
        super.onResume();
        mOnPause = false;

        mThumbsFetcher.setExitTasksEarly(false);
        mThumbsTextureViewManager.resumeAllTextureView();
        // Redraws the rows so the selected marker matches the current media, which may have
        // changed while the listener was removed.
        mAdapter.notifyDataSetChanged();
        FireairMediaPlayer.getInstance(getActivity()).registerMediaChangedListener(mMediaChangedListener);
    }

    private void registerBroadcast() {
        // The null check means repeated calls register only one receiver.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals("com.meltelin.fireair.BROADCAST.photoscan_start")) {
                        // While paused, a start is not counted. A finish lowers the count and
                        // reloads even while paused, so the list is current on resume.
                        if (!mOnPause)
                            showMediaScannerProgressBar(true);
                    } else if (action.equals("com.meltelin.fireair.BROADCAST.photoscan_finish")) {
                        // Records in AppConfig that a media scan has completed.
                        AppConfig.getInstance(getActivity()).setBoolean("media_scanned", true);

                        showMediaScannerProgressBar(false);
                        // Reloading before notifying lets the list show the new items; the reload
                        // also refreshes the no-media text from the new count.
                        loadFolderMedias(mSortMehod, mSelectedFolder, false);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.meltelin.fireair.BROADCAST.photoscan_start");
            intentFilter.addAction("com.meltelin.fireair.BROADCAST.photoscan_finish");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered on the activity, so unregisterBroadcast must use that same activity.
            getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    private void unregisterBroadcast() {
        if (mBroadcastReceiver != null) {
            // Cleared so a later register can run again and a second unregister is skipped.
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Shows the no-media text only when the count is 0 and hides it otherwise; does nothing before
     * onCreateView.
     */
    private void setBackgroundTextview(int num) {
        if (mTextviewNoMedia != null) {
            if (num == 0) {
                mTextviewNoMedia.setText(getString(R.string.str_no_media));
                mTextviewNoMedia.setVisibility(View.VISIBLE);
            } else
                mTextviewNoMedia.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the count from mLocalMediaInfoAdapter and updates the no-media text from it; every
     * call in this class passes appendMode false.
     */
    private int loadFolderMedias(int method,String path,boolean appendMode) {
        int num = mLocalMediaInfoAdapter.loadFolderMedias(method, path,appendMode);
        Log.e(TAG, "########loadFolderMedias()..num = " + num);
        setBackgroundTextview(num);
        return num;
    }

    public void showMediaScannerProgressBar(boolean show) {
        // Before onCreateView the view is null, so the counter is not changed either.
        if (mMediaScanProgressView != null) {
            if (show)
                mMediaScanProgressViewRefCounter++;
            else
                mMediaScanProgressViewRefCounter--;
            // Keeps the count from going negative, for example when a finish arrives for a start
            // that was not counted while paused. With starts at 1 and 2 and one finish, the count
            // is 1 and the bar stays visible.
            if (mMediaScanProgressViewRefCounter < 0)
                mMediaScanProgressViewRefCounter = 0;
            mMediaScanProgressView.setVisibility(mMediaScanProgressViewRefCounter>0?View.VISIBLE:View.GONE);
        }

    }

    /**
     * Reads its size and items through mThumbsFetcher.getAdapter(), which is
     * mLocalMediaInfoAdapter as set in onCreate, so the list and the fetcher share one data
     * source.
     */
    private class AudioThumbsAdapter extends BaseAdapter {
        public AudioThumbsAdapter(Context context) {
        }

        @Override
        public int getCount() {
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
        public View getView(int position, View convertView, ViewGroup container) {

            ItemViewHolder viewHolder;
            // Inflates a row and caches its child views in a holder stored as the tag; recycled
            // rows reuse that holder.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.audio_grid_item, null);
                viewHolder = new ItemViewHolder();
                viewHolder.mThumbIv = (ImageView) convertView.findViewById(R.id.grid_item_image);
                viewHolder.mInfoTv = (TextView) convertView.findViewById(R.id.media_info_tv);
                viewHolder.mSelectedV = convertView.findViewById(R.id.selected_itemv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            LocalMediaInfo localMedia = (LocalMediaInfo) mLocalMediaInfoAdapter.getItem(position);

            viewHolder.mInfoTv.setText(localMedia.mName);
            // Stored so handlers that only have the row view can find its list position.
            viewHolder.mPosition = position;
            mThumbsFetcher.loadThumbs(position, convertView);

            FireairMediaPlayer mp = FireairMediaPlayer.getInstance(getActivity());
            DlnaPlayerService playerService = mp.getPlayerService();
            // With no player service, the marker keeps whatever visibility the recycled row had.
            if (playerService != null) {
                DlnaMediaProvider.DlnaMediaInfo mediaInfo = playerService.getCurrentMedia();
                // Marks the row only when the current media is of type 2 and its index equals this
                // list position.
                if (mediaInfo.index == position && mediaInfo.type == 2) {
                    viewHolder.mSelectedV.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mSelectedV.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

    }

    private static class ItemViewHolder {
        ImageView mThumbIv;
        TextView mInfoTv;
        View mSelectedV;
        int mPosition;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {

        LocalMediaInfo localMedia = (LocalMediaInfo) mLocalMediaInfoAdapter.getItem(position);

        Intent intent = new Intent("com.sofrwinner.fireair.ACTION_DLNA_PLAY");
        Uri mediaUri = Uri.fromFile(new File(localMedia.mPath));
        intent.setData(mediaUri);
        intent.putExtra("mediaType", 2);
        intent.putExtra("mediaIndex", localMedia.mNum);
        intent.putExtra("mediaName", localMedia.mName);

        ItemViewHolder viewHolder = (ItemViewHolder)view.getTag();

        // The thumbnail view is passed as the drag's local state; the flags are 0.
        viewHolder.mThumbIv.startDrag(ClipData.newIntent("Intent", intent), new View.DragShadowBuilder(viewHolder.mThumbIv),viewHolder.mThumbIv,0);
        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // A click on a turned row turns it back instead of playing it.
        RotatedItem rotatedItem = mRotatedItems.get(position);

        if (rotatedItem !=null && rotatedItem.direction) {
            rotatedItem.direction = false;
            // mAnimationListener clears the map entry when this back rotation ends.
            final Rotate3dAnimation rotation = new Rotate3dAnimation(view.getWidth() / 2, view.getHeight() / 2, position, rotatedItem.direction);
            rotation.setAnimationListener(mAnimationListener);
            view.startAnimation(rotation);
        } else {
            LocalMediaInfo localMedia = (LocalMediaInfo) mLocalMediaInfoAdapter.getItem(position);

            DlnaMediaProvider.DlnaMediaInfo midiaInfo = new DlnaMediaProvider.DlnaMediaInfo();
            // The index sent to the player is the item's mNum, not its list position.
            midiaInfo.index = localMedia.mNum;
            midiaInfo.type = 2;
            midiaInfo.path = localMedia.mPath;
            midiaInfo.name = localMedia.mName;

            FireairMediaPlayer mp =  FireairMediaPlayer.getInstance(getActivity());
            DlnaMediaProvider mediaProvider = DlnaMediaProvider.get(getActivity(), 2);
            mediaProvider.setCurrent(midiaInfo);
            mp.setMediaProvider(mediaProvider);
            // enterPlay returning false sends the item to playMediaLocal.
            if (!mp.enterPlay()) {
                playMediaLocal(localMedia);
            }
        }
    }


    //远程投影失败，直接在本机使用第三方播放器播放。
    private void playMediaLocal(LocalMediaInfo localMedia) {
        Intent it = new Intent();
        it.setAction(android.content.Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(localMedia.mPath));
        it.setDataAndType(uri, "audio/*");
        startActivity(it);
    }

    /**
     * Posts its work to the UI thread and skips it when the fragment has no activity.
     */
    private final FireairMediaPlayer.MediaChangedListener mMediaChangedListener = new FireairMediaPlayer.MediaChangedListener() {
        @Override
        public void updateMediaSelected(int type, final int index, final boolean selected) {
            if (type == 2) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int first = mListView.getFirstVisiblePosition();
                            int last = mListView.getLastVisiblePosition();
                            // Only visible rows are updated; getChildAt takes an index relative to
                            // the first visible position, so index 12 with first 10 is child 2.
                            if (index >= first && index <= last ) {
                                View view = mListView.getChildAt(index-first);
                                ItemViewHolder holder = (ItemViewHolder)view.getTag();
                                holder.mSelectedV.setVisibility(selected?View.VISIBLE:View.GONE);
                            }
                        }
                    });
                }
            }
        }
    };

    private final Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {


        }

        // After a back rotation (direction false) the entry is cleared, so the next click on that
        // row plays it.
        @Override
        public void onAnimationEnd(Animation animation) {
            synchronized (mRotatedItems) {
                int position = ((Rotate3dAnimation) animation).getPosition();
                RotatedItem rotatedItem = mRotatedItems.get(position);

                if (rotatedItem != null && !rotatedItem.direction ) {
                    // Storing null keeps the key in the map; later lookups return null and the
                    // loop in the click listener skips it.
                    mRotatedItems.put(position, null);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Holds the row view that was turned; direction is true while the row shows its turned side.
     */
    private static class RotatedItem {
        boolean direction;
        final View view;
        RotatedItem(View view) {
            this.view = view;
        }
    }

    /**
     * Handles clicks on a child of a row: the parent is the row view, whose holder gives the list
     * position.
     */
    private final View.OnClickListener mItemInfoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            synchronized (mRotatedItems) {
                View view = (View) v.getParent();
                int position = ((ItemViewHolder) view.getTag()).mPosition;

                RotatedItem rotateItem = mRotatedItems.get(position);

                if (rotateItem != null && rotateItem.direction) {
                    rotateItem.direction = false;
                    final Rotate3dAnimation rotation = new Rotate3dAnimation(view.getWidth() / 2, view.getHeight() / 2, position, rotateItem.direction);
                    rotation.setAnimationListener(mAnimationListener);
                    view.startAnimation(rotation);
                } else {
                    //一次只激活一个元素
                    int size = mRotatedItems.size();
                    // Turns back every other row still marked as turned, each with an animation
                    // keyed to its own position.
                    for (int i = 0; i < size; i++) {
                        int key = mRotatedItems.keyAt(i);
                        RotatedItem item = mRotatedItems.get(key);

                        if (item != null && item.direction) {
                            item.direction = false;
                            // Rotate the previously active item back; the listener clears it when done
                            final Rotate3dAnimation rotation = new Rotate3dAnimation(item.view.getWidth() / 2, item.view.getHeight() / 2, key, false);
                            rotation.setAnimationListener(mAnimationListener);
                            item.view.startAnimation(rotation);
                        }
                    }

                    // Reuses the row's existing entry or adds a new one, marking it turned before
                    // the animation starts.
                    RotatedItem item = rotateItem;
                    if (item == null) {
                        item = new RotatedItem(view);
                        item.direction = true;
                        mRotatedItems.put(position, item);
                    } else {
                        item.direction = true;
                    }

                    // Create a new 3D rotation with the supplied parameter
                    final Rotate3dAnimation rotation2 = new Rotate3dAnimation(view.getWidth() / 2, view.getHeight() / 2, position, true);
                    // This forward animation has no listener, so the entry keeps direction true
                    // after it ends.
                    view.startAnimation(rotation2);
                }
            }
        }
    };

    /**
     * 容器上的动画
     */
    private class Rotate3dAnimation extends Animation {

        /**
         * Pivot point, passed as half the view's width and height.
         */
        private final float centerX;
        private final float centerY;
        private final boolean direction;
        private final int position;
        private Camera camera;

        /**
         * Greatest push away from the viewer: depth = (0.5 - |t - 0.5|) * 310, which is 0 at the
         * start and end and 155 at t = 0.5.
         */
        public static final float DEPTH_Z = 310.0f;

        public Rotate3dAnimation(float centerX, float centerY, int position, boolean direction) {
            super();
            this.position = position;
            this.direction = direction;
            this.centerX = centerX;
            this.centerY = centerY;
            // Each flip lasts 300 ms.
            setDuration(300);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // A fresh Camera per animation; it is created here, before the first frame runs
            // applyTransformation.
            camera = new Camera();
        }

        public int getPosition() {
            return position;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Uses the same lock as the click listener and onAnimationEnd.
            synchronized (mRotatedItems) {

                RotatedItem rotateItem = mRotatedItems.get(position);

                // If the entry is already null, no transform is applied this frame.
                if (rotateItem != null) {
                    ItemViewHolder holder = (ItemViewHolder) rotateItem.view.getTag();

                    // Changes the text only near the midpoint, when the row is edge-on, so the
                    // change is hard to see.
                    if (interpolatedTime >= 0.5f && interpolatedTime < 0.6f) {
                        if (direction) {
                            holder.mInfoTv.setVisibility(View.VISIBLE);
                            LocalMediaInfo localMedia = (LocalMediaInfo) mLocalMediaInfoAdapter.getItem(position);
                            holder.mInfoTv.setText(localMedia.mName);
                        } else {
                            holder.mInfoTv.setVisibility(View.GONE);
                        }
                    }

                    // Forward (true) goes from 0 to 180 degrees. Backward (false) goes from 360 to
                    // 180 degrees.
                    float from = direction ? 0.0f : 360.0f;
                    float to = direction ? 180.0f : 180.0f;

                    float degree = from + ((to - from) * interpolatedTime);

                    // Subtracting 180 past the midpoint makes the second half end face-on.
                    // Forward: t = 0.75 gives 135 - 180 = -45, and t = 1 gives 0. Backward: t =
                    // 0.75 gives 225 - 180 = 45.
                    boolean overHalf = (interpolatedTime > 0.5f);
                    if (overHalf) {
                        degree = degree - 180.0f;
                    }
                    float depth = (0.5f - Math.abs(interpolatedTime - 0.5f)) * DEPTH_Z;

                    Matrix matrix = transformation.getMatrix();

                    // save and restore return the camera to its prior state after each frame's
                    // matrix is taken.
                    camera.save();
                    camera.translate(0.0f, 0.0f, depth);
                    camera.rotateY(degree);
                    camera.getMatrix(matrix);
                    camera.restore();

                    // Moves the pivot to the view's center, so the turn is about the center
                    // instead of the top-left corner.
                    matrix.preTranslate(-centerX, -centerY);
                    matrix.postTranslate(centerX, centerY);
                }
            }
        }
    }


}
