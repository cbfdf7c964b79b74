/*
 * Draws a rounded track, green when checked and grey when not, with a white knob at the checked
 * end. performClick flips the state, redraws and calls the listener with the name given when it
 * was set.
 */
package com.meltelin.fireair.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a tap slides it over and tells the listener. setChecked only shows a state,
 * and tells no one.
 */
public class SlipButton extends View {
	private static final int COLOR_ON = 0xFF43A047;
	private static final int COLOR_OFF = 0xFF9E9E9E;
	private static final int COLOR_KNOB = 0xFFFFFFFF;

	public interface OnChangedListener {
		void OnChanged(String strName, boolean CheckState);
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private boolean mChecked;
	private String mName;
	private OnChangedListener mListener;

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void SetOnChangedListener(String name, OnChangedListener listener) {
		mName = name;
		mListener = listener;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	@Override
	public boolean performClick() {
		mChecked = !mChecked;
		invalidate();
		if (mListener != null) {
			mListener.OnChanged(mName, mChecked);
		}
		// super.performClick still runs any OnClickListener after the listener has heard the new
		// state.
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float w = getWidth();
		mPaint.setColor(mChecked ? COLOR_ON : COLOR_OFF);
		// Being disabled dims only the track, because setColor for the knob resets the alpha to
		// opaque.
		if (!isEnabled()) {
			mPaint.setAlpha(96);
		}
		mRect.set(0, 0, w, h);
		canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
		mPaint.setColor(COLOR_KNOB);
		// The knob's radius is 3 px less than half the height; e.g. a switch 40 px tall draws a
		// knob of radius 17 centred 20 px from its end.
		canvas.drawCircle(mChecked ? w - h / 2 : h / 2, h / 2, h / 2 - 3, mPaint);
	}
}
