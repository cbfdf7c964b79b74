/*
 * Process-wide holder that gives OSD code one place to reach the cast activity, the LAN message
 * sender, the program storage and the LibVLC player. setPlayerControl and setVLV fill it in, and
 * each getter returns null until the matching setter has run.
 */
package com.tellato.hometv.tvcast.osd;

import com.tellato.hometv.tvcast.TVCastActivity;
import com.tellato.net.connect.MessageSendLan;
import com.tellato.net.connect.ProgramStorage;

import org.videolan.libvlc.LibVLC;

public class PlayerControl {

	private static final String TAG = "PlayControl";

	private static PlayerControl mPlaycontrol = null;
	/**
	 * Creates the instance on the first call and hands back that same one afterwards.
	 */
	public static PlayerControl getPlayerControl() {
		if (mPlaycontrol == null) {
			mPlaycontrol = new PlayerControl();
		}
		return mPlaycontrol;
	}

	private TVCastActivity mTvCastActivity;
	private LibVLC mLibVLC;

	private ProgramStorage mProgramStorage;

	private MessageSendLan mMessageSendLan;

	private boolean mIsPlaying;

	public void setPlayerControl(TVCastActivity activity, MessageSendLan messageSender, ProgramStorage programStorage) {
		mTvCastActivity = activity;
		mMessageSendLan = messageSender;
		mProgramStorage = programStorage;
	}

	public void setVLV(LibVLC libVLC) {
		mLibVLC = libVLC;
	}

	public LibVLC getVLC() {
		return mLibVLC;
	}

	/**
	 * Forwards the subtitle track id to LibVLC, so setVLV must have been called first.
	 */
	public void setSubtitle(int key) {
		mLibVLC.setSpuTrack(key);
	}

	
	public MessageSendLan getMsgSender() {
		return mMessageSendLan;
	}

	public ProgramStorage getProgramStorage() {
		return mProgramStorage;
	}
	
}
