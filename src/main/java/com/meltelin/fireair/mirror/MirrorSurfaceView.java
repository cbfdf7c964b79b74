/*
 * SurfaceView that stores its current Surface and lets other threads wait for it on the view's
 * monitor. surfaceCreated stores the holder's surface and wakes a waiter. requestSurface blocks
 * until a surface exists. surfaceDestroyed and release clear it, so later requests wait for the
 * next surfaceCreated.
 */
package com.meltelin.fireair.mirror;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
* Video Surface
*/
public class MirrorSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private String TAG = "FireairMirrorSurface";
	private Surface mSurface;
	
	public MirrorSurfaceView(Context context, AttributeSet attrs, int defStyle) {		
		super(context, attrs, defStyle);
		this.getHolder().addCallback(this);
	}

	public MirrorSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.getHolder().addCallback(this);
	}

	public MirrorSurfaceView(Context context) {
		super(context);
		this.getHolder().addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG,"##############surfaceCreated()...");
		this.mSurface = holder.getSurface();
		
		// Wakes one thread blocked in requestSurface; the caller holds the monitor here because
		// the method is synchronized.
		notify();
		
		requestLayout();
		invalidate();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG,"##############surfaceDestroyed()...");
		mSurface = null;
	}	

	public synchronized Surface requestSurface(){
		while(mSurface == null){
			try {
				Log.d(TAG,"##############requestSurface()...mSurface == null, waiting...");
				wait();//设置播放器时,可能surface还未创建或者因为活动切换而销毁掉，这里使播放线程阻塞，有效surface后再唤醒
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return mSurface;
	}
	
	public synchronized void release(){
		if (mSurface != null) {
			// After the surface is released and cleared, requestSurface waits until the holder
			// creates a new one.
			mSurface.release();
			mSurface = null;
		}
	}
	

}
