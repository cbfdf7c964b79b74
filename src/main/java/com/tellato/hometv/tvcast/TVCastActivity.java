/*
 * Shows a paged list of broadcast programs (TV, favourites, recordings, search) over a LibVLC
 * video surface, and plays streams fetched from a networked box. init runs the setup steps in a
 * fixed order: network objects first, because building the lists already sends a play request for
 * the last program. Playback is a message chain. playProgram sends a request, a successful
 * MSG_PLAY_PROGRAM_RESULT asks for the URL, and an MSG_GET_URL reply either schedules a one-second
 * retry or hands the URL to play. LibVLC events arrive on TVCastEventHandler, and video geometry
 * arrives through setSurfaceSize, which posts to mHandler so changeSurfaceSize runs in the
 * handler's loop. Taps and swipes on the surface toggle OSD overlays, switch programs or open the
 * system-info OSD.
 */
package com.tellato.hometv.tvcast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellato.hometv.GuideCustomActivity;
import com.tellato.hometv.R;
import com.tellato.hometv.remotecontrol.CustomActivity;
import com.tellato.hometv.tvcast.osd.OSDEPGMainInfo;
import com.tellato.hometv.tvcast.osd.OSDInterface;
import com.tellato.hometv.tvcast.osd.OSDManager;
import com.tellato.hometv.tvcast.osd.OSDProgramControl;
import com.tellato.hometv.tvcast.osd.OSDProgramInfo;
import com.tellato.hometv.tvcast.osd.OSDScreenShow;
import com.tellato.hometv.tvcast.osd.OSDStorage;
import com.tellato.hometv.tvcast.osd.OSDSystemInfo;
import com.tellato.hometv.tvcast.osd.PlayerControl;
import com.tellato.net.connect.MessageSendLan;
import com.tellato.net.connect.ProgramReceiver;
import com.tellato.net.connect.ProgramStorage;
import com.tellato.net.state.Screen;
import com.tellato.program.Program;
import com.tellato.program.ShortEPG;
import com.tellato.util.LogUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Util;
import org.videolan.libvlc.WeakHandler;

/**
 * Implements IVideoPlayer so LibVLC can report video geometry through setSurfaceSize; the surface
 * callback passes this activity to attachSurface as that player.
 */
public class TVCastActivity extends CustomActivity implements IVideoPlayer {
    // 单一tab 定制化布局
    private ListView mTvListView;
    /**
     * Each of these lists sits in its own pager page; every page is inflated from the same layout,
     * so each list has the same id.
     */
    private ListView mFavListView;
    private ListView mSearchListView;
    /**
     * Despite its name, this list shows the PVR recording list through a RecordAdapter and lives
     * on the INDEX_EPG page.
     */
    private ListView mFileListView;
    // ViewPager
    private ViewPager mViewPager;
    // 图片
    private ImageView mTvItemIndicatorImg;
    /**
     * Width in pixels of the tab indicator bitmap, read once in InitImageView and used to compute
     * the indicator's slide distance.
     */
    private int imgWidth;
    /**
     * Left margin that centres the indicator inside one tab; also half the gap added to imgWidth
     * to get the distance between tabs.
     */
    private int imgOffset = 0;
    private LinearLayout mTVItemView;
    private LinearLayout mSearchItemView;
    /**
     * Stays visible until 500 ms after LibVLC reports MediaPlayerPlaying.
     */
    private LinearLayout mLoadingLayout; // 加载中界面

    /**
     * Page indices double as tab indices: click handling, setSearchEtxFocus and getViewByTpe all
     * use these values as pager positions.
     */
    public static final int INDEX_TV = 0;
    public static final int INDEX_FAV = 1;
    public static final int INDEX_EPG = 2;
    public static final int INDEX_SEARCH = 3;
    private EditText mSearchEdt;

    /**
     * Holds the last search result and is indexed by click position on the search page; it stays
     * null until the first text change.
     */
    private ArrayList<Program> mCurPrograms;

    private static final String TAG = "TVCAST";

    // 播放器相关控件
    private SurfaceView mSurface;
    private SurfaceHolder mSurfaceHolder;
    private int mVideoHeight;
    private int mVideoWidth;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    private int mSarNum;
    private int mSarDen;
    private FrameLayout mSurfaceFrame;
    private OSDManager mOSDManager;
    private PlayerControl mPlayerControl;

    /**
     * Message Sender
     */
    private MessageSendLan mDTVMessageSender;

    /**
     * Program Reciever
     */
    private ProgramReceiver mProgramReceiver;


    /**
     * ******Player Params *******
     */
    private LibVLC mLibVLC;
    /**
     * Set once playback reaches its end, so later lost-video events no longer restart the player.
     */
    private boolean mEndReached = false;

    /**
     * Number of pager pages; getViewByTpe reads up to INDEX_SEARCH (3), so this must stay at least
     * 4.
     */
    private final static int MOUNT_TITLE = 4;


    @Override
    protected void setlayout() {
        setContentView(R.layout.layout_tvcast);

    }

    @Override
    protected void init() {
        // Order matters: initListView (inside initView) reads mProgramReceiver and sends a play
        // request through mDTVMessageSender, initSurfaceView hands LibVLC to mPlayerControl, and
        // initOSD passes mPlayerControl to the OSD manager.
        initLoading();
        initNetConnect();
        initView();
        initSurfaceView();
        startTVCastRunnable();
        initOSD();
    }

    @Override
    protected void setOnBackClick() {
        // The back button shares the activity's click listener, whose key_back case tells the box
        // to stop playing and then finishes.
        mbackBtn.setOnClickListener(mOnClickListener);
        super.setOnBackClick();
    }

    private void initLoading() {
        mLoadingLayout = (LinearLayout) findViewById(R.id.tvcast_loading);
    }

    private void initNetConnect() {
        mDTVMessageSender = new MessageSendLan();
        mProgramReceiver = ProgramReceiver.instance();
        // PlayerControl is obtained as a shared instance and wired here to this activity, the LAN
        // sender and the program storage, so OSD views and gestures reach the same objects.
        mPlayerControl = PlayerControl.getPlayerControl();
        mPlayerControl.setPlayerControl(this, mDTVMessageSender, mProgramReceiver.getProgramStorage());
    }


    private void initView() {
        // 创建ViewPager
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildLayout());
        PageChangedListener pageChangedListener = new PageChangedListener();
        mViewPager = (ViewPager) findViewById(R.id.tv_vertical_viewPager);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(pageChangedListener);

        // Must run after setAdapter, because getViewByTpe finds pages through the pager's adapter.
        initListView();
        InitImageView();

        mTVItemView = (LinearLayout) findViewById(R.id.title_layout); // TVcast item title
        mSearchItemView = (LinearLayout) findViewById(R.id.item_search); // TVcast search item

        TextView tabTV = (TextView) findViewById(R.id.tvcast_tab_tv);
        TextView tabFAV = (TextView) findViewById(R.id.tvcast_tab_fav);
        TextView tabEPG = (TextView) findViewById(R.id.tvcast_tab_epg);

        tabTV.setOnClickListener(mOnClickListener);
        tabFAV.setOnClickListener(mOnClickListener);
        tabEPG.setOnClickListener(mOnClickListener);

        LinearLayout searchBtn = (LinearLayout) findViewById(R.id.tv_search); // 获得搜索按钮
        searchBtn.setOnClickListener(mOnClickListener);

        ImageButton startSearchBtn = (ImageButton) findViewById(R.id.tvcast_btn_search);// 开始搜索按钮
        startSearchBtn.setOnClickListener(mOnClickListener);

        mSearchEdt = (EditText) findViewById(R.id.tvcast_edittext_search); // 搜索框
        // Every text change reruns the search; the editor action listener only reacts to the send
        // action.
        mSearchEdt.addTextChangedListener(mEtxWatcher);
        mSearchEdt.setOnEditorActionListener(mEtxEditor);

        ImageButton searchBackBtn = (ImageButton) findViewById(R.id.tvcast_btn_back); // 搜搜返回按钮
        searchBackBtn.setOnClickListener(mOnClickListener);

    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stays 0 (INDEX_TV) for any click that does not choose a tab.
            int tabIndex = 0;
            switch (v.getId()) {
                case R.id.key_back:
                    /**停止播放**/
                    mDTVMessageSender.stopPlay();
                    finish();
                    break;
                case R.id.player_surface:
                    // The touch listener handles ACTION_UP before the click fires, so a swipe
                    // longer than 50 px suppresses the OSD toggle; returning here keeps the pager
                    // where it is.
                    if (!mTouchStatusMove) {
                        showInitOSD(true);
                    }
                    return;
                case R.id.tvcast_tab_tv:
                    tabIndex = INDEX_TV;
                    break;
                case R.id.tvcast_tab_fav:// Fav Item
                    tabIndex = INDEX_FAV;
                    break;
                case R.id.tvcast_tab_epg:// Epg Item
                    tabIndex = INDEX_EPG;
                    break;
                case R.id.tv_search:// 搜索
                    LogUtil.d(TAG, "Search Main------>");
                    tabIndex = INDEX_SEARCH;
                    break;
                case R.id.tvcast_btn_back: // 返回
                    LogUtil.d(TAG, "Back Pressed");
                    setSearchItemVisible(false);
                    break;
                case R.id.tvcast_btn_search: // 搜索
                    LogUtil.d(TAG, "Search Pressed");
                    tabIndex = INDEX_SEARCH;
                    break;
                default:
                    break;
            }
            // Every click but a surface tap reaches this line. Clicks that set no tab index (back,
            // search back) move the pager to INDEX_TV, because tabIndex is still 0.
            mViewPager.setCurrentItem(tabIndex);
            // Only INDEX_SEARCH brings focus and the soft keyboard to the search field.
            setSearchEtxFocus(tabIndex);
        }
    };

    private ArrayList<View> getChildLayout() {
        LayoutInflater inflater = LayoutInflater.from(this);
        ArrayList<View> childList = new ArrayList<View>();
        // Inflates with a null parent; ViewPagerAdapter adds and removes these views itself.
        for (int i = 0; i < MOUNT_TITLE; i++) {
            View view = inflater.inflate(R.layout.tv_cast_vertical_tv, null);
            childList.add(view);
        }
        return childList;
    }

    /**
     * 初始化所有的listvIew 及数据
     */
    private void initListView() {
        // The page matters because every page's list has the id tvcast_listview_tv; a lookup on
        // the activity would not tell them apart.
        mTvListView = (ListView) getViewByTpe(INDEX_TV).findViewById(R.id.tvcast_listview_tv);
        mFavListView = (ListView) getViewByTpe(INDEX_FAV).findViewById(R.id.tvcast_listview_tv);
        mFileListView = (ListView) getViewByTpe(INDEX_EPG).findViewById(R.id.tvcast_listview_tv);
        mSearchListView = (ListView) getViewByTpe(INDEX_SEARCH).findViewById(R.id.tvcast_listview_tv);

        ProgramStorage programStorage = mProgramReceiver.getProgramStorage();
        ArrayList<Program> programTV = programStorage.getProgramByType(ProgramStorage.TYPE_TV);
        ArrayList<Program> prgramFAV = programStorage.getProgramByType(ProgramStorage.TYPE_FAV);
        CustomAdapter TVAdapter = new CustomAdapter(this,
                programTV, CustomAdapter.TYPE_PROGRAM);
        CustomAdapter FavAdapter = new CustomAdapter(this,
                prgramFAV, CustomAdapter.TYPE_PROGRAM);
        // The search list starts with the TV adapter, so before any typing it shows every TV
        // program, in the same order the click handler falls back to.
        RecordAdapter recordAdapter = new RecordAdapter(this, programStorage.getPVRList());

        mTvListView.setAdapter(TVAdapter);
        mSearchListView.setAdapter(TVAdapter);
        mFavListView.setAdapter(FavAdapter);
        mFileListView.setAdapter(recordAdapter);

        mTvListView.setOnItemClickListener(mOnItemClickListener);
        mFavListView.setOnItemClickListener(mOnItemClickListener);
        mSearchListView.setOnItemClickListener(mOnItemClickListener);

        /**
         * 播放之前的节目
         */
        int curPlayProgram = programStorage.getCurrentProgramId();
        ArrayList<Program> tvPrograms = programStorage.getProgramByType(ProgramStorage.TYPE_TV);
        if (tvPrograms != null && !tvPrograms.isEmpty()) {
            // The current program is looked up by its id in the TV list; the first TV program plays
            // when it is not there. Both calls below run only when that list has entries.
            Program curProgram = tvPrograms.get(0);
            for (Program program : tvPrograms) {
                if (program.getId() == curPlayProgram) {
                    curProgram = program;
                }
            }
            playProgram(curProgram);
            // The URL request goes out straight after the play request, and a successful play
            // result sends another.
            mDTVMessageSender.getURL();
        }

    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // With no search yet, or an empty last result, the full TV list is used, which matches
            // the TV adapter the search page starts with. For example, before any typing, clicking
            // row 2 plays TV program 2.
            if (mCurTabIndex == INDEX_SEARCH) { // 搜索的集合

                if (mCurPrograms == null || mCurPrograms.isEmpty()) {
                    ProgramStorage programStorage = mPlayerControl.getProgramStorage();
                    mCurPrograms = programStorage.getProgramByType(ProgramStorage.TYPE_TV);
                }
                playProgram(mCurPrograms.get(position));
            } else if (mCurTabIndex != INDEX_EPG) {// EPG
                ProgramStorage programStorage = mPlayerControl.getProgramStorage();
                // position indexes the list the clicked page shows. Clicks on the EPG page
                // start no playback.
                ArrayList<Program> programList = ((CustomAdapter) parent.getAdapter()).getProgramList();
                playProgram(programList.get(position));
            }

        }
    };

    /**
     * Each change rebuilds the search list from the full current text, not from the previous
     * result.
     */
    private TextWatcher mEtxWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String findStr = s.toString();
            findProgram(findStr);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextView.OnEditorActionListener mEtxEditor = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The send action toggles the soft keyboard; returning false leaves the default editor
            // handling in place.
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEND:
                    LogUtil.d(TAG, "Enter Receiver");
                    setKeybordVisible();
                    break;
                default:
                    break;
            }

            return false;
        }
    };


    /**
     * 获得指定类型的view
     *
     * @param index
     * @return
     */
    private View getViewByTpe(int index) {
        // Pages come straight from the adapter's list, so index must be below MOUNT_TITLE.
        ArrayList<View> viewList = ((ViewPagerAdapter) mViewPager.getAdapter()).childViews;
        return viewList.get(index);
    }

    private void InitImageView() {
        LinearLayout headMenuLayout = (LinearLayout) findViewById(R.id.top_menu_layout);
        mTvItemIndicatorImg = (ImageView) findViewById(R.id.tv_tab_select_indicator);
        // The bitmap is decoded only to read its width; the ImageView keeps its own drawable.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tv_cur_selected_tab);
        imgWidth = bitmap.getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        // Tab width is the screen width split evenly among the header's children. For example,
        // 1080 px over 3 children gives 360; with a 120 px bitmap, imgOffset is (360 - 120) / 2 =
        // 120.
        int tabWith = screenW / headMenuLayout.getChildCount();
        //计算出初始位置
        imgOffset = (tabWith - imgWidth) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(imgOffset, 0);
        //将动画图片imgview设置成最初的位置
        mTvItemIndicatorImg.setImageMatrix(matrix);
    }


    private class PageChangedListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Distance between the indicator's positions on neighbouring tabs, equal to one tab
            // width. With the numbers above, one = 360, so moving from page 0 to page 2 slides
            // from x 0 to x 720.
            int one = (imgOffset * 2 + imgWidth);
            Animation animation = new TranslateAnimation(mCurSelectTabIndex * one, position * one, 0, 0);

            // Updated before setSearchItemVisible, which reads it to decide whether the search
            // header replaces the title header.
            mCurSelectTabIndex = position;
            animation.setFillAfter(true);// True:图片停在动画结束位置     
            animation.setDuration(300);
            mTvItemIndicatorImg.startAnimation(animation);
            LogUtil.d(TAG, " Current Pst is 0 " + position);
            setSearchItemVisible(true);
            mCurTabIndex = position;
            // Only the first page lets the sliding menu take touches, so horizontal swipes on the
            // other pages go to the pager.
            if (position == 0) {
                setSlidingMenuTouchable(true);
            } else {
                setSlidingMenuTouchable(false);
            }

        }

    }

    /**
     * Page the indicator currently rests on; it is the start point of the next slide animation.
     */
    private int mCurSelectTabIndex = 0;

    private class ViewPagerAdapter extends PagerAdapter {
        /**
         * Holds a fixed set of pages; the same view objects are added and removed as the pager
         * moves.
         */
        public ArrayList<View> childViews;

        public ViewPagerAdapter(ArrayList<View> views) {
            childViews = views;
        }

        @Override
        public int getCount() {

            return childViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // Each page's key object is its own view, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View theChild = childViews.get(position);
            container.addView(theChild);
            return theChild;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Removes the view only from the container; it stays in childViews and is added again
            // when the page returns.
            container.removeView(childViews.get(position));

        }
    }

    /**
     * 初始化播放界面及 LibVLC
     */
    private void initSurfaceView() {

        mSurface = (SurfaceView) findViewById(R.id.player_surface);
        mSurfaceHolder = mSurface.getHolder();
        mSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        try {
            // If creation fails, the failure is only logged and mLibVLC stays null.
            mLibVLC = Util.getLibVlcInstance(getApplicationContext());
        } catch (LibVlcException e) {
            Log.d(TAG, "LibVLC initialisation failed");
        }

        mPlayerControl.setVLV(mLibVLC);
        EventHandler em = EventHandler.getInstance();
        // Registers mEventHandler to receive LibVLC events; onDestroy removes it again.
        em.addHandler(mEventHandler);
        mSurfaceHolder.addCallback(mSurfaceCallback);

        // This later setFormat call is the format in effect, since it replaces the RGBX_8888 set
        // above.
        mSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mSurface.setOnTouchListener(mOnTouchListener);
        mSurface.setOnClickListener(mOnClickListener);
    }

    private void startTVCastRunnable() {
        // The connection object receives mHandler and is not kept in a field.
        new TVCastSocketConnect(mHandler);
    }


    private void initOSD() {
        mOSDManager = new OSDManager(this, mPlayerControl, new OSDStorage.Factory());
    }


	/*----------- Receiver Local Message -----------*/


    private int mCurTabIndex = INDEX_TV; // 当前显示
    /**
     * Set from message 81; only state 2 marks a recording as running.
     */
    private boolean mIsPVRing = false;
    /**
     * Counts not-ready URL replies; only a successful URL reply resets it to 0.
     */
    private int mGetUrlTimes = 0;


    @Override
    public void handleLocalMsg(Message msg) {
        int value = 0;
        switch (msg.what) {
            case ProgramReceiver.PROGRAM_REFRESH:
                Log.e(TAG, " 节目有更新...");
                // A program refresh stops local playback before the lists are rebuilt with the new
                // data.
                if (mLibVLC.isPlaying()) {
                    mLibVLC.stop();
                }
                updateListView();
                break;
            case ProgramReceiver.MSG_GET_URL: // 获取URL 结果
                switch (msg.arg1) {
                    case 0:
                        // A not-ready reply schedules another URL request after one second. When
                        // the count has reached 10, the request just scheduled is removed, which
                        // ends the retry loop. The count stays at 10 until a URL arrives, so later
                        // not-ready replies stop retrying at once.
                        mHandler.postDelayed(mGetURLRunnable, 1000);
                        Log.i(TAG, "TVCAST --> url 未准备好...");
                        if (mGetUrlTimes == 10) {
                            mHandler.removeCallbacks(mGetURLRunnable);
                            break;
                        }
                        Log.d(TAG, "Get URL Times " + mGetUrlTimes);
                        mGetUrlTimes++;
                        break;
                    case 1:
                        // Cancels any pending retry before playing, so a late retry does not ask
                        // for the URL again.
                        mHandler.removeCallbacks(mGetURLRunnable);
                        String obtainUrl = (String) msg.obj;
                        Log.e(TAG, "TVCAST dvb  url  =  " + obtainUrl);
                        mGetUrlTimes = 0;
                        play(obtainUrl);//开始播放url
                        // false means the OSD is shown for a new stream, not toggled off as a tap
                        // would do.
                        showInitOSD(false);
                        break;
                    case 2:// 获取URL 出错 
                        Log.e(TAG, "TVCAST--> url 错误...");
                        break;

                }
                break;
            case ProgramReceiver.MSG_PLAY_PROGRAM_RESULT:
                value = msg.arg1;
                switch (value) {
                    case ProgramReceiver.RESULT_SUCCEESS:
                        Log.e(TAG, "TVCAST---->  可以播放,开始获取URL ");
                        // A successful play result starts the URL, EPG time and EPG requests; the
                        // URL reply then drives playback.
                        mDTVMessageSender.getURL();
                        mDTVMessageSender.getEPGTime();
                        mDTVMessageSender.getMoreEPG(0);
                        break;
                    default:
                        break;
                }
                break;

            case ProgramReceiver.MSG_GET_EPGTIME:
                Log.i(TAG, " get epg time........");
                String epgTime = (String) msg.obj;
                break;
            case ProgramReceiver.CURRENT_EPG: // 简短 EPG
                ShortEPG shortEPG = (ShortEPG) msg.obj;
                // A missing or empty short EPG releases the sender's short-EPG task.
                if (shortEPG == null || shortEPG.isEmpty()) {
                    mDTVMessageSender.releaseGetShortEpgTask();
                }
                break;
            case ProgramReceiver.MSG_GET_EPG_NULL:
                Log.i(TAG, " get epg is null.........");
                //EPG 长度为0
                break;
            case ProgramReceiver.CURRENT_PROGRAM: {
                value = msg.arg1;
                break;
            }
            case ProgramReceiver.INDEX_AUDIO_TRACK: {
                Log.e(TAG, "   当前音频 声道 :" + msg.arg1);
                break;
            }
            case ProgramReceiver.MSG_EDIT_Result: {
                value = msg.arg1;

                break;
            }
            case ProgramReceiver.MSG_STOP_PLAY: { // 停止播放
                mLibVLC.stop();
                break;
            }
            default:
                break;
        }
        // Every message also goes to the base class, including those handled here.
        super.handleLocalMsg(msg);
    }


    private void setCurProgramsByIndex(int index) {
        ProgramStorage programStorage = mProgramReceiver.getProgramStorage();
        switch (index) {
            case INDEX_TV:
                break;
            case INDEX_FAV:
                break;
            case INDEX_EPG:
                break;
            case INDEX_SEARCH:
                break;

            default:
                break;
        }
    }


    /**
     * Posted with a one-second delay by not-ready URL replies; cancelled by a successful reply and
     * in onStop.
     */
    private Runnable mGetURLRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtil.d(TAG, "------------->   Get URL Runnable");
            mDTVMessageSender.getURL();
        }
    };

    /**
     * The search header shows only when the indicator rests on the search page and true is passed;
     * the search back button passes false to restore the title header.
     */
    private void setSearchItemVisible(boolean visible) {
        if (mCurSelectTabIndex == INDEX_SEARCH && visible) {
            mSearchItemView.setVisibility(View.VISIBLE);
            mTVItemView.setVisibility(View.GONE);
        } else {
            mSearchItemView.setVisibility(View.GONE);
            mTVItemView.setVisibility(View.VISIBLE);
        }
    }

    private void showInitOSD(boolean isClicked) {
        LogUtil.d(TAG, "OSD is Empty " + mOSDManager.isDisplayOSDEmpty());
        // A tap while any OSD is shown hides the normal-priority OSDs, so repeated taps toggle the
        // overlays.
        if (!mOSDManager.isDisplayOSDEmpty() && isClicked) {
            mOSDManager.stopAllPriorityOSD(OSDInterface.PRIORITY_NORMOL);
        } else if (Screen.getCurrentScreenOritattion(this) == 258) {
            mOSDManager.stopAllPriorityOSD(OSDInterface.PRIORITY_NORMOL);
            LogUtil.d(TAG, "Show Osd land");
            setHeadVisible(View.GONE);
            OSDInterface osdProgramInfo = mOSDManager.getOSD(OSDProgramInfo.class);
            OSDInterface osdProgramControl = mOSDManager.getOSD(OSDProgramControl.class);
            OSDScreenShow osdScreenShow = (OSDScreenShow) mOSDManager.getOSD(OSDScreenShow.class);
            // The display type is set before startAOSD so the OSD starts in that mode.
            osdScreenShow.setDisPlayType(OSDScreenShow.TYPE_SCREEN_LOCK);
            mOSDManager.startAOSD(osdProgramControl);
            mOSDManager.startAOSD(osdProgramInfo);
            mOSDManager.startAOSD(osdScreenShow);
        } else {
            LogUtil.d(TAG, "Show Osd port");
            // In any other orientation, the header is shown with the EPG main info and a
            // program-notify screen OSD, which reads "No Program" when storage is empty.
            setHeadVisible(View.VISIBLE);
            mOSDManager.stopAllPriorityOSD(OSDInterface.PRIORITY_NORMOL);
            OSDScreenShow osdScreenShow = (OSDScreenShow) mOSDManager.getOSD(OSDScreenShow.class);
            OSDInterface osdEpgInfoMain = mOSDManager.getOSD(OSDEPGMainInfo.class);
            mOSDManager.startAOSD(osdEpgInfoMain);
            osdScreenShow.setDisPlayType(OSDScreenShow.TYPE_PROGRAM_NOTIFY);
            if (mPlayerControl.getProgramStorage().isProgramEmpty()) {
                osdScreenShow.setNotify("No Program");
            }
            mOSDManager.startAOSD(osdScreenShow);
        }
    }


    private void setSearchEtxFocus(int index) {
        if (index == INDEX_SEARCH) {
            // Touch focus must be enabled before requestFocus, or the field may not take focus in
            // touch mode.
            mSearchEdt.setFocusableInTouchMode(true);
            mSearchEdt.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Both calls are made so the keyboard comes up even when showSoftInput alone does not
            // show it.
            imm.showSoftInput(mSearchEdt, InputMethodManager.SHOW_FORCED);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

    }

    /**
     * A null program is ignored; every request goes out with an empty password.
     */
    private void playProgram(Program program) {
        if (program != null) {
            int id = program.getId();
            int type = program.getType();
            String password = "";
            LogUtil.d(TAG, "Play Program " + password);
            mDTVMessageSender.playProgram(id, type, password);
        }
    }

    private void findProgram(String findStr) {
        ArrayList<Program> findPrograms = new ArrayList<Program>();
        ArrayList<Program> tvPrograms = mProgramReceiver.getProgramStorage().getProgramByType(ProgramStorage.TYPE_TV);
        for (Program item : tvPrograms) {
            // Case-insensitive substring match over the TV list. "news" matches "BBC News", and an
            // empty string matches every program, restoring the full list.
            if (item.getName().toLowerCase().contains(findStr.toLowerCase())) {
                findPrograms.add(item);
            }
        }
        // Stored so search-page clicks index the same list the new adapter shows.
        mCurPrograms = findPrograms;
        CustomAdapter adapter = new CustomAdapter(this, findPrograms, CustomAdapter.TYPE_PROGRAM);
        mSearchListView.setAdapter(adapter);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.d(TAG, "Set SurfaceView at Configure ");
        showInitOSD(false);
        // Portrait uses a 4:3 box and other orientations fill the window. The last video geometry
        // is then re-applied; setSurfaceSize ignores it while no video size is known.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mCurrentSize = SURFACE_4_3;
        } else {
            mCurrentSize = SURFACE_FILL;
        }
        LogUtil.d(TAG, "Current Surface Size " + mCurrentSize);
        setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
        super.onConfigurationChanged(newConfig);
    }


    private void setKeybordVisible() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Toggles the keyboard rather than only hiding it, so it can also bring the keyboard up.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Rebuilds the same adapters as initListView but starts no playback. The search list goes back
     * to the full TV list, while mCurPrograms keeps the last search result.
     */
    private void updateListView() {
        ProgramStorage programStorage = mProgramReceiver.getProgramStorage();
        ArrayList<Program> TVPrograms = programStorage.getProgramByType(ProgramStorage.TYPE_TV);
        ArrayList<Program> FavPrograms = programStorage.getProgramByType(ProgramStorage.TYPE_FAV);
        CustomAdapter TVAdapter = new CustomAdapter(this,
                TVPrograms, CustomAdapter.TYPE_PROGRAM);
        CustomAdapter FavAdapter = new CustomAdapter(this,
                FavPrograms, CustomAdapter.TYPE_PROGRAM);
        mTvListView.setAdapter(TVAdapter);
        mSearchListView.setAdapter(TVAdapter);
        mFavListView.setAdapter(FavAdapter);
        RecordAdapter recordAdapter = new RecordAdapter(this, programStorage.getPVRList());
        mFileListView.setAdapter(recordAdapter);
    }


    @Override
    protected void onResume() {
        // onPause stops LibVLC, so isPlaying is false here and play hands the saved URL to LibVLC
        // again.
        if (mCurrentUrl != null && !mCurrentUrl.equals("")) {
            play(mCurrentUrl);
        }

        super.onResume();
    }


    @Override
    protected void onStart() {
        // The screen is kept on only between onStart and onPause.
        mSurface.setKeepScreenOn(true);
        super.onStart();
    }


    @Override
    protected void onPause() {
        // 停止播放
        LogUtil.d(TAG, "------->   On Pause   <----");

        // Local playback stops on pause; the box is told to stop only in onDestroy or by the back
        // button.
        mLibVLC.stop();
        mSurface.setKeepScreenOn(false);
        super.onPause();
    }


    @Override
    protected void onStop() {
        LogUtil.d(TAG, "------->  On Resume  <--------");
        // Drops a pending URL retry so no request is sent while the activity is stopped.
        mHandler.removeCallbacks(mGetURLRunnable);
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "------>  OnDestroy   <----------");
        EventHandler em = EventHandler.getInstance();
        // Unregistering first keeps the stop below from sending events to this activity.
        em.removeHandler(mEventHandler);
        mLibVLC.stop();
        mDTVMessageSender.stopPlay();
        super.onDestroy();
    }

    @Override
    public void handleMsg(Message msg) {
        Bundle bd;
        int eventType, pvr_state;
        switch (msg.what) {
            // Message 81 carries a recording state in arg1; only 2 sets mIsPVRing, and 888 reads
            // values from the bundle without using them.
            case 81: // 录制状态
                pvr_state = msg.arg1;
                switch (pvr_state) {
                    case 0:
                        mIsPVRing = false;
                        break;
                    case 1:
                        mIsPVRing = false;
                        break;

                    case 2:
                        mIsPVRing = true;
                        break;
                    case 3:
                        mIsPVRing = false;
                        break;
                    case 4:
                        mIsPVRing = false;
                        break;
                    case 5:
                        mIsPVRing = false;
                        break;

                    case 888:
                        bd = msg.getData();
                        eventType = bd.getInt("udp_event_type");
                        bd.getString("udp_event_message");
                        break;
                    default:
                        break;
                }
                break;

            case 22: { // 盒子登录状态
                // arg1 is cast to a byte; only 0x01 is handled, by printing an offline notice.
                byte loginState = (byte) msg.arg1;
                if (loginState == 0x01) {
                    System.err.println("BOX was  off-line...");
                }
                break;
            }

            default:
                break;

        }
        super.handleMsg(msg);
    }


    private void setTouchStatus(float touchDistanceX, float touchDistanceY) {
        // A move of more than 50 px on either axis counts as a swipe. For example, dx 30 and dy 60
        // is a swipe, while dx 30 and dy 40 is a tap.
        if (Math.abs(touchDistanceX) > 50 || Math.abs(touchDistanceY) > 50) {
            mTouchStatusMove = true;
        } else {
            mTouchStatusMove = false;
        }
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are screen-based, so the distances stay right even if the
                    // view moves under the finger.
                    mTouchDownX = event.getRawX();
                    mTouchDownY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    mTouchUpX = event.getRawX();
                    mTouchUpY = event.getRawY();
                    float touchDistanceY = mTouchUpY - mTouchDownY;
                    float touchDistanceX = mTouchUpX - mTouchDownX;
                    LogUtil.d(TAG, "Down X and Y " + mTouchDownX + " " + mTouchDownY);
                    LogUtil.d(TAG, "Up X and Y " + mTouchUpX + " " + mTouchUpY);
                    // The status must be set before the click fires, because the surface click
                    // listener reads it.
                    setTouchStatus(touchDistanceX, touchDistanceY);
                    startOSDInTouch(touchDistanceX, touchDistanceY);
                    break;
                default:
                    break;
            }
            // Returning false lets the view's own handling run, which fires the surface click
            // after ACTION_UP.
            return false;
        }
    };

    private float mTouchUpX;
    private float mTouchUpY;
    private float mTouchDownX;
    private float mTouchDownY;

    private boolean mTouchStatusMove = false;

    private void startOSDInTouch(float touchDistanceX, float touchDistanceY) {
        // Gestures are handled only when the Screen helper reports an orientation other than 257.
        if (Screen.getCurrentScreenOritattion(this) != 257) {
            Screen screen = new Screen(this);
            int width = screen.getWidth();
            OSDSystemInfo osdSystem = (OSDSystemInfo) mOSDManager.getOSD(OSDSystemInfo.class);
            float absTouchDisX = Math.abs(touchDistanceX);
            float absTouchDisY = Math.abs(touchDistanceY);
            // 横向滑动切换节目
            if (absTouchDisX > 200 && absTouchDisY < 150) {
                mOSDManager.stopAllOSD();
                Program playProgram;
                if (mTouchDownX < mTouchUpX) {
                    playProgram = mPlayerControl.getProgramStorage().getNextProgram();
                } else {
                    playProgram = mPlayerControl.getProgramStorage().getUpProgram();
                }
                int id = playProgram.getId();
                int type = playProgram.getType();
                // Locked and unlocked programs are sent with the same password string; no built-in
                // password opens a lock.
                String password = "0";
                LogUtil.d(TAG, "Play Program " + playProgram.getName());
                mPlayerControl.getMsgSender().playProgram(id, type, password);
            }
            // 纵向滑动显示系统信息，按屏幕左右半边区分模式
            if (absTouchDisX < 200 && absTouchDisY > 150) {
                if (mTouchDownX < width / 2) {
                    osdSystem.setDisplayMode(OSDSystemInfo.DISPLAY_MODE_LIGHT);
                } else {
                    osdSystem.setDisplayMode(OSDSystemInfo.DISPLAY_MODE_VOICE);
                }
                mOSDManager.stopAllOSD();
                mOSDManager.startAOSD(osdSystem);
            }
        }
    }

	 /*----------- Player  -----------*/

    public final static int SURFACE_FILL = 0;
    public final static int SURFACE_16_9 = 1;
    public final static int SURFACE_4_3 = 2;
    public final static int SURFACE_FIT_HORIZONTAL = 3;
    public final static int SURFACE_BEST_FIT = 4;
    public final static int SURFACE_FIT_VERTICAL = 5;
    public final static int SURFACE_ORIGINAL = 6;
    private int mCurrentSize = SURFACE_4_3;
    /**
     * A message code for mHandler, not a layout mode, even though its value equals
     * SURFACE_FIT_HORIZONTAL.
     */
    private final static int SURFACE_SIZE = 3;
    /**
     * This instance is the one registered with LibVLC's EventHandler and removed in onDestroy.
     */
    private final Handler mEventHandler = new TVCastEventHandler(this);
    private TVCastEventHandler mTVCastEventHandler = new TVCastEventHandler(this);

    @Override
    public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        // A zero width or height is ignored. Otherwise the geometry is stored so
        // onConfigurationChanged can apply it again, and the resize itself runs in mHandler's
        // loop.
        if (width * height == 0) {
            return;
        }
        mVideoHeight = height;
        mVideoWidth = width;
        mVideoVisibleHeight = visible_height;
        mVideoVisibleWidth = visible_width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        Message msg = mHandler.obtainMessage(SURFACE_SIZE);
        mHandler.sendMessage(msg);
    }


    private void changeSurfaceSize() {
        // The decor view may still have the old orientation's size, so width and height are
        // swapped to match the configuration. For example, a portrait configuration with decor
        // 1920x1080 becomes 1080x1920.
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            int i = sw;
            sw = sh;
            sh = i;
        }
        double dw = sw, dh = sh;
        double ar, vw;
        // A window not yet laid out has a zero side; the layout is left unchanged.
        if (sw * sh == 0) {
            return;
        }
        switch (mCurrentSize) {
            // Fits the video's own aspect inside the window. For a 1920x1080 window (ratio 1.78)
            // and a 720x576 video (ratio 1.25), dar > ar, so dw = 1080 × 1.25 = 1350 and dh =
            // 1080.
            case SURFACE_BEST_FIT:
                ar = (double) mVideoWidth / (double) mVideoHeight;
                double dar = dw / dh;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_HORIZONTAL:
                vw = mVideoWidth / (double) mVideoHeight;
                dh = dw / vw;
                break;
            case SURFACE_FIT_VERTICAL:
                ar = (double) mVideoWidth / (double) mVideoHeight;
                dw = dh * ar;
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dw / dh < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // For a 1080x1920 portrait window, dw/dh = 0.5625 < 1.333, so dh = 1080 / 1.333 = 810
            // and dw stays 1080.
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dw / dh < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }
        // The buffer keeps the video's pixel size; the layout params below scale the view to the
        // computed box.
        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = (int) dw;
        lp.height = (int) dh;
        mSurface.setLayoutParams(lp);

        lp = mSurfaceFrame.getLayoutParams();
        // The frame gets the same floored size as the surface, so it wraps the surface exactly.
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        mSurfaceFrame.setLayoutParams(lp);
        mSurface.invalidate();
    }

    /**
     * Attach and disattach surface to the lib
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
            // The surface is attached again on every change, with this activity as the player that
            // receives geometry callbacks.
            mLibVLC.attachSurface(surfaceholder.getSurface(), TVCastActivity.this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Detaching when the surface is destroyed stops LibVLC from drawing into a released
            // surface.
            mLibVLC.detachSurface();
        }
    };


    /**
     * ********** Message Control *************
     **/

    private Handler mHandler = new TVCastHandler(this);

    private class TVCastHandler extends WeakHandler<TVCastActivity> {

        public TVCastHandler(TVCastActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // The owner is held weakly; once it is collected, messages are dropped.
            TVCastActivity activity = getOwner();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 100:
                    // Message 100 only logs its URL.
                    String url = (String) msg.obj;
                    LogUtil.d(TAG, "Receiver Play URL " + url);
                    break;
                case SURFACE_SIZE:
                    activity.changeSurfaceSize();
                    break;
                default:
                    break;

            }
            super.handleMessage(msg);
        }
    }

    @SuppressWarnings("unused")
    private String getVideoPath() {
        // Lists the names ending in ".ts" in path and returns path + "/" + the first one, or null
        // when path is not a directory.
        File file = new File(path);
        String videoURL = null;
        if (file.isDirectory()) {
            String[] fileLists = file.list(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {

                    if (filename.endsWith(".ts")) {
                        return true;
                    }
                    return false;
                }
            });

            for (int i = 0; i < fileLists.length; i++) {
                Log.d(TAG, "Video Path " + fileLists[i]);
            }
            videoURL = path + "/" + fileLists[0];
            return videoURL;
        }
        return videoURL;
    }

    String path = "mnt/sdcard2/DCIM/Camera/";

    /**
     * Stops and plays again the media LibVLC already holds; it does nothing while mLibVLC is null.
     */
    private void restartPlayer() {
        if (mLibVLC != null) {
            mLibVLC.stop();
            mLibVLC.play();
        }
    }

    private void endReached() {
        /* Restart player when reach the end */
        mEndReached = true;
        restartPlayer();
    }

    private void handleVout(Message msg) {
        // A video output count of 0 before playback has ended restarts the player.
        if (msg.getData().getInt("data") == 0 && !mEndReached) {
            Log.i(TAG, "Video track lost, switching to audio");
            restartPlayer();
        }
    }

    /**
     * 播放出错时弹出提示框，确认后返回节目列表
     */
    private void encounteredError() {
        if (mLibVLC != null) {
            // Playback stops before the dialog; confirming opens GuideCustomActivity and finishes
            // this one.
            mLibVLC.stop();
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                TVCastActivity.this.intentToTVList();
            }
        }).setTitle("Failed to play").setMessage("Occur mistack").create();
        dialog.show();
    }


    /**
     * Starts empty. The last URL that play handed to LibVLC.
     */
    private String mCurrentUrl = "";

    /**
     * 播放流媒体
     */
    private void play(String url) {
        // A URL is recorded and handed to LibVLC unless it is the recorded one and the player is
        // already playing it.
        if ("".equals(mCurrentUrl) || !(mCurrentUrl.equals(url) && mLibVLC.isPlaying())) {
            mCurrentUrl = url;
            LogUtil.d(TAG, "Play URL " + mCurrentUrl);
            mLibVLC.playMRL(url);
        }

    }

    private void intentToTVList() {
        // The guide is started before finish, so the user lands on the program list.
        Intent intent = new Intent();
        intent.setClass(this, GuideCustomActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * EventHandler , to catch vlc's event
     */
    private class TVCastEventHandler extends WeakHandler<TVCastActivity> {
        public TVCastEventHandler(TVCastActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            TVCastActivity activity = getOwner();
            if (activity == null) {// WeakReference could be GC'ed early
                return;
            }
            Log.d(TAG, "Handler Msg " + msg.getData().getInt("event"));
            // Each LibVLC event is identified by the "event" int in the message bundle.
            switch (msg.getData().getInt("event")) {
                case EventHandler.MediaPlayerPlaying:
                    // The loading view is hidden 500 ms after playback starts, through mHandler.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mLoadingLayout.setVisibility(android.view.View.GONE);
                        }
                    }, 500);
                    Log.i(TAG, "TVCAST eventHandler-- > MediaPlayerPlaying");
                    break;
                case 261:
                    Log.i(TAG, "TVCAST eventHandler-- >MediaPlayerPaused");
                    break;
                case EventHandler.MediaPlayerStopped:
                    Log.i(TAG, "TVCAST eventHandler-- >MediaPlayerStopped");
                    break;
                case 265:
                    Log.i(TAG, "TVCAST EventManager-- >MediaPlayerEndReached");
                    activity.endReached();
                    break;
                case 274:
                    Log.i(TAG, "TVCAST EventManager-- >MediaPlayerVout");
                    activity.handleVout(msg);
                    break;
                case EventHandler.MediaPlayerEncounteredError:
                    activity.encounteredError();
                    Log.i(TAG, "TVCAST EventManager-- >MediaPlayerEncounteredError");
                    break;
                case 268:
                    break;
                default:
                    // Unhandled events are logged in hexadecimal.
                    Log.e(TAG, String.format("Event not handled (0x%x)", msg.getData().getInt("event")));
                    break;
            }
        }
    }

    /**
     * Changed Oritation
     *
     * @param isPort true 竖屏, false 横屏
     */
    public void changeOritation(boolean isPort) {
        // Requests a fixed portrait or landscape orientation; onConfigurationChanged then picks
        // the matching surface layout mode.
        if (isPort) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }


}
