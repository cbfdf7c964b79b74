/*
 * Lets the user start or stop sending a screen mirror through the shared MirrorSender and shows
 * the state with a button and three images. The fragment registers as the sender's
 * MirrorStateUpdater in onResume and drops it in onPause, so the onMirror callbacks change the UI
 * only while it is visible. onResume sets the UI from isSendingMirror, because changes made while
 * the fragment was paused send it no callback. A tap disables and dims the button until a stop or
 * sink-unavailable callback, or the delayed handler message after a start, enables it again.
 */
package com.meltelin.fireair.app;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.meltelin.fireair.R;
import com.meltelin.fireair.core.MirrorSender;
import com.meltelin.fireair.core.MirrorService;
import com.meltelin.fireair.core.MirrorStateUpdater;

public class SendMirrorFragment extends Fragment implements MirrorStateUpdater {
	private static final String TAG = "SendMirrorFragment";
	/**
	 * The what code of the delayed message that enables the send button again.
	 */
	private static final int MIRROR_SEND_ENABLE = 1;
	private MirrorSender mMirrorSender;
	private Button mSendBttn;
	private ImageView mArrowIv;
	private ImageView mSourceIv;
	private ImageView mSinkIv;
	public SendMirrorFragment(){}
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity-scoped sender instance is kept until onDestroy clears it.
		mMirrorSender = MirrorSender.getInstance(getActivity());
	}
	
	@Override  
    public void onDestroy() {
		mMirrorSender = null;
		super.onDestroy();
	}

	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_content_send_mirror, container, false);
		mSendBttn = (Button) v.findViewById(R.id.mirror_send_bttn);
		mSendBttn.setOnClickListener(mOnClickListener);
		mArrowIv = (ImageView) v.findViewById(R.id.arrow_to_iv);
		mSourceIv = (ImageView) v.findViewById(R.id.from_device_iv);
		mSinkIv = (ImageView) v.findViewById(R.id.to_device_iv);
		return v;
	}
	
	@Override  
    public void onPause() {
		mMirrorSender.setMirrorStateUpdater(null);
		super.onPause();
	}
	
	@Override  
    public void onResume() {
		super.onResume();
		// Registering comes before the state check, so later changes reach this fragment while the
		// UI is set from the current state.
		mMirrorSender.setMirrorStateUpdater(this);
		if (mMirrorSender.isSendingMirror()) {
			mSendBttn.setText(R.string.stop_mirror);
			mSendBttn.setEnabled(true);

			mSourceIv.setBackgroundResource(R.drawable.portable_device_mirroring);
			mSinkIv.setBackgroundResource(R.drawable.tv_mirroring);
			// The background made from R.anim.sending_mirror is cast to AnimationDrawable below,
			// so that resource has to produce one.
			mArrowIv.setBackgroundResource(R.anim.sending_mirror);
			((AnimationDrawable) mArrowIv.getBackground()).start();
		}
		else {
			mSendBttn.setText(R.string.tab_send_mirror);
			mSendBttn.setEnabled(true);

			mSourceIv.setBackgroundResource(R.drawable.mirror_portable_device_bg);
			mSinkIv.setBackgroundResource(R.drawable.mirror_tv_bg);
			mArrowIv.setBackgroundResource(R.drawable.mirroring_f7);
		}
	}

	/*
	 * Feed back to UI.
	 * */
	@Override
	public void onMirrorStart(MirrorService service) {
		// The button stays disabled from the click until the delayed message fires 3000 ms later.
		mSendBttn.setText(R.string.stop_mirror);
		// re-enable the button after a delay
		mHandler.sendEmptyMessageDelayed(MIRROR_SEND_ENABLE, 3000);

		mSourceIv.setBackgroundResource(R.drawable.portable_device_mirroring);
		mSinkIv.setBackgroundResource(R.drawable.tv_mirroring);
		mArrowIv.setBackgroundResource(R.anim.sending_mirror);
		AnimationDrawable anim = (AnimationDrawable) mArrowIv.getBackground();
		anim.start();
	}

	@Override
	public void onMirrorStop() {
		mSendBttn.setText(R.string.tab_send_mirror);
		mSendBttn.setEnabled(true);
		// Alpha 255 is fully opaque, undoing the 155 set on click.
		mSendBttn.getBackground().setAlpha(255);

		mSourceIv.setBackgroundResource(R.drawable.mirror_portable_device_bg);
		mSinkIv.setBackgroundResource(R.drawable.mirror_tv_bg);
		mArrowIv.setBackgroundResource(R.drawable.mirroring_f7);
	}
	
	@Override
	public void onMirrorSinkUnavailable() {
		mSendBttn.setText(R.string.tab_send_mirror);
		mSendBttn.setEnabled(true);
		mSendBttn.getBackground().setAlpha(255);
		mSourceIv.setBackgroundResource(R.drawable.mirror_portable_device_bg);
		mSinkIv.setBackgroundResource(R.drawable.mirror_tv_bg);
		mArrowIv.setBackgroundResource(R.drawable.mirroring_f7);

		// Besides the idle reset that onMirrorStop also does, the user gets a short toast.
		Toast.makeText(getActivity(), getString(R.string.invalid_operation),
				Toast.LENGTH_SHORT).show();
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disabled and dimmed to alpha 155 of 255, so a second tap cannot send another request
			// before the sender reports back.
			mSendBttn.setEnabled(false);
			mSendBttn.getBackground().setAlpha(155);

			if (mMirrorSender.isSendingMirror()) {
				mMirrorSender.stopSendMirror();
			} else {
				mMirrorSender.startSendMirror();
			}
		}
	};
	
	/**
	 * Created with the fragment, so handleMessage runs on the thread that built it and can touch
	 * the button.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MIRROR_SEND_ENABLE:
	            mSendBttn.setEnabled(true);
	            mSendBttn.getBackground().setAlpha(255);
	            break;
			}
		}
	};
}
