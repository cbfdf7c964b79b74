/*
 * A SlidingDrawer that never takes touch events away from its child views, and that reports every
 * touch as handled while it is open.
 */
package com.meltelin.fireair.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SlidingDrawer;

public class FireAirSlidingDrawer extends SlidingDrawer {

	public FireAirSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FireAirSlidingDrawer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}


	/**
     * {@inheritDoc}
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	 super.onInterceptTouchEvent(event);
    	 
    	 // The call to super still runs for its effects on the drawer, but returning false leaves
    	 // the events with the children.
    	 return false;
    	 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	 boolean ret = super.onTouchEvent(event);

    	 // While open, the drawer claims every touch, so none is passed up to the parent.
    	 return isOpened() || ret;
    }
	
}
