/*
 * Base class for on-screen panels run by OSDManager. It holds the shared attribute set (activity,
 * player control, finish callback, manager) and a per-panel countdown. onStart resets the
 * countdown to 30 and reports success. The manager then calls onTimer once per tick and stops the
 * panel at zero, and finish() passes the panel to the finish callback. Subclasses override
 * onStart/onStop to show and hide their views and getPriority to rank themselves.
 */
package com.tellato.hometv.tvcast.osd;

import android.app.Activity;

import com.tellato.hometv.tvcast.TVCastActivity;

public class OSDInterface {
	static protected final int DEFAULT_ACTIVE_SECONDS = 30;
	private int mTimeoutSecs;
	private OSDAttributeSet mAttributeSet;
	public static final int PRIORITY_LOW = 0;
	public static final int PRIORITY_NORMOL = 1;
	public static final int PRIORITY_HIGH = 2;

	public OSDInterface(OSDAttributeSet attrSet) {
		mAttributeSet = attrSet;
	}

	public boolean onStart() {
		resetTimeout();
		return true;
	}

	public void onStop() {

	}

	public void release() {
	}

	protected final void resetTimeout() {
		mTimeoutSecs = DEFAULT_ACTIVE_SECONDS;
	}

	protected final void finish() {
		mAttributeSet.mFinishCommand.onFinished(this);
	}

	protected final OSDManager getOSDManager() {
		return mAttributeSet.mOSDManager;
	}

	/**
	 * The cast is unchecked, so the activity in the attribute set must be a TVCastActivity.
	 */
	protected final TVCastActivity getActivity() {
		return (TVCastActivity) mAttributeSet.mActivity;
	}

	protected final PlayerControl getPlayerControl() {
		return mAttributeSet.mPlayControler;
	}

	public int getPriority() {
		return PRIORITY_NORMOL;
	}

	public static class OSDAttributeSet {
		private Activity mActivity;
		private OSDManager mOSDManager;
		private FinishCommand mFinishCommand;
		private PlayerControl mPlayControler;

		OSDAttributeSet(Activity activity, PlayerControl playerController, FinishCommand command, OSDManager osdManager) {
			mActivity = activity;
			mFinishCommand = command;
			mOSDManager = osdManager;
			mPlayControler = playerController;
		}
	}

	/**
	 * Each call lowers the count by one but never below zero. A panel that was never started
	 * reports 0 at once; after onStart, the 30th call returns 0.
	 */
	public int onTimer() {
		if (mTimeoutSecs > 0) {
			mTimeoutSecs--;
		}
		return mTimeoutSecs;
	}

	interface FinishCommand {
		public void onFinished(OSDInterface osd);
	}
}
