/*
 * Static shortcuts that create a toast and show it at once, long or short, from a string or a
 * string resource id.
 */
package com.tellato.view;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	public static void makeTextLong(Context context, String msg){
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	public static void makeTextShort(Context context, String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	public static void makeTextShort(Context context, int msg){
		// The id is resolved first; an id that does not exist throws Resources.NotFoundException.
		String msgStr = context.getResources().getString(msg);
		Toast.makeText(context, msgStr, Toast.LENGTH_SHORT).show();
	}
}
