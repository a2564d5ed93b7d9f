package com.zenmeren.cointeractiveviewer.activities.catalog.itemviewrenderers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.customviews.ICOIButtonOnTapListener;
import com.zenmeren.cointeractiveviewer.customviews.lazy.ILazyView;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageImageButtonItem;

/**
 * @class PageImageButtonItemView
 * @extends ImageButton
 * @description PageImageButtonItemView are special ImageButtons with added functionality to draw an image when it's pressed or when it has focus (usually when focused it is also pressed)
 * This is also a lazy view that will draw the image inside itself and remove it when the page is shown or hidden
 */
public class PageImageButtonItemView extends ImageButton implements ILazyView {

    /**
     * PageImageButton model object.
     */
    private PageImageButtonItem pageImageButtonItem;

    /**
     * Rectangle of the PageImageButtonItem to use and position and scale properly
     */
    private Rectangle rectangle;

    /**
     * Is the view shown?
     */
    private boolean shown;

    /**
     * The gesture detector for this kind of buttons
     */
    private GestureDetector gestureDetector;
    
    /**
     * The Simple gestures listener
     */
    private GestureDetector.SimpleOnGestureListener simpleGestureListener;


    /**
     * Listener to the tap on the object
     */
    private ICOIButtonOnTapListener tapListener;
    
    /**
     * The hitRect for this view to be hit tested.
     */
    private Rect hitRect;

    /**
     * Constructor
     * @param context
     * @param pageImageButtonItem Model object for the ImageButton
     * @param rectangle Rectangle to position (and scale) the view
     */
    public PageImageButtonItemView(Context context, PageImageButtonItem pageImageButtonItem, Rectangle rectangle) {
        // FIT_XY with zero padding stretches the image to exactly the view's bounds, so it covers
        // the rectangle the view is laid out in.
        super(context);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0,0,0,0);
        // A transparent background replaces the ImageButton default background, so only the image
        // itself is visible.
        setBackgroundColor(Color.TRANSPARENT);
        this.pageImageButtonItem = pageImageButtonItem;
        this.rectangle = rectangle;

        // The gesture detector must exist before any touch arrives, because onTouchEvent uses it
        // without a null check.
        commonInit();
    }

	@Override
    public void showViewAndViewShown() {
		shown = true;
		try {
            //With a selection image, use a state list drawable; otherwise just draw the normal image
            if ((pageImageButtonItem.getImageSelectedContainer() != null)){
                StateListDrawable sld = new StateListDrawable();
                if (pageImageButtonItem.getImageSelectedContainer() != null) {

                    BitmapDrawable selectedDrawable = new BitmapDrawable(getContext().getResources(), pageImageButtonItem.getImageSelectedContainer().getImageWithSize(rectangle.getWidth(), rectangle.getHeight()));
                    // Any one of pressed, selected or focused shows the selected image.
                    sld.addState(new int[] {android.R.attr.state_pressed}, selectedDrawable);
                    sld.addState(new int[] {android.R.attr.state_selected}, selectedDrawable);
                    sld.addState(new int[] {android.R.attr.state_focused}, selectedDrawable);
                }
                if (pageImageButtonItem.getImageNormalContainer() != null) {
                    // WILD_CARD matches every state, and StateListDrawable uses the first entry
                    // that matches. It must therefore be added after the selected entry, or the
                    // selected image would never appear.
                    sld.addState(StateSet.WILD_CARD, new BitmapDrawable(getContext().getResources(), pageImageButtonItem.getImageNormalContainer().getImageWithSize(rectangle.getWidth(), rectangle.getHeight())));
                }
                setImageDrawable(sld);
            }
			else{
                // With no selected image, the normal container draws itself into this view. Any
                // exception, including a missing normal container, is caught below and leaves the
                // view without an image while shown stays true.
                pageImageButtonItem.getImageNormalContainer().drawImageScaledForImageView(this, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

    /**
     * Code common to all constructors
     */
    private void commonInit() {
        simpleGestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false here and from onScroll makes the detector report down and move
                // events as unhandled, so onTouchEvent forwards them to tapListener.onTouch.
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, 
                float velocityY) {
                
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                
                if(tapListener != null){
                    
                }
                // The detector reports this value for the up event that ends a tap. True keeps
                // that up event from reaching tapListener.onTouch.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                if(tapListener != null){
                    // This runs only once the detector has ruled out a double tap, so the tap is
                    // reported after a short delay rather than on the up event.
                    tapListener.buttonTapped();
                }
                return true;
            }
        };
        
        gestureDetector = new GestureDetector(this.getContext(), simpleGestureListener);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener receives a copy of the event, while the original goes to the detector.
        final MotionEvent motionEvent = MotionEvent.obtain(event);
        // super.onTouchEvent is not called, so the pressed state that shows the selected image is set here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        }
        boolean eventHandled = gestureDetector.onTouchEvent(event);
        if(!eventHandled){
            if(tapListener != null){
                tapListener.onTouch(this, motionEvent);
            }
        }
        // This always returns true, so the view keeps receiving the rest of a gesture after the
        // down event. super.onTouchEvent is never called, so the standard ImageButton click
        // handling does not run.
        return true;
    }
    
    public void setTapListener(ICOIButtonOnTapListener tapListener) {
        this.tapListener = tapListener;
    }

    @Override
    public Rect getLazyHitRect() {
        return hitRect;
    }

    @Override
    public void setHitRect(Rectangle globalCoordsRelativeRectangle) {
        // The edges are truncated by intValue, and right and bottom are computed from truncated
        // parts. For example, x 10.7 and width 20.6 give left 10 and right 30.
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
        return this.getVisibility() == View.VISIBLE;
    }

    @Override
    public void disposeViewAndViewNotShown() {
        shown = false;
        // Clearing the image means no bitmap is held while the page is hidden.
        // showViewAndViewShown builds the drawable again.
        setImageBitmap(null);
    }
}
