/*
 * Popup holding a vertical seek bar for volume that converts between a volume level and bar
 * progress, with VOLUM_LEVEL as the factor. The constructor stores the starting level, and
 * initView sets the bar to level × 7. Each progress change is divided by 7 and passed to the
 * listener, if one is set. Both listeners are still unset at setProgress, so the initial value
 * reaches no listener.
 */
package com.tellato.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.tellato.hometv.R;
import com.tellato.util.LogUtil;

public class VoicePopwindow extends PopupWindow{

	private static final String TAG = "VOICE";
	private Context mContext;
	private VerticalSeekBar mVoiceBar;
	private int mLastProgress = 0;
	private static final int VOLUM_LEVEL = 7;
	private OnVoiceChangedListener mOnVoiceChangedListener;
	private int mInitVolum;
	
	public VoicePopwindow(Context context, int initVolumLevel) {
		super(context);
		mContext = context;
		mInitVolum = initVolumLevel;
		initView();
	}

	private void initView(){
		View view = LayoutInflater.from(mContext).inflate(R.layout.popwnd_voice, null);
		mVoiceBar = (VerticalSeekBar) view.findViewById(R.id.voice_seekbar);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setTouchable(true);
		setOutsideTouchable(true);
		// Level 3 gives progress 21; the bar's maximum comes from the layout.
		mVoiceBar.setProgress(mInitVolum * VOLUM_LEVEL);
		mVoiceBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
	}
	public void setOnVoiceChangedListener(final OnVoiceChangedListener voiceListener){
		this.mOnVoiceChangedListener = voiceListener;
	}
	
	public interface OnVoiceChangedListener{
		public void voiceChanged(int volume);
	}
	
	private VerticalSeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new VerticalSeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(VerticalSeekBar seekBar) {
			// Only used in log output.
			mLastProgress  = seekBar.getProgress();
			LogUtil.d(TAG, "Start SeekBsar " + mLastProgress);
		}
		
		@Override
		public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			seekBar.getProgress();
		}
		
		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, int progress,
				boolean fromUser) {
			LogUtil.d(TAG, "Progress " + progress + "  " + mLastProgress);
			// Changes are passed on whether the user or code made them, since fromUser is not
			// checked.
			if(mOnVoiceChangedListener != null){
				// Integer division rounds down, so progress 20 gives level 2 and progress 21 gives
				// level 3.
				int volum = progress / VOLUM_LEVEL;
				mOnVoiceChangedListener.voiceChanged(volum);
			}
		}
	};
	
}
