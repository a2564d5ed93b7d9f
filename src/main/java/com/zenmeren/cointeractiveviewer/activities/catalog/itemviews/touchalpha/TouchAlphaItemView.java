/*
 * Turns an item's image into a scratch-off layer: touching the view erases circles from the image
 * so that whatever lies behind the view shows through. configureTouchViewWithBitmap makes an
 * editable copy of the image as the overlay, plus a fully transparent background of the same size.
 * onTouchEvent records each finger position and asks for a redraw. onDraw then clears a soft-edged
 * circle at that position. Because the circles are cut into the overlay bitmap itself, erased
 * areas stay erased for the life of the view.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.touchalpha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.zenmeren.cointeractiveviewer.model.pageitem.PageTouchAlphaImageItem;

public class TouchAlphaItemView extends View {

    private Bitmap m_background;
    private Bitmap m_overlay;
    private Canvas m_canvas;
    private Paint pTouch;
    /**
     * Starting at -100 puts the first circle drawn before any touch outside the bitmap: with the
     * default 30 the circle spans -130 to -70 on each axis.
     */
    private int X = -100;
    private int Y = -100;
    /**
     * Passed as the radius argument of drawCircle on every onDraw, so a new value from setDiameter
     * takes effect on the next redraw.
     */
    private Integer m_diameter = 30;
    /**
     * Read only when pTouch is built in configureTouchViewWithBitmap, so the blur is fixed from
     * then on.
     */
    private Integer m_blurMask = 30;

    public TouchAlphaItemView(Context context, PageTouchAlphaImageItem pageTouchAlphaImageItem) {
        super(context);

        //Extract the image from the pageItem
        Bitmap image = pageTouchAlphaImageItem.getImageContainer().getImageWithSize(pageTouchAlphaImageItem.getWidth().getValue(), pageTouchAlphaImageItem.getHeight().getValue());
        configureTouchViewWithBitmap(image);
    }

    public void configureTouchViewWithBitmap(Bitmap bitmap) {

        // The copy is mutable, which a Canvas needs in order to draw into a bitmap, and ARGB_8888
        // gives it an alpha channel that can be cleared to transparent.
        m_overlay = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        m_background = this.createTransparentBitmap(
                m_overlay.getWidth(),
                m_overlay.getHeight()
        );

        m_canvas = new Canvas(m_overlay);
        pTouch = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR zeroes every pixel the circle covers, and the SOLID blur keeps the disc opaque
        // while adding a soft outer halo that is cleared too.
        pTouch.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        pTouch.setMaskFilter(new BlurMaskFilter(m_blurMask, BlurMaskFilter.Blur.SOLID));
        setBackgroundColor(Color.TRANSPARENT);
    }

    public Integer getM_diameter() {
        return m_diameter;
    }

    public void setDiameter(Integer m_diameter) {
        this.m_diameter = m_diameter;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the given size with every pixel cleared to transparent by
     * a full-size CLEAR rectangle.
     */
    private Bitmap createTransparentBitmap(int width, int height) {
        Bitmap transparentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(transparentBitmap);
        Paint transPainter = new Paint();
        transPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(0, 0, transparentBitmap.getWidth(), transparentBitmap.getHeight(), transPainter);
        return transparentBitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (m_background != null) {
            canvas.drawBitmap(m_background, 0, 0, null);
            // Draws into the overlay, not the screen canvas, so each frame adds to the earlier
            // erasures. Redrawing without a new touch clears the same spot again, which changes
            // nothing.
            m_canvas.drawCircle(X, Y, m_diameter, pTouch);
            canvas.drawBitmap(m_overlay, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Only DOWN and MOVE update the point. On UP the last position is kept, so later redraws
        // erase nothing new.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                X = (int) ev.getX();
                Y = (int) ev.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                X = (int) ev.getX();
                Y = (int) ev.getY();
                invalidate();
                break;
            default:
                break;
        }

        // Consuming every event, including DOWN, makes the view receive the MOVE events of the
        // same gesture.
        return true;
    }
}
