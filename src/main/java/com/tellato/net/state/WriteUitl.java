/*
 * Two helpers bound to one Context: write puts a prebuilt frame on the shared box stream, and
 * intentTo starts an activity from that context.
 */
package com.tellato.net.state;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tellato.net.connect.NetConnect;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends frames already built ([type][length][payload]) on the box connection, the stream that
 * MessageSendLan writes too, and opens screens.
 */
public class WriteUitl {

	private static final String TAG = "WriteUitl";

	private Context mContext;

	public WriteUitl(Context context) {
		mContext = context;
	}

	/**
	 * Puts the whole frame on NetConnect.mOut, which hands it to the connection's writer thread, so
	 * UI and Timer threads may call this. Without a connection the frame is dropped.
	 */
	public void write(byte[] frame) {
		// Read once into a local, so a reconnect replacing the static field cannot change it
		// between the null check and the write.
		OutputStream out = NetConnect.mOut;
		if (out != null) {
			try {
				out.write(frame);
			} catch (IOException e) {
				Log.e(TAG, "box write failed", e);
			}
		}
	}

	public void intentTo(Class<?> target) {
		// Starts target with a bare Intent; no extras are passed.
		mContext.startActivity(new Intent(mContext, target));
	}
}
