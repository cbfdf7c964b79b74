/*
 * Shows a playback strip with a play-status button, a seek bar, and current and total time labels.
 * The constructor finds the views, wires both image buttons to one listener and fills the time
 * labels with fixed text. onStart and onStop only show and hide the container. Pressing the status
 * button swaps its background to the pause drawable and shows the play-status button that
 * OSDScreenShow also controls.
 */
package com.tellato.hometv.tvcast.osd;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellato.hometv.R;

/**
 * EPG Record control
 * */
public class OSDRecordControl extends OSDInterface {
	private static final String TAG = "OSDRecodrd";
	private LinearLayout mOSDControlContainer;
	private ImageButton mPlayStatusBtn;
	private SeekBar mPlaySeekBar;
	private TextView mRecordTime;
	private TextView mRecordTotalTime;
	private ImageButton mBigBtn;
	private Button mPlayScreenDisplayBtn;

	/**
	 * Shared by the status button and the big button; for the big button it only logs.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "On Clicked -------------------------------->");
			switch (v.getId()) {
			case R.id.tv_event_play_status:
				// Same view id that OSDScreenShow shows for TYPE_PLAY_STATUS, so both OSDs act on
				// one button.
				mPlayScreenDisplayBtn.setVisibility(View.VISIBLE);
				mPlayStatusBtn
						.setBackgroundResource(R.drawable.osd_play_status_pause);
				Log.d(TAG, "On Pause Clicked");
				break;
			case R.id.tv_event_play_big:
				Log.d(TAG, "On Big Clicked");
				break;
			default:
				break;
			}
		}
	};

	public OSDRecordControl(OSDAttributeSet attrSet) {
		super(attrSet);
		mOSDControlContainer = (LinearLayout) getActivity().findViewById(
				R.id.osd_event_control_container);
		mPlayStatusBtn = (ImageButton) getActivity().findViewById(
				R.id.tv_event_play_status);
		mPlaySeekBar = (SeekBar) getActivity().findViewById(
				R.id.tv_event_play_seekbar);
		mRecordTime = (TextView) getActivity().findViewById(
				R.id.tv_event_cur_time);
		mRecordTotalTime = (TextView) getActivity().findViewById(
				R.id.tv_event_total_time);
		mBigBtn = (ImageButton) getActivity().findViewById(
				R.id.tv_event_play_big);
		mPlayScreenDisplayBtn = (Button) getActivity().findViewById(
				R.id.osd_tvcast_play_status);

		mPlayStatusBtn.setOnClickListener(mOnClickListener);
		mBigBtn.setOnClickListener(mOnClickListener);

		initRecord();
	}

	/**
	 * Sets fixed label text; the seek bar is left untouched.
	 */
	private void initRecord() {
		mRecordTime.setText("12:00");
		mRecordTotalTime.setText("24:00");
	}

	@Override
	public boolean onStart() {

		mOSDControlContainer.setVisibility(View.VISIBLE);
		return super.onStart();
	}

	@Override
	public void onStop() {
		mOSDControlContainer.setVisibility(View.GONE);
		super.onStop();
	}
}
