/*
 * Turns touch events on a view into pointer, click, scroll and zoom commands. onTouch keeps the
 * finger count, the last centre point and the span between the fingers. A move counts only when
 * its finger count matches the one recorded last; move then sends the change since that point.
 */
package com.meltelin.fireair.app;

import android.softwinner.fireair.remotetv.ICommandSender;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.anymote.Key;
import com.meltelin.fireair.R;

/**
 * Makes a view a touch pad for the box: one finger moves the pointer and a tap clicks; two fingers
 * scroll, or zoom when they spread or pinch by more than zoom_threshold pixels. It installs itself
 * as the view's touch listener.
 */
public final class TouchHandler implements View.OnTouchListener {

	public enum Mode {
		/** Pointer moves and clicks with one finger, scroll and zoom with two. */
		POINTER_MULTITOUCH
	}

	private final ICommandSender mCommands;
	private final int mTouchSlop;
	private final int mZoomThreshold;

	/** The fingers the last point was taken with; 0 makes the next move start afresh. */
	private int mPointers;
	private float mLastX;
	private float mLastY;
	private float mLastSpan;
	private float mDownX;
	private float mDownY;
	private boolean mTap;

	public TouchHandler(View view, Mode mode, ICommandSender commands) {
		mCommands = commands;
		mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		mZoomThreshold = view.getResources().getInteger(R.integer.zoom_threshold);
		view.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		// Fingers past the second are ignored: with three down, the centre and the span come from
		// pointer indexes 0 and 1 only.
		int pointers = Math.min(event.getPointerCount(), 2);
		// One finger's point, or the middle of two.
		float x = (event.getX(0) + event.getX(pointers - 1)) / 2;
		float y = (event.getY(0) + event.getY(pointers - 1)) / 2;
		float span = (float) Math.hypot(event.getX(0) - event.getX(pointers - 1),
				event.getY(0) - event.getY(pointers - 1));
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mTap = true;
			mDownX = x;
			mDownY = y;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mTap = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with a finger count other than the recorded one falls through and only
			// records the new point, so adding a finger makes no jump.
			if (pointers == mPointers) {
				move(x, y, span);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTap) {
				mCommands.key(Key.Code.BTN_MOUSE, Key.Action.DOWN);
				mCommands.key(Key.Code.BTN_MOUSE, Key.Action.UP);
			}
			break;
		}
		// A finger came or went: the next move counts from here.
		mPointers = action == MotionEvent.ACTION_POINTER_UP ? 0 : pointers;
		mLastX = x;
		mLastY = y;
		mLastSpan = span;
		return true;
	}

	private void move(float x, float y, float span) {
		if (Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
			mTap = false;
		}
		// A change in spread of more than zoom_threshold since the last zoom sends one zoom key
		// and resets the base, with no scroll for this move; e.g. with a threshold of 40, a span
		// going from 100 to 150 zooms in.
		if (mPointers == 2 && Math.abs(span - mLastSpan) > mZoomThreshold) {
			mCommands.keyPress(span > mLastSpan ? Key.Code.KEYCODE_ZOOM_IN : Key.Code.KEYCODE_ZOOM_OUT);
			mLastSpan = span;
			mLastX = x;
			mLastY = y;
			return;
		}
		int dx = (int) (x - mLastX);
		int dy = (int) (y - mLastY);
		if (dx == 0 && dy == 0) {
			return;
		}
		if (mPointers == 2) {
			mCommands.scroll(dx, dy);
		} else {
			mCommands.moveRelative(dx, dy);
		}
		// Advances by the whole pixels sent and keeps the fraction: a move from 10.0 to 12.7 sends
		// 2 and leaves 12.0, so the 0.7 counts toward the next move.
		mLastX += dx;
		mLastY += dy;
	}
}
