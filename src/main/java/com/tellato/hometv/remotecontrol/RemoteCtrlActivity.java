/*
 * Turns touches on three swipeable pages of on-screen keys into key frames written through
 * mWriteUitl to the receiving device. init inflates the three pages into the ScrollLayout, wires
 * the navigation buttons and binds the first page's keys; each page change the listener reports
 * binds that page's keys again. Each key goes through one of four registration helpers, and they
 * differ in when frames go out: held keys repeat every 200 ms, the OK key sends only down and up,
 * and power asks for confirmation first. Volume arrives in mVolum from incoming messages and is
 * set from a popup that writes its own three-byte frame.
 */
package com.tellato.hometv.remotecontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;

import com.tellato.hometv.R;
import com.tellato.hometv.VLCApplication;
import com.tellato.net.connect.MessageSendLan;
import com.tellato.net.connect.ProgramReceiver;
import com.tellato.net.state.PreferencesVisiter;
import com.tellato.util.BytesMaker;
import com.tellato.util.LogUtil;
import com.tellato.view.CustomButton;
import com.tellato.view.VoicePopwindow;

import java.util.Timer;
import java.util.TimerTask;

public class RemoteCtrlActivity extends CustomActivity {

    private ScrollLayout                            mScrollLayout;
    /**
     * Index of the page the listener last reported. It starts at 0, which matches init binding the
     * direction page first.
     */
    private int                                     mCurScreen      = 0;
    /**
     * These indexes follow the order of CONTROL_ID, so the two must change together: index 1 is
     * the number layout because it is inflated second.
     */
    private static final int                        CONTROL_PAGE_DIRECTION = 0;
    private static final int                        CONTROL_PAGE_NUMBER = 1;
    private static final int                        CONTROL_PAGE_DTV = 2;
    /**
     * Compared in regeditIntentBtn with target.getName(). A target whose name equals this string
     * is only logged and never opened.
     */
    private static final String                     INPUT_CLASS_NAME = "com.tellato.hometv.remotecontrol.InputCtrlActivity";
    /**
     * Container whose background shows which arrow is pressed. initPageDirection assigns it and
     * setDirectionBackground reads it, so it stays null until the direction page has been bound.
     */
    private LinearLayout                            mDirection;

    /**
     * The order of this array fixes the page order in mScrollLayout: direction is page 0, number
     * is page 1 and DTV is page 2.
     */
    private static final int[] CONTROL_ID = { 
            R.layout.layout_remote_control_direction,
            R.layout.layout_remote_control_number,
            R.layout.layout_remote_control_dtv };
    
    /**
     * The keys whose release resets the direction pad background. This is the set that
     * checkIdDirectionKey tests.
     */
    private static final int[] DIRECTION_KEY = { R.id.key_left,
            R.id.key_right, R.id.key_up, R.id.key_down, R.id.key_ok };

    private static final String                     TAG             = "RemoteControl";

    // 创建监听对象
    private ScrollLayout.PageListener               mOnPageListener = new ScrollLayout.PageListener() {

                                                                        // addScrollView puts all three pages in the view
                                                                        // tree, so findViewById finds their buttons
                                                                        // whichever page is showing. Binding again calls
                                                                        // setOnTouchListener and setOnClickListener again,
                                                                        // and each call replaces that button's single
                                                                        // listener rather than stacking a second one. An
                                                                        // unknown index falls back to the direction page.
                                                                        @Override
                                                                        public void page(int page) {
                                                                            LogUtil.d(TAG,
                                                                                    "Current Page is "
                                                                                            + page);
                                                                            mCurScreen = page;

                                                                            switch (mCurScreen) {
                                                                                case CONTROL_PAGE_DIRECTION:// 切换到第一个页面
                                                                                    initPageDirection();
                                                                                    break;

                                                                                case CONTROL_PAGE_NUMBER:// 切换到第二个页面
                                                                                    initPageNumber();
                                                                                    break;

                                                                                case CONTROL_PAGE_DTV:// 切换到第三个页面
                                                                                    initPageDtv();
                                                                                    break;

                                                                                default:
                                                                                    initPageDirection();
                                                                                    break;
                                                                            }
                                                                        }

                                                                    };
    /**
     * A new pool replaces this one on every playSound call. music holds the sample id returned by
     * the latest load into it.
     */
    private SoundPool                               mSoundpool;
    private int                                     music;

    /**
     * init depends on this layout containing scroll_View and the three navigation buttons it looks
     * up.
     */
    @Override
    protected void setlayout() {
        setContentView(R.layout.layout_control);
    }

    @Override
    protected void init() {
        mHeadTitleView.setText(getResources().getString(R.string.menu_remote));

        mScrollLayout = (ScrollLayout) findViewById(R.id.scroll_View);
        mScrollLayout.setPageListener(mOnPageListener);

        // The pages must be added before initPageDirection below runs, because the key buttons it
        // looks up exist only once the page layouts are in the view tree.
        addScrollView();

        // 注册按钮
        regeditIntentBtn(R.id.remote_control_keybord, InputCtrlActivity.class);
        regeditIntentBtn(R.id.remote_control_mouse, MouseCtrlActivity.class);
        regeditIntentBtn(R.id.remote_control_game, GameCtrlActivity.class);
        // The page listener fires only on a page change, so the first page has to be bound here
        // directly.
        initPageDirection();
    }

    @Override
    protected void setOnBackClick() {

        mbackBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "OnBackPreessed");
                finish();
            }
        });
        super.setOnBackClick();
    }

    /**
     * 添加需要显示的内容
     */
    private void addScrollView() {

        // Both dimensions are MATCH_PARENT, so each page fills the scroll layout and one page
        // takes the whole visible area.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        for (int id : CONTROL_ID) {
            mScrollLayout.addView(getView(id), params);
        }

    }

    /**
     * 获取要现显示的layout
     * 
     * @param id
     * @return
     */
    private View getView(int id) {

        // With a null parent, the XML root's layout params are not applied. addScrollView supplies
        // its own params when it adds the view.
        View view = LayoutInflater.from(this).inflate(id, null);
        return view;
    }

    /**
     * 初始化按键页面
     */
    private void initPageDirection() {

        // mDirection is assigned before the arrow buttons get touch listeners, so
        // setDirectionBackground has a target by the time a touch arrives.
        mDirection = (LinearLayout) findViewById(R.id.direction_main);
        // Power and OK are bound with their own helpers: power asks for confirmation first, and OK
        // sends no repeats.
        buttonPowerRegister(R.id.key_power_control,
                KeyEvent.KEYCODE_POWER);
        buttonRegister(R.id.key_home_control, KeyEvent.KEYCODE_HOME);
        buttonOKRegister(R.id.key_ok, KeyEvent.KEYCODE_DPAD_CENTER);
        buttonRegister(R.id.key_up, KeyEvent.KEYCODE_DPAD_UP);
        buttonRegister(R.id.key_left, KeyEvent.KEYCODE_DPAD_LEFT);
        buttonRegister(R.id.key_right, KeyEvent.KEYCODE_DPAD_RIGHT);
        buttonRegister(R.id.key_down, KeyEvent.KEYCODE_DPAD_DOWN);
        buttonRegister(R.id.key_page_back, KeyEvent.KEYCODE_BACK);
        buttonRegister(R.id.key_page_menu, KeyEvent.KEYCODE_MENU);

        // The voice key gets mOnClickListener, which opens the volume popup instead of sending a
        // key frame.
        CustomButton voiceBtn = (CustomButton) findViewById(R.id.key_voice);
        voiceBtn.setOnClickListener(mOnClickListener);
    }

    /**
     * 初始化数字键页面
     */
    private void initPageNumber() {
        buttonPowerRegister(R.id.key_power_number,
                KeyEvent.KEYCODE_POWER);
        buttonRegister(R.id.key_home_number, KeyEvent.KEYCODE_HOME);
        // Clear-all repeats while held, just like buttonRegister keys, but it makes no change to
        // the direction pad background.
        buttonDelRegister(R.id.key_clear_all, KeyEvent.KEYCODE_DEL);
        buttonRegister(R.id.key_0, KeyEvent.KEYCODE_0);
        buttonRegister(R.id.key_1, KeyEvent.KEYCODE_1);
        buttonRegister(R.id.key_2, KeyEvent.KEYCODE_2);
        buttonRegister(R.id.key_3, KeyEvent.KEYCODE_3);
        buttonRegister(R.id.key_4, KeyEvent.KEYCODE_4);
        buttonRegister(R.id.key_5, KeyEvent.KEYCODE_5);
        buttonRegister(R.id.key_6, KeyEvent.KEYCODE_6);
        buttonRegister(R.id.key_7, KeyEvent.KEYCODE_7);
        buttonRegister(R.id.key_8, KeyEvent.KEYCODE_8);
        buttonRegister(R.id.key_9, KeyEvent.KEYCODE_9);
        // Enter sends the same DPAD_CENTER code as the OK key, but it is bound as a held key, so
        // it repeats while pressed.
        buttonRegister(R.id.key_enter, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /**
     * 初始化多媒体键页面
     */
    private void initPageDtv() {
        buttonPowerRegister(R.id.key_power_dtv, KeyEvent.KEYCODE_POWER);
        buttonRegister(R.id.key_home_dtv, KeyEvent.KEYCODE_HOME);
        buttonRegister(R.id.key_speed, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        buttonRegister(R.id.key_speed_down, KeyEvent.KEYCODE_MEDIA_REWIND);
        buttonRegister(R.id.key_play, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        buttonRegister(R.id.key_previous, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        buttonRegister(R.id.key_next, KeyEvent.KEYCODE_MEDIA_NEXT);
        buttonRegister(R.id.key_epg, KeyEvent.KEYCODE_GUIDE);
        buttonRegister(R.id.key_stop, KeyEvent.KEYCODE_MEDIA_STOP);
        buttonRegister(R.id.key_record, KeyEvent.KEYCODE_MEDIA_RECORD);
        // These four keys send plain numbers instead of KeyEvent constants. getBytes hands them to
        // BytesMaker.int2bytes exactly like any other code.
        buttonRegister(R.id.key_ratio, 1007);
        buttonRegister(R.id.key_sub, 1004);
        buttonRegister(R.id.key_text, 1005);
        buttonRegister(R.id.key_aodio, 1006);
        buttonRegister(R.id.key_red, KeyEvent.KEYCODE_PROG_RED);
        buttonRegister(R.id.key_green, KeyEvent.KEYCODE_PROG_GREEN);
        buttonRegister(R.id.key_yellow, KeyEvent.KEYCODE_PROG_YELLOW);
        buttonRegister(R.id.key_blue, KeyEvent.KEYCODE_PROG_BLUE);
    }

    /**
     * 向远程端请求当前音量
     */
    private void getinitVolum() {
        // This call only sends the request. The reply arrives later in handleMsg as MSG_GET_VOLUM
        // and updates mVolum.
        VLCApplication app = (VLCApplication) getApplication();
        MessageSendLan msgSender = app.getMessageSender();
        msgSender.getVolum();
    }

    /**
     * 根据用户界面，设置到对应音量
     * 
     * @param volum
     */
    private void setVolum(int volum) {
        // The level is cast to a single byte, so only its low 8 bits are sent: a volum of 300 goes
        // out as 44.
        byte[] bytes = new byte[3];
        bytes[0] = 72;
        bytes[1] = 1;
        bytes[2] = (byte) volum;
        mWriteUitl.write(bytes);
    }

    /**
     * 向远程服务器发送按键指令
     * 
     * @param code
     */
    private void sendKeycode(int code) {
        // The code is cast to one byte, so only its low 8 bits go out, and bytes[2] keeps its
        // default of 0.
        byte[] bytes = new byte[4];
        bytes[0] = 10;
        bytes[1] = MSG_SEND_LENGTH;
        bytes[3] = (byte) code;
        mWriteUitl.write(bytes);
    }

    /**
     * 跳转按钮注册函数
     * 
     * @param buttonId
     * @param target
     */
    protected void regeditIntentBtn(int buttonId,
            final Class<?> target) {

        // Navigation fires on ACTION_DOWN, not on a click. The listener returns false, so the
        // layout still gets the event.
        LinearLayout intentBtn = (LinearLayout) findViewById(buttonId);
        intentBtn.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d(TAG, " On Item Click Listener");
                    Log.d(TAG, "Intent to " + target.getName());
                    if (!target.getName().equals(INPUT_CLASS_NAME)) {
                        intentTo(target);

                    }
                }
                return false;
            }
        });
    }

    public void intentTo(Class<?> target) {
        // Navigation is delegated to mWriteUitl and not started from this activity.
        mWriteUitl.intentTo(target);
    }


    /**
     * 按钮注册函数
     * 
     * @param buttonId
     * @param keyCode
     */
    protected CustomButton buttonRegister(int buttonId,
            final int keyCode) {

        // Press-and-hold key. DOWN sends one frame, then the same frame repeats every 200 ms until
        // UP or a cancelled touch, which sends one frame carrying ACTION_UP.
        CustomButton myButton = (CustomButton) findViewById(buttonId);
        // The listeners read the code back with getKeyCode at touch time. A later setKeyCode on
        // this button therefore changes what is sent without registering it again.
        myButton.setKeyCode(keyCode);
        // 加上震动和声音提示
        initSetting(myButton);
        // onTouch always returns false, so the click listener set by initSetting still runs and
        // plays the sound and vibration after a completed tap.
        myButton.setOnTouchListener(new OnTouchListener() {
            // Each anonymous listener holds one Timer. A second DOWN on the same button before UP
            // would overwrite it.
            private Timer mTimer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 当发送连续事件时，父视图会拦截该事件
                // 使父视图不拦截自定义视图的触摸事件
                v.getParent().requestDisallowInterceptTouchEvent(true);

                LogUtil.d(TAG, "Touch --------------> "+ keyCode);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    setDirectionBackground(v.getId(),
                            MotionEvent.ACTION_DOWN);

                    // 当执行到此处时，keyCode 的值等于 mButton 按钮中的 getKeyCode（） 的值
                    // 故，直接传递keyCode 值可以不用发送事件
                    // 好处是可以在此处改变 mButton按钮的 所对应的值 keyCode
                    final CustomButton button = (CustomButton) v;
                    // Worked frame: a DOWN on key_up gives bytes[0]=10, bytes[1]=MSG_SEND_LENGTH
                    // and bytes[2]=0 (ACTION_DOWN), followed by KEYCODE_DPAD_UP (19) written from
                    // index 3.
                    final byte[] bytes = getBytes((byte) 10, MSG_SEND_LENGTH, event.getAction(), button.getKeyCode());
                    mWriteUitl.write(bytes);

                    // Each button has its own mTimer, so UP or a cancelled touch stops this
                    // button's repeat even while another key is held.
                    mTimer = new Timer();
                    // The repeats run on the Timer's own thread, not on the UI thread. Worked
                    // example: a key held for 650 ms sends the DOWN frame, three repeats at 200,
                    // 400 and 600 ms, then the UP frame. A tap shorter than 200 ms sends only DOWN
                    // and UP.
                    mTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            LogUtil.d(TAG, "OnTouch Down + " + keyCode);
                            mWriteUitl.write(bytes);

                        }
                    }, 200, 200);

                }

                // CANCEL, for example when a parent takes over the gesture, is treated like UP. It
                // resets the background and sends a frame carrying ACTION_UP, so the receiver gets
                // an up frame in both cases.
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    LogUtil.d(TAG, "OnTouch Up==================>");
                    setDirectionBackground(v.getId(),
                            MotionEvent.ACTION_UP);

                    try {
                        mTimer.cancel();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    CustomButton button = (CustomButton) v;
                    byte[] bytes = getBytes((byte) 10, MSG_SEND_LENGTH, MotionEvent.ACTION_UP,
                            button.getKeyCode());
                    LogUtil.d(TAG, "OnTouch Up + " + bytes);
                    mWriteUitl.write(bytes);
                }

                return false;
            }
        });
        return myButton;
    }

    /**
     * Seven-byte frame: command at index 0, length and action each cast to one byte at 1 and 2,
     * and the keycode written by BytesMaker.int2bytes starting at index 3.
     */
    private byte[] getBytes(byte command,int length, int action, int keycode) {
        byte[] bytes = new byte[7];
        bytes[0] = command;
        bytes[1] = (byte)length;
        bytes[2] = (byte)action;
        BytesMaker.int2bytes(keycode, bytes, 3);

        return bytes;
    }

    /**
     * 根据用户按下操作，对方向图片进行切换
     * 
     * @param id
     * @param action
     */
    private void setDirectionBackground(int id, int action) {
        // UP resets the background only for ids in DIRECTION_KEY. DOWN on any id outside the five
        // arrow and OK ids falls to default and leaves the background as it is.
        if (action == MotionEvent.ACTION_UP) {
            if (checkIdDirectionKey(id)) {
                mDirection
                        .setBackgroundResource(R.drawable.direction_default);
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            switch (id) {
                case R.id.key_up:
                    mDirection
                            .setBackgroundResource(R.drawable.direction_up_pressed);
                    break;

                case R.id.key_left:
                    mDirection
                            .setBackgroundResource(R.drawable.direction_left_pressed);
                    break;

                case R.id.key_ok:
                    mDirection
                            .setBackgroundResource(R.drawable.direction_ok_pressed);
                    break;
                case R.id.key_right:
                    mDirection
                            .setBackgroundResource(R.drawable.direction_right_pressed);
                    break;

                case R.id.key_down:
                    mDirection
                            .setBackgroundResource(R.drawable.direction_down_pressed);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * 对ID进行判断
     * 
     * @param id
     * @return
     */
    private boolean checkIdDirectionKey(int id) {
        // The loop scans the whole array without stopping early. The result is true if id appears
        // anywhere in DIRECTION_KEY.
        boolean directionKey = false;
        for (int k : DIRECTION_KEY) {
            if (k == id) {
                directionKey |= true;
            }
        }
        return directionKey;
    }

    /**
     * 按钮注册函数(只监听点击和抬起事件)
     * 
     * @param buttonId
     * @param keyCode
     */
    protected void buttonOKRegister(int buttonId,
            final int keyCode) {
        // Sends exactly one frame on DOWN and one on UP, with no repeat timer. ACTION_CANCEL
        // matches neither branch, so it sends no frame and leaves the background unchanged.
        CustomButton myButton = (CustomButton) findViewById(buttonId);
        myButton.setKeyCode(keyCode);
        // 加上震动和声音提示
        initSetting(myButton);
        myButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 当发送连续事件时，父视图会拦截该事件
                // 使父视图不拦截自定义视图的触摸事件
                v.getParent().requestDisallowInterceptTouchEvent(true);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    setDirectionBackground(v.getId(),
                            MotionEvent.ACTION_DOWN);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    setDirectionBackground(v.getId(),
                            MotionEvent.ACTION_UP);
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {

                    // 当执行到此处时，keyCode 的值等于 mButton 按钮中的 getKeyCode（） 的值
                    // 故，直接传递keyCode 值可以不用发送事件
                    // 好处是可以在此处改变 mButton按钮的 所对应的值 keyCode
                    final CustomButton button = (CustomButton) v;
                    // event.getAction() is 0 (DOWN) or 1 (UP) here, and that value goes straight
                    // into byte 2 of the frame.
                    final byte[] bytes = getBytes((byte) 10, MSG_SEND_LENGTH, event.getAction(), button.getKeyCode());
                    mWriteUitl.write(bytes);
                }

                return false;
            }
        });

    }

    /**
     * 关机按钮注册函数
     * 
     * @param buttonId
     * @param keyCode
     */
    protected void buttonPowerRegister(int buttonId,
            final int keyCode) {
        LogUtil.d(TAG, "Power Register");
        // initSetting is not called for power, so this button gives no sound or vibration. It also
        // uses a click listener, so nothing is sent until the dialog is confirmed.
        CustomButton myButton = (CustomButton) findViewById(buttonId);
        myButton.setKeyCode(keyCode);

        // 当执行到此处时，keyCode 的值等于 mButton 按钮中的 getKeyCode（） 的值
        // 故，直接传递keyCode 值可以不用发送事件
        // 好处是可以在此处改变 mButton按钮的 所对应的值 keyCode
        myButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "--------------> Power Click <-------------");

                final CustomButton button = (CustomButton) v;
                AlertDialog.Builder builder = new AlertDialog.Builder(RemoteCtrlActivity.this);
                builder.setMessage(R.string.power_notice);
                builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        byte[] bytes = getBytes((byte) 10, MSG_SEND_LENGTH, MotionEvent.ACTION_DOWN, button.getKeyCode());
                        mWriteUitl.write(bytes);

                        try {
                            // The DOWN and UP frames are sent 50 ms apart. The dialog click runs
                            // on the UI thread, so the UI thread is blocked for that pause.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        bytes = getBytes((byte) 10, MSG_SEND_LENGTH, MotionEvent.ACTION_UP, button.getKeyCode());
                        mWriteUitl.write(bytes);
                    }
                });
                // The negative button has a null listener, so choosing it only closes the dialog
                // and sends nothing.
                builder.setNegativeButton(R.string.cancel_power, null);

                builder.create().show();
            }
        });
    }

    
    /**
     * Sound and vibration hang off the click listener, so they follow a completed tap rather than
     * DOWN. They run only because the touch listeners return false.
     */
    private void initSetting(CustomButton myButton) {
        myButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                playSound();
                setBtnClickVibrate(view);
            }
        });
    }

    public void playSound() {

        PreferencesVisiter visiter = PreferencesVisiter.getVisiter();

        // Each call releases the last SoundPool, builds a new one-stream one and loads the sample,
        // even when sound is turned off. Playback waits for onLoadComplete, because play before the
        // load finishes makes no sound.
        if (mSoundpool != null) {
            mSoundpool.release();
        }
        mSoundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        music = mSoundpool.load(this, R.raw.videorecord, 1);
        // With sound turned off, no load listener is attached, so the freshly loaded sample is
        // never played.
        if (visiter.getSoundSet()) {
            mSoundpool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId,
                        int status) {
                    Log.d(TAG, "Play Sound ");
                    mSoundpool.play(music, 1, 1, 0, 0, 1);
                }
            });
        }
    }

    /**
     * FLAG_IGNORE_GLOBAL_SETTING makes the tap follow the app's own vibrate preference instead of
     * the system touch-feedback setting. setHapticFeedbackEnabled(true) is called first because
     * performHapticFeedback also checks the view's own flag.
     */
    public void setBtnClickVibrate(View view) {

        PreferencesVisiter visiter = PreferencesVisiter.getVisiter();
        LogUtil.d("Btn", "Vibrate " + visiter.getVibrateSet());
        if (visiter.getVibrateSet()) {

            view.setHapticFeedbackEnabled(visiter.getVibrateSet());
            view.performHapticFeedback(
                    HapticFeedbackConstants.KEYBOARD_TAP,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }

    }

    /**
     * 删除按钮注册函数
     * 
     * @param buttonId
     * @param keyCode
     */
    protected CustomButton buttonDelRegister(final int buttonId,
            final int keyCode) {

        // Timing matches buttonRegister: one DOWN frame, repeats every 200 ms, and one UP frame on
        // release or cancel. This helper makes no direction background changes and writes no touch
        // logging.
        CustomButton myButton = (CustomButton) findViewById(buttonId);
        myButton.setKeyCode(keyCode);
        // 加上震动和声音提示
        initSetting(myButton);
        myButton.setOnTouchListener(new OnTouchListener() {
            private Timer mTimer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 当发送连续事件时，父视图会拦截该事件
                // 使父视图不拦截自定义视图的触摸事件
                v.getParent().requestDisallowInterceptTouchEvent(true);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // 当执行到此处时，keyCode 的值等于 mButton 按钮中的 getKeyCode（） 的值
                    // 故，直接传递keyCode 值可以不用发送事件
                    // 好处是可以在此处改变 mButton按钮的 所对应的值 keyCode
                    
                    final CustomButton button = (CustomButton) v;
                    final byte[] bytes = getBytes((byte) 10, MSG_SEND_LENGTH, event.getAction(), button.getKeyCode());
                    mWriteUitl.write(bytes);

                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            mWriteUitl.write(bytes);
                        }
                    }, 200, 200);

                }

                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    try {
                        mTimer.cancel();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    CustomButton button = (CustomButton) v;
                    byte[] bytes = getBytes((byte) 10, MSG_SEND_LENGTH, MotionEvent.ACTION_UP, button.getKeyCode());
                    mWriteUitl.write(bytes);
                }
                return false;
            }
        });

        return myButton;
    }

    @Override
    public void handleLocalMsg(Message msg) {
        super.handleLocalMsg(msg);
    }


    /**
     * Last known remote volume. handleMsg writes it when a reply arrives, popup changes write it
     * too, and the popup reads it when it opens. It starts at 0 until a reply arrives.
     */
    int mVolum = 0;
    
    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.key_voice:
                    // The volume request is asynchronous, so the popup opens with the last known
                    // mVolum. A later MSG_GET_VOLUM updates the field but not an open popup.
                    getinitVolum();
                    // 最后要获取 mVolum 的值， 用于更新界面音量显示的大小

                    // 获取音量按钮在屏幕上的X 和 Y坐标
                    int[] btnLocation = new int[2];
                    // Gives the button's top-left corner in screen pixels, which showAtLocation
                    // below also uses.
                    v.getLocationOnScreen(btnLocation);

                    int btnX = btnLocation[0];
                    int btnY = btnLocation[1];
                    LogUtil.d(TAG, "Voice Btn X and Y " + btnX + " " + btnY);
                    
                    VoicePopwindow voicePopwindow = new VoicePopwindow(
                            RemoteCtrlActivity.this, mVolum);
                    int popWndWidth = voicePopwindow.getWidth();
                    int btnWidth = v.getWidth();
                    // The popup is centred on the button and then shifted 20 px left. Worked
                    // example: btnX=100, button width 80 and popup width 200 give 100 + (80-200)/2
                    // - 20 = 20, using integer division.
                    btnX = btnX + (btnWidth - popWndWidth)/2 - 20;
                    // The popup's top is placed 215 px above the button's top edge.
                    btnY = btnY - 215;
                    LogUtil.d(TAG, "PopWnd X and Y " + btnX + " " + btnY);
                    // Alpha 0 makes the popup's background drawable fully transparent.
                    voicePopwindow.getBackground().setAlpha(0);

                    voicePopwindow.showAtLocation(v, Gravity.NO_GRAVITY, btnX,
                            btnY);
                    // Each change writes a volume frame and stores the level, so the next popup
                    // opens at the level last chosen.
                    voicePopwindow.setOnVoiceChangedListener(new VoicePopwindow.OnVoiceChangedListener() {
                        
                        @Override
                        public void voiceChanged(int volum) {
                            setVolum(volum);
                            mVolum = volum;
                        }
                    });
                    break;

                default:
                    break;
            }

        }
    };

    @Override
    public void handleMsg(Message msg) {
        // Only MSG_GET_VOLUM is handled here, taking the volume from arg1. Every message is still
        // passed to super.
        switch (msg.what) {
            case ProgramReceiver.MSG_GET_VOLUM:
                //更新音量，用于和移动端音量同步
                mVolum = msg.arg1;
                break;
        }
        super.handleMsg(msg);
    }
}
