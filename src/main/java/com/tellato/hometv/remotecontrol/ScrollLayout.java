/*
 * A horizontal pager. onMeasure sizes every child to this view, and onLayout places child i at i
 * widths along x, so the page shown is just this view's scroll position. onInterceptTouchEvent
 * takes over a mostly horizontal drag, onTouchEvent scrolls with the finger and on release picks a
 * page by velocity or position. snapToScreen then starts a Scroller animation that computeScroll
 * steps frame by frame. mCurScreen keeps the page across layouts.
 */
package com.tellato.hometv.remotecontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages its children side by side, one page per width of this view. A swipe snaps to the nearest
 * page, a fling to the next one, and the PageListener hears of the page after every snap. A
 * horizontal drag is taken from the children, unless one of them has called
 * requestDisallowInterceptTouchEvent(true): ViewGroup then skips onInterceptTouchEvent until the
 * gesture ends.
 */
public class ScrollLayout extends ViewGroup {

	/** Pixels per second past which a swipe turns the page whatever its distance. */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	/**
	 * The page shown or being snapped to; onLayout scrolls back to it when the size changes.
	 */
	private int mCurScreen = 0;
	private float mDownX;
	private float mDownY;
	private float mLastMotionX;
	private PageListener mPageListener;

	public interface PageListener {
		void page(int page);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		// How far a finger may move before the motion counts as a drag, scaled to the screen
		// density.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageListener(PageListener listener) {
		mPageListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is measured to exactly this view's size, whatever its own layout params ask.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Example: at width 720, child 2 spans x 1440 to 2160; only the scroll position
			// decides which child is seen.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// On a size change the page offsets change too, so a running snap is stopped and the
		// current page is shown at the new width.
		if (changed) {
			mScroller.forceFinished(true);
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastMotionX = mDownX;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// Taken only past the touch slop and when the move is more across than down, so
			// vertical scrolls and taps stay with the children. mLastMotionX is reset here, so the
			// first scroll in onTouchEvent starts from this point rather than from the down.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mLastMotionX = ev.getX();
				return true;
			}
			break;
		}
		// DOWN is never taken, so children still get taps.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// One tracker per gesture: obtained on the first event and recycled on UP or CANCEL.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left makes x fall and the delta positive, which scrolls toward later
			// pages. scrollBy does not clamp, so a drag may go past the first or last page until
			// release.
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// A positive velocity is a rightward fling and goes back a page; snapToScreen clamps
			// either direction to the first or last page.
			if (velocityX > SNAP_VELOCITY) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToScreen(mCurScreen + 1);
			} else {
				// Otherwise the nearest page, since adding half a width rounds. Example: width 720
				// and scrollX 1100 give (1100 + 360) / 720 = 2. Math.max keeps a width of 0,
				// before the first layout, from dividing by zero.
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1));
			}
			break;
		}
		return true;
	}

	private void snapToScreen(int whichScreen) {
		// Clamped to 0 through childCount - 1; with no children, min gives -1 and max makes it 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration in ms equals the distance in pixels, so a 720-pixel snap takes 720 ms and a
		// snap already in place takes none.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		mCurScreen = whichScreen;
		// The listener hears on every release, even when the page did not change.
		if (mPageListener != null) {
			mPageListener.page(whichScreen);
		}
	}

	@Override
	public void computeScroll() {
		// Each frame moves to the Scroller's position and asks for another frame until the
		// animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
