/*
 * Tracks which OSD panels are on screen, starts and stops them under priority and screen-lock
 * rules, and expires them with a countdown. Panels come from an OSDStorage built by the factory
 * from one shared attribute set, whose finish callback routes back to stopAOSD. A java.util.Timer
 * fires every second on its own thread and posts a message to a Handler, so the countdown and the
 * stops run on the thread that created the manager. After release() the timer is cancelled and the
 * storage is null, so class lookups then fail.
 */
package com.tellato.hometv.tvcast.osd;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class OSDManager {

	private static final String TAG = "TVOSD";
	private static final int TIMER_SPACE = 1000;
	private static final int OSD_TIMER_MESSAGE = 1;

	private HashSet<OSDInterface> mActiveOSDs;
	private Activity mActivity;
	private OSDStorage mOSDStorage;
	/**
	 * Low-priority panel used as mPriorityOSD when nothing is active, so refreshPriorityOSD never
	 * leaves it null.
	 */
	private OSDInterface mNullOsdInterface;
	/**
	 * The highest-priority active panel, recomputed before each start and after each stop.
	 */
	private OSDInterface mPriorityOSD;

	private OSDInterface.FinishCommand mOSDFinishCommand = new OSDInterface.FinishCommand() {
		@Override
		public void onFinished(OSDInterface osd) {
			Log.d(TAG, "On Finish Listener");
			stopAOSD(osd);
		}
	};
	/**
	 * While true, only the panel stored for OSDScreenShow may be started.
	 */
	private boolean mScreenStatus = false;

	public OSDManager(Activity activity, PlayerControl playControl, OSDStorageFactory factory) {
		mActivity = activity;
		OSDInterface.OSDAttributeSet osdAttributeSet = new OSDInterface.OSDAttributeSet(mActivity, playControl, mOSDFinishCommand, this);
		mOSDStorage = factory.create(osdAttributeSet);
		mActiveOSDs = new HashSet<OSDInterface>();
		mNullOsdInterface = new OSDInterface(osdAttributeSet) {

			@Override
			public int getPriority() {
				return PRIORITY_LOW;
			}

		};
		// The Timer, task and Handler fields are created before this constructor body runs, so
		// they exist here; the first tick arrives after one second.
		mTimer.schedule(mTimerTask, TIMER_SPACE, TIMER_SPACE);
	}

	public void release() {
		mOSDStorage.release();
		mOSDStorage = null;
		// The timer is cancelled before the active set is cleared, and no onStop is called for
		// panels still active.
		mTimer.cancel();
		mTimer.purge();
		mTimerTask.cancel();
		mActiveOSDs.clear();
	}

	public boolean onTouchEvent(int action) {
		// Returns false for every action, so touches are never consumed here.
		boolean consume = false;
		return consume;
	}

	private void refreshAOSD(Class<?> osdClass) {
		OSDInterface osd = mOSDStorage.get(osdClass);
		if (osd != null) {
			// Stopping first forces onStart to run again, since startAOSD skips panels that are
			// already active.
			stopAOSD(osd);
			startAOSD(osd);
		}
	}

	private void reverseAOSDStatus(Class<?> osdClass) {
		OSDInterface osd = mOSDStorage.get(osdClass);
		if (osd != null) {
			if (isOSDActive(osd)) {
				stopAOSD(osd);
			} else {
				startAOSD(osd);
			}
		}
	}

	private void resetOSDStatus(Class<?> osdClass, boolean show) {
		OSDInterface osd = mOSDStorage.get(osdClass);
		if (osd != null) {
			if (show) {
				startAOSD(osd);
			} else {
				stopAOSD(osd);
			}
		}
	}

	public boolean isDisplayOSDEmpty() {
		return mActiveOSDs.isEmpty();
	}

	private void refreshPriorityOSD() {
		if (mActiveOSDs.isEmpty()) {
			mPriorityOSD = mNullOsdInterface;
		} else {
			mPriorityOSD = null;
			for (OSDInterface osd : mActiveOSDs) {
				// The strict comparison keeps the first panel found among equal priorities, and
				// HashSet order is unspecified, so ties pick any of them.
				if (mPriorityOSD == null || osd.getPriority() > mPriorityOSD.getPriority()) {
					mPriorityOSD = osd;
				}
			}
		}
	}
	
	public void setScreenStatus (boolean screenStatus) {
		mScreenStatus = screenStatus;
	}

	public boolean isOSDActive(OSDInterface osd) {
		return mActiveOSDs.contains(osd);
	}

	private boolean checkPriority(OSDInterface osd) {
		// A start is allowed when the panel is low priority or the current top panel is not high.
		// With a high panel active, a normal or high panel is refused but a low one passes.
		return (osd.getPriority() < OSDInterface.PRIORITY_NORMOL || !(mPriorityOSD.getPriority() == OSDInterface.PRIORITY_HIGH));
	}

	public boolean startAOSD(Class<?> osdClass) {
		OSDInterface osd = mOSDStorage.get(osdClass);
		return osd == null ? false : startAOSD(osd);
	}
	
	public boolean checkOsdScreenLock(OSDInterface osd) {
		return osd.equals(mOSDStorage.get(OSDScreenShow.class));
	}

	public boolean startAOSD(OSDInterface osd) {
		boolean started = false;
		// Recomputed first so checkPriority compares against the panels active right now.
		refreshPriorityOSD();
		if (mScreenStatus) {
			Log.d(TAG, "Current OSD ScreenLock ----------> " + checkOsdScreenLock(osd));
			// While the screen is locked, every panel other than the one stored for OSDScreenShow
			// is refused before the priority checks.
			if (!checkOsdScreenLock(osd)) {
				return started;
			}
		}
		Log.d(TAG, "Start OSD --------> " + osd.getClass().getName());
		Log.d(TAG, "Start OSD " + isOSDActive(osd) + "     " + checkPriority(osd));
		// An active panel is not restarted. Clashing panels are stopped before onStart, even if
		// onStart then returns false and the panel is not tracked.
		if (!isOSDActive(osd) && checkPriority(osd)) {
			stopPriorityClashOSDs(osd);
			if (osd.onStart()) {
				mActiveOSDs.add(osd);
				started = true;
			}
		}
		return started;
	}

	private void stopPriorityClashOSDs(OSDInterface osd) {
		// A high panel stops every active panel of normal or high priority; low ones stay.
		if (osd.getPriority() == OSDInterface.PRIORITY_HIGH) {
			stopAllPriorityOSD(OSDInterface.PRIORITY_NORMOL);
		}
	}

	public boolean stopAOSD(Class<?> osdClass) {
		OSDInterface osd = mOSDStorage.get(osdClass);
		return osd == null ? false : stopAOSD(osd);
	}

	public OSDInterface getOSD(Class<?> osdClass) {
		return mOSDStorage.get(osdClass);
	}

	protected boolean stopAOSD(OSDInterface osd) {
		boolean stopped = false;
		// Only active panels get onStop, so a second stop does nothing and returns false.
		if (isOSDActive(osd)) {
			osd.onStop();
			mActiveOSDs.remove(osd);
			refreshPriorityOSD();
			stopped = true;
		}
		return stopped;
	}

	public void stopAllPriorityOSD(int priority) {
		// Iterates over a copy because stopAOSD removes from mActiveOSDs, which would break
		// iteration over the live set.
		HashSet<OSDInterface> activeOSDs = new HashSet<OSDInterface>(mActiveOSDs);
		for (OSDInterface osd : activeOSDs) {
			if (osd.getPriority() >= priority) {
				stopAOSD(osd);
			}
		}
	}

	public void stopAllOSD() {
		HashSet<OSDInterface> activeOSDs = new HashSet<OSDInterface>(mActiveOSDs);
		for (OSDInterface osd : activeOSDs) {
			Log.d(TAG, "Stop OSD " + osd.getClass().getName());
			stopAOSD(osd);
		}
	}

	public void resetTimeout(Class<?> osdClass) {
		OSDInterface osd = mOSDStorage.get(osdClass);
		// Unlike the other lookups there is no null check, so an unknown class throws
		// NullPointerException.
		osd.resetTimeout();
	}

	private TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			// Runs on the Timer thread and only posts a message, so the panel work happens in the
			// Handler.
			Message syncMessage = mTimerHandler.obtainMessage(OSD_TIMER_MESSAGE);
			mTimerHandler.sendMessage(syncMessage);
		}
	};

	private Timer mTimer = new Timer();

	// Counts down every active OSD each tick and stops those that timed out
	private Handler mTimerHandler = new Handler() {
		ArrayList<OSDInterface> mTimeouts = new ArrayList<OSDInterface>();

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case OSD_TIMER_MESSAGE:
					// Timed-out panels are collected first and stopped afterwards, because
					// stopAOSD removes them from the set being iterated.
					mTimeouts.clear();
					for (OSDInterface osd : mActiveOSDs) {
						int remainSecs = osd.onTimer();
						// Every active panel is counted down once per tick, so a freshly started
						// panel reaches 0 and is stopped on the 30th tick.
						if (remainSecs <= 0) {
							mTimeouts.add(osd);
						}
					}
					for (OSDInterface osd : mTimeouts) {
						stopAOSD(osd);
					}
					break;
				default:
					break;
			}
		}
	};

}
