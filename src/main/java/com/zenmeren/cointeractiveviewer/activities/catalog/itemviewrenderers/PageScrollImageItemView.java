package com.zenmeren.cointeractiveviewer.activities.catalog.itemviewrenderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zenmeren.cointeractiveviewer.customviews.ICOIButtonOnTapListener;
import com.zenmeren.cointeractiveviewer.customviews.lazy.ILazyView;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueType;
import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueWrapper;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageScrollImageItem;

/**
 * @class PageScrollImageItemView
 * @extends View
 * A frame the size of the item that shows an image of the (larger) content size, moved by dragging
 * in both directions. A drag that the image can't follow any further, and a multi-finger touch, go
 * to the tap listener so the page can still pan, zoom or change page. The image is loaded only
 * while the view is shown.
 */
public class PageScrollImageItemView extends View implements ILazyView {

	private ImageContainer imageContainer;
	private boolean showBars;
	private int contentWidth;
	private int contentHeight;

	private Bitmap bitmap;
	private boolean shown;
	private Rect hitRect;
	private ICOIButtonOnTapListener tapListener;

	/**
	 * Top-left corner of the frame inside the content
	 */
	private float offsetX;
	private float offsetY;

	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	/**
	 * Whether the current gesture has moved the image, in which case it is not a tap
	 */
	private boolean scrolledInGesture;
	private int touchSlop;
	private float barThickness;
	private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private RectF destination = new RectF();

	/**
	 * @param rectangle the frame of the item; content sizes given as PERCENTAGE are percents of it
	 */
	public PageScrollImageItemView(Context context, PageScrollImageItem pageScrollImageItem, Rectangle rectangle) {
		super(context);
		this.imageContainer = pageScrollImageItem.getImageContainer();
		this.showBars = pageScrollImageItem.isShowBars();
		// Without a content size the image keeps its own (already scaled) size.
		this.contentWidth = resolveContentSize(pageScrollImageItem.getContentWidth(), rectangle.getWidth(), imageContainer.getWidth());
		this.contentHeight = resolveContentSize(pageScrollImageItem.getContentHeight(), rectangle.getHeight(), imageContainer.getHeight());
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.barThickness = 3 * context.getResources().getDisplayMetrics().density;
		barPaint.setColor(0x99404040);
		setBackgroundColor(Color.TRANSPARENT);
	}

	private static int resolveContentSize(LayoutNumericValueWrapper value, Integer frameSize, Integer imageSize) {
		int frame = frameSize != null ? frameSize : 0;
		if (value != null && value.getValue() != null) {
			// A PERCENTAGE is a percent of the frame, as for the item layout values in BasePageItem.
			if (LayoutNumericValueType.PERCENTAGE.equals(value.getType()))
				return value.getValue() * frame / 100;
			return value.getValue();
		}
		// An undecodable image reports -1: the frame size is used instead.
		return (imageSize != null && imageSize > 0) ? imageSize : frame;
	}

	public void setTapListener(ICOIButtonOnTapListener tapListener) {
		this.tapListener = tapListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		scrollContentBy(0, 0);
	}

	/**
	 * Moves the content inside the frame, clamped to its edges.
	 * @return whether the offset changed
	 */
	private boolean scrollContentBy(float dx, float dy) {
		float newX = Math.max(0, Math.min(offsetX + dx, contentWidth - getWidth()));
		float newY = Math.max(0, Math.min(offsetY + dy, contentHeight - getHeight()));
		boolean changed = newX != offsetX || newY != offsetY;
		offsetX = newX;
		offsetY = newY;
		if (changed)
			invalidate();
		return changed;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null)
			return;

		destination.set(-offsetX, -offsetY, contentWidth - offsetX, contentHeight - offsetY);
		canvas.drawBitmap(bitmap, null, destination, bitmapPaint);

		if (showBars) {
			int width = getWidth();
			int height = getHeight();
			if (contentWidth > width) {
				float left = offsetX * width / contentWidth;
				canvas.drawRect(left, height - barThickness, left + (float) width * width / contentWidth, height, barPaint);
			}
			if (contentHeight > height) {
				float top = offsetY * height / contentHeight;
				canvas.drawRect(width - barThickness, top, width, top + (float) height * height / contentHeight, barPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = lastY = y;
				scrolledInGesture = false;
				forwardTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// Two fingers mean a page zoom: the image stays where it is.
				if (event.getPointerCount() == 1 && scrollContentBy(lastX - x, lastY - y)) {
					scrolledInGesture = true;
					if (getParent() != null)
						getParent().requestDisallowInterceptTouchEvent(true);
				} else {
					forwardTouch(event);
				}
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_UP:
				if (!scrolledInGesture) {
					forwardTouch(event);
					if (tapListener != null && Math.abs(x - downX) < touchSlop && Math.abs(y - downY) < touchSlop)
						tapListener.buttonTapped();
				}
				break;
			default:
				forwardTouch(event);
				break;
		}
		return true;
	}

	private void forwardTouch(MotionEvent event) {
		if (tapListener != null)
			tapListener.onTouch(this, MotionEvent.obtain(event));
	}

	@Override
	public Rect getLazyHitRect() {
		return hitRect;
	}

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
	public void showViewAndViewShown() {
		shown = true;
		if (contentWidth > 0 && contentHeight > 0)
			bitmap = imageContainer.getImageWithSize(contentWidth, contentHeight);
		invalidate();
	}

	@Override
	public void disposeViewAndViewNotShown() {
		shown = false;
		bitmap = null;
		invalidate();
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
