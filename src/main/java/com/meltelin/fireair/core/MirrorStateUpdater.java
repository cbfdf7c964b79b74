package com.meltelin.fireair.core;

/**
 * MirrorStateUpdater is a callback keep tracking MirrorService's state.
 * @see MirrorService
 */
public interface MirrorStateUpdater{
	/**
	 * Called when the {@link MirrorService} is created.
	 * @param service the created service
	 */
	public void onMirrorStart(MirrorService service);
	
	/**
	 * This callback will be called when the {@link MirrorService} is stopped,
	 * which represents the MirrorSend is stopped.
	 */
	public void onMirrorStop();
	
	/**
	 * When mirror sending starts but there isn't any MirrorSink available,
	 * this callback will be notified.
	 * @see MirrorService
	 */
	public void onMirrorSinkUnavailable();
}
