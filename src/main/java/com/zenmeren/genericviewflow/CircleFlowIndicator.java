/*
 * The ViewFlow calls setViewFlow, onScrolled and onSwitched on this view. onScrolled stores the
 * flow's scroll x, and onDraw turns it into a fractional page index, so the filled dot slides
 * between the grey dots during a swipe. Sizes scale with density: the radius is 4 dp, the gap is 8
 * dp and the outline is 1 dp.
 */
package com.zenmeren.genericviewflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per item of a {@link ViewFlow}, centred; the filled dot follows the scroll. It never
 * changes its own visibility: the screen that holds it decides when it shows.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	private ViewFlow viewFlow;
	/**
	 * The flow's last horizontal scroll in pixels, divided by the flow's width in onDraw.
	 */
	private int currentScroll;
	private final float radius;
	private final float spacing;
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		radius = 4 * density;
		spacing = 8 * density;
		inactivePaint.setColor(0x80808080);
		activePaint.setColor(0xFFFFFFFF);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(density);
		outlinePaint.setColor(0xFF606060);
	}

	@Override
	public void setViewFlow(ViewFlow viewFlow) {
		this.viewFlow = viewFlow;
		this.currentScroll = viewFlow != null ? viewFlow.getScrollX() : 0;
		// The number of dots may have changed, so the width is measured again.
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		currentScroll = h;
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		invalidate();
	}

	private int getCount() {
		return viewFlow == null ? 0 : viewFlow.getViewsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// Dot widths plus gaps plus 2 px. Three dots at density 1 want 24 + 16 + 2 = 42 px before
		// padding.
		int wanted = (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * spacing + 2) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * radius + 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(wanted, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float step = 2 * radius + spacing;
		float totalWidth = count * 2 * radius + (count - 1) * spacing;
		// Centres the row in the padded width. A 100 px view with no padding and 40 px of dots
		// starts at 30.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + radius + i * step, cy, radius, inactivePaint);
		}
		int flowWidth = viewFlow.getWidth();
		// Before layout the flow's width is 0, so the selected position is used instead of
		// dividing by zero. It is not INVALID_POSITION here, because count is non-zero. A scroll
		// of 540 on a 360 px flow gives 1.5, halfway between the second and third dots.
		float position = flowWidth > 0 ? (float) currentScroll / flowWidth : viewFlow.getSelectedItemPosition();
		// Clamping keeps the filled dot on the row if the scroll goes past the first or last page.
		position = Math.max(0, Math.min(position, count - 1));
		float cx = left + radius + position * step;
		canvas.drawCircle(cx, cy, radius, activePaint);
		canvas.drawCircle(cx, cy, radius, outlinePaint);
	}
}
