/*
 * Draws the six faces of a cube panorama with a Canvas, scrolled by touch. The face size is the
 * view height. onSizeChanged fixes that size, applies the start face once and drops bitmaps made
 * for an older height. onDraw decodes all faces lazily on its first pass, then draws every side
 * column that overlaps the view, plus the top or bottom face when it shows. onTouchEvent changes
 * yaw and pitch and invalidates.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.panorama360;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.IDisposableView;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PagePanoramaItem;
import com.zenmeren.commons.utils.LogUtils;

/**
 * Flat viewer of a cube panorama. The four side faces (front, right, back, left) form a ring that
 * turns endlessly with a horizontal drag; a vertical drag shows the top face above and the bottom
 * face below, each turned so its edges meet the side face under or over it as on the cube. Faces
 * are squares as high as the view.
 */
public class Panorama360ItemView extends View implements IDisposableView {

	/**
	 * Indexes into sideContainers and sideBitmaps, and the order of the ring from left to right.
	 */
	private static final int FACE_FRONT = 0;
	private static final int FACE_RIGHT = 1;
	private static final int FACE_BACK = 2;
	private static final int FACE_LEFT = 3;
	private static final int SIDE_FACES = 4;

	private ImageContainer[] sideContainers;
	private ImageContainer topContainer;
	private ImageContainer bottomContainer;
	private Bitmap[] sideBitmaps = new Bitmap[SIDE_FACES];
	private Bitmap topBitmap;
	private Bitmap bottomBitmap;
	/**
	 * Set on the first draw after a size change or freeResources; it means all six loads were
	 * tried, even the ones that failed.
	 */
	private boolean facesLoaded;

	private PagePanoramaItem.StartImage startImage;
	private boolean startApplied;
	/**
	 * Equal to the view height once laid out, and 0 before that, which stops drawing and yaw
	 * wrapping.
	 */
	private int faceSize;
	/**
	 * Horizontal position of the view's left edge along the ring of side faces, in [0, 4 * faceSize)
	 */
	private float yaw;
	/**
	 * Top of the side faces in the view: positive looks up, negative looks down
	 */
	private float pitch;
	private float lastX;
	private float lastY;

	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint emptyFacePaint = new Paint();
	private RectF faceRect = new RectF();

	public Panorama360ItemView(Context context, PagePanoramaItem pagePanoramaItem) {
		super(context);
		this.sideContainers = new ImageContainer[] {pagePanoramaItem.getFrontImageContainer(), pagePanoramaItem.getRightImageContainer(),
				pagePanoramaItem.getBackImageContainer(), pagePanoramaItem.getLeftImageContainer()};
		this.topContainer = pagePanoramaItem.getTopImageContainer();
		this.bottomContainer = pagePanoramaItem.getBottomImageContainer();
		this.startImage = pagePanoramaItem.getStartImage();
		emptyFacePaint.setColor(Color.DKGRAY);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new height needs faces decoded at the new size, so the old bitmaps are dropped; a
		// width-only change keeps them.
		if (h != faceSize) {
			freeResources();
			faceSize = h;
		}
		// The start face is applied only on the first layout with a height, so later resizes keep
		// the user's position.
		if (!startApplied && faceSize > 0) {
			startApplied = true;
			applyStartImage(w);
		}
	}

	/**
	 * Centres the start face in the view. TOP and BOTTOM look up or down from the front face.
	 */
	private void applyStartImage(int viewWidth) {
		int column = FACE_FRONT;
		if (startImage == PagePanoramaItem.StartImage.RIGHT)
			column = FACE_RIGHT;
		else if (startImage == PagePanoramaItem.StartImage.BACK)
			column = FACE_BACK;
		else if (startImage == PagePanoramaItem.StartImage.LEFT)
			column = FACE_LEFT;
		else if (startImage == PagePanoramaItem.StartImage.TOP)
			pitch = faceSize;
		else if (startImage == PagePanoramaItem.StartImage.BOTTOM)
			pitch = -faceSize;
		// With faceSize 400 and width 1000, RIGHT gives yaw 400 - 300 = 100, so the right face is
		// drawn at 300 to 700. FRONT gives -300, which wraps to 1300.
		yaw = wrapYaw(column * faceSize - (viewWidth - faceSize) / 2f);
	}

	private float wrapYaw(float value) {
		float ring = SIDE_FACES * faceSize;
		// The double modulo maps negatives into the ring: with a ring of 1600, -300 becomes 1300.
		// It gives 0 before the first layout.
		return ring > 0 ? ((value % ring) + ring) % ring : 0;
	}

	private Bitmap loadFace(ImageContainer imageContainer) {
		if (imageContainer == null)
			return null;
		try {
			// Each face is decoded as a faceSize square. A missing or failing face gives null and
			// is drawn as a grey square.
			return imageContainer.getImageWithSize(faceSize, faceSize);
		} catch (Exception e) {
			LogUtils.e(e);
			return null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (faceSize <= 0)
			return;
		// All faces load on the UI thread during the first draw after a reset.
		if (!facesLoaded) {
			facesLoaded = true;
			for (int i = 0; i < SIDE_FACES; i++)
				sideBitmaps[i] = loadFace(sideContainers[i]);
			topBitmap = loadFace(topContainer);
			bottomBitmap = loadFace(bottomContainer);
		}

		// Yaw is never negative, so the columns start at 0 or above and the % below always gives a
		// valid face index.
		int firstColumn = (int) Math.floor(yaw / faceSize);
		// Yaw 1300 with width 1000 and face 400 gives columns 3 to 5: left at -100, front at 300
		// and right at 700.
		int lastColumn = (int) Math.floor((yaw + getWidth()) / faceSize);
		for (int column = firstColumn; column <= lastColumn; column++) {
			int face = column % SIDE_FACES;
			// A column past 3 wraps to face 0 again, which makes the ring look endless.
			float left = column * faceSize - yaw;
			drawFace(canvas, sideBitmaps[face], left, pitch, 0);
			// Top: bottom edge on the front face, turned a quarter clockwise for each face to the right.
			if (pitch > 0)
				drawFace(canvas, topBitmap, left, pitch - faceSize, 90 * face);
			// Bottom: top edge on the front face, turned the other way.
			if (pitch + faceSize < getHeight())
				drawFace(canvas, bottomBitmap, left, pitch + faceSize, -90 * face);
		}
	}

	private void drawFace(Canvas canvas, Bitmap bitmap, float left, float top, int degrees) {
		faceRect.set(left, top, left + faceSize, top + faceSize);
		// A face that is missing or failed shows as a dark grey square instead of a gap.
		if (bitmap == null) {
			canvas.drawRect(faceRect, emptyFacePaint);
			return;
		}
		// save and restore keep the turn to this one face.
		canvas.save();
		canvas.rotate(degrees, faceRect.centerX(), faceRect.centerY());
		canvas.drawBitmap(bitmap, null, faceRect, paint);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true for every event so that the view keeps the whole gesture.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				// The drag turns the panorama, not the page.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// The faces follow the finger.
				yaw = wrapYaw(yaw - (event.getX() - lastX));
				// Pitch is clamped to one face height either way, so at most the full top or
				// bottom face is shown.
				pitch = Math.max(-faceSize, Math.min(faceSize, pitch + event.getY() - lastY));
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Drops the face bitmaps; they are loaded again if the view is drawn once more.
	 */
	@Override
	public void freeResources() {
		// Clearing the flag makes the next onDraw decode all the faces again at the current
		// faceSize.
		facesLoaded = false;
		for (int i = 0; i < SIDE_FACES; i++)
			sideBitmaps[i] = null;
		topBitmap = null;
		bottomBitmap = null;
	}
}
