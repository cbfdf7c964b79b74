/*
 * Turns the stock SeekBar upright by swapping width and height when it is measured and sized,
 * rotating the canvas before the base draws, and taking over touches so the finger's y sets
 * progress. A touch goes onTouchEvent, setProgressFromY, setProgress, and the change reaches the
 * listener through the wrapper built in setOnSeekBarChangeListener.
 */
package com.tellato.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright, with its maximum (android:max in XML) at the top. The bar is drawn
 * turned a quarter left, so its padding left and right lie along the track, at the bottom and top.
 * Every change of progress, from a drag or from setProgress, goes to the listener.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener mListener;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; drag-driven setProgress calls, which
	 * the base reports as not from the user, reach the listener with fromUser true while it is
	 * set.
	 */
	private boolean mTracking;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
		super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mListener != null) {
					mListener.onProgressChanged(VerticalSeekBar.this, progress, fromUser || mTracking);
				}
			}

			// Left empty because the base never sees touches here; onTouchEvent calls the start
			// and stop callbacks itself.
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// After the rotation and this shift, a base point (x, y) lands at (y, height - x), so the
		// base's left end draws at the bottom and its right end at the top.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	/** SeekBar places the thumb along its width; the track here runs along the height. */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Re-running the swapped sizing moves the thumb to the new value; before the first layout
		// the width is 0 and this is skipped.
		if (getWidth() > 0) {
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTracking = true;
			setPressed(true);
			// Keeps a scrolling parent from taking the drag over.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mTracking) {
				mTracking = false;
				setPressed(false);
				if (mListener != null) {
					mListener.onStopTrackingTouch(this);
				}
			}
			break;
		}
		return true;
	}

	private void setProgressFromY(float y) {
		int track = getHeight() - getPaddingLeft() - getPaddingRight();
		float fromBottom = getHeight() - getPaddingLeft() - y;
		// Example: height 200, paddings 10, max 100 and y 60 give track 180 and fromBottom 130, so
		// progress is round(72.2) = 72; the Math.max keeps the divisor at least 1 when the
		// paddings fill the height.
		setProgress(Math.round(getMax() * fromBottom / Math.max(track, 1)));
	}
}
