package com.tellato.hometv.tvcast;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tellato.net.state.PreferencesVisiter;
import com.tellato.util.LogUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 通过Socket获取电视播放URL
 */
public class TVCastSocketConnect {
	private static final String TAG = "TVcastConnect";
	
	private Handler mHandler;
	
	private Socket mSocket;
	private int mCount = 0;
	/**
	 * The streams are static, so all instances share them and the most recent connection replaces
	 * earlier ones.
	 */
	public static OutputStream mOut;
	public static InputStream mIn;
	private ConnectRunnable mTVCastRunnable = new ConnectRunnable();
	 // 协议类型
	public static final byte EVENT_TYPE_GET_URL = 100;
	private static final byte EVENT_TYPE_STOP = 101;

	private String mURL;
	
	/**
	 * Connecting starts at construction, after the handler that receives the URL is set.
	 */
	public TVCastSocketConnect(Handler handler) {
		mHandler = handler;
		new Thread(mTVCastRunnable).start();
	}

	/**
	 * send Get URL Method
	 * 发送获取 URL 消息
	 */
	public void getURL() {
		sendSimpleMessage(EVENT_TYPE_GET_URL, 0);
	}

	/**
	 * @param eventType
	 */
	private void sendSimpleMessage(final byte eventType, int arg) {
		// The frame is [type, 1, arg], and arg keeps only its low 8 bits, e.g. 300 becomes 44.
		// getURL sends {100, 1, 0}.
		byte[] buf = new byte[3];
		buf[0] = eventType;
		buf[1] = 1;
		buf[2] = (byte) arg;
		
		Log.i(TAG, "sendSimpleMessage msg: " + eventType);
		sendToServer(buf);
	}
	
	private void sendToServer(byte[] buf) {
		// Before a connection exists the message is silently dropped; write errors are only
		// logged.
		if (mOut != null) {
			try
			{
				Log.d(TAG, "Send MSG ");
				mOut.write(buf);
				
			}
			catch (IOException e)
			{
				Log.e(TAG, " local tcp write occur IOException...");
			}
		}
	}
	
	/**
	 * stop TV
	 * 发送停止电视播放消息
	 */
	public void stopPlay() {
		sendSimpleMessage(EVENT_TYPE_STOP, 0);
	}
	
	public void close() {
		try {
			// Before any connection both are null and nothing is closed.
			if (mOut != null) {
				mOut.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (mIn != null) {
				mIn.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}
	

	
	private class ConnectRunnable implements Runnable {
		
		private int port = 8686;

		@Override
		public void run() {
			PreferencesVisiter visiter = PreferencesVisiter.getVisiter();
			String preferIp = visiter.getPreferServerIp();
			Log.d(TAG, "==================> Start Socket  <=================");
			
			LogUtil.d(TAG, "Socket Ip " + preferIp);
			InetSocketAddress address = new InetSocketAddress(preferIp, port);
			int count = 0;
			// Always makes three passes: count grows after success as well as failure, so each
			// pass closes the last socket, opens a new one and asks again.
			while (count < 3) { // 创建三次
				try {
					if (mSocket != null) {
						mSocket.close();
					}
					mSocket = new Socket();
					// Uses a 3-second connect timeout; a failure is caught below and the next pass
					// tries again.
					mSocket.connect(address, 3 * 1000);
					
					mOut = mSocket.getOutputStream();
					mIn = mSocket.getInputStream();
					
					getURL();
					
					// The reply is a type byte, then a status byte; status 1 adds a length byte
					// (0–255) and that many URL bytes, e.g. 100, 1, 3 followed by 3 bytes. End of
					// stream (-1) matches no case; an end inside the length or URL ends the pass.
					int type = mIn.read();
					switch (type) {
					case EVENT_TYPE_GET_URL:
					int status = mIn.read();
					Log.d(TAG, "Status " + status);
					switch (status) {

					case 1:
						Log.d(TAG, "   Ready ");
						DataInputStream in = new DataInputStream(mIn);
						int urlLen = in.readUnsignedByte();
						Log.d(TAG, "url length is " + urlLen);
						byte[] buffer = new byte[urlLen];
						in.readFully(buffer);
						// Decoded with the platform default charset.
						String url = new String(buffer);
						Log.d(TAG, "URL is " + url);
						
						Message msg = new Message();
						// The handler receives what = 100 with the URL string in obj.
						msg.what = EVENT_TYPE_GET_URL;
						msg.obj = url;
						
						mHandler.sendMessage(msg);
						break;
					case 0:
						Log.d(TAG, "Not Ready");
						break;
					case 2:
						Log.d(TAG, "Not Ready 2");
						break;
					default:
						break;
					}
						break;
					default:
						break;
					}
				} catch (IOException e) {
					Log.v(TAG, "===================   IOEXPECTION==================");
					e.printStackTrace();
				}
				
				// 计数
				count++;
			}
		} // End of Run
	} // End of ConnectRunnable
}
