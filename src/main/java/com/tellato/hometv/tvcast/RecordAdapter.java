/*
 * Lists PVR recordings with their name, duration, time and date, plus a button drawn with a delete
 * background. Any click on the button opens EGPActivity. removeItem drops an entry by index and
 * refreshes the list. The view holder and click listener live in shared fields that getView reuses
 * across calls, and getItem returns the position rather than the record.
 */
package com.tellato.hometv.tvcast;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.tellato.hometv.R;
import com.tellato.program.PVR;

import java.util.ArrayList;

public class RecordAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<PVR> mRecordList;
	/**
	 * Shared by every getView call and only meaningful during the current call. Each row's own
	 * holder stays in its tag.
	 */
	private ViewHolder mViewHolder;
	/**
	 * Created anew only when a row is inflated, yet attached to every bound row. A recycled row
	 * therefore gets the listener from the most recently inflated row. Its stored position is
	 * never read, so every button behaves the same way.
	 */
	private OnBtnClickListener mOnBtnClickListener;
	
	public RecordAdapter(Context context, ArrayList<PVR> recordList) {
		this.mContext = context;
		this.mRecordList = recordList;
	}
	
	
	
	@Override
	public int getCount() {
		
		return mRecordList.size();
	}

	@Override
	public Object getItem(int position) {
		
		// Returns the Integer position, not the PVR at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 删除PVR功能，这里手动删除记录项
	 * @param index 删除的序列
	 */
	public void removeItem(int index) {
		// remove(int) shifts later entries down by one and throws IndexOutOfBoundsException for an
		// index outside the list. notifyDataSetChanged then makes the list rebind its rows.
		mRecordList.remove(index);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.tv_cast_record_item, null);
			mViewHolder = new ViewHolder();
			
			// Captures the position of the row being inflated. Rows bound later reuse this
			// listener.
			mOnBtnClickListener = new OnBtnClickListener(position);
			
			mViewHolder.mRecordName = (TextView) convertView.findViewById(R.id.tv_record_name);
			mViewHolder.mRecordDuration = (TextView) convertView.findViewById(R.id.tv_record_duration);
			mViewHolder.mRecordTime = (TextView) convertView.findViewById(R.id.tv_record_time);
			mViewHolder.mRecordDate = (TextView) convertView.findViewById(R.id.tv_record_data);
			mViewHolder.mProgramStatusBtn = (Button) convertView.findViewById(R.id.tv_record_hand_btn);
			convertView.setTag(mViewHolder);
		} else {
			
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		PVR recordInfo = mRecordList.get(position);
		mViewHolder.mRecordName.setText(recordInfo.getmName());
		mViewHolder.mRecordDuration.setText(recordInfo.getmDuration());
		mViewHolder.mRecordTime.setText(recordInfo.getmTime());
		mViewHolder.mRecordDate.setText(recordInfo.getmDate());
		// Every row gets the same delete background, whatever the record holds.
		mViewHolder.mProgramStatusBtn.setBackgroundResource(R.drawable.tv_event_del);
		mViewHolder.mProgramStatusBtn.setOnClickListener(mOnBtnClickListener);
		return convertView;
	}
	
	/**
	 * 记录项按钮点击事件，打开EPG页面
	 */
	private class OnBtnClickListener implements View.OnClickListener {
		
		private int mPosition;
		
		public OnBtnClickListener(int position) {
			this.mPosition = position;
		}

		@Override
		public void onClick(View v) {
			// Opens the guide screen whatever the position, because mPosition is not used here.
			Intent intent = new Intent(mContext, EGPActivity.class);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Caches the four text views and the button of a row so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		protected TextView mRecordName;
		protected TextView mRecordDuration;
		
		protected TextView mRecordTime;
		protected TextView mRecordDate;


		protected Button mProgramStatusBtn;
	}

}
