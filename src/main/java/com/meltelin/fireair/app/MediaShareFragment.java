/*
 * Builds the media-sharing screen: a tab strip paged by a ViewPager, with photo, video and audio
 * tabs plus a search tab, and a sliding drawer that works as a remote control for a DLNA playback
 * service. The fragment registers itself as the player controller of the shared FireairMediaPlayer
 * in onCreateView and onResume, and clears that registration in onPause, so the service's
 * progress, media, play-state and volume callbacks land here. While resumed, a Handler re-runs
 * updateSlidrawerVisibility every 5 seconds. That call shows the drawer only when both a player
 * service and a media renderer exist, and it reshapes the drawer's controls for photo, video or
 * audio. Clicks and seek bar drags are sent straight to the player service, and a second Handler
 * message hides the volume bar 5 seconds after its last use.
 */
package com.meltelin.fireair.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.softwinner.fireair.FireairDevice;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltelin.fireair.R;
import com.meltelin.fireair.core.DlnaMediaProvider;
import com.meltelin.fireair.core.DlnaPlayerController;
import com.meltelin.fireair.core.DlnaPlayerService;
import com.meltelin.fireair.core.FireairMediaPlayer;
import com.meltelin.fireair.media.LocalMediaScannerService;
import com.meltelin.fireair.util.Utils;

/**
 * Acts as both the tab host fragment and the DlnaPlayerController that the player calls back into.
 * Many callbacks touch views created in onCreateView, so they rely on the view being built first.
 */
public class MediaShareFragment extends Fragment implements DlnaPlayerController {
    private static final String TAG = "info";

    /**
     * TAB_IDS, TAB_TEXT_IDS and FRAGMENT_CLASSES are parallel arrays indexed by tab position and
     * must keep the same length and order. The search tab is added after them, so it becomes index
     * 3.
     */
    private static final String[] TAB_IDS = new String[] {
        "TabPhoto", "TabVideo", "TabAudio"
    };
    private static final int[] TAB_TEXT_IDS = new int[] {
        R.string.tab_photo, R.string.tab_video, R.string.tab_audio
    };
    private static final Class<?>[] FRAGMENT_CLASSES = new Class<?>[] {
        PhotoFragment.class, VideoFragment.class, AudioFragment.class
    };

    /**
     * Resolution of the position seek bar and the collapsed progress bar. Progress is position
     * scaled to 0..1000 of the duration.
     */
    private static final int SEEK_BAR_MAX = 1000;
    /**
     * Volume bar range. Its progress value is handed unchanged to the player service's setVolume.
     */
    private static final int VOLUME_BAR_MAX = 100;
    
    /**
     * Handler message that re-checks and refreshes the drawer. It is rescheduled 5 s ahead each
     * time it runs while the fragment is resumed.
     */
    private static final int UPDATE_SLIDRAWER_HANDLER = 1;
    /**
     * Handler message that switches the drawer row back from the volume bar to the seek bar.
     */
    private static final int HIDDEN_VOLUME_VIEW_HANDLER = 2;

    // Fireair Media Player
    private FireairMediaPlayer mFireairMediaPlayer;
    private long lastSeekTime; // used to prevent conflict between system refresh screen telling position and your seeking response
    private boolean displayVolumeBar; // when a video or audio is switching to next/prev, play can continue but display will be changed, so we must refresh the volume display to prevent ui shows on the audio volume adjust bar 
   
    // Views
    private LayoutInflater mLayoutInflater;
    private TabHost mTabHost;
    private ChildTabsAdapter mTabsAdapter;
    private ViewPager mViewPager;
    private SlidingDrawer mSlidingDrawer;
    private TextView mSlidrawerTitleTv;
    private ImageView mArrowUpIv;
    private ImageView mArrowDownIv;
    private ImageButton handleBttn;
    private View timeTvs;
    private View mPhotoLayout;
    private ImageButton playPauseBttn;
    private ImageButton prevBttn;
    private ImageButton nextBttn;
    private ImageButton rotateLeftBttn;
    private ImageButton rotateRightBttn;
    private ImageButton zoomUpBttn;
    private ImageButton zoomDownBttn;
    private ImageButton ratioBttn;
    private ImageButton repeatBttn;
    private ImageButton volumeBttn;
    private ProgressBar progressBar;
    private View mSeekBarLayout;
    private SeekBar seekBar;
    private TextView positionTv;
    private TextView durationTv;
    private SeekBar volumeBar;
    /**
     * True only between onResume and onPause. It gates the 5-second refresh, so no polling is
     * scheduled while the fragment is paused.
     */
    private boolean isResumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The scan is started only on a first creation (no saved state) and only while the
        // "media_scanned" setting is still false. Recreations after rotation therefore do not
        // rescan.
        super.onCreate(savedInstanceState);

        Log.e(TAG, "MediaShareFragment######onCreate()..");
        // Scan local media file
        if(savedInstanceState == null && AppConfig.getInstance(getActivity()).getBoolean(
                "media_scanned", false) == false) {
            Log.e(TAG, "mediaScan");
            mediaScan("/mnt", "com.meltelin.fireair.ACTION_MEDIASCAN");
        }

        // Fireair Media Player
        mFireairMediaPlayer = FireairMediaPlayer.getInstance(getActivity());
    }

    /**
     * Starts LocalMediaScannerService with the given action and the root directory to scan, passed
     * as the "extra_dev_path" extra.
     */
    private void mediaScan(String rootPath, String action) {
        Intent it = new Intent(getActivity(), LocalMediaScannerService.class)
            .setAction(action)
            .putExtra("extra_dev_path", rootPath);
        getActivity().startService(it);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "MediaShareFragment######onDestroy..");
        mFireairMediaPlayer = null;
        // Stores the tab that was open so that onCreateView can select it again the next time the
        // view is built.
        AppConfig.getInstance(getActivity()).setInt("SelectedMediaTab", mTabHost.getCurrentTab());
        super.onDestroy();
    }
    
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.e(TAG, "MediaShareFragment######onCreateView..");
        mLayoutInflater = inflater;
        // The layout must contain the tab host, the pager and the drawer with all the control ids
        // looked up below. Many of them are later used without null checks.
        View v = mLayoutInflater.inflate(R.layout.tab_content_media_share, container, false);
        mTabHost = (TabHost)v.findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mViewPager = (ViewPager)v.findViewById(R.id.pager);
        // The adapter links TabHost tab changes and ViewPager page swipes, so each tab added below
        // gets its own child fragment page.
        mTabsAdapter = new ChildTabsAdapter(this, mTabHost, mViewPager);

        // Add 3 file tab
        for(int i = 0; i < TAB_IDS.length; i++) {
            mTabsAdapter.addTab(mTabHost.newTabSpec(TAB_IDS[i])
                .setIndicator(getTabIndicator(i)), FRAGMENT_CLASSES[i], null);
        }
        
        // Add 1 search tab
        mTabsAdapter.addTab(mTabHost.newTabSpec("TabSearch")
                .setIndicator(getSearchTabIndicator()), SearchFragment.class, null);

        mSlidingDrawer = (SlidingDrawer)v.findViewById(R.id.media_ctrller_sd);
        mSlidrawerTitleTv = (TextView)v.findViewById(R.id.sd_title_tv);
        mArrowUpIv = (ImageView)v.findViewById(R.id.arrow_up_iv);
        mArrowDownIv = (ImageView)v.findViewById(R.id.arrow_down_iv);
        // With the drawer open, the handle shows a stop icon, and a click on it calls exitPlay
        // instead of toggling play/pause.
        mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                mArrowUpIv.setVisibility(View.GONE);
                mArrowDownIv.setVisibility(View.VISIBLE);
                
                // when drawer opened , hide progress bar and show the stop image on the handle bttn
                progressBar.setVisibility(View.GONE);
                handleBttn.setImageResource(R.drawable.ic_slidrawer_stop);
            }
        });
        
        // Closing re-runs the visibility check, which also restores the play/pause handle icon and
        // progress bar. If the renderer has gone, this is where the drawer finally becomes GONE
        // (see updateSlidrawerVisibility).
        mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                mArrowDownIv.setVisibility(View.GONE);
                mArrowUpIv.setVisibility(View.VISIBLE);
                
                updateSlidrawerVisibility();
            }
        });

        // hide the volume bar when the slidrawer is touched
        mSlidingDrawer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if(volumeBar.getVisibility() == View.VISIBLE) {
                    displayVolumeSeekbar(false);
                }
                return false;
            }
        });   

        // The handle is wired to the shared click listener. Its action depends on whether the
        // drawer is open (see mBttnsOnClickListener).
        handleBttn = (ImageButton)v.findViewById(R.id.handle_bttn);
        handleBttn.setOnClickListener(mBttnsOnClickListener);
        
        timeTvs = v.findViewById(R.id.time_tvs);
        mPhotoLayout = v.findViewById(R.id.photo_layout);
        playPauseBttn = (ImageButton)v.findViewById(R.id.play_pause_bttn);
        // Each control is null-checked here because it may be missing from the layout.
        // updateSlidrawer and the callbacks, however, use them without checks.
        if(playPauseBttn != null) {
            playPauseBttn.setOnClickListener(mBttnsOnClickListener);
        }
        prevBttn = (ImageButton)v.findViewById(R.id.prev_bttn);
        if(prevBttn != null) {
            prevBttn.setOnClickListener(mBttnsOnClickListener);
        }
        nextBttn = (ImageButton)v.findViewById(R.id.next_bttn);
        if(nextBttn != null) {
            nextBttn.setOnClickListener(mBttnsOnClickListener);
        }
        rotateLeftBttn = (ImageButton)v.findViewById(R.id.rotate_left_bttn);
        if(rotateLeftBttn != null) {
            rotateLeftBttn.setOnClickListener(mBttnsOnClickListener);
        }
        rotateRightBttn = (ImageButton)v.findViewById(R.id.rotate_right_bttn);
        if(rotateRightBttn != null) {
            rotateRightBttn.setOnClickListener(mBttnsOnClickListener);
        }
        zoomUpBttn = (ImageButton)v.findViewById(R.id.zoom_up_bttn);
        if(zoomUpBttn != null) {
            zoomUpBttn.setOnClickListener(mBttnsOnClickListener);
        }
        zoomDownBttn = (ImageButton)v.findViewById(R.id.zoom_down_bttn);
        if(zoomDownBttn != null) {
            zoomDownBttn.setOnClickListener(mBttnsOnClickListener);
        }
        ratioBttn = (ImageButton)v.findViewById(R.id.video_ratio_bttn);
        if(ratioBttn != null) {
            ratioBttn.setOnClickListener(mBttnsOnClickListener);
        }
        repeatBttn = (ImageButton)v.findViewById(R.id.audio_repeat_bttn);
        if(repeatBttn != null) {
            repeatBttn.setOnClickListener(mBttnsOnClickListener);
        }
        volumeBttn = (ImageButton)v.findViewById(R.id.volume_bttn);
        if(volumeBttn != null) {
            volumeBttn.setOnClickListener(mBttnsOnClickListener);
        }
       
        positionTv = (TextView)v.findViewById(R.id.current_time_tv);
        durationTv = (TextView)v.findViewById(R.id.total_time_tv);
        
        seekBar = (SeekBar)v.findViewById(R.id.seekbar);
        if(seekBar != null) {
            seekBar.setMax(SEEK_BAR_MAX);
            seekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        }
        volumeBar = (SeekBar)v.findViewById(R.id.volume_bar);
        if(volumeBar != null) {
            volumeBar.setMax(VOLUME_BAR_MAX);
            volumeBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        }
        progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
        if(progressBar != null) {
            progressBar.setMax(SEEK_BAR_MAX);
        }
        mSeekBarLayout = v.findViewById(R.id.seekbar_layout);
        
        // Restores the tab saved in onDestroy, defaulting to the first tab (photos).
        mTabHost.setCurrentTab(AppConfig.getInstance(getActivity()).getInt("SelectedMediaTab", 0));
        
        // Registers early so callbacks can arrive before onResume; onResume registers again and
        // onPause clears it.
        mFireairMediaPlayer.setPlayerController(this);
        
        return v;
    }

    /**
     * Inflates a text-only tab indicator whose label comes from TAB_TEXT_IDS at the same index as
     * the tab.
     */
    private View getTabIndicator(int tabIndex) {
        View view = View.inflate(getActivity(), R.layout.sub_tab_indicator, null);
        TextView tabTv = (TextView)view.findViewById(android.R.id.title);
        tabTv.setText(TAB_TEXT_IDS[tabIndex]);
        return view;
    }

    /**
     * The search tab uses its own indicator layout and sets no text here.
     */
    private View getSearchTabIndicator() {
        View view = View.inflate(getActivity(), R.layout.sub_tab_search_indicator, null);
        return view;
    }

    @Override
    public void onPause() {
        Log.e(TAG, "MediaShareFragment######onPause..");
        // Cleared before the pending refresh is removed, so no code path can schedule a new
        // 5-second refresh after this point.
        isResumed = false;
        // Detaches from the player so that progress and state callbacks stop calling into this
        // paused fragment.
        mFireairMediaPlayer.setPlayerController(null);
        mHandler.removeMessages(UPDATE_SLIDRAWER_HANDLER);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.e(TAG, "MediaShareFragment######onResume..");
        super.onResume();
        mFireairMediaPlayer.setPlayerController(this);
        // Set before the visibility check so that the check starts the 5-second refresh loop.
        isResumed = true;
        updateSlidrawerVisibility();
    }

    /**
     * Returns true when both a player service and a media renderer are present; in that case it
     * shows and refreshes the drawer. Otherwise it hides the drawer and returns false. In both
     * cases it re-arms the 5-second poll while resumed, so the drawer appears by itself once
     * playback starts elsewhere.
     */
    private boolean updateSlidrawerVisibility() {
        boolean visible = true;
        DlnaPlayerService playerService = mFireairMediaPlayer.getPlayerService();
        FireairDevice dmr = mFireairMediaPlayer.getMediaRenderer();
        if(playerService != null && dmr != null) { 
            mSlidingDrawer.setVisibility(View.VISIBLE);
            updateSlidrawer(playerService, dmr);
            
            if(isResumed) {
                // refresh the slidrawer again in 5 secs
                mHandler.removeMessages(UPDATE_SLIDRAWER_HANDLER);
                mHandler.sendEmptyMessageDelayed(UPDATE_SLIDRAWER_HANDLER, 5000);
            }
        } else {
            // An open drawer is closed rather than hidden. Its close listener then calls this
            // method again, and that second pass, finding it closed, sets it to GONE.
            if(mSlidingDrawer.isOpened()) {
                mSlidingDrawer.close();
            } else {
                mSlidingDrawer.setVisibility(View.GONE);
            }
            if(isResumed) {
                // refresh the slidrawer again in 5 secs
                mHandler.removeMessages(UPDATE_SLIDRAWER_HANDLER);
                mHandler.sendEmptyMessageDelayed(UPDATE_SLIDRAWER_HANDLER, 5000);
            }
            visible = false;
        }
        return visible;
    }
    
    /**
     * Rebuilds the drawer for the current media. The title is the "is playing" string plus the
     * media name, and the controls shown follow the media type: 0 photo, 1 video, 2 audio. Any
     * other type only updates the title.
     */
    private void updateSlidrawer(DlnaPlayerService playerService, FireairDevice dmr) {
        DlnaMediaProvider.DlnaMediaInfo dlnaMedia = playerService.getCurrentMedia();
        String titleStr = new StringBuilder(getString(R.string.is_playing)).append(" ")
                .append(dlnaMedia.name).toString();
        mSlidrawerTitleTv.setText(titleStr);
        // Photos hide the whole seek/volume row and show the rotate/zoom layout instead.
        if(dlnaMedia.type == 0) { // photo
            timeTvs.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            mSeekBarLayout.setVisibility(View.GONE);
            ratioBttn.setVisibility(View.GONE);
            repeatBttn.setVisibility(View.GONE);
            volumeBttn.setVisibility(View.GONE);
            volumeBar.setVisibility(View.GONE);

            mPhotoLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // When closed, the handle mirrors the play state. When open, it shows the stop icon
            // that matches its exitPlay action.
            if(!mSlidingDrawer.isOpened()) {
                // shows according to playstatus when drawer is closing
                if(playerService.isPlaying()) {
                    handleBttn.setImageResource(R.drawable.ic_slidrawer_pause);
                    playPauseBttn.setImageResource(R.drawable.pause_bttn_src);
                } else {
                    handleBttn.setImageResource(R.drawable.ic_slidrawer_play);
                    playPauseBttn.setImageResource(R.drawable.play_bttn_src);
                }
            } else {
                // when drawer is openning show handle bttn to stop slidrawer
                handleBttn.setImageResource(R.drawable.ic_slidrawer_stop);
            }

        } else if(dlnaMedia.type == 1) { // video
            // Re-applies whichever row (volume bar or seek bar) was showing before, so a refresh
            // or a track change does not swap the user's current view.
            displayVolumeSeekbar(displayVolumeBar);
            ratioBttn.setVisibility(View.VISIBLE);
            repeatBttn.setVisibility(View.GONE);
            volumeBttn.setVisibility(View.VISIBLE);

            mPhotoLayout.setVisibility(View.GONE);
            if(!mSlidingDrawer.isOpened()) {
                // shows according to playstatus when drawer is closing
                progressBar.setVisibility(View.VISIBLE);
                if(playerService.isPlaying()) {
                    handleBttn.setImageResource(R.drawable.ic_slidrawer_pause);
                    playPauseBttn.setImageResource(R.drawable.pause_bttn_src);
                } else {
                    handleBttn.setImageResource(R.drawable.ic_slidrawer_play);
                    playPauseBttn.setImageResource(R.drawable.play_bttn_src);
                }
            } else {
                // when drawer is openning show handle bttn to stop slidrawer
                progressBar.setVisibility(View.GONE);
                handleBttn.setImageResource(R.drawable.ic_slidrawer_stop);
            }
        } else if(dlnaMedia.type == 2) { // audio
            // Audio differs from video only in showing the repeat-mode button instead of the
            // aspect-ratio button.
            displayVolumeSeekbar(displayVolumeBar);
            ratioBttn.setVisibility(View.GONE);
            repeatBttn.setVisibility(View.VISIBLE);
            volumeBttn.setVisibility(View.VISIBLE);
            
            mPhotoLayout.setVisibility(View.GONE);
            if(!mSlidingDrawer.isOpened()) {
                progressBar.setVisibility(View.VISIBLE);
                // shows according to playstatus when drawer is closing
                if(playerService.isPlaying()) {
                    handleBttn.setImageResource(R.drawable.ic_slidrawer_pause);
                    playPauseBttn.setImageResource(R.drawable.pause_bttn_src);
                } else {
                    handleBttn.setImageResource(R.drawable.ic_slidrawer_play);
                    playPauseBttn.setImageResource(R.drawable.play_bttn_src);
                }
            } else {
                // when drawer is openning show handle bttn to stop slidrawer
                progressBar.setVisibility(View.GONE);
                handleBttn.setImageResource(R.drawable.ic_slidrawer_stop);
            }
        }

        //使slidingdrawer重新布局
        mSlidingDrawer.requestLayout();
        mSlidingDrawer.invalidate();
    }
    
    /**
     * Toggles the shared drawer row between the volume bar and the time labels plus seek bar, and
     * records the choice in displayVolumeBar. The time labels become INVISIBLE rather than GONE,
     * so they keep their space in the row.
     */
    private void displayVolumeSeekbar(boolean isDiaplay) {
        mSeekBarLayout.setVisibility(View.VISIBLE);
        if(isDiaplay) {
            displayVolumeBar = true;
            timeTvs.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.GONE);
            volumeBar.setVisibility(View.VISIBLE);
        } else {
            displayVolumeBar = false;
            volumeBar.setVisibility(View.GONE);
            timeTvs.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void open(DlnaPlayerService service) {
        // Opens the drawer only when it actually became visible, meaning a service and a renderer
        // both exist.
        if(updateSlidrawerVisibility()) {
            if(!mSlidingDrawer.isOpened()) {
                mSlidingDrawer.open();
            }
        }
        
        mSlidingDrawer.invalidate();
    }

    @Override
    public void close() {
        updateSlidrawerVisibility();
    }

    @Override
    public boolean isShowing() {
        return (mSlidingDrawer.getVisibility() == View.VISIBLE);
    }

    @Override
    public void updateMediaInfo(DlnaPlayerService service) {
        
    }

    @Override
    public void updateProgress(final int position, final int duration) {
        // Drops progress reports for 2 seconds after a user seek, so a report sent before the seek
        // took effect does not pull the bar back.
        if(System.currentTimeMillis() - lastSeekTime >= 2000) { // skip updates for 2 seconds after a seek
            // Posted to the UI thread because the views below may only be changed there.
            getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    if(duration > 0) {
                        // Computed in long to avoid int overflow: in int, any position above
                        // 2,147,483 would overflow when multiplied by 1000. Example: position
                        // 30000, duration 120000 gives 30000000 / 120000 = 250 of 1000.
                        long temp = position * 1000l;
                        int progress = (int)(temp / duration);
                        if(seekBar != null) {
                            seekBar.setProgress(progress);
                            positionTv.setText(Utils.stringForTime(position));
                            String durationStr = Utils.stringForTime(duration);
                            // The duration label is rewritten only when its text changes.
                            if(!durationStr.equals(durationTv.getText())) {
                                durationTv.setText(durationStr);
                            }
                        }
                        if(progressBar != null) {
                            progressBar.setProgress(progress);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onMediaChanged(final DlnaPlayerService service) {
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Skips the refresh when no renderer is set. Unlike updateSlidrawerVisibility, it
                // does not check the service for null.
                FireairDevice dmr = mFireairMediaPlayer.getMediaRenderer();
                if(dmr != null) {
                    updateSlidrawer(service, dmr);
                }
            }
        });
    }

    @Override
    public void updatePlayPause(final DlnaPlayerService service) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(service.isPlaying()) {
                    playPauseBttn.setImageResource(R.drawable.pause_bttn_src);
                    // The handle icon is changed only while the drawer is closed; when open, it
                    // must keep showing stop.
                    if(!mSlidingDrawer.isOpened()) {
                        handleBttn.setImageResource(R.drawable.ic_slidrawer_pause);
                    }
                } else {
                    playPauseBttn.setImageResource(R.drawable.play_bttn_src);
                    if(!mSlidingDrawer.isOpened()) {
                        handleBttn.setImageResource(R.drawable.ic_slidrawer_play);
                    }
                }
            }
        });
    }

    @Override
    public void updateVolume(int volume) {
        volumeBar.setProgress(volume);
    }
    
    /**
     * Runs on the thread that created the fragment, which is the UI thread, so both messages may
     * touch views directly.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_SLIDRAWER_HANDLER:
                    updateSlidrawerVisibility();
                    break;
                case HIDDEN_VOLUME_VIEW_HANDLER:
                    // On a photo the seek row stays hidden; only the volume choice is reset.
                    if(mPhotoLayout.getVisibility() == View.VISIBLE) {
                        displayVolumeBar = false;
                    } else {
                        displayVolumeSeekbar(false);
                    }
                    break;
                default:
                    break;
            }
        }

    };
    
    /**
     * Shared by the position seek bar and the volume bar, which are told apart by view id. Only
     * changes made by the user are acted on, so progress set by updateProgress or updateVolume
     * triggers no seek or volume call.
     */
    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser) {
                DlnaPlayerService playerService = mFireairMediaPlayer.getPlayerService();
                if(playerService != null) {
                    if(seekBar.getId() == R.id.seekbar) {
                        // Reads the duration from the current media, not from the last progress
                        // report.
                        int duration = playerService.getCurrentMedia().duration;
                        if(duration != 0 && fromUser) {
                            // Recorded before seeking so that updateProgress ignores reports for
                            // the next 2 seconds.
                            lastSeekTime = System.currentTimeMillis();
                            // Divides before multiplying, so the remainder of duration / 1000 is
                            // dropped. Example: duration 120000 and progress 250 give 120 * 250 =
                            // 30000; duration 1500 and progress 500 give 1 * 500 = 500.
                            int pos = duration / 1000 * progress;
                            playerService.seek(pos);
                            positionTv.setText(Utils.stringForTime(pos));
                        }
                    } else if(seekBar.getId() == R.id.volume_bar){
                        playerService.setVolume(progress);
                        // Each volume change restarts the 5-second timer, so the bar hides 5
                        // seconds after the last drag.
                        mHandler.removeMessages(HIDDEN_VOLUME_VIEW_HANDLER);
                        mHandler.sendEmptyMessageDelayed(HIDDEN_VOLUME_VIEW_HANDLER, 5000);
                    }
                }
            }   
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };
    
    /**
     * One listener serves every drawer button, dispatched by view id. All clicks do nothing while
     * no player service exists.
     */
    private final View.OnClickListener mBttnsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DlnaPlayerService playerService = mFireairMediaPlayer.getPlayerService();
            if(playerService != null) {
                int btnId = v.getId();
                if(btnId == R.id.handle_bttn) {
                    // An open drawer shows the stop icon, so a click ends playback. A closed
                    // drawer shows the play/pause state, so a click toggles it.
                    if(mSlidingDrawer.isOpened()) {
                        playerService.exitPlay();
                    } else {
                        // The icon is switched right away instead of waiting for the
                        // updatePlayPause callback.
                        if(playerService.isPlaying()) {
                            playerService.pause();
                            ((ImageButton)v).setImageResource(R.drawable.ic_slidrawer_play);
                        } else {
                            playerService.play();
                            ((ImageButton)v).setImageResource(R.drawable.ic_slidrawer_pause);
                        }
                    }
                } else if(btnId == R.id.play_pause_bttn) {
                    if(playerService.isPlaying()) {
                        playerService.pause();
                        ((ImageButton)v).setImageResource(R.drawable.play_bttn_src);
                    } else {
                        playerService.play();
                        ((ImageButton)v).setImageResource(R.drawable.pause_bttn_src);
                    }
                } else if(btnId == R.id.prev_bttn) {
                    playerService.playPrev();
                } else if(btnId == R.id.next_bttn) {
                    playerService.playNext();
                } else if(btnId == R.id.rotate_left_bttn) {
                    playerService.rotateLeft();
                } else if(btnId == R.id.rotate_right_bttn) {
                    playerService.rotateRight();
                } else if(btnId == R.id.zoom_up_bttn) {
                    playerService.zoomUp();
                } else if(btnId == R.id.zoom_down_bttn) {
                    playerService.zoomDown();
                } else if(btnId == R.id.audio_repeat_bttn) {
                    DlnaMediaProvider dmp = mFireairMediaPlayer.getMediaProvider();
                    if(dmp != null) {
                        // cycle the play mode: 2 -> 4 -> 3 -> 2
                        int playMode = dmp.getPlayMode();
                        // A play mode other than these three is left unchanged and keeps its icon.
                        if(playMode == DlnaMediaProvider.DLNA_PLAYMODE_REPEAT_ALL) {
                            repeatBttn.setImageResource(R.drawable.audio_repeat_bttn_random);
                            dmp.setPlayMode(getActivity(), DlnaMediaProvider.DLNA_PLAYMODE_REPEAT_RANDOM);
                        } else if(playMode == DlnaMediaProvider.DLNA_PLAYMODE_REPEAT_RANDOM) {
                            repeatBttn.setImageResource(R.drawable.audio_repeat_bttn_1);
                            dmp.setPlayMode(getActivity(), DlnaMediaProvider.DLNA_PLAYMODE_REPEAT_ONE);
                        } else if(playMode == DlnaMediaProvider.DLNA_PLAYMODE_REPEAT_ONE) {
                            repeatBttn.setImageResource(R.drawable.audio_repeat_bttn_all);
                            dmp.setPlayMode(getActivity(), DlnaMediaProvider.DLNA_PLAYMODE_REPEAT_ALL);
                        }
                    }
                } else if(btnId == R.id.volume_bttn) {
                    // Cleared first so that a pending hide from an earlier show cannot fire after
                    // this toggle.
                    mHandler.removeMessages(HIDDEN_VOLUME_VIEW_HANDLER);
                    // shows according to displayvolumebar info
                    if(displayVolumeBar) {
                        displayVolumeSeekbar(false);
                    } else {
                        displayVolumeSeekbar(true);
                        // Only showing the bar arms the auto-hide. Hiding it by hand leaves no
                        // message pending.
                        mHandler.sendEmptyMessageDelayed(HIDDEN_VOLUME_VIEW_HANDLER, 5000);
                    }
                }
            }
        }
    };
}
