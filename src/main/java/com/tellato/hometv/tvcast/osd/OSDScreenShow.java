/*
 * A single overlay that shows one of three things, chosen by mCurrentType: a notification text,
 * the screen-lock button, or the play-status button. Callers set the type, and the text for
 * notifications, before starting it, because onStart hides all three views and then shows the
 * chosen one. Tapping the lock button or the lock view flips the lock state, applies an
 * orientation setting, reports the state to the OSD manager and stops all OSDs.
 */
package com.tellato.hometv.tvcast.osd;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellato.hometv.R;

public class OSDScreenShow extends OSDInterface implements View.OnClickListener {
	public final static int TYPE_PROGRAM_NOTIFY = 0;
	public final static int TYPE_SCREEN_LOCK = 1;
	public final static int TYPE_PLAY_STATUS = 2;// 播放状态
	/**
	 * Defaults to 0, TYPE_PROGRAM_NOTIFY, and keeps its last value from one start to the next.
	 */
	private int mCurrentType;
	private String mNotify;
	private LinearLayout mScreenLockView;
	private TextView mProgramNotifyTxt;
	private Button mProgramPlayStatusBtn;
	private RelativeLayout mScreenMain;
	private Button mScreenLockBtn;
	/**
	 * Starts unlocked and flips on each click.
	 */
	private boolean mScreenLockStatus = false;

	public OSDScreenShow(OSDAttributeSet attrSet) {
		super(attrSet);
		mScreenLockView = (LinearLayout) getActivity().findViewById(
				R.id.osd_tvcast_screen_lock);
		mProgramNotifyTxt = (TextView) getActivity().findViewById(
				R.id.osd_tvcast_program_notifice);
		mProgramPlayStatusBtn = (Button) getActivity().findViewById(
				R.id.osd_tvcast_play_status);
		mScreenMain = (RelativeLayout) getActivity().findViewById(
				R.id.osd_screen_show);
		mScreenLockBtn = (Button) getActivity().findViewById(
				R.id.osd_tvcast_screen_lock_btn);

		mScreenLockBtn.setOnClickListener(this);
		mScreenLockView.setOnClickListener(this);
	}

	@Override
	public boolean onStart() {
		mScreenMain.setVisibility(View.VISIBLE);
		displayByType();
		return super.onStart();
	}

	@Override
	public void onStop() {
		mScreenMain.setVisibility(View.GONE);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		changeScreenLock();
	}

	private void changeScreenLock() {
		mScreenLockStatus = !mScreenLockStatus;
		SystemSetting setting = new SystemSetting(getActivity());
		int status;
		// Locking passes status 0 to setScreenOritation and shows the lock drawable; unlocking
		// passes 1 and shows the unlock drawable.
		if (mScreenLockStatus) {
			status = 0;
			mScreenLockBtn
					.setBackgroundResource(R.drawable.osd_screen_lock_default);
		} else {
			status = 1;
			mScreenLockBtn
					.setBackgroundResource(R.drawable.osd_screen_unlock_default);
		}

		setting.setScreenOritation(getActivity(), status);
		getOSDManager().setScreenStatus(mScreenLockStatus);
		// Stopping all OSDs also stops this one, which hides the overlay.
		getOSDManager().stopAllOSD();
	}

	public void setDisPlayType(int type) {
		this.mCurrentType = type;
	}

	public void setNotify(String notify) {
		this.mNotify = notify;
	}

	/**
	 * With a type other than the three constants, all three views stay hidden while the overlay
	 * itself is visible.
	 */
	private void displayByType() {
		setAllInVisible();
		switch (mCurrentType) {
		case TYPE_PROGRAM_NOTIFY:
			mProgramNotifyTxt.setVisibility(View.VISIBLE);
			showProgramNotify();
			break;
		case TYPE_SCREEN_LOCK:
			mScreenLockBtn.setVisibility(View.VISIBLE);
			break;
		case TYPE_PLAY_STATUS:
			mProgramPlayStatusBtn.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void setAllInVisible() {
		mProgramNotifyTxt.setVisibility(View.GONE);
		mScreenLockBtn.setVisibility(View.GONE);
		mProgramPlayStatusBtn.setVisibility(View.GONE);
	}

	/**
	 * If no notify text was set, mNotify is null and the view shows empty text.
	 */
	private void showProgramNotify() {
		mProgramNotifyTxt.setText(mNotify);
	}
}
