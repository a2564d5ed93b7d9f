/*
 * Touch handling is split between two methods. onInterceptTouchEvent only decides when a
 * horizontal drag starts. onTouchEvent moves scrollX with the finger and, on release, picks the
 * next page from the fling velocity or takes the nearest page. Every page change goes through
 * snapToPosition, which starts the Scroller animation, updates currentPosition, rebuilds the
 * window of pages with fillPages and tells the indicator. computeScroll then steps the animation
 * frame by frame. currentPosition and pages are the shared state: pages maps item positions to
 * child views, and onLayout places each view at its position times the width.
 */
package com.zenmeren.genericviewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Horizontal pager over an {@link Adapter}: one page per item, each as wide as the flow, swiped or
 * flung one page at a time. Item i sits at x = i * width, so getScrollX() / getWidth() is the
 * position. Only the pages within {@link #setSideBuffer(int)} of the current one are kept as
 * children. Any data change (changed or invalidated) rebuilds the pages.
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * Fling threshold in pixels per second, compared with the tracker's velocity without density
	 * scaling.
	 */
	private static final int SNAP_VELOCITY = 600;
	private static final int DEFAULT_SIDE_BUFFER = 2;

	/** X of the previous touch event: set on DOWN and on each MOVE while dragging. */
	protected float mLastMotionX;
	/**
	 * Y of the DOWN event, used only to tell a horizontal drag from a vertical one.
	 */
	private float lastMotionY;

	private Adapter adapter;
	/**
	 * Built pages keyed by adapter position. After fillPages it holds every position from
	 * currentPosition - sideBuffer to currentPosition + sideBuffer that exists.
	 */
	private final SparseArray<View> pages = new SparseArray<View>();
	private int currentPosition;
	private int sideBuffer = DEFAULT_SIDE_BUFFER;
	/**
	 * Width at the last scroll alignment in onLayout. A different width aligns scrollX to the
	 * current page again.
	 */
	private int lastWidth;
	/**
	 * True from the moment a horizontal drag passes the touch slop until UP or CANCEL. While it is
	 * true the flow intercepts touch events.
	 */
	private boolean dragging;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int maximumVelocity;
	private FlowIndicator indicator;

	/**
	 * Both callbacks rebuild every page and keep the current position, clamped to the new item
	 * count.
	 */
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reloadPages();
		}

		@Override
		public void onInvalidated() {
			reloadPages();
		}
	};

	public ViewFlow(Context context) {
		super(context);
		init();
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ViewFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Touch slop and the fling cap come already scaled for the screen.
		scroller = new Scroller(getContext());
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/** How many pages each side of the current one stay built (at least 1). */
	public void setSideBuffer(int sideBuffer) {
		// Refills at once, dropping or building pages to fit the new window. With a side buffer of
		// 2 at position 5, positions 3 to 7 are kept.
		this.sideBuffer = Math.max(1, sideBuffer);
		fillPages(false);
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter newAdapter) {
		// The old adapter must stop notifying this flow, or its changes would keep rebuilding the
		// pages.
		if (adapter != null) {
			adapter.unregisterDataSetObserver(dataSetObserver);
		}
		adapter = newAdapter;
		// A new adapter always starts at its first item.
		currentPosition = 0;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		// With rebind, reloadPages removes all old children and builds the window around position
		// 0.
		reloadPages();
	}

	/** The indicator to keep up to date; null detaches the current one. */
	public void setFlowIndicator(FlowIndicator flowIndicator) {
		// The old indicator is detached only when a different one replaces it. Setting the same
		// indicator again does not set its flow to null.
		if (indicator != null && indicator != flowIndicator) {
			indicator.setViewFlow(null);
		}
		indicator = flowIndicator;
		if (indicator != null) {
			indicator.setViewFlow(this);
			// The new indicator learns the current page at once instead of waiting for the next
			// switch.
			indicator.onSwitched(getSelectedView(), currentPosition);
		}
	}

	public int getViewsCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public int getSelectedItemPosition() {
		// currentPosition stays 0 when there are no items, so the empty case is reported as
		// INVALID_POSITION here.
		return getViewsCount() == 0 ? INVALID_POSITION : currentPosition;
	}

	@Override
	public View getSelectedView() {
		// Null when the current page is not built, for example when there is no adapter.
		return pages.get(currentPosition);
	}

	/** Jumps to the position (clamped to the items). */
	@Override
	public void setSelection(int position) {
		int count = getViewsCount();
		if (count == 0) {
			return;
		}
		// A running snap animation would otherwise keep moving scrollX away from the page just
		// selected.
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		currentPosition = Math.max(0, Math.min(position, count - 1));
		fillPages(false);
		// Before the first layout getWidth() is 0, so this scrolls to 0. onLayout then sees a new
		// width and scrolls to the right page.
		scrollTo(currentPosition * getWidth(), 0);
		notifySwitched();
	}

	private void reloadPages() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		int count = getViewsCount();
		// Clamps after the number of items shrinks: position 4 with 3 items becomes 2. With 0
		// items, min gives -1 and max brings it back to 0.
		currentPosition = Math.max(0, Math.min(currentPosition, count - 1));
		// Rebind is true because the data behind the pages that are kept may have changed.
		fillPages(true);
		scrollTo(currentPosition * getWidth(), 0);
		notifySwitched();
	}

	/**
	 * Builds the pages around the current position and drops the others. With rebind, pages that
	 * are kept are bound again (their old view is the adapter's convertView).
	 */
	private void fillPages(boolean rebind) {
		int count = getViewsCount();
		// With 10 items, position 0 and a side buffer of 2, the window runs from 0 to 2. With no
		// items, last is -1 and nothing is built.
		int first = Math.max(0, currentPosition - sideBuffer);
		int last = Math.min(count - 1, currentPosition + sideBuffer);
		// A copy is needed because pages is cleared and refilled while the old entries are still
		// being read.
		SparseArray<View> old = pages.clone();
		pages.clear();
		for (int i = 0; i < old.size(); i++) {
			int position = old.keyAt(i);
			if (rebind || position < first || position > last) {
				// removeViewInLayout and addViewInLayout skip the layout request, so requestLayout
				// at the end asks for one pass after all the changes.
				removeViewInLayout(old.valueAt(i));
			} else {
				pages.put(position, old.valueAt(i));
			}
		}
		for (int position = first; position <= last; position++) {
			if (pages.get(position) == null) {
				// The old view for this position exists only when rebind removed it; otherwise
				// convertView is null. adapter is not null here, because the loop runs only when
				// count is non-zero.
				View view = adapter.getView(position, old.get(position), this);
				ViewGroup.LayoutParams params = view.getLayoutParams();
				if (params == null) {
					// A page without its own layout params fills the flow.
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
				// Index -1 appends the view. Child order does not matter, because onLayout places
				// pages by their key and not by their index.
				addViewInLayout(view, -1, params, true);
				pages.put(position, view);
			}
		}
		requestLayout();
		invalidate();
	}

	private void notifySwitched() {
		if (indicator != null) {
			indicator.onSwitched(getSelectedView(), currentPosition);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			// With no width limit, the flow uses its layout width if that is fixed, otherwise the
			// screen width, because every page is measured exactly one flow wide.
			width = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : getResources().getDisplayMetrics().widthPixels;
		}
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		// Pages get the flow's height mode and size. With no limit, the original spec is passed
		// through unchanged.
		int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(height, heightMode);
		int tallest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			tallest = Math.max(tallest, child.getMeasuredHeight());
		}
		// UNSPECIFIED takes the tallest built page, AT_MOST the tallest page capped at the limit,
		// and EXACTLY keeps the given height. Only the built pages count.
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = tallest;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, tallest);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < pages.size(); i++) {
			// Page i sits at i * width in scroll coordinates. With a width of 360, page 3 spans x
			// 1080 to 1440.
			int left = pages.keyAt(i) * width;
			pages.valueAt(i).layout(left, 0, left + width, height);
		}
		// A new width would leave scrollX between pages, so any animation is stopped and the
		// scroll is aligned to the current page.
		if (width != lastWidth) {
			lastWidth = width;
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			scrollTo(currentPosition * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				lastMotionY = y;
				// A DOWN during a running snap animation starts intercepting at once, so the user
				// can catch the moving page.
				dragging = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging) {
					float dx = Math.abs(x - mLastMotionX);
					// A drag starts only when the horizontal movement passes the touch slop and is
					// larger than the vertical movement, so vertical gestures still reach the
					// child pages.
					if (dx > touchSlop && dx > Math.abs(y - lastMotionY)) {
						startDragging(x);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		// Returning true takes the rest of the gesture from the child pages and sends it to
		// onTouchEvent.
		return dragging;
	}

	private void startDragging(float x) {
		dragging = true;
		// Resetting the last X here keeps the first drag step from jumping by the slop distance.
		mLastMotionX = x;
		ViewParent parent = getParent();
		if (parent != null) {
			// Keeps a scrolling parent from taking over the gesture once the flow is dragging.
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no pages nothing consumes the touch, so other views can receive it.
		if (getViewsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		// Every event, DOWN included, goes into the tracker, so the release velocity covers the
		// whole gesture.
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}
				mLastMotionX = x;
				lastMotionY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// When no child took the DOWN, later events reach this method without passing
				// through onInterceptTouchEvent. The drag check is therefore repeated here, on
				// horizontal distance only.
				if (!dragging && Math.abs(x - mLastMotionX) > touchSlop) {
					startDragging(x);
				}
				if (dragging) {
					int maxScroll = (getViewsCount() - 1) * getWidth();
					// Scrolls opposite to the finger's change in x, clamped to the first and last
					// page. A finger moving 30 px left adds 30 to scrollX.
					int target = Math.max(0, Math.min(maxScroll, getScrollX() + (int) (mLastMotionX - x)));
					mLastMotionX = x;
					scrollTo(target, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					// Velocity is in pixels per second, capped at the system's maximum fling
					// speed.
					velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
					int velocity = (int) velocityTracker.getXVelocity();
					// A positive velocity is a swipe to the right and shows the previous page: 800
					// from position 3 snaps to 2. A slower release goes to the nearest page.
					if (velocity > SNAP_VELOCITY && currentPosition > 0) {
						snapToPosition(currentPosition - 1);
					} else if (velocity < -SNAP_VELOCITY && currentPosition < getViewsCount() - 1) {
						snapToPosition(currentPosition + 1);
					} else {
						snapToDestination();
					}
				}
				// The tracker is recycled after every gesture, and a new one is obtained on the
				// next event.
				endTouch();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					snapToDestination();
				}
				endTouch();
				break;
		}
		return true;
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void snapToDestination() {
		int width = getWidth();
		// Rounds to the nearest page. A scrollX of 550 on a 360 px flow gives (550 + 180) / 360 =
		// 2.
		snapToPosition(width == 0 ? currentPosition : (getScrollX() + width / 2) / width);
	}

	private void snapToPosition(int position) {
		int count = getViewsCount();
		// Clamping also keeps an out-of-range position within the items.
		position = Math.max(0, Math.min(position, count - 1));
		int delta = position * getWidth() - getScrollX();
		// The duration is twice the distance in milliseconds, capped at 600: a 120 px move takes
		// 240 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.min(600, Math.abs(delta) * 2));
		invalidate();
		// currentPosition changes when the animation starts, not when it ends, so the page window
		// and the indicator point at the target during the slide.
		if (position != currentPosition) {
			currentPosition = position;
			fillPages(false);
			notifySwitched();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// Each step moves scrollX, which reaches the indicator through onScrollChanged.
			// postInvalidate asks for the next frame until the Scroller is done.
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (indicator != null) {
			// Every scroll change reaches the indicator here, whether it comes from dragging,
			// animation or a jump.
			indicator.onScrolled(h, v, oldh, oldv);
		}
	}
}
