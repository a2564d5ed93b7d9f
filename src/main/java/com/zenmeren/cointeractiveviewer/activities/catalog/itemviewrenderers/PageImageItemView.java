package com.zenmeren.cointeractiveviewer.activities.catalog.itemviewrenderers;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.customviews.lazy.ILazyView;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageImageButtonItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageImageItem;

/**
 * An ImageView that loads its image only while shown. It draws either the whole image or, when a
 * crop rectangle is given, only that part, which is how PageLargeImageItemView uses it as a tile.
 */
public class PageImageItemView extends ImageView implements ILazyView {

	//-------- Members -----------//
	/**
	 * Rectangle of the PageImageItem to use and position and scale properly
	 */
	private Rectangle rectangle;

	/**
	 * Part of the original image to show, or null to show the whole image
	 */
	private Rectangle cropRectangle;


	/**
	 * ImageContainer of the PageImageItem
	 */
	private ImageContainer imageContainer;

	/**
	 * Shown variable to determine whether the view is painted currently
	 */
	private boolean shown = false;
	
	/**
	 * Flag for postponing the show
	 */
	private boolean postponeShow;
	
	/**
	 * The Rect that accounts the hit tests for this view
	 */
	private Rect hitRect;

	//-------- Methods -----------//

	/**
	 * Constructor
	 * @param context
	 * @param pageImageButtonItem Model object for the this Imageview
	 * @param basicRectangle Rectangle to position (and scale) the view
	 */
	public PageImageItemView(Context context, PageImageButtonItem pageImageButtonItem, Rectangle basicRectangle, Rectangle cropImageRectangle) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
		setPadding(0,0,0,0);
		// Only the normal image of a button item is used; its selected image plays no part here.
		this.imageContainer = pageImageButtonItem.getImageNormalContainer();
		this.rectangle = basicRectangle;
		this.cropRectangle = cropImageRectangle;
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param pageImageItem Model object for the this ImageView
	 * @param basicRectangle Rectangle to position (and scale) the view
	 */
	public PageImageItemView(Context context, PageImageItem pageImageItem, Rectangle basicRectangle, Rectangle cropImageRectangle) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
		setPadding(0,0,0,0);
		this.imageContainer = pageImageItem.getImageContainer();
		this.rectangle = basicRectangle;
		this.cropRectangle = cropImageRectangle;
	}

	/**
	 * Constructor
	 * @param context
	 * @param pageImageItem Model object for the this ImageView
	 * @param basicRectangle Rectangle to position (and scale) the view
	 */
	public PageImageItemView(Context context, PageImageItem pageImageItem, Rectangle basicRectangle) {
		// A null crop rectangle makes showViewAndViewShown draw the whole image.
		this(context, pageImageItem, basicRectangle, null);
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param pageImageItem Model object for the this ImageView
	 * @param basicRectangle Rectangle to position (and scale) the view
	 */
	public PageImageItemView(Context context, PageImageButtonItem pageImageItem, Rectangle basicRectangle) {
		this(context, pageImageItem, basicRectangle, null);
	}
	
	@Override
	public Rect getLazyHitRect() {
		return hitRect;
	}


	@Override
	public void setHitRect(Rectangle globalCoordsRelativeRectangle) {
		// Truncated the same way as in the other lazy views: right is x.intValue() plus
		// width.intValue().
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
		if(cropRectangle != null){
			// The crop rectangle is in pixels of the original image. FIT_XY then stretches that
			// part to the size of the view.
			setImageBitmap(imageContainer.getImagePart(cropRectangle));
		}else{
			imageContainer.drawImageScaledForImageView(this, false);
		}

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
	    // The image is dropped while not shown, and a later show loads it again from the
	    // container.
	    setImageBitmap(null);
	}

}
