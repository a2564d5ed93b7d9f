/*
 * Holds an audio item's file, its two images and its playback flags as plain fields. Every flag
 * starts true except loop, so an item that sets nothing plays each time its page opens and stops
 * on a page turn. isPersistent follows stopOnPageTurn alone.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;

import java.io.File;

/**
 * An audio with play and stop images. With autoPlay it starts when its page opens: every time with
 * autoPlayAlways, otherwise once. Unless stopOnPageTurn, it keeps playing on other pages, so its
 * view persists across page turns.
 */
public class PageAudioItem extends BasePageItem {

	private File audioFile;
	private ImageContainer imagePlayContainer;
	private ImageContainer imageStopContainer;
	private boolean autoPlay = true;
	private boolean autoPlayAlways = true;
	/**
	 * False by default, unlike the other three flags.
	 */
	private boolean loop;
	private boolean stopOnPageTurn = true;

	public File getAudioFile() {
		return audioFile;
	}

	public void setAudioFile(File audioFile) {
		this.audioFile = audioFile;
	}

	public ImageContainer getImagePlayContainer() {
		return imagePlayContainer;
	}

	public void setImagePlayContainer(ImageContainer imagePlayContainer) {
		this.imagePlayContainer = imagePlayContainer;
	}

	public ImageContainer getImageStopContainer() {
		return imageStopContainer;
	}

	public void setImageStopContainer(ImageContainer imageStopContainer) {
		this.imageStopContainer = imageStopContainer;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean isAutoPlayAlways() {
		return autoPlayAlways;
	}

	public void setAutoPlayAlways(boolean autoPlayAlways) {
		this.autoPlayAlways = autoPlayAlways;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean isStopOnPageTurn() {
		return stopOnPageTurn;
	}

	public void setStopOnPageTurn(boolean stopOnPageTurn) {
		this.stopOnPageTurn = stopOnPageTurn;
	}

	/**
	 * Overrides BasePageItem's persistence with the inverse of stopOnPageTurn. The default true
	 * gives false, and setStopOnPageTurn(false) makes the item persistent, so its view survives
	 * page turns while the audio keeps playing.
	 */
	@Override
	public boolean isPersistent() {
		return !stopOnPageTurn;
	}
}
