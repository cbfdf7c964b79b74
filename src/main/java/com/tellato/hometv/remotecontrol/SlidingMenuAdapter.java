/*
 * Adapts a list of MenuRes entries to rows that each show an icon and a name, both taken from
 * resource ids in the entry. The adapter keeps the caller's list itself, so getAllMenuRes returns
 * that same list.
 */
package com.tellato.hometv.remotecontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellato.hometv.R;
import com.tellato.hometv.remotecontrol.CustomActivity.MenuRes;
import com.tellato.util.LogUtil;

import java.util.ArrayList;

public class SlidingMenuAdapter extends BaseAdapter{

    private ArrayList<MenuRes> mMenuRes;
    private Context mContext;
    
    public SlidingMenuAdapter(Context context, ArrayList<MenuRes> list) {
        mContext = context;
        mMenuRes = list;
    }
    
    @Override
    public int getCount() {
        return mMenuRes.size();
    }
    
    public ArrayList<MenuRes> getAllMenuRes() {
        return mMenuRes;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the MenuRes. Callers that need the entry itself read it
        // through getAllMenuRes.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Recycled rows take their cached views from the tag, so findViewById runs only when a row
        // is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.remote_menu_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.menu_item_icon);
            viewHolder.mName = (TextView) convertView.findViewById(R.id.menu_item_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MenuRes res = mMenuRes.get(position);
        viewHolder.mIcon.setImageResource(res.mIconId);
        String item_name = mContext.getResources().getString(res.mNameId);
        LogUtil.d("", "set Item " + item_name);
        viewHolder.mName.setText(item_name);
        return convertView;
    }
    
    /**
     * Holds a row's icon and name views so getView can fill a recycled row without looking them up
     * again.
     */
    private class ViewHolder{
        protected ImageView mIcon;
        protected TextView mName;
    }
    
}
