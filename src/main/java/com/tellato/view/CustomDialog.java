package com.tellato.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellato.hometv.R;

/**
 * Wraps a Dialog built from R.layout.dialog_common. The constructor is private, so instances come
 * only from Builder.create().
 */
public class CustomDialog implements DialogInterface {

	private Context mContext;
	private Dialog mDialog;
	private LinearLayout mContentContanier;
	private LinearLayout mTitleLayout;
	private LinearLayout mDialogView;
	private TextView mTitleTextView;
	private Button mPositiveBotton;
	private Button mNagitiveBotton;

	private CustomDialog(Context context) {
		mContext = context;
		initView();
	}

	/**
	 * Every view field is looked up here, so apply() and all setters rely on this having run
	 * first.
	 */
	private void initView() {
		View dialogView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_common, null);
		mDialog = new Dialog(mContext, R.style.common_Dialog_sytle);

		mDialog.setContentView(dialogView);
		mTitleTextView = (TextView) dialogView
				.findViewById(R.id.TextView_dialog_title);
		mPositiveBotton = (Button) dialogView
				.findViewById(R.id.Button_common_dialog_positive);
		mNagitiveBotton = (Button) dialogView
				.findViewById(R.id.Button_common_dialog_nagitive);
		mContentContanier = (LinearLayout) dialogView
				.findViewById(R.id.LinearLayout_common_dialog_content);
		mTitleLayout = (LinearLayout) dialogView
				.findViewById(R.id.LinearLayout_dialog_title);
		mDialogView = (LinearLayout) dialogView.findViewById(R.id.custom_dialog);
	}

	public void show() {
		mDialog.show();
	}

	public void setBackgroundId(final int dialogBg) {
		mDialogView.setBackgroundResource(dialogBg);
	}

	@Override
	public void cancel() {
		mDialog.cancel();
	}

	@Override
	public void dismiss() {
		// Does nothing when the dialog is not showing, so it may be called more than once.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	public void setTitle(int textRes) {
		mTitleTextView.setText(textRes);
	}

	public void setCancelable(boolean flag) {
		mDialog.setCancelable(flag);
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

	public Window getWindow() {
		return mDialog.getWindow();
	}

	public void hidePosNegButtons() {
		mPositiveBotton.setVisibility(View.GONE);
		mNagitiveBotton.setVisibility(View.GONE);
	}

	public Button getPositiveBotton() {
		return mPositiveBotton;
	}

	public Button getNagitiveBotton() {
		return mNagitiveBotton;
	}

	/**
	 * Sets dimAmount, the dimming behind the window, not the dialog's own opacity; 0 leaves the
	 * background undimmed.
	 */
	protected void setDialogAlpha(float alpha) {
		WindowManager.LayoutParams lp = mDialog.getWindow()
				.getAttributes();
		lp.dimAmount = alpha;
		mDialog.getWindow().setAttributes(lp);
	}

	/**
	 * A focused button turns white and an unfocused one R.color.transparent_gray; one listener
	 * serves both buttons.
	 */
	public void setOnBtnFocusChangedListener() {
		View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				int gray = mContext.getResources().getColor(
						R.color.transparent_gray);
				int white = Color.WHITE;
				int color = hasFocus ? white : gray;
				((Button) v).setTextColor(color);
			}
		};
		mPositiveBotton.setOnFocusChangeListener(onFocusChangeListener);
		mNagitiveBotton.setOnFocusChangeListener(onFocusChangeListener);
	}

	private class ButttonListener implements View.OnClickListener {
		private final int mWhichButton;
		private final OnClickListener mListener;

		ButttonListener(int whichButton, OnClickListener listener) {
			mWhichButton = whichButton;
			mListener = listener;
		}

		@Override
		public void onClick(View view) {
			// Perform the default behaviour for any button
			if (mListener != null) {
				// Runs the caller's listener and then always dismisses, so a listener cannot keep
				// the dialog open. Dismissing also fires any OnDismissListener.
				mListener.onClick(mDialog, mWhichButton);
			}
			mDialog.dismiss();
		}
	}

	public void setOnDismissListener(OnDismissListener onDismissListener) {
		mDialog.setOnDismissListener(onDismissListener);
	}

	public void setOnCancelListener(OnCancelListener onCancelListener) {
		mDialog.setOnCancelListener(onCancelListener);
	}

	private static class DialogParams {
		/**
		 * -1 marks an unset id. An unset title hides the whole title bar, and unset button texts
		 * keep the layout's text.
		 */
		private static final int INVALID_RES_ID = -1;
		public int mTitleResId = INVALID_RES_ID;
		public Context mContext;
		public View mView;
		public int mPositiveButtonText = INVALID_RES_ID;
		public int mNegativeButtonText = INVALID_RES_ID;
		public OnClickListener mPositiveButtonListener;
		public OnClickListener mNegativeButtonListener;
		public OnDismissListener mOnDismissListener;
		public ListView mListView;
		public OnKeyListener mOnKeyListener;
		public OnCancelListener mOnCancelListener;

		/**
		 * This should be the last method called, it applies the data from the
		 * builder to the CustomDialog
		 */
		public void apply(CustomDialog dialog) {
			// content and title
			dialog.mContentContanier.addView(mView);
			// mView must be set by setView or setMessage first, since addView rejects null. It
			// must also have no parent, so create() can run only once per Builder that holds a
			// view.
			if (mTitleResId != INVALID_RES_ID) {
				dialog.setTitle(mTitleResId);
			} else {
				dialog.mTitleLayout.setVisibility(View.GONE);
			}

			// positive
			if (mPositiveButtonText != INVALID_RES_ID) {
				dialog.mPositiveBotton.setText(mPositiveButtonText);
			}
			// Click listeners are always installed, so both buttons dismiss the dialog even
			// without a caller listener.
			dialog.mPositiveBotton.setOnClickListener(dialog.new ButttonListener(
					DialogInterface.BUTTON_POSITIVE, mPositiveButtonListener));

			// negative
			if (mNegativeButtonText != INVALID_RES_ID) {
				dialog.mNagitiveBotton.setText(mNegativeButtonText);
			}
			dialog.mNagitiveBotton.setOnClickListener(dialog.new ButttonListener(
					DialogInterface.BUTTON_NEGATIVE, mNegativeButtonListener));

			// Null values here clear any listener set earlier on the Dialog.
			dialog.mDialog.setOnDismissListener(mOnDismissListener);
			dialog.mDialog.setOnKeyListener(mOnKeyListener);
			dialog.mDialog.setOnCancelListener(mOnCancelListener);
		}
	}

	public static class Builder {
		private final DialogParams P;
		private static final int PADDING_BOTTOM = 20;
		private static final int PADDING_TOP = 20;
		private static final int PADDING_RIGHT = 40;
		private static final int PADDING_LEFT = 40;
		private static final int TEXTSIZE_MSG = 20;
		private static final int HEIGHT_RADIOBUTTON = 30;
		private static final int RADIOBUTTON_TEXTSIZE = 22;
		/**
		 * Becomes true once a message is set, and then create() moves focus to the positive
		 * button. A later setView leaves it true.
		 */
		private boolean mIsSetMsg;

		public Builder(Context context) {
			P = new DialogParams();
			P.mContext = context;
		}

		public Builder setTitle(int resId) {
			P.mTitleResId = resId;
			return this;
		}

		/**
		 * Set the message shown as the dialog content.
		 * 
		 * @return This Buidler object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setMessage(String msg) {
			// Padding is 40 px left and right and 20 px top and bottom, with text size 20 sp.
			TextView textView = new TextView(P.mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			textView.setLayoutParams(lp);
			textView.setTextSize(TEXTSIZE_MSG);
			int customeContentColor = P.mContext.getResources().getColor(
					R.color.transparent_gray);
			textView.setTextColor(customeContentColor);
			textView.setPadding(PADDING_LEFT, PADDING_TOP, PADDING_RIGHT,
					PADDING_BOTTOM);
			textView.setText(msg);
			setView(textView);
			mIsSetMsg = true;
			return this;
		}

		public Builder setMessage(int resId) {
			return setMessage(P.mContext.getString(resId));
		}

		/**
		 * Set the view to display in that dialog.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setView(View view) {
			// Each call replaces the content view; only the last one is added by create().
			P.mView = view;
			P.mView.requestFocus();
			return this;
		}

		/**
		 * Set a listener to be invoked when the positive button of the dialog
		 * is pressed.
		 * 
		 * @param textId
		 *            The resource id of the text to display in the positive
		 *            button
		 * @param listener
		 *            The {@link OnClickListener} to use.
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setPositiveButton(int textId,
				OnClickListener listener) {
			// textId is a string resource id; -1 keeps the layout's own button text.
			P.mPositiveButtonText = textId;
			P.mPositiveButtonListener = listener;
			return this;
		}

		/**
		 * Set a listener to be invoked when the negative button of the dialog
		 * is pressed.
		 * 
		 * @param textId
		 *            The resource id of the text to display in the negative
		 *            button
		 * @param listener
		 *            The {@link OnClickListener} to use.
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setNegativeButton(int textId,
				OnClickListener listener) {
			P.mNegativeButtonText = textId;
			P.mNegativeButtonListener = listener;
			return this;
		}

		public Builder setOnDismissListener(OnDismissListener onDismissListener) {
			P.mOnDismissListener = onDismissListener;
			return this;
		}

		public Builder setOnCancelListener(OnCancelListener onCancelListener) {
			P.mOnCancelListener = onCancelListener;
			return this;
		}

		public Builder setOnKeyListener(OnKeyListener onKeyListener) {
			P.mOnKeyListener = onKeyListener;
			return this;
		}

		/**
		 * Creates a {@link CustomDialog} with the arguments supplied to this
		 * builder. It does not {@link Dialog#show()} the dialog. This allows
		 * the user to do any extra processing before displaying the dialog.
		 * Use {@link #show()} if you don't have any other processing to do and
		 * want this to be created and displayed.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(P.mContext);
			P.apply(dialog);
			dialog.setOnBtnFocusChangedListener();
			if (mIsSetMsg) {
				// requestFocusFromTouch also takes focus while in touch mode, where requestFocus
				// alone may not.
				dialog.mPositiveBotton.requestFocus();
				dialog.mPositiveBotton.requestFocusFromTouch();
			}
			// set dim amount  0~1
			dialog.setDialogAlpha(0.0f);
			return dialog;
		}

		/**
		 * Creates a {@link CustomDialog} with the arguments supplied to this
		 * builder and {@link Dialog#show()}'s the dialog.
		 */
		public CustomDialog show() {
			// Same as create() followed by show().
			final CustomDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
