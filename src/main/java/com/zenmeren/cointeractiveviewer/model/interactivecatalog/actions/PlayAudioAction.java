/*
 * playOnlyIfStopped starts false, so the check on a playing audio is off unless a catalog turns it
 * on.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Plays the audio item itemId; with playOnlyIfStopped an audio still playing is left as it is.
 */
public class PlayAudioAction extends BaseCatalogAction {

	private boolean playOnlyIfStopped;

	public boolean isPlayOnlyIfStopped() {
		return playOnlyIfStopped;
	}

	public void setPlayOnlyIfStopped(boolean playOnlyIfStopped) {
		this.playOnlyIfStopped = playOnlyIfStopped;
	}
}
