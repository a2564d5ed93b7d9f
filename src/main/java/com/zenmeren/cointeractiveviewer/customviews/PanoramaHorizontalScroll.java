/*
 * Shows one panorama image in a horizontal scroller and pans it back and forth with a Runnable
 * that reposts itself on the view's message queue. Attaching to a window starts the loop, a touch
 * down pauses it, lifting or cancelling restarts it after a delay, and detaching stops it.
 * buildWithImage supplies the image, and onSizeChanged sizes it from the item's content width and
 * height once the scroller knows its own size.
 */
package com.zenmeren.cointeractiveviewer.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueType;
import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueWrapper;
import com.zenmeren.cointeractiveviewer.model.pageitem.PagePanoramaImageItem;

/**
 * Horizontal scroller for a wide panorama image. While nobody touches it, it pans slowly by itself
 * from one end to the other and back; a drag moves it by hand and the automatic pan goes on a
 * moment after the finger is lifted.
 */
public class PanoramaHorizontalScroll extends HorizontalScrollView {

	/**
	 * Delay between pan steps. At 2 px per step (density 2) this comes to about 66 px per second.
	 */
	private static final long AUTO_SCROLL_PERIOD_MS = 30;
	private static final long AUTO_SCROLL_RESUME_DELAY_MS = 2000;

	private PagePanoramaImageItem pagePanoramaImageItem;
	private ImageView imageView;
	private int autoScrollDirection = 1;
	/**
	 * Pixels moved per step: the screen density rounded, and never less than 1.
	 */
	private int autoScrollStep;

	private Runnable autoScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// Zero or less when the image is no wider than the view. In that case no step is
			// taken, but the loop keeps reposting.
			int maxScroll = imageView != null ? imageView.getWidth() - getWidth() : 0;
			if (maxScroll > 0) {
				int next = getScrollX() + autoScrollDirection * autoScrollStep;
				// Reaching either end reverses direction for the next step, and the target is
				// clamped to the ends. Example: maxScroll 100, position 99 moving +2 gives next
				// 101, so the view scrolls to 100 and turns back.
				if (next >= maxScroll || next <= 0)
					autoScrollDirection = -autoScrollDirection;
				scrollTo(Math.max(0, Math.min(next, maxScroll)), 0);
			}
			// Reposting on every tick keeps the loop running until removeCallbacks removes it.
			postDelayed(this, AUTO_SCROLL_PERIOD_MS);
		}
	};

	public PanoramaHorizontalScroll(Context context, PagePanoramaImageItem pagePanoramaImageItem) {
		super(context);
		this.pagePanoramaImageItem = pagePanoramaImageItem;
		// Density rounded to whole pixels, so the step works out to roughly one
		// density-independent pixel.
		this.autoScrollStep = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Puts the panorama image in the scroller. Its size is set once this view knows its own.
	 */
	public void buildWithImage(Drawable drawable) {
		// Replaces any earlier image, since a HorizontalScrollView holds a single child.
		removeAllViews();
		imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageDrawable(drawable);
		// The width starts as wrap content; onSizeChanged sets the real size.
		addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (imageView == null || imageView.getDrawable() == null || h == 0)
			return;

		// Without a content size the image fills the height and keeps its aspect ratio.
		Drawable drawable = imageView.getDrawable();
		int contentHeight = resolveContentSize(pagePanoramaImageItem.getContentHeight(), h, h);
		// Example: a 4000x1000 drawable in a frame 600 px high gives a default width of 2400. A
		// drawable with no intrinsic height falls back to the frame width.
		int defaultWidth = drawable.getIntrinsicHeight() > 0 ? Math.round((float) drawable.getIntrinsicWidth() * contentHeight / drawable.getIntrinsicHeight()) : w;
		int contentWidth = resolveContentSize(pagePanoramaImageItem.getContentWidth(), w, defaultWidth);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(contentWidth, contentHeight);
		// Posted rather than applied at once, so the new layout params take effect after the
		// current layout pass instead of during it.
		post(new Runnable() {
			@Override
			public void run() {
				if (imageView != null) {
					// The scroller measures its child's width unbounded, so the width is given as a minimum.
					imageView.setMinimumWidth(params.width);
					imageView.setLayoutParams(params);
				}
			}
		});
	}

	private static int resolveContentSize(LayoutNumericValueWrapper value, int frameSize, int defaultSize) {
		if (value == null || value.getValue() == null)
			return defaultSize;
		// A PERCENTAGE is a percent of the frame, as for the item layout values in BasePageItem.
		if (LayoutNumericValueType.PERCENTAGE.equals(value.getType()))
			return value.getValue() * frameSize / 100;
		return value.getValue();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// A finger down stops the automatic pan so it does not fight the drag.
			removeCallbacks(autoScrollRunnable);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Clearing first leaves only one pending run, so repeated lifts never start parallel
			// loops.
			removeCallbacks(autoScrollRunnable);
			postDelayed(autoScrollRunnable, AUTO_SCROLL_RESUME_DELAY_MS);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Clearing before posting keeps a single loop if the view is attached again.
		removeCallbacks(autoScrollRunnable);
		postDelayed(autoScrollRunnable, AUTO_SCROLL_PERIOD_MS);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removed before the superclass detaches, so no step runs on a detached view.
		removeCallbacks(autoScrollRunnable);
		super.onDetachedFromWindow();
	}
}
