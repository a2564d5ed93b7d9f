/*
 * Shows a gallery in a ViewFlow fed by an adapter built from the gallery item, and, once a tap
 * listener is set, passes touch events to it as well. Moves are forwarded only while the gallery
 * can scroll no further that way, and the up event only if no move since the down was left to the
 * gallery. The ViewFlow itself still gets every event afterwards.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.gallery;

import android.content.Context;
import android.view.MotionEvent;

import com.zenmeren.cointeractiveviewer.customviews.ICOIButtonOnTapListener;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageGalleryImageItem;
import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.genericviewflow.ViewFlow;

/**
 * Used to show an image gallery. It's based on {@link ViewFlow}.
 *
 */
public class GalleryImageItemView extends ViewFlow {

	/**
	 * Starts true so an up with no down before it is not forwarded; each down clears it and any
	 * move the gallery handles itself sets it again.
	 */
	private boolean cancelPropagationActionUp = true;
	private PageGalleryImageItem galleryImageItem;
    private ICOIButtonOnTapListener tapListener;

	/**
	 * Constructor that loads current image gallery.
	 * 
	 * @param context
	 * @param galleryImageItem
	 *            the gallery
	 */
	public GalleryImageItemView(Context context, PageGalleryImageItem galleryImageItem) {
		super(context);
		this.galleryImageItem = galleryImageItem;
		
		GalleryImageItemViewAdapter adapter = new GalleryImageItemViewAdapter(context, galleryImageItem);
		setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

    public void setTapListener(ICOIButtonOnTapListener tapListener) {
        this.tapListener = tapListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tapListener != null) {
            final int action = event.getAction();
            final float x = event.getX();

            if (action == MotionEvent.ACTION_DOWN) {
                cancelPropagationActionUp = false;
            }

            LogUtils.d("Last motion X " + mLastMotionX + " x: " + x);

            if (action == MotionEvent.ACTION_MOVE) {
                // Positive when the finger moves left, toward later images; e.g. last x 100 and
                // now 120 gives -20, a drag toward the first image, which is forwarded only at
                // scroll 0.
                int deltaX = (int)(mLastMotionX - x);
                int scrollX = getScrollX();
                if (deltaX < 0) {
                    if (scrollX <= 0) {
                        MotionEvent ev = MotionEvent.obtain(event);
                        tapListener.onTouch(GalleryImageItemView.this, ev);
                    } else {
                        cancelPropagationActionUp = true;
                    }

                } else if (deltaX > 0) {
                    // Room left past the last child; e.g. its right 900, scroll 500 and width 400
                    // give 0, so the move goes to the listener.
                    final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
                    if (availableToScroll <= 0) {
                        MotionEvent ev = MotionEvent.obtain(event);
                        tapListener.onTouch(GalleryImageItemView.this, ev);
                    } else {
                        cancelPropagationActionUp = true;
                    }
                } else {
                    // A move under one pixel truncates to zero here and still counts as the
                    // gallery's own.
                    cancelPropagationActionUp = true;
                }

            } else if (action == MotionEvent.ACTION_UP) {
                if (!cancelPropagationActionUp) {
                    tapListener.onTouch(GalleryImageItemView.this, event);
                }

            } else {
                tapListener.onTouch(GalleryImageItemView.this, event);
            }
        }

        return super.onTouchEvent(event);
    }
    
}
