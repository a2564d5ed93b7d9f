/*
 * Shows a page item's images as a frame animation that lives only while the lazy-view machinery
 * marks it shown. showViewAndViewShown decodes every frame at the current size, shows the first
 * and starts a chain of delayed posts on the handler. nextFrameRunnable then advances one frame
 * per post and reposts itself. disposeViewAndViewNotShown, and freeResources through it, breaks
 * that chain and drops the bitmaps, so the next show starts again from frame zero. The hit
 * rectangle set by the owner serves both as the lazy hit area and as the decode size before
 * layout.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.animatedimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.IDisposableView;
import com.zenmeren.cointeractiveviewer.customviews.lazy.ILazyView;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAnimatedImageItem;

import java.util.ArrayList;

/**
 * @class LazyAnimatedImageItemView
 * @extends ImageView
 * Frame animation of the item images in document order, one frame every step seconds, looping or
 * stopping on the last frame. Frames are decoded and the animation runs only while the view is
 * shown; it starts again from the first frame each time.
 */
public class LazyAnimatedImageItemView extends ImageView implements ILazyView, IDisposableView {

	/**
	 * Seconds per frame when the item gives no step
	 */
	private static final float DEFAULT_STEP = 0.1f;

	/**
	 * The item supplies the frame images, the step and the loop flag; it is read again on every
	 * show and every tick.
	 */
	private PageAnimatedImageItem pageAnimatedImageItem;
	/**
	 * Holds only the frames that decoded; it is empty between a dispose and the next show.
	 */
	private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	/**
	 * Index into frames of the bitmap on screen; it is reset to 0 on every show.
	 */
	private int currentFrame;
	private boolean shown;
	private Rect hitRect;
	/**
	 * Created on the constructing thread, so the frame posts run on that thread's looper, normally
	 * the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Each run moves one frame on and reposts itself. The chain ends when the frames are cleared,
	 * or on the last frame of a non-looping item.
	 */
	private Runnable nextFrameRunnable = new Runnable() {
		@Override
		public void run() {
			// Guards against a post that was already queued when dispose cleared the frames.
			if (frames.isEmpty())
				return;
			if (currentFrame + 1 < frames.size()) {
				currentFrame++;
			} else if (pageAnimatedImageItem.isLoop()) {
				// Looping wraps to the first frame; with 3 frames the order is 0, 1, 2, 0, 1 and
				// so on.
				currentFrame = 0;
			} else {
				// Returns without rescheduling, so a non-looping animation stays on its last frame
				// and no further posts are made.
				return;
			}
			setImageBitmap(frames.get(currentFrame));
			scheduleNextFrame();
		}
	};

	public LazyAnimatedImageItemView(Context context, PageAnimatedImageItem pageAnimatedImageItem) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
		setPadding(0, 0, 0, 0);
		setBackgroundColor(Color.TRANSPARENT);
		this.pageAnimatedImageItem = pageAnimatedImageItem;
	}

	/**
	 * Posts the next tick after step seconds. A null, zero or negative step falls back to
	 * DEFAULT_STEP.
	 */
	private void scheduleNextFrame() {
		Float step = pageAnimatedImageItem.getStep();
		float seconds = (step != null && step > 0) ? step : DEFAULT_STEP;
		// Step 0.25 gives 250 ms and the default 0.1 gives 100 ms.
		handler.postDelayed(nextFrameRunnable, Math.round(seconds * 1000));
	}

	@Override
	public void showViewAndViewShown() {
		// Removes any pending tick first, so a second show without a dispose cannot run two chains
		// at once.
		handler.removeCallbacks(nextFrameRunnable);
		shown = true;
		frames.clear();

		// Frames are decoded at the size the view has or, before layout, the size it is given.
		Integer width = getMeasuredWidth() > 0 ? getMeasuredWidth() : (hitRect != null ? hitRect.width() : null);
		// With neither a measured size nor a hit rect, both values stay null and are passed
		// through as they are.
		Integer height = getMeasuredHeight() > 0 ? getMeasuredHeight() : (hitRect != null ? hitRect.height() : null);
		for (ImageContainer imageContainer : pageAnimatedImageItem.getImageContainers()) {
			// A frame that yields null is skipped, so the animation can have fewer frames than the
			// item has images.
			Bitmap frame = imageContainer.getImageWithSize(width, height);
			if (frame != null)
				frames.add(frame);
		}

		currentFrame = 0;
		if (!frames.isEmpty()) {
			setImageBitmap(frames.get(0));
			// A single frame is shown as a still image and no tick is ever posted.
			if (frames.size() > 1)
				scheduleNextFrame();
		}
	}

	@Override
	public void disposeViewAndViewNotShown() {
		shown = false;
		handler.removeCallbacks(nextFrameRunnable);
		setImageBitmap(null);
		frames.clear();
	}

	@Override
	public void freeResources() {
		disposeViewAndViewNotShown();
	}

	@Override
	public Rect getLazyHitRect() {
		return hitRect;
	}

	/**
	 * Turns x, y, width and height into left, top, right and bottom. For example, x 10 and width
	 * 100 give left 10 and right 110.
	 */
	@Override
	public void setHitRect(Rectangle globalCoordsRelativeRectangle) {
		hitRect = new Rect(
				globalCoordsRelativeRectangle.getX().intValue(),
				globalCoordsRelativeRectangle.getY().intValue(),
				globalCoordsRelativeRectangle.getX().intValue() + globalCoordsRelativeRectangle.getWidth().intValue(),
				globalCoordsRelativeRectangle.getY().intValue() + globalCoordsRelativeRectangle.getHeight().intValue()
		);
	}

	@Override
	public boolean isViewShown() {
		return shown;
	}

	@Override
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}
}
