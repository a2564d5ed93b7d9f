/*
 * Video item data: the local video file, a thumbnail, playback flags and the controls style. By
 * default a video auto-plays, is not full screen, does not loop and uses DEFAULT controls.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.VideoControlsStyleType;

import java.io.File;

/**
 * A video. With autoPlay it starts when its page opens: every time with autoPlayAlways, otherwise
 * once.
 */
public class PageVideoItem extends BasePageItem {

	private File videoFile;
	private ImageContainer thumbImageContainer;
	/**
	 * Both auto-play flags start true, so unless they are set otherwise a video starts each time
	 * its page opens.
	 */
	private boolean autoPlay = true;
	private boolean autoPlayAlways = true;
	private boolean fullScreen;
	private boolean loop;
	/**
	 * Not null by default. parseVideoControlsStyleType also falls back to DEFAULT for missing or
	 * unknown text.
	 */
	private VideoControlsStyleType videoControlsStyle = VideoControlsStyleType.DEFAULT;
	private String adMobTagUrl;

	public File getVideoFile() {
		return videoFile;
	}

	public void setVideoFile(File videoFile) {
		this.videoFile = videoFile;
	}

	public ImageContainer getThumbImageContainer() {
		return thumbImageContainer;
	}

	public void setThumbImageContainer(ImageContainer thumbImageContainer) {
		this.thumbImageContainer = thumbImageContainer;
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

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public VideoControlsStyleType getVideoControlsStyle() {
		return videoControlsStyle;
	}

	public void setVideoControlsStyle(VideoControlsStyleType videoControlsStyle) {
		this.videoControlsStyle = videoControlsStyle;
	}

	public void setAdMobTagUrl(String adMobTagUrl) {
		this.adMobTagUrl = adMobTagUrl;
	}
}
