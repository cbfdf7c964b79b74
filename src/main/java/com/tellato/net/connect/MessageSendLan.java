/*
 * Builds small binary command frames and writes them to the shared stream NetConnect.mOut,
 * dropping them when that stream is null. Most requests use a three-byte frame of type, length 1
 * and a one-byte value, while playProgram, editProgram and programRename put a four-byte id after
 * a type and length byte. A Timer polls the current short EPG every two seconds, at most five
 * times per start, gated by mIsRun; start and stop change that flag and the count, and release
 * swaps in a fresh Timer. getAllInfo sends the whole set of status requests and starts that
 * polling.
 */
package com.tellato.net.connect;

import android.util.Log;

import com.tellato.util.BytesMaker;
import com.tellato.util.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MessageSendLan implements NetConnectInterface {

	private static final String TAG = "MessageSend";

	private TimerTask mShortEpgTask;
	/** The first task, whose work each task made after a release does. */
	private TimerTask mShortEpgWork;

	private boolean mIsRun;
	/**
	 * Both the first delay and the repeat interval, in milliseconds.
	 */
	private static final int PERIOD = 2 * 1000;
	private Timer mTimer;
	/**
	 * With a two-second period this gives five polls over about ten seconds, after which the task
	 * clears mIsRun itself.
	 */
	private static final int GET_COUNT = 5;
	private int mCount;

	public MessageSendLan() {
		mIsRun = false;
		mTimer = new Timer();
		mShortEpgTask = new TimerTask() {
			@Override
			public void run() {
				// The scheduled task keeps firing while stopped but does nothing until mIsRun is
				// set again; the sixth run after a start calls stop.
				if (mIsRun) {
					if (mCount < GET_COUNT) {
						mCount++;
						getCurSimpleEpg();
					} else {
						stopGetShortEpgTask();
					}
				}
			}
		};
	}

	/**
	 * Sends nothing and always reports false.
	 */
	public boolean commonSendToServer(byte... cmdByte) {
		return false;
	}

	public void getAllInfo() {
		LogUtil.d(TAG, "---------> Start get Message   <-----------");
		getPVR();
		getEPGTime();
		getAudioTrack();
		startGetShortEpgTask();
		getVolum();
		getSubtitle();
		getRatio();
	}

	@Override
	public void getCurProgramSubtitle() {
	}

	@Override
	public void getCurProgramAudioTrack() {
		// Sends the same request as getAudioTrack.
		sendSimpleMessage(61, 0);
	}

	@Override
	public void getCurProgramList() {
	}

	@Override
	public void getAudioTrack() {
		sendSimpleMessage(61, 0);
	}

	@Override
	public void setAudioTrack(int audioThackId) {
		sendSimpleMessage(62, audioThackId);
	}

	public void getSubtitle() {
		sendSimpleMessage(65, 0);
	}

	public void setSubtitle(int subtitleId) {
		sendSimpleMessage(66, subtitleId);
	}

	public void setRecord(int programId) {
		sendSimpleMessage(69, programId);
	}

	public void getVolum() {
		sendSimpleMessage(71, 0);
	}

	public void getURL() {
		sendSimpleMessage(64, 0);
	}

	public void getRatio() {
		sendSimpleMessage(73, 0);
	}

	public void stopPlay() {
		sendSimpleMessage(60, 0);
	}

	@Override
	public void playProgram(int programId, int programType, String password) {
		// Frame layout is type 50, length byte, four-byte id, a byte 1, then the password bytes in
		// the default charset. A password of "1234" gives an 11-byte frame with length byte 9.
		int offset = 0;
		byte[] passBytes = password.getBytes();
		byte[] bytes = new byte[passBytes.length + 7];
		bytes[offset++] = 50;
		bytes[offset++] = (byte) (passBytes.length + 5);
		BytesMaker.int2bytes(programId, bytes, offset);
		offset += 4;
		bytes[offset++] = 1;
		BytesMaker.copyBytes(passBytes, bytes, offset);
		sendToServer(bytes);
	}

	@Override
	public int getCurPlayingProgramId() {
		// Always returns 0.
		return 0;
	}

	/**
	 * Type 52 with the day as the single value byte.
	 */
	public void getMoreEPG(int day) {
		byte[] bytes = new byte[3];
		bytes[0] = 52;
		bytes[1] = 1;
		bytes[2] = (byte) day;
		sendToServer(bytes);
	}

	public void getPVR() {
		sendSimpleMessage(75, 0);
	}

	@Override
	public void getEPGTime() {
		sendSimpleMessage(63, 0);
	}

	/**
	 * The caller supplies the type byte; the length byte is 4, followed by the id.
	 */
	public void editProgram(byte type, int id) {
		int offset = 0;
		byte[] bytes = new byte[6];
		bytes[offset++] = type;
		bytes[offset++] = 4;
		BytesMaker.int2bytes(id, bytes, offset);
		sendToServer(bytes);
	}

	/**
	 * Type 57, and the length byte counts the four id bytes plus the name bytes.
	 */
	public void programRename(int id, String name) {
		int offset = 0;
		byte[] nameBytes = name.getBytes();
		byte[] bytes = new byte[nameBytes.length + 6];
		bytes[offset++] = 57;
		bytes[offset++] = (byte) (nameBytes.length + 4);
		BytesMaker.int2bytes(id, bytes, offset);
		offset += 4;
		BytesMaker.copyBytes(nameBytes, bytes, offset);
		sendToServer(bytes);
	}

	/**
	 * A TimerTask can be scheduled only once, so every call after the first since a release throws
	 * here. The catch then sends one poll at once, and the already scheduled task resumes through
	 * mIsRun.
	 */
	@Override
	public void startGetShortEpgTask() {
		if (!mIsRun) {
			try {
				// The first poll comes one PERIOD after scheduling, not at once.
				mTimer.schedule(mShortEpgTask, PERIOD, PERIOD);
			} catch (IllegalStateException e) {
				Log.w("info", "The timer schedule the task occur IllegalStateException  ");
				mIsRun = true;
				mCount = 0;
				// Runs on the caller's thread, so this poll is sent before the method returns; the
				// reset below sets mCount back to 0 afterwards, so the poll is not counted.
				mShortEpgTask.run();
			}
		}
		mIsRun = true;
		mCount = 0;
	}

	@Override
	public void stopGetShortEpgTask() {
		// Leaves the task scheduled on the timer; only the flag stops its work.
		mIsRun = false;
		mCount = 0;
	}

	/**
	 * Cancels the polling timer and stops the polling. The new Timer starts with no task; the next
	 * start schedules a new task that does the same work.
	 */
	@Override
	public void releaseGetShortEpgTask() {
		// A cancelled Timer cannot schedule again, which is why a new one is created below.
		mTimer.cancel();
		mTimer.purge();
		mTimer = new Timer();
		// Every later wrapper delegates to the first task, so repeated releases do not nest
		// wrappers.
		final TimerTask task = mShortEpgWork != null ? mShortEpgWork : (mShortEpgWork = mShortEpgTask);
		mShortEpgTask = new TimerTask() {
			@Override
			public void run() {
				task.run();
			}
		};
		mIsRun = false;
	}

	public void getCurSimpleEpg() {
		sendSimpleMessage(9, 0);
	}

	/**
	 * Both values are cut to their low 8 bits by the casts, so 300 would go out as 44.
	 */
	private void sendSimpleMessage(int messageType, int messageCon) {
		byte[] bytes = new byte[3];
		bytes[0] = (byte) messageType;
		bytes[1] = 1;
		bytes[2] = (byte) messageCon;
		Log.i("DTVMessageSender", "sendSimpleMessage msg: " + messageCon);

		sendToServer(bytes);
	}

	/**
	 * A write failure is only logged, and nothing is retried or queued.
	 */
	private void sendToServer(byte[] msg) {
		if (NetConnect.mOut != null) {
			try {
				NetConnect.mOut.write(msg);
			} catch (IOException e) {
				Log.e("info", " local tcp write occur IOException...");
			}
		}
	}

}
