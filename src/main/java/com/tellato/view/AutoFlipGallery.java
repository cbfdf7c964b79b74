/*
 * Gallery that steps its selection on its own every three seconds and turns swipes into
 * single-item moves. A Timer thread runs mTask, which posts MSG_SWITCH_IMG to mHandler, so the
 * step runs on the thread that created the view. The handler moves right, or moves left when on
 * the last item. A fling sets mIsFling, and the next timer tick skips its step. destroy stops the
 * timer thread.
 */
package com.tellato.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import java.util.Timer;
import java.util.TimerTask;

public class AutoFlipGallery extends Gallery {

	private final Timer mTimer = new Timer();
	/**
	 * volatile because the UI thread sets it in onFling while the Timer thread reads and clears
	 * it.
	 */
	private volatile boolean mIsFling = false;

	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_SWITCH_IMG:
				int position = getSelectedItemPosition();
				// At the last item it steps back one place, so with 3 items starting at 0 the
				// selection goes 0, 1, 2, 1, 2, 1.
				if (position >= getCount() - 1) {
					onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
				} else {
					onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				}
				break;

			default:
				break;
			}
		}
	};

	private final TimerTask mTask = new TimerTask() {

		@Override
		public void run() {
			if (mIsFling) {
				mIsFling = false;
			} else {
				mHandler.sendEmptyMessage(MSG_SWITCH_IMG);
			}
		}
	};

	/**
	 * Milliseconds before the first tick; EXECUTE_PERIOD is the gap between later ticks.
	 */
	private static final int DELAY_TIME = 3000;
	private static final int EXECUTE_PERIOD = 3000;
	private static final int MSG_SWITCH_IMG = 1;

	public AutoFlipGallery(final Context context) {
		super(context);
		mTimer.schedule(mTask, DELAY_TIME, EXECUTE_PERIOD);
	}

	public AutoFlipGallery(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mTimer.schedule(mTask, DELAY_TIME, EXECUTE_PERIOD);
	}

	public AutoFlipGallery(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		mTimer.schedule(mTask, DELAY_TIME, EXECUTE_PERIOD);
	}

	private boolean isScrollingLeft(final MotionEvent e1, final MotionEvent e2) {
		// A finger moving right (x grows) counts as scrolling left, toward the previous item.
		return e2.getX() > e1.getX();
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {
		mIsFling = true;
		int keyCode;
		if (isScrollingLeft(e1, e2)) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}

		// Sending a DPAD key uses Gallery's own one-item step instead of a free fling scroll.
		onKeyDown(keyCode, null);
		return true;
	}

	public void destroy() {
		// A cancelled Timer accepts no new tasks, so auto-flipping cannot be restarted on this
		// view.
		mTimer.cancel();
	}
}
