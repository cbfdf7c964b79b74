/*
 * The requests MessageSendLan makes of the box: program lists, audio tracks and subtitles,
 * playback, EPG time, and a short-EPG task that has start, stop and release steps.
 */
package com.tellato.net.connect;

/**
 * Requests to the box that MessageSendLan sends.
 */
public interface NetConnectInterface {
	void getCurProgramSubtitle();

	void getCurProgramAudioTrack();

	void getCurProgramList();

	void getAudioTrack();

	void setAudioTrack(int audioThackId);

	void playProgram(int programId, int programType, String password);

	int getCurPlayingProgramId();

	void getEPGTime();

	void startGetShortEpgTask();

	void stopGetShortEpgTask();

	void releaseGetShortEpgTask();
}
