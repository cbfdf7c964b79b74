/*
 * Keeps a single TCP socket to the box whose IP PreferencesVisiter holds. connect starts a thread
 * that calls open until a socket connects; open publishes the socket and the static mIn and mOut
 * under this object's lock. The thread then starts ProgramReceiver and has MessageSendLan request
 * the box's state. autoConnect closes the socket, posts the lost message through the Handler given
 * to init, and calls connect again. Writes on mOut return at once, because FrameWriter queues each
 * frame on one writer thread.
 */
package com.tellato.net.connect;

import android.os.Handler;
import android.util.Log;

import com.tellato.net.state.PreferencesVisiter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The TCP link to the box at the saved server IP. Once connected, ProgramReceiver reads mIn and
 * the app's MessageSendLan asks for the box's state. When the link is lost, observers get what=101
 * and the link is opened again.
 */
public class NetConnect {

	private static final String TAG = "NetConnect";

	/** The box's control port. */
	public static final int PORT = 8687;
	private static final int MSG_CONNECT_LOST = 101;
	private static final int CONNECT_TIMEOUT = 3 * 1000;
	private static final int RETRY_DELAY = 3 * 1000;

	/**
	 * Static and replaced on every open; readers and writers pick up the new stream only when they
	 * read the field again.
	 */
	public static InputStream mIn;
	public static OutputStream mOut;

	private static NetConnect mInstance;

	private Handler mHandler;
	private MessageSendLan mMessageSender;
	private Socket mSocket;
	/**
	 * True from the start of a connect thread until a socket is open, so a second connect starts
	 * no second thread.
	 */
	private boolean mConnecting;

	public static synchronized NetConnect getInstance() {
		if (mInstance == null) {
			mInstance = new NetConnect();
		}
		return mInstance;
	}

	/** handler relays messages to the observers; sender asks for the box's state after connecting. */
	public void init(Handler handler, MessageSendLan sender) {
		mHandler = handler;
		mMessageSender = sender;
	}

	/**
	 * Connects on a background thread, trying again every RETRY_DELAY until the box answers. Does
	 * nothing while connecting, or while connected to the saved box.
	 */
	public synchronized void connect() {
		if (mSocket != null && !mSocket.isClosed()) {
			// Another box was chosen: closing this link makes ProgramReceiver reconnect to it.
			if (!mSocket.getInetAddress().getHostAddress().equals(
					PreferencesVisiter.getVisiter().getPreferServerIp())) {
				try {
					mSocket.close();
				} catch (IOException e) {
					Log.e(TAG, "close failed", e);
				}
			}
			return;
		}
		if (mConnecting) {
			return;
		}
		mConnecting = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// No limit on tries: with an empty saved IP or an unreachable box, the loop keeps
				// trying, sleeping RETRY_DELAY between tries.
				while (!open()) {
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException e) {
						return;
					}
				}
				// Cleared under the lock that connect checks, so a later connect sees the open
				// socket rather than a stale flag.
				synchronized (NetConnect.this) {
					mConnecting = false;
				}
				// Started only after open has set mIn, which the receiver reads.
				ProgramReceiver.init();
				mMessageSender.getAllInfo();
			}
		}).start();
	}

	/** Called when the link is lost: tells the observers, then connects again. */
	public void autoConnect() {
		// Closed under the lock, so the close cannot interleave with open replacing mSocket.
		synchronized (this) {
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MSG_CONNECT_LOST);
		}
		// The socket is now closed, so connect passes its first check and starts a new connect
		// thread.
		connect();
	}

	private boolean open() {
		String ip = PreferencesVisiter.getVisiter().getPreferServerIp();
		if (ip.length() == 0) {
			return false;
		}
		Socket socket = new Socket();
		try {
			// Blocks for up to CONNECT_TIMEOUT; an unreachable or refusing box throws, and that
			// counts as a failed try.
			socket.connect(new InetSocketAddress(ip, PORT), CONNECT_TIMEOUT);
			synchronized (this) {
				mSocket = socket;
				mIn = socket.getInputStream();
				// mOut wraps the socket stream, so every writer goes through the single writer
				// thread.
				mOut = new FrameWriter(socket.getOutputStream());
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "no box at " + ip + ":" + PORT);
			return false;
		}
	}

	/**
	 * Hands each frame to one writer thread: UI and Timer threads never touch the socket, and
	 * frames from MessageSendLan and WriteUitl go out whole, one after another.
	 */
	private static class FrameWriter extends OutputStream {
		/**
		 * One thread shared by every FrameWriter, so frames go out in the order they were written.
		 */
		private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

		private final OutputStream mSocketOut;

		FrameWriter(OutputStream socketOut) {
			mSocketOut = socketOut;
		}

		@Override
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			// Copied because the caller may reuse its buffer once write returns; e.g. write(b, 2,
			// 5) queues b[2] through b[6].
			final byte[] frame = Arrays.copyOfRange(b, off, off + len);
			WRITER.execute(new Runnable() {
				@Override
				public void run() {
					try {
						mSocketOut.write(frame);
					} catch (IOException e) {
						// The caller has already returned, so a failed write is only logged and
						// the frame is lost.
						Log.w(TAG, "frame dropped, the link is closed");
					}
				}
			});
		}
	}
}
