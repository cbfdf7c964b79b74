/*
 * Fills a ListView with one row per Program, showing its id and name next to a status button. The
 * int type fixed at construction decides how that button looks and what it does. With TYPE_PROGRAM
 * a click opens EGPActivity, and with TYPE_EPG a click swaps the button's background. Rows are
 * recycled through a ViewHolder kept in each row's tag, so getView inflates a layout only when it
 * is not given an old row.
 */
package com.tellato.hometv.tvcast;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.tellato.hometv.R;
import com.tellato.program.Program;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {
	private static final String TAG = "CustomAdapter";
	private ArrayList<Program> mProgramList;
	private Context mContext;
	/**
	 * Expected to be TYPE_PROGRAM or TYPE_EPG. Any other value sets no background on the button,
	 * and a click on it does nothing.
	 */
	private int mCurrrentType;
	public static final int TYPE_PROGRAM = 1;
	public static final int TYPE_EPG = 2;
	
	public CustomAdapter(Context context, ArrayList<Program> programList, int type) {
		this.mContext = context;
		this.mProgramList = programList;
		this.mCurrrentType = type;
		// Walks the whole list as soon as the adapter is built, so a null list throws here.
		printProgram();
	}
	
	
	
	public ArrayList<Program> getProgramList() {
		return mProgramList;
	}



	private void printProgram() {
		for (Program itemProgram : mProgramList) {
			Log.d(TAG, "Program ------> " + itemProgram.getName());
		}
	}



	@Override
	public int getCount() {
		Log.d(TAG, "Return size "  + mProgramList.size());
		return mProgramList.size();
	}

	@Override
	public Object getItem(int position) {
		Log.d(TAG, "Get Program " + mProgramList.get(position).getName());
		return mProgramList.get(position);
	}

	@Override
	public long getItemId(int position) {
		Log.d(TAG, "Get Id "  + position);
		// The id is just the position, so ids move when items are added or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		Log.d(TAG, "On Get View -------------------------");
		if (convertView == null) {
			
			// The row is inflated with a null root, so no parent is used when its layout
			// attributes are applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.tv_cast_vertical_tv_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mProgramNo = (TextView) convertView.findViewById(R.id.tv_program_no);
			viewHolder.mProgramName = (TextView) convertView.findViewById(R.id.tv_program_name);
			viewHolder.mProgramStatusBtn = (Button) convertView.findViewById(R.id.tv_program_info);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Log.d(TAG, "Set Item Index " + position);
		Program programInfo = mProgramList.get(position);
		// String.valueOf turns a null value into the text "null" instead of throwing.
		viewHolder.mProgramNo.setText(new StringBuilder(String.valueOf(programInfo.getId())).toString());
		viewHolder.mProgramName.setText(new StringBuilder(String.valueOf(programInfo.getName())).toString());
		// A new listener is attached on every bind, which replaces the one left on a recycled row
		// by its earlier position.
		viewHolder.mProgramStatusBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mCurrrentType == TYPE_PROGRAM) {
					Intent intent = new Intent(mContext, EGPActivity.class);
					mContext.startActivity(intent);
				} else if (mCurrrentType == TYPE_EPG) {
					// This changes only the clicked view. When the row is bound again, the code
					// below resets the background to the default, so the change is lost.
					v.setBackgroundResource(R.drawable.tvcast_epg_record_start);
				}
			}
		});
		// The button is kept unfocusable so that the list row can still take focus and item
		// clicks.
		viewHolder.mProgramStatusBtn.setFocusable(false);
		Log.d(TAG, "set item " + programInfo.getId() + " " + programInfo.getName());
		
		// Status button background depends on the list type
		if (mCurrrentType == TYPE_PROGRAM) {
			viewHolder.mProgramStatusBtn.setBackgroundResource(R.drawable.tv_program_egp);
		} else if (mCurrrentType == TYPE_EPG) {
			viewHolder.mProgramStatusBtn.setBackgroundResource(R.drawable.tvcast_record_default);
		}
		
		
		
		return convertView;
	}
	
	
	/**
	 * Caches the three child views of a row so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		protected TextView mProgramNo;
		protected TextView mProgramName;
		protected Button mProgramStatusBtn;
	}

}
