/*
 * Shows a plain dialog whose whole content is one layout resource chosen through setView.
 */
package com.meltelin.fireair.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class SimpleNotifyDialog extends Dialog {
	Context mContext;
	int mViewId;
	public SimpleNotifyDialog(Context context) {
		super(context);
		mContext = context;
	}
	public SimpleNotifyDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	/**
	 * Call before the dialog is first shown, since onCreate reads the id then.
	 */
	public void setView(int viewId)
	{
		mViewId = viewId;
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mViewId);
	}
}
