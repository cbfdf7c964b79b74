/*
 * Fills a ListView with one row per EPG entry, showing its time and name next to a button. Rows
 * are recycled through a ViewHolder kept in each row's tag, so a layout is inflated only when no
 * old row is passed in. The button gets an empty click listener and is kept unfocusable, so
 * clicking it does nothing while the row can still take focus.
 */
package com.tellato.hometv.tvcast;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.tellato.hometv.R;
import com.tellato.hometv.tvcast.EGPActivity.EPG;

import java.util.ArrayList;

public class EPGAdapter extends BaseAdapter{
	/**
	 * Its log lines share the tag used by CustomAdapter.
	 */
	private static final String TAG = "CustomAdapter";
	private ArrayList<EPG> mEPGList;
	private Context mContext;
	
	public EPGAdapter(Context mContext, ArrayList<EPG> mEPGList) {
		this.mContext = mContext;
		this.mEPGList = mEPGList;
		// Iterates the list when the adapter is built, so a null list throws here.
		printProgram();
	}
	
	
	
	public ArrayList<EPG> getEPGList() {
		return mEPGList;
	}



	private void printProgram() {
		for (EPG itemProgram : mEPGList) {
			Log.d(TAG, "Program ------> " + itemProgram.mEPGName);
		}
	}



	@Override
	public int getCount() {
		Log.d(TAG, "Return size "  + mEPGList.size());
		return mEPGList.size();
	}

	@Override
	public Object getItem(int position) {
		Log.d(TAG, "Get Program " + mEPGList.get(position).mEPGName);
		return mEPGList.get(position);
	}

	@Override
	public long getItemId(int position) {
		Log.d(TAG, "Get Id "  + position);
		// The id is just the position, so it is not stable when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		Log.d(TAG, "On Get View -------------------------");
		if (convertView == null) {
			
			// The row is inflated with a null root, so no parent is used when its layout
			// attributes are applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.tvcast_epg_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mEPGTime = (TextView) convertView.findViewById(R.id.tv_epg_time);
			viewHolder.mEPGContent = (TextView) convertView.findViewById(R.id.tv_epg_name);
			viewHolder.mEPGPVR = (Button) convertView.findViewById(R.id.tv_epg_status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Log.d(TAG, "Set Item Index " + position);
		EPG epgInfo = mEPGList.get(position);
		// String.valueOf writes "null" for a missing time or name instead of throwing.
		viewHolder.mEPGTime.setText(new StringBuilder(String.valueOf(epgInfo.mEpgTime)).toString());
		viewHolder.mEPGContent.setText(new StringBuilder(String.valueOf(epgInfo.mEPGName)).toString());
		// Setting even an empty listener makes the button clickable, so taps on it are handled by
		// the button and do not reach the row.
		viewHolder.mEPGPVR.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		// Keeping the button unfocusable lets the row itself keep focus and item clicks.
		viewHolder.mEPGPVR.setFocusable(false);
		
		return convertView;
	}
	
	
	private class ViewHolder {
		protected TextView mEPGTime;
		protected TextView mEPGContent;
		protected Button mEPGPVR;
	}
}
