/*
 * Binds a list of WifiListItem to rows showing the SSID, a summary, a signal-level image and an
 * encrypted drawable state. setItemList stores the list and caches its size, which getCount and
 * getItem use. Rows reuse a view holder that also keeps the bound item.
 */
package com.meltelin.fireair.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelin.fireair.R;

import java.util.ArrayList;

public class WifiListAdapter extends BaseAdapter{
	/**
	 * Drawable state applied to the level image when an item's security is nonzero.
	 */
	private static final int[] STATE_SECURED = {R.attr.state_encrypted};
    private static final int[] STATE_NONE = {};
    
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<WifiListItem> mItems;
    /**
     * Cached when setItemList runs. Items added to the same list later are not counted until
     * setItemList is called again.
     */
    private int itemCount;
    
	public WifiListAdapter(Context context) {        
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }
	
	public void setItemList(ArrayList<WifiListItem> itemList){
		mItems = itemList;
		itemCount = (mItems == null? 0 : mItems.size());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return itemCount;
	}

	@Override
	public Object getItem(int position) {
		// Positions at or beyond the cached count return null instead of reading the list.
		return (position<itemCount ? mItems.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		WifiListItem item = mItems.get(position);
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.wifi_list_item, null);
			holder = new ItemViewHolder();
			holder.mTitleTv = (TextView)convertView.findViewById(R.id.wifi_ssid_tv);
			holder.mSummaryTv = (TextView)convertView.findViewById(R.id.wifi_state_tv);
			holder.mLevelIv = (ImageView)convertView.findViewById(R.id.wifistate_img);
			
			convertView.setTag(holder);
		}else{
			holder = (ItemViewHolder) convertView.getTag();
		}
		holder.mTitleTv.setText(item.getTitle());
		holder.mSummaryTv.setText(item.mSummary);
		// The image level selects the drawable for the signal strength.
		holder.mLevelIv.setImageLevel(item.mLevel);
		// Security 0 gives an empty state, any other value the encrypted state; true merges it
		// with the image's current state.
		holder.mLevelIv.setImageState(item.getSecurity() == 0 
					? STATE_NONE : STATE_SECURED, true);
		// Exposes the bound item through the row's view tag.
		holder.mItem = item;
		
		return convertView;
	}

	public static class ItemViewHolder{
		public TextView mTitleTv;
	 	public TextView mSummaryTv;
	 	public ImageView mLevelIv; 
	 	public WifiListItem mItem;
		 
	}
	

}
