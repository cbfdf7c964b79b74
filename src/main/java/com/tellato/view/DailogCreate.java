/*
 * Builds a notice dialog from the common_notify_dialog layout that shows a message and one button,
 * sized relative to the screen. Each createDialog call inflates a new view and returns a new
 * Dialog. The button does not dismiss the dialog itself, so closing it is up to the listener or
 * the caller.
 */
package com.tellato.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tellato.hometv.R;
import com.tellato.net.state.Screen;

public class DailogCreate {

	private Context mContext;
	/**
	 * Serves the dialogs this instance creates. It is read at click time.
	 */
	private OnBtnClickListener mOnBtnClickListener;

	public DailogCreate(Context context) {
		this.mContext = context;
	}

	public Dialog createDialog(String msg) {
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.common_notify_dialog, null);
		// 提示文字
		TextView msgTextView = (TextView) v.findViewById(R.id.dialog_msg);
		Button btn = (Button) v.findViewById(R.id.open_wifi);
		msgTextView.setText(msg);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnBtnClickListener != null) {
					mOnBtnClickListener.onClick();
				}
			}
		});

		Dialog notifyDialog = new Dialog(mContext,
				R.style.common_notify_dialog_style);
		// Back key and outside taps do not close it.
		notifyDialog.setCancelable(false);
		notifyDialog.setContentView(v);
		Window dialogWindow = notifyDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		Screen screen = new Screen(mContext);
		// On a 1920×1080 screen this gives a window of 1536×540.
		lp.width = (int) (0.80 * screen.getWidth());
		lp.height = (int) (0.50 * screen.getHeight());
		// Window alpha makes the whole dialog half transparent, not only the dim behind it.
		lp.alpha = 0.5f;
		dialogWindow.setAttributes(lp);
		return notifyDialog;
	}

	public interface OnBtnClickListener {
		public void onClick();
	}

	public void setOnBtnClickListener(OnBtnClickListener onBtnClickListener) {
		mOnBtnClickListener = onBtnClickListener;
	}
}
