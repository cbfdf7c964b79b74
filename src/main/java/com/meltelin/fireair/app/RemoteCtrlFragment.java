/*
 * Turns on-screen buttons, a touch pad and voice-search text into commands for the TV controller
 * that FireairManager supplies. Most keys share one touch listener that sends DOWN on press and UP
 * on release or cancel, so a held button stays held on the remote side. That listener also swaps
 * the d-pad background to show the pressed direction. A click listener handles the buttons that
 * open screens or switch between the d-pad and the touch pad. The controller field is fetched in
 * onResume and cleared in onPause, so key sending depends on the fragment being resumed. Voice
 * search runs the platform speech recognizer, then offers to send the first result as text or as a
 * search.
 */
package com.meltelin.fireair.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.softwinner.fireair.FireairManager;
import android.softwinner.fireair.FireairRemotetvController;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.anymote.Key;
import com.meltelin.fireair.R;

import java.util.ArrayList;

public class RemoteCtrlFragment extends Fragment {

	private static final String TAG = "RemoteCtrlFragment";

	private ImageButton muteBttn;
	private ImageButton voiceBttn;
	private ImageButton wifiBttn;
	private ImageButton volDecBttn;
	private ImageButton volIncBttn;
	private ImageButton prevBttn;
	private ImageButton nextBttn;
	private ImageButton playBttn;
	private ImageButton pauseBttn;
	private ImageButton stopBttn;
	private ImageButton appsBttn;
	private ImageButton mouseDpadBttn;
	private ImageButton homeBttn;
	private ImageButton returnBttn;
	private ImageButton okBttn;
	private ImageButton leftBttn;
	private ImageButton rightBttn;
	private ImageButton upBttn;
	private ImageButton downBttn;
	private ImageButton keyboardBttn;

	/**
	 * Background image of the d-pad, swapped to show which direction is pressed.
	 */
	private ImageView dpadIv;

	/**
	 * Set in onResume and null after onPause; every key, string and search sent from this fragment
	 * goes through it.
	 */
	private FireairRemotetvController mRemoteController;
	private View dpadView;
	private View touchView;
	/*主线程*/
	private Handler mHandler;

	private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Null for any view that getKeyCode does not map, though every view given this
			// listener in onCreateView has a mapping.
			Key.Code keyCode = getKeyCode(v);
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				if (keyCode == Key.Code.KEYCODE_DPAD_LEFT) {
					dpadIv.setImageResource(R.drawable.dpad_bg_left_pressed);
				} else if (keyCode == Key.Code.KEYCODE_DPAD_RIGHT) {
					dpadIv.setImageResource(R.drawable.dpad_bg_right_pressed);
				} else if (keyCode == Key.Code.KEYCODE_DPAD_UP) {
					dpadIv.setImageResource(R.drawable.dpad_bg_up_pressed);
				} else if (keyCode == Key.Code.KEYCODE_DPAD_DOWN) {
					dpadIv.setImageResource(R.drawable.dpad_bg_down_pressed);
				}
				// Only the four directions change the image; centre and the other keys just send
				// DOWN.
				mRemoteController.key(keyCode, Key.Action.DOWN);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// Cancel is treated like release so the remote side always gets an UP for each
				// DOWN.
				mRemoteController.key(keyCode, Key.Action.UP);
				if (keyCode == Key.Code.KEYCODE_DPAD_LEFT
						|| keyCode == Key.Code.KEYCODE_DPAD_RIGHT
						|| keyCode == Key.Code.KEYCODE_DPAD_UP
						|| keyCode == Key.Code.KEYCODE_DPAD_DOWN) {
					dpadIv.setImageResource(R.drawable.dpad_bg_normal);
				}
			}
			// Returning false leaves the event unconsumed, so the button still gets its normal
			// pressed-state handling.
			return false;
		}
	};

	/**
	 * Maps a button id to the key it sends, or null for any other id; note that the apps button
	 * sends KEYCODE_APOSTROPHE.
	 */
	private Key.Code getKeyCode(View v) {
		int id = v.getId();
		Key.Code keyCode = null;
		if (id == R.id.mute_bttn) {
			keyCode = Key.Code.KEYCODE_MUTE;
		} else if (id == R.id.volume_down_bttn) {
			keyCode = Key.Code.KEYCODE_VOLUME_DOWN;
		} else if (id == R.id.volume_up_bttn) {
			keyCode = Key.Code.KEYCODE_VOLUME_UP;
		} else if (id == R.id.prev_bttn) {
			keyCode = Key.Code.KEYCODE_MEDIA_PREVIOUS;
		} else if (id == R.id.next_bttn) {
			keyCode = Key.Code.KEYCODE_MEDIA_NEXT;
		} else if (id == R.id.pause_bttn) {
			keyCode = Key.Code.KEYCODE_PAUSE;
		} else if (id == R.id.play_bttn) {
			keyCode = Key.Code.KEYCODE_MEDIA_PLAY;
		} else if (id == R.id.stop_bttn) {
			keyCode = Key.Code.KEYCODE_MEDIA_STOP;
		} else if (id == R.id.apps_bttn) {
			keyCode = Key.Code.KEYCODE_APOSTROPHE;
		} else if (id == R.id.home_bttn) {
			keyCode = Key.Code.KEYCODE_HOME;
		} else if (id == R.id.return_bttn) {
			keyCode = Key.Code.KEYCODE_BACK;
		} else if (id == R.id.dpad_ok_bttn) {
			keyCode = Key.Code.KEYCODE_DPAD_CENTER;
		} else if (id == R.id.dpad_left_bttn) {
			keyCode = Key.Code.KEYCODE_DPAD_LEFT;
		} else if (id == R.id.dpad_right_bttn) {
			keyCode = Key.Code.KEYCODE_DPAD_RIGHT;
		} else if (id == R.id.dpad_up_bttn) {
			keyCode = Key.Code.KEYCODE_DPAD_UP;
		} else if (id == R.id.dpad_down_bttn) {
			keyCode = Key.Code.KEYCODE_DPAD_DOWN;
		}
		return keyCode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate on the main thread, so the delayed send posted from the voice dialog
		// runs on that thread.
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_content_remote_ctrl, container,
				false);

		dpadIv = (ImageView) v.findViewById(R.id.dpad_center_iv);

		// Key buttons use the touch listener to get separate press and release events; the voice,
		// wifi, mode and keyboard buttons only need a click.
		muteBttn = (ImageButton) v.findViewById(R.id.mute_bttn);
		muteBttn.setOnTouchListener(mOnTouchListener);

		voiceBttn = (ImageButton) v.findViewById(R.id.voice_bttn);
		voiceBttn.setOnClickListener(mOnClickListener);

		wifiBttn = (ImageButton) v.findViewById(R.id.wifi_bttn);
		wifiBttn.setOnClickListener(mOnClickListener);

		volDecBttn = (ImageButton) v.findViewById(R.id.volume_down_bttn);
		volDecBttn.setOnTouchListener(mOnTouchListener);

		volIncBttn = (ImageButton) v.findViewById(R.id.volume_up_bttn);
		volIncBttn.setOnTouchListener(mOnTouchListener);

		prevBttn = (ImageButton) v.findViewById(R.id.prev_bttn);
		prevBttn.setOnTouchListener(mOnTouchListener);

		nextBttn = (ImageButton) v.findViewById(R.id.next_bttn);
		nextBttn.setOnTouchListener(mOnTouchListener);

		playBttn = (ImageButton) v.findViewById(R.id.play_bttn);
		playBttn.setOnTouchListener(mOnTouchListener);

		pauseBttn = (ImageButton) v.findViewById(R.id.pause_bttn);
		pauseBttn.setOnTouchListener(mOnTouchListener);

		stopBttn = (ImageButton) v.findViewById(R.id.stop_bttn);
		stopBttn.setOnTouchListener(mOnTouchListener);

		appsBttn = (ImageButton) v.findViewById(R.id.apps_bttn);
		appsBttn.setOnTouchListener(mOnTouchListener);

		mouseDpadBttn = (ImageButton) v.findViewById(R.id.mouse_dpad_bttn);
		mouseDpadBttn.setOnClickListener(mOnClickListener);

		homeBttn = (ImageButton) v.findViewById(R.id.home_bttn);
		homeBttn.setOnTouchListener(mOnTouchListener);

		returnBttn = (ImageButton) v.findViewById(R.id.return_bttn);
		returnBttn.setOnTouchListener(mOnTouchListener);

		okBttn = (ImageButton) v.findViewById(R.id.dpad_ok_bttn);
		okBttn.setOnTouchListener(mOnTouchListener);

		leftBttn = (ImageButton) v.findViewById(R.id.dpad_left_bttn);
		leftBttn.setOnTouchListener(mOnTouchListener);

		rightBttn = (ImageButton) v.findViewById(R.id.dpad_right_bttn);
		rightBttn.setOnTouchListener(mOnTouchListener);

		upBttn = (ImageButton) v.findViewById(R.id.dpad_up_bttn);
		upBttn.setOnTouchListener(mOnTouchListener);

		downBttn = (ImageButton) v.findViewById(R.id.dpad_down_bttn);
		downBttn.setOnTouchListener(mOnTouchListener);
		
		keyboardBttn = (ImageButton) v.findViewById(R.id.keyboard_bttn);
		keyboardBttn.setOnClickListener(mOnClickListener);
		
		// Only one of these two panels is shown at a time; the mouse/d-pad button switches between
		// them.
		touchView = v.findViewById(R.id.touch_pad_layout);
		dpadView = v.findViewById(R.id.dpad_layout);

		// The touch pad takes its controller straight from FireairManager, because
		// mRemoteController is still null until onResume.
		new TouchHandler(
				v.findViewById(R.id.touch_pad),
				TouchHandler.Mode.POINTER_MULTITOUCH,
				FireairManager.getInstance(getActivity())
						.getRemotetvController());
		return v;
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.voice_bttn) {
				showVoiceSearchActivity();
			} else if (id == R.id.wifi_bttn) {
				showActivity(RemoteWifiActivity.class);
			} else if (id == R.id.mouse_dpad_bttn) {
				// Switching to the touch pad shows the d-pad icon, and the reverse, so the icon
				// names the mode a tap would switch to.
				if (dpadView.getVisibility() == View.VISIBLE) {
					dpadView.setVisibility(View.GONE);
					touchView.setVisibility(View.VISIBLE);
					mouseDpadBttn.setImageResource(R.drawable.dpad_bttn_src); 
				} else {
					mouseDpadBttn.setImageResource(R.drawable.mouse_bttn_src);
					dpadView.setVisibility(View.VISIBLE);
					touchView.setVisibility(View.GONE);
				}
			} else if (id == R.id.keyboard_bttn) { 
				showActivity(KeyboardActivity.class); 
			} 
		}
	};

	/**
	 * Starts the given activity of this app with no extras.
	 */
	protected void showActivity(Class<?> clazz) {
		Intent intent = new Intent(getActivity(), clazz);
		startActivity(intent);
	}

	@Override
	public void onPause() {
		// Cleared so that nothing sent after a pause uses an old controller; onResume fetches it
		// again.
		mRemoteController = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mRemoteController = FireairManager.getInstance(getActivity())
				.getRemotetvController();
	}

	/**
	 * Request code that onActivityResult matches to route the recognizer's answer to
	 * onVoiceSearchResult.
	 */
	private static final int VOICE_SEARCH = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case VOICE_SEARCH:
			onVoiceSearchResult(resultCode, data);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showVoiceSearchActivity() {
		// Uses the platform speech-recognition action and the free-form language model by their
		// string values; the answer comes back through onActivityResult with VOICE_SEARCH.
		Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
		intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
		startActivityForResult(intent, VOICE_SEARCH);
	}

	private void onVoiceSearchResult(int resultCode, Intent data) {
		// A cancel or missing data ends quietly; after that only the first match is used, and an
		// empty list or empty text is logged and dropped.
		if (resultCode == Activity.RESULT_CANCELED || data == null) {
			return;
		}

		ArrayList<String> matches = data
				.getStringArrayListExtra("android.speech.extra.RESULTS");
		if (matches == null || matches.isEmpty()) {
			Log.d(TAG, "No results from VoiceSearch server.");
			return;
		}

		String text = matches.get(0);
		if (TextUtils.isEmpty(text)) {
			Log.d(TAG, "Empty result from VoiceSearch server.");
			return;
		}
		showVoiceSearchDialog(text);
	}

	/**
	 * Neutral sends the text as typed input. Positive presses SEARCH first, then types the text
	 * after a delay read from resources, which gives the TV time to open search. Negative only
	 * closes the dialog.
	 */
	private void showVoiceSearchDialog(final String query) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setNeutralButton(R.string.voice_send,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mRemoteController.string(query);
					}
				}).setPositiveButton(R.string.voice_search_send,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mRemoteController.keyPress(Key.Code.KEYCODE_SEARCH);
						// The runnable reads mRemoteController when it runs, not when it is
						// posted.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mRemoteController.string(query);
							}
						}, getResources().getInteger(R.integer.search_query_delay));
					}
				}).setNegativeButton(R.string.voice_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setCancelable(true).setTitle(R.string.voice_dialog_label)
				.setMessage(query);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
