/*
 * Callbacks through which DlnaPlayerService opens, refreshes and closes a player UI; isShowing
 * gates progress polling and some refreshes.
 */
package com.meltelin.fireair.core;

public interface DlnaPlayerController {
	
	public void open(DlnaPlayerService service);
	
	public void updatePlayPause(DlnaPlayerService service);
	
	/**
	 * The service passes both values in milliseconds.
	 */
	public void updateProgress(int position, int duration);
	
	public void updateVolume(int volume);
	
	public void updateMediaInfo(DlnaPlayerService service);
	
	public void onMediaChanged(DlnaPlayerService service);
	
	public void close();
	
	public boolean isShowing();
	

}
