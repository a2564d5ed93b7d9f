/*
 * Holds the animation's settings as plain fields; the image list is created empty and its getter
 * returns the live list, so images are added to it in place.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;

import java.util.ArrayList;

/**
 * Images shown one after another, every step seconds; with loop the sequence starts again after the
 * last image.
 */
public class PageAnimatedImageItem extends BasePageItem {

	private ArrayList<ImageContainer> imageContainers = new ArrayList<ImageContainer>();
	private boolean loop;
	/**
	 * Boxed, so null means no step was set.
	 */
	private Float step;

	public ArrayList<ImageContainer> getImageContainers() {
		return imageContainers;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public Float getStep() {
		return step;
	}

	public void setStep(Float step) {
		this.step = step;
	}
}
