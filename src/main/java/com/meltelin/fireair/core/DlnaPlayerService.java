/*
 * Runs playback of local media on a remote DLNA renderer: items come from the shared player's
 * media provider, each path is published through a local media server, and its URI is sent to the
 * renderer. Each command is asynchronous, so the work continues in the result callbacks.
 * setDataSource leads to onSetAVTransportURIResult, which plays and preloads the next item;
 * onPlayResult then starts position polling and the photo timer. The end of a track, or the photo
 * timer, moves to the next item. exitPlay sends stop and lets onStopResult call stopSelf, and
 * onDestroy releases the listener and the server.
 */
package com.meltelin.fireair.core;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.softwinner.fireair.FireairDevice;
import android.softwinner.fireair.FireairManager;
import android.softwinner.fireair.FireairMediaController;
import android.softwinner.fireair.FireairMediaController.OnActionResponseListener;
import android.softwinner.fireair.FireairMediaController.PositionInfo;
import android.softwinner.fireair.FireairMediaController.TransportInfo;
import android.softwinner.fireair.FireairMediaServer;
import android.softwinner.fireair.MediaObject;
import android.softwinner.fireair.UUIDVerionOneGenerator;
import android.util.Log;

import com.meltelin.fireair.app.AppConfig;
import com.meltelin.fireair.core.DlnaMediaProvider.DlnaMediaInfo;
import com.meltelin.fireair.core.FireairMediaPlayer.MediaChangedListener;

public class DlnaPlayerService extends Service implements OnActionResponseListener {
	private static final String MEDIA_SERVER_NAME = "FireAirMediaServer";

	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_TRANSITIONING = 1;
	private static final int STATE_PAUSED = 2;
	private static final int STATE_PLAYING = 3;
	
	private static final int MSG_GET_POSITION = 100;
	private static final int MSG_PLAY_NEXT_PHOTO = 101;

	/**
	 * Position is polled every 500 ms, but only while mState is PLAYING.
	 */
	private static final int INTERVAL_GET_POSITION = 500;
	/**
	 * Each photo stays on screen this long before the slideshow moves on.
	 */
	private static final int INTERVAL_PLAY_NEXT_PHOTO = 5 * 1000;	// 5s
	
	private FireairMediaPlayer mMediaPlayer;
	private DlnaMediaInfo mCurrentMedia;
	private FireairMediaController mDmc;
	private FireairMediaServer mMediaServer;

	/**
	 * Changed only by result callbacks and play-state events, never when a command is sent, so it
	 * reflects what the renderer last reported.
	 */
	private int mState = STATE_IDLE;
	// The renderer's volume as it last reported it, the base of volumeUp and volumeDown.
	private int mVolume;
	
	private UpdateHandler mUpdateHandler;
	/**
	 * Set by exitPlay and cleared by enterPlay. onStopResult reads it to decide whether a stop
	 * should also end the service.
	 */
	private volatile boolean mExiting = false;
	/**
	 * True from a setAVTransportURI request until its result arrives. setDataSource refuses new
	 * items while it is set.
	 */
	private boolean mOnSettingUri = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// If the player has no provider or renderer, the service stops at once and no handler is
		// made; onDestroy allows for that null handler.
		super.onCreate();
		Log.e("info", "#########  DLNA Service onCreate()..");
		mMediaPlayer = FireairMediaPlayer.getInstance(this);
		if (mMediaPlayer.getMediaProvider() == null || mMediaPlayer.getMediaRenderer() == null) {
			stopSelf();
		} else {
			mUpdateHandler = new UpdateHandler();
			mMediaPlayer.setPlayerService(this);
			DlnaPlayerController playerCtrller = mMediaPlayer.getPlayerController();
			if (playerCtrller != null) {
				playerCtrller.open(this);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		Log.e("info","#########onDestroy()..");
		// Pending messages are dropped before the handler is released, so no queued tick can run
		// against a service being torn down.
		if (mUpdateHandler != null) {
			mUpdateHandler.removeMessages(MSG_GET_POSITION);
			mUpdateHandler.removeMessages(MSG_PLAY_NEXT_PHOTO);
			mUpdateHandler = null;
		}
		mMediaPlayer.setPlayerService(null);
		DlnaPlayerController playerCtrller = mMediaPlayer.getPlayerController();
		if (playerCtrller != null) {
			playerCtrller.close();
		}
		if (mCurrentMedia != null) {
			// Each walk of the listener list here holds the player's lock, as the other walks in
			// this class do.
			synchronized (mMediaPlayer) {
				for (MediaChangedListener l : mMediaPlayer.getMediaChangedListeners()) {
					l.updateMediaSelected(mCurrentMedia.type, mCurrentMedia.index, false);
				}
			}
		}
		if (mDmc != null) {
			// Detaching the listener stops late command results from reaching this destroyed
			// service.
			mDmc.setOnResponseListener(null);
			mDmc = null;
		}
		if (mMediaServer != null) {
			FireairManager.getInstance(this).destroyMediaServer(mMediaServer);
			mMediaServer = null;
		}
		mMediaPlayer = null;
		super.onDestroy();
	}

	/**
	 * Fetched lazily, and this service is registered as the listener then, so every command's
	 * result arrives in the matching on...Result method.
	 */
	private FireairMediaController getMediaController() {
		if (mDmc == null) {
	    	mDmc = FireairManager.getInstance(this).getMediaController();
	    	mDmc.setOnResponseListener(this);
		}
		return mDmc;
    }
	
	private FireairMediaServer getMediaServer() {
		if (mMediaServer == null) {
			mMediaServer = FireairManager.getInstance(this)
					.createMediaServer(MEDIA_SERVER_NAME, getMediaServerUuid());
		}
		return mMediaServer;
	}
	
	/**
	 * Created once and stored in AppConfig, so the media server keeps the same UUID across runs.
	 */
	private String getMediaServerUuid() {
	    AppConfig appCfg = AppConfig.getInstance(this);
	    String uuid = appCfg.getString("MediaServerUuid", null);
	    if (uuid == null) {
	    	uuid = UUIDVerionOneGenerator.genarate();
	    	appCfg.setString("MediaServerUuid", uuid);
	    }
	    return uuid;
	}
	
    
    /**
     * Returns true only when the URI request was sent. The old item is deselected and both timers
     * are cancelled before the new item becomes current; this happens even when the server has no
     * object for its path. Only the first resource URI is used.
     */
    private boolean setDataSource(DlnaMediaInfo dlnaMedia) {
    	boolean result = false;
    	if (!mOnSettingUri && dlnaMedia != null) {
	    	FireairDevice dmr = mMediaPlayer.getMediaRenderer();
	    	if (dmr != null) {
				if (mCurrentMedia != null) {
					synchronized (mMediaPlayer) {
						for (MediaChangedListener l : mMediaPlayer.getMediaChangedListeners()) {
							l.updateMediaSelected(mCurrentMedia.type, mCurrentMedia.index, false);
						}
					}
				}
				mUpdateHandler.removeMessages(MSG_GET_POSITION);
				mUpdateHandler.removeMessages(MSG_PLAY_NEXT_PHOTO);
	    		mCurrentMedia = dlnaMedia;
	    		MediaObject mediaObject = getMediaServer().getObjectFromPath(mCurrentMedia.path);
	    		if (mediaObject != null) {
	    			mOnSettingUri = true;
	    			getMediaController().setAVTransportURI(dmr, mediaObject.mItemResource[0].mUri, mediaObject.mMeta);
	    			result = true;
	    		}
	    	}
    	}
    	return result;
    }
    
    /**
     * Clears any earlier exit request and starts whatever item the provider marks as current.
     */
    void enterPlay() {
    	Log.d("info", "DLNA enter play");
    	mExiting = false;
    	setDataSource(mMediaPlayer.getMediaProvider().getCurrent());
    }
    
    /**
     * With a renderer, the service ends only after the stop result arrives. Without one, it stops
     * at once.
     */
    public void exitPlay() {
    	FireairDevice dmr = mMediaPlayer.getMediaRenderer();
    	if (dmr != null) {
    		mExiting = true;
    		getMediaController().stop(dmr);
    	} else {
    		stopSelf();
    	}
    }
    
    public DlnaMediaInfo getCurrentMedia() {
    	return mCurrentMedia;
    }
    
	/**
	 * getPrev(true) also moves the provider's current item.
	 */
	public void playPrev() {
		setDataSource(mMediaPlayer.getMediaProvider().getPrev(true));
	}
	
	/**
	 * Ignores the play mode, so a manual next wraps even in ONCE or SEQUENCE.
	 */
	public void playNext() {
		setDataSource(mMediaPlayer.getMediaProvider().getNext(true, true));
	}
	
	public boolean isPlaying() {
		return (mState == STATE_PLAYING);
	}
	
	public void play() {
		FireairDevice dmr = mMediaPlayer.getMediaRenderer();
		if (dmr != null) {
			getMediaController().play(dmr);
		}
	}
	
	public void pause() {
		FireairDevice dmr = mMediaPlayer.getMediaRenderer();
		if (dmr != null) {
			getMediaController().pause(dmr);
		}
	}
	
	/**
	 * Rotation is sent as -90 or 90 degrees.
	 */
	public void rotateLeft() {
		FireairDevice dmr = mMediaPlayer.getMediaRenderer();
		if (dmr != null) {
			getMediaController().rotate(dmr, -90);
		}
	}
	
	public void rotateRight() {
		FireairDevice dmr = mMediaPlayer.getMediaRenderer();
		if (dmr != null) {
			getMediaController().rotate(dmr, 90);
		}
	}
	
	/**
	 * Zoom is a relative step of 1 or -1.
	 */
	public void zoomUp() {
		FireairDevice dmr = mMediaPlayer.getMediaRenderer();
		if (dmr != null) {
			getMediaController().scale(dmr, 1);
		}
	}
	
	public void zoomDown() {
		FireairDevice dmr = mMediaPlayer.getMediaRenderer();
		if (dmr != null) {
			getMediaController().scale(dmr, -1);
		}
	}
	
	/**
	 * Steps from the last reported volume: if mVolume is 20, this requests 21. mVolume changes
	 * only when the renderer reports back, so presses made before a report send the same value.
	 */
	public void volumeUp() {
		FireairDevice dmr = mMediaPlayer.getMediaRenderer();
		if (dmr != null) {
			getMediaController().setVolume(dmr, mVolume + 1);
		}
	}
	
	public void volumeDown() {
		FireairDevice dmr = mMediaPlayer.getMediaRenderer();
		if (dmr != null) {
			getMediaController().setVolume(dmr, mVolume - 1);
		}
	}
	
	public void seek(int pos) {
		FireairDevice dmr = mMediaPlayer.getMediaRenderer();
		if (dmr != null) {
			getMediaController().seek(dmr, pos);
		}
	}
	
	public void setVolume(int volume) {
		FireairDevice dmr = mMediaPlayer.getMediaRenderer();
		if (dmr != null) {
			getMediaController().setVolume(dmr, volume);
		}
	}
	
	
	@Override
	public void onGetMediaInfoResult(int error, FireairDevice mr) {
	}
	@Override
	public void onGetTransportInfoResult(int error, FireairDevice mr,
			TransportInfo ti) {
	}
	@Override
	public void onGetPositionInfoResult(int error, FireairDevice mr,
			PositionInfo pi) {
		// Errors (-1) and reports from any renderer but the current one are ignored.
		if (error != -1 && pi!= null && mr != null && mr.equals(mMediaPlayer.getMediaRenderer())) {
			int position = pi.getPositionInMillis();
			int duration = pi.getDurationInMillis();
			// A non-positive duration leaves the stored value alone and also turns off the
			// end-of-track check below.
			if (duration > 0) {
				// update duration
				mMediaPlayer.getMediaProvider().getCurrent().duration = duration;
			}
			DlnaPlayerController playerCtrller = mMediaPlayer.getPlayerController();
			if (playerCtrller != null && playerCtrller.isShowing() && position >= 0) {
				playerCtrller.updateProgress(position, duration);
			}
			// Example: duration 180000 and position 180000 advances by play mode. A null next
			// item, as in ONCE or at the end of SEQUENCE, ends playback.
			if (duration > 0 && position >= duration) {
				DlnaMediaInfo dlnaMedia = mMediaPlayer.getMediaProvider().getNext(false, true);
				if (dlnaMedia != null) {
					setDataSource(dlnaMedia);
				} else {
					exitPlay();
				}
			}
		}
	}
	@Override
	public void onGetCurrentTransportActionsResult(int error, FireairDevice mr) {
	}
	@Override
	public void onSetAVTransportURIResult(int error, FireairDevice mr) {
		// Cleared before the checks, so a failed or foreign result still lets the next
		// setDataSource through.
		mOnSettingUri = false;
		if (error != -1 && mr != null && mr.equals(mMediaPlayer.getMediaRenderer())) {
			synchronized (mMediaPlayer) {
				for (MediaChangedListener l : mMediaPlayer.getMediaChangedListeners()) {
					l.updateMediaSelected(mCurrentMedia.type, mCurrentMedia.index, true);
				}
			}
			DlnaPlayerController playerCtrller = mMediaPlayer.getPlayerController();
			if (playerCtrller != null) {
				playerCtrller.onMediaChanged(this);
			}
			
			/** play immediately after setAVTransport(). */
			getMediaController().play(mr);

			/** preload next data. */
			DlnaMediaInfo nextMedia = mMediaPlayer.getMediaProvider().getNext(true, false);
			// getNext(true, false) peeks without moving the cursor, and setNextAVTransportURI lets
			// the renderer queue that item.
			MediaObject mediaObject = getMediaServer().getObjectFromPath(nextMedia.path);
			if (mediaObject != null) {
				getMediaController().setNextAVTransportURI(mMediaPlayer.getMediaRenderer(), 
						mediaObject.mItemResource[0].mUri, 
						mediaObject.mMeta);
			}
		}
	}
	@Override
	public void onPlayResult(int error, FireairDevice mr) {
		// The hasMessages checks keep a single polling chain and a single photo timer. A volume
		// query seeds mVolume for the volume buttons.
		if (error != -1 && mr != null && mr.equals(mMediaPlayer.getMediaRenderer())) {
			mState = STATE_PLAYING;
			DlnaPlayerController playerCtrller = mMediaPlayer.getPlayerController();
			if (playerCtrller != null && playerCtrller.isShowing()) {
				playerCtrller.updatePlayPause(this);
			}
			if (!mUpdateHandler.hasMessages(MSG_GET_POSITION)) {
				mUpdateHandler.sendEmptyMessage(MSG_GET_POSITION);
			}
			getMediaController().getVolume(mMediaPlayer.getMediaRenderer());
			// photos advance on a timer
			if (mCurrentMedia.type == 0 && !mUpdateHandler.hasMessages(MSG_PLAY_NEXT_PHOTO)) {
				mUpdateHandler.sendEmptyMessageDelayed(MSG_PLAY_NEXT_PHOTO, INTERVAL_PLAY_NEXT_PHOTO);
			}
		}
	}
	@Override
	public void onPauseResult(int error, FireairDevice mr) {
		if (error != -1 && mr != null && mr.equals(mMediaPlayer.getMediaRenderer())) {
			mState = STATE_PAUSED;
			DlnaPlayerController playerCtrller = mMediaPlayer.getPlayerController();
			if (playerCtrller != null) {
				playerCtrller.updatePlayPause(this);
			}
		}
	}
	@Override
	public void onStopResult(int error, FireairDevice mr) {
		// A stop that fails, or comes from another renderer, still ends the service while exiting,
		// so exitPlay cannot leave it running.
		if (error != -1 && mr != null && mr.equals(mMediaPlayer.getMediaRenderer())) {
			mState = STATE_IDLE;
			if (mExiting) {
				getMediaController().stop(mr);
				stopSelf();
			}
		} else if (mExiting) {
			stopSelf();
		}
	}
	@Override
	public void onSeekResult(int error, FireairDevice mr) {
	}
	@Override
	public void onPlayStateChanged(FireairDevice fd, String state) {
		// Maps renderer transport-state strings onto mState; any unrecognised state ends the
		// service. Entering PLAYING restarts polling if it had stopped.
		if (fd != null && fd.equals(mMediaPlayer.getMediaRenderer()) && state != null) {
			DlnaPlayerController playerCtrller = mMediaPlayer.getPlayerController();
			if (state.equals("TRANSITIONING")) {
				mState = STATE_TRANSITIONING;
			} else if (state.equals("PLAYING")) {
				if (mState != STATE_PLAYING) {
					mState = STATE_PLAYING;
					if (playerCtrller != null && playerCtrller.isShowing()) {
						playerCtrller.updatePlayPause(this);
					}
					if (!mUpdateHandler.hasMessages(MSG_GET_POSITION)) {
						mUpdateHandler.sendEmptyMessage(MSG_GET_POSITION);
					}
				}
			} else if (state.equals("PAUSED_PLAYBACK")) {
				if (mState != STATE_PAUSED) {
					mState = STATE_PAUSED;
					if (playerCtrller != null && playerCtrller.isShowing()) {
						playerCtrller.updatePlayPause(this);
					}
				}
			} else if (state.equals("STOPPED")) {
				if (mState != STATE_IDLE) {
					mState = STATE_IDLE;
				}
			} else if (state.equals("NO_MEDIA_PRESENT")) {
				mState = STATE_IDLE;
			} else {
				mState = STATE_ERROR;
				stopSelf();
			}
		}
	}
	@Override
	public void onVolumeChanged(FireairDevice fd, int value) {
		// Renderer-pushed volume changes also update mVolume, the base for volumeUp and
		// volumeDown.
		if (fd != null && fd.equals(mMediaPlayer.getMediaRenderer())) {
			mVolume = value;
			DlnaPlayerController playerCtrller = mMediaPlayer.getPlayerController();
			if (playerCtrller != null) {
				playerCtrller.updateVolume(value);
			}
		}
	}
	@Override
	public void onGetVolumeResult(int error, FireairDevice mr, int value) {
		if (error != -1 && mr != null && mr.equals(mMediaPlayer.getMediaRenderer())) {
			mVolume = value;
			DlnaPlayerController playerCtrller = mMediaPlayer.getPlayerController();
			if (playerCtrller != null) {
				playerCtrller.updateVolume(value);
			}
		}
	}
	@Override
	public void onGetMuteResult(int error, FireairDevice mr) {
	}
	@Override
	public void onSetVolumeResult(int error, FireairDevice mr) {
	}
	@Override
	public void onSetMuteResult(int error, FireairDevice mr) {
	}
	
	/**
	 * Built with the no-argument constructor in onCreate, so it runs on the service's main thread,
	 * the same thread as the other state changes here.
	 */
	@SuppressLint("HandlerLeak")
	private class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_POSITION:
				// Position is queried only while the controller is showing, but rescheduling
				// depends only on mState. The chain ends when playback stops, and onPlayResult or
				// a PLAYING event starts it again.
				DlnaPlayerController playerCtrller = mMediaPlayer.getPlayerController();
				if (playerCtrller != null && playerCtrller.isShowing()) {
					FireairDevice mr = mMediaPlayer.getMediaRenderer();
					if (mr != null) {
						getMediaController().getPositionInfo(mr);
					}
				}
				if (mState == STATE_PLAYING && !hasMessages(MSG_GET_POSITION)) {
					sendEmptyMessageDelayed(MSG_GET_POSITION, INTERVAL_GET_POSITION);
				}
				break;
			case MSG_PLAY_NEXT_PHOTO:
				// move on to the next photo while playing
				if (mCurrentMedia != null && mCurrentMedia.type == 0 && mState == STATE_PLAYING) {
					DlnaMediaInfo dlnaMedia = mMediaPlayer.getMediaProvider().getNext(false, true);
					if (dlnaMedia != null) {
						setDataSource(dlnaMedia);
					} else {
						exitPlay();
					}
				}
				break;
			}
		}
	}

}
