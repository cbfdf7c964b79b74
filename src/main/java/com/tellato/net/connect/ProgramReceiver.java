/*
 * Reads a framed binary protocol from NetConnect.mIn on its own thread: each frame starts with one
 * event byte, followed by length-prefixed fields that the private read helpers decode. Decoded
 * programs, EPG text, subtitles, PVR entries, volume and ratio are written into one shared
 * ProgramStorage. Each event is then reported to the registered Handler as a Message whose what is
 * one of the public constants. init starts the loop once; when the stream ends or a read fails,
 * the loop exits, clears the running flag and asks NetConnect to reconnect.
 */
package com.tellato.net.connect;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tellato.program.Program;
import com.tellato.program.ShortEPG;
import com.tellato.util.BytesMaker;
import com.tellato.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URLEncoder;

public class ProgramReceiver implements Runnable {

	private static final String TAG = "ProgramReceiver";

	public static final int PROGRAM_REFRESH = 112;
	public static final int CURRENT_PROGRAM = 113;
	public static final int CURRENT_EPG = 114;

	public static final int INDEX_AUDIO_TRACK=117;

	public static final int MSG_GET_EPG = 120;
	public static final int MSG_GET_EPG_NULL = 121;

	public static final int MSG_GET_EPGTIME = 129;

	public static final int MSG_GET_URL = 130;
	public static final int MSG_STOP_PLAY = 131;
	public static final int MSG_EDIT_Result = 132;
	public static final int MSG_GET_VOLUM = 133;
	public static final int MSG_GET_PVR = 134;
	public static final int MSG_PLAY_PROGRAM_RESULT = 128;

	/** 播放节目结果(准备成功) */
	public static final int RESULT_SUCCEESS = 1;
	/** 第一次收到CPP:URL数据 */
	public static final int FLAG_PREPARE = 1;
	/** 不是第一次收到CPP:URL数据 */
	public static final int FLAG_NO_PREPARE = 0;
	/** 播放节目错误 */
	public static final int FLAG_ERROR = 2;
	
	/** 播放节目失败 */
	public static final int PLAY_RESULT_PLAY_FALSE = 0;
	/** 节目已录制 */
	public static final int PLAY_RESULT_TV_RECORD = 1;
	/** 节目是加密时转到其他节目 */
	public static final int PLAY_RESULT_TV_CHANGE = 2;
	/** 密码错误 */
	public static final int PLAY_RESULT_PASSWRONG = 3;

	/**
	 * Created lazily by instance(); init reuses it so only this one object owns the storage and
	 * the read loop.
	 */
	private static ProgramReceiver mInstance;

	/**
	 * Receives every Message built by sendMessage; while it is null, events still update storage
	 * but nobody is notified.
	 */
	private Handler mHandler;

	private ProgramStorage mProgramStorage;

	/**
	 * Set true only inside run and false only after the loop exits, so init can tell whether a
	 * reader thread is alive.
	 */
	private boolean mIsRun = false;

	private ProgramReceiver() {
		mProgramStorage = new ProgramStorage();
	}

	public static ProgramReceiver instance() {
		if (mInstance == null) {
			mInstance = new ProgramReceiver();
		}

		return mInstance;
	}

	public static void init() {
		Log.e(TAG, "ProgramRunnable ---> init");
		mInstance = ProgramReceiver.instance();
		if (!mInstance.isRun()) {
			Log.i(TAG, "Thread start");
			new Thread(mInstance).start();
		}
	}

	@Override
	public void run() {
		Log.i(TAG, "run");
		mIsRun = true;

		Program program;
		int result;
		int length;
		int volum;
		int ratioLength;
		int ratio;
		try {
			// One pass per frame; each case must consume exactly its frame's bytes, or the next
			// event byte is read from the middle of a frame.
			loop: while (true) {
				// InputStream.read returns 0..255 or -1 at end of stream, so single-byte lengths
				// below are limited to 255.
				int event = NetConnect.mIn.read();
				
				if (event == -1) {
					break loop;
				}

				switch (event) {
				case 6: // program list refresh
					// Cleared before reading, so a refresh replaces the list rather than appending
					// to it.
					mProgramStorage.clearProgram();

					// 接收节目总数
					byte[] buffer = new byte[4];
					readFully(buffer);
					length = BytesMaker.bytes2int(buffer, 0);

					Log.i(TAG, "-----------> length:" + length);

					// 接收所有节目
					for (int i = 0; i < length; i++) {
						// A null record stops the loop early; whatever was stored so far is still
						// reported by PROGRAM_REFRESH.
						program = readProgram();

						if (program == null) {
							break;
						}

						mProgramStorage.addProgram(program);
					}

					sendMessage(PROGRAM_REFRESH, 0);

					break;
				case 8: // current playing program
					byte[] buffers = new byte[4];
					readFully(buffers);

					// Only a changed id updates storage and notifies; a repeated id is consumed
					// silently.
					if (mProgramStorage.getCurrentProgramId() != BytesMaker
							.bytes2int(buffers, 0)) {
						mProgramStorage.setCurrentProgramId(BytesMaker
								.bytes2int(buffers, 0));
						sendMessage(CURRENT_PROGRAM, -10086);
					}
					break;
				case 9: // current short EPG
					Log.i(TAG, "EVENT_CURRENT_EPG");
					ShortEPG epg;
					byte[] epgLengh = new byte[4];
					readFully(epgLengh);
					int shortEPGLength = BytesMaker.bytes2int(epgLengh, 0);
					Log.i(TAG, "shortEPGLength : " + shortEPGLength);

					// A zero or negative length yields an empty ShortEPG without reading a body.
					if (shortEPGLength <= 0) {
						epg = new ShortEPG();
					} else {
						// The length here is a 4-byte int and may exceed one buffer, so readBytes
						// collects it in chunks.
						byte[] shortEPGbytes = readBytes(shortEPGLength);
						epg = new ShortEPG(shortEPGbytes);
					}
					Log.d(TAG,"Short Epg "+epg);
					mProgramStorage.setShortEpg(epg);
					sendMessage(CURRENT_EPG, -10086);
					break;
				case 12: // detail EPG list
					mProgramStorage.clearEPGList();
					// The entry count is one byte; -1 at end of stream makes the loop run zero
					// times.
					int epgListLength = NetConnect.mIn.read();
					String epgInfo;
					Log.i(TAG, "egp list length:" + epgListLength);
					for (int i = 0; i < epgListLength; i++) {
						epgInfo = readEpg();
						Log.i(TAG, "Detial Epg "+epgInfo);
						if (epgInfo == null) {
							break;
						}

						mProgramStorage.addDetialEPG(epgInfo);
					}
					sendMessage(MSG_GET_EPG, 0);
					break;
				case 13: // no EPG
					Log.i(TAG, "no epg info");
					sendMessage(MSG_GET_EPG_NULL, 0);
					break;
				case 50: // play result
					result = NetConnect.mIn.read();
					Log.i(TAG, "MSG_PLAY_PROGRAM_RESULT = " + result);
					sendMessage(MSG_PLAY_PROGRAM_RESULT, result);
					break;
				case 61: // audio track
					int index = NetConnect.mIn.read();
					Log.d(TAG, "Audio is " + index);
					sendMessage(INDEX_AUDIO_TRACK, index);
					break;
				case 63: // EPG time
					// A zero length leaves epgTime as the empty string and reads nothing more.
					int lengthTime = NetConnect.mIn.read();
					String epgTime = "";
					if (lengthTime > 0) {
						byte[] bytes = new byte[lengthTime];
						readFully(bytes);
						epgTime = new String(bytes);
					}

					Log.d(TAG, "EGP Time " + epgTime);
					mProgramStorage.setEPGTime(epgTime);
					sendMessage(MSG_GET_EPGTIME, epgTime);
					break;
				case 64: // play URL
					int flag = NetConnect.mIn.read();
					Log.e(TAG, " 接收URL地址... flag = " + flag);
					// Only flag 1 carries a URL (arg1 = 1, obj = url); any other flag is forwarded
					// as arg1 with a null obj.
					switch (flag) {
					case 1:
						int urlLenth = NetConnect.mIn.read();
						// -1 means the stream ended; the EOFException leaves the loop through the
						// catch below.
						if (urlLenth < 0) {
							throw new EOFException();
						}
						byte[] urlBytes = new byte[urlLenth];
						readFully(urlBytes);
						String url = new String(urlBytes);
						Log.d(TAG, "URL is " + url);
						sendMessage(MSG_GET_URL, flag, url);

						break;

					default:
						sendMessage(MSG_GET_URL, flag);
						break;
					}
					break;
				case 65: // subtitle list
					mProgramStorage.clearSubtitleList();
					int subListLength = NetConnect.mIn.read();
					Log.i(TAG, "Sub list length:" + subListLength);
					// Layout is one current-subtitle byte then the title; e.g. length 6 gives
					// index subBytes[0] and a 5-byte title. Only the title is stored.
					if (subListLength > 0) {
						byte[] subBytes = new byte[subListLength];
						readFully(subBytes);
						int currentTitle = BytesMaker.byte2int(subBytes[0]);
						String title = new String(subBytes, 1, subListLength - 1);
						String utf = new String(title.getBytes("UTF-8"));

						Log.d(TAG, "UTF "+utf);
						String subTitle_utf8 = URLEncoder.encode(utf,"UTF-8");
						Log.d(TAG, "Cyrrent Title " + currentTitle);
						LogUtil.d(TAG, "Sub Title " + subTitle_utf8);
						mProgramStorage.addSubtitle(title);

					}
					break;
				case 71: // volume

					int volumLength = NetConnect.mIn.read();
					// Only the first byte of the field is used as the volume value.
					if (volumLength > 0) {
						byte[] volumByte = new byte[volumLength];
						readFully(volumByte);
						volum = BytesMaker.byte2int(volumByte[0]);
						Log.d(TAG, "Volum is " + volum);
						mProgramStorage.setVolum(volum);
						sendMessage(MSG_GET_VOLUM, volum);
					}
					break;
					// ratio
				case 73: // ratio
					 ratioLength = NetConnect.mIn.read();
					 Log.d(TAG, "Ration Lenth " + ratioLength);
					 // The ratio is stored but no Message is sent for it.
					 if (ratioLength > 0) {
						 byte[] ratioBytes = new byte[ratioLength];
						 readFully(ratioBytes);
						 ratio = BytesMaker.byte2int(ratioBytes[0]);
						 Log.d(TAG, "Radio is " + ratio);
						 mProgramStorage.setRatio(ratio);
					 }
					 break;
				// Success and failure share MSG_EDIT_Result and differ only in arg1 (1 or 0).
				case 14: // edit success
					Log.i(TAG, "EDIT_SUCCESS");
					sendMessage(MSG_EDIT_Result, 1);
					break;
				case 15: // edit failed
					Log.i(TAG, "EDIT_FALSE");
					sendMessage(MSG_EDIT_Result, 0);
					break;
				case 75: // PVR list
					// Cleared first, so a count of 0 or -1 still leaves an empty list and sends
					// MSG_GET_PVR.
					mProgramStorage.clearPVRList();
					int pvrCount = NetConnect.mIn.read();
					LogUtil.i(TAG, "PVR Count " + pvrCount);

					if (pvrCount > 0) {
						for (int i = 0; i < pvrCount; i++) {
							String pvr = readPVR();
							if (pvr == null) {
								break;
							}
							mProgramStorage.addPVR(pvr);
							Log.d(TAG, "PVR " + pvr);
						}

					}
					Log.i(TAG, "pvr list");
					sendMessage(MSG_GET_PVR, 0);
					break;
				}
			}
		} catch (IOException e) {
			Log.e("info", "ProgramReceiver socket read occur IOException...");
		}

		Log.e("info", "ProgramReceiver socket has disconned...");
		// Cleared before autoConnect so a later init call can start a fresh reader thread.
		mIsRun = false;
		NetConnect connect = NetConnect.getInstance();
		connect.autoConnect();

	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Clears only when the caller owns the current handler, so a stale removal does not drop a
	 * newer registration.
	 */
	public void removeHandler(Handler handler) {
		if (mHandler == handler) {
			mHandler = null;
		}
	}

	public ProgramStorage getProgramStorage() {
		return mProgramStorage;
	}

	/**
	 * Record layout: one length byte, 4-byte id, type byte, four flag bytes, then the name. E.g.
	 * length 12 gives id from bytes 0-3, type from 4, flags from 5-8 and a 3-byte name; a length
	 * of 0, -1 or under 9 yields null.
	 */
	private Program readProgram() throws IOException {
		Program program = null;
		int length = NetConnect.mIn.read();

		if (length <= 0) {
			return program;
		}

		byte[] value = new byte[length];

		// readFully always returns the buffer length, so only the length >= 9 test can reject a
		// record.
		if (readFully(value) == length && length >= 9) {
			int id = BytesMaker.bytes2int(value, 0);
			int type = value[4];
			boolean isScrambler = value[5] == 1;
			boolean isFavor = value[6] == 1;
			boolean isLock = value[7] == 1;
			boolean isSkip = value[8] == 1;
			String name = new String(value, 9, length - 9);
			program = new Program(id, name, type, isScrambler, isFavor, isLock,
					isSkip);
		}

		return program;
	}

	/**
	 * Same layout as the subtitle frame: length byte, index byte, then text; the index is only
	 * logged.
	 */
	private String readSubtitle() throws IOException {
		String subtitle = null;
		int length = NetConnect.mIn.read();
		byte[] data = new byte[length];
		if (readFully(data) == length) {
			int currentTitle = data[0];
			subtitle = new String(data, 1, length - 1);
			Log.d(TAG, "Current Subtitle " + currentTitle);
			Log.d(TAG, "Subtitle " + subtitle);
		}

		return subtitle;
	}

	/**
	 * A zero length gives an empty string, while -1 throws so the list loop cannot spin on a
	 * closed stream.
	 */
	private String readEpg() throws IOException {
		String epg = null;
		int length = NetConnect.mIn.read();
		if (length < 0) {
			throw new EOFException();
		}
		byte[] value = new byte[length];
		if (readFully(value) == length) {
			epg = new String(value);
		}
		return epg;
	}

	/**
	 * The whole record, including its first byte, becomes the string that ProgramStorage.addPVR
	 * parses.
	 */
	private String readPVR() throws IOException {
		String pvr = null;
		int length = NetConnect.mIn.read();
		if (length <= 0) {
			return pvr;
		}
		byte[] value = new byte[length];
		if (readFully(value) == length) {
			int status = value[0];
			pvr = new String(value);
		}
		return pvr;
	}

	/** Fills buffer however the frame was split across reads; returns its length. */
	private int readFully(byte[] buffer) throws IOException {
		// The EOFException that DataInputStream raises on a short stream propagates to run's
		// catch.
		new DataInputStream(NetConnect.mIn).readFully(buffer);
		return buffer.length;
	}

	/**
	 * Reads at most 4096 bytes per call until length bytes arrive; e.g. 10000 uses a 4096-byte
	 * chunk and several reads, each appended to out.
	 */
	private byte[] readBytes(int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[Math.min(length, 4096)];
		int remaining = length;
		while (remaining > 0) {
			int count = NetConnect.mIn.read(chunk, 0, Math.min(remaining, chunk.length));
			if (count == -1) {
				throw new EOFException();
			}
			out.write(chunk, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}

	private void sendMessage(int what, int arg1) {
		sendMessage(what, arg1, null);
	}

	private void sendMessage(int what, Object obj) {
		sendMessage(what, 0, obj);
	}

	/**
	 * Events arriving with no handler are dropped, not queued; the Message is delivered on the
	 * handler's thread.
	 */
	private void sendMessage(int what, int arg1, Object obj) {
		if (mHandler != null) {
			Message message = new Message();
			message.what = what;
			message.arg1 = arg1;
			message.obj = obj;
			mHandler.sendMessage(message);
		}
	}

	public boolean isRun() {
		return mIsRun;
	}

}
