package com.zenmeren.cointeractiveviewer.activities.catalog.itemviewrenderers;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.zenmeren.cointeractiveviewer.customviews.lazy.ICompositeLazyView;
import com.zenmeren.cointeractiveviewer.customviews.lazy.ILazyView;
import com.zenmeren.cointeractiveviewer.model.Rectangle;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageImageItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @class PageLargeImageItemView
 * @extends AbsoluteLayout
 * Large image support: the image is shown as a grid of cropped PageImageItemView tiles inside an AbsoluteLayout to overcome memory problems
 */
public class PageLargeImageItemView extends AbsoluteLayout implements ICompositeLazyView{

    /**
     * PageLargeImageItemView model object.
     */
    private PageImageItem pageImageItem;

    /**
     * Rectangle of the PageLargeImageItemView to use and position and scale properly
     */
    private Rectangle rectangle;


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

    /*=============================
            CUSTOM STUFF
     *===========================*/

    /**
     * The size of the tiles, in pixels of the original image
     */
    private int tileSize;

    /**
     * The array of PageImageItemView lazy items that we've got in this view
     */
    private ArrayList<ILazyView> childrenLazyViews;

    /**
     * The hash that relates the lazyViews with their positions inside this view
     */
    private HashMap<ILazyView, Rectangle> rectanglesHash = new HashMap<ILazyView, Rectangle>();

    /**
     * Constructor
     * @param context
     * @param pageImageItem Model object for the this ImageView
     * @param basicRectangle Rectangle to position (and scale) the view
     * @param tileSize The size of the tiles.
     */
    public PageLargeImageItemView(Context context, PageImageItem pageImageItem, Rectangle basicRectangle, int tileSize) {
        // tileSize must be positive. With zero, the float divisions give infinite tile counts that
        // cast to Integer.MAX_VALUE.
        super(context);
        this.pageImageItem = pageImageItem;
        this.rectangle = basicRectangle;
        this.tileSize = tileSize;
        this.childrenLazyViews = new ArrayList<ILazyView>();
        // Tiles are created and laid out here, but each one loads its image only when shown.
        prepareChildrenLazyViews();

    }

    /**
     * Calculate the children lazy views and add them to the view
     */
    private void prepareChildrenLazyViews() {

        int totalOriginalImageWidth = pageImageItem.getImageContainer().getOriginalImageWidth();
        int totalOriginalImageHeight = pageImageItem.getImageContainer().getOriginalImageHeight();
        // Rounding up includes a partial tile at the edge. For example, width 1000 with tileSize
        // 512 gives ceil(1.95) = 2 columns.
        int troceosX = (int) Math.ceil((float) totalOriginalImageWidth / (float) tileSize);
        int troceosY = (int) Math.ceil((float) totalOriginalImageHeight / (float) tileSize);

        //The essence of the calculation is to divide the whole original image into chunks, and then create croppings of fixed coordinates
        //Cropping coordinates are fixed and must overlap one pixel with the nearest chunk of the image (hence adding + 2 to the width and height or each chunk)
        //All croppings are accommodated inside an absolute layout, whose size is the one represented of the ideal (unscaled) default rectangle
        //The scale relation between the basic rectangle size and the original image size is calculated for each side independently
        float scaleFactorX =  (float)totalOriginalImageWidth / rectangle.getWidth().intValue();
        float scaleFactorY =  (float)totalOriginalImageHeight / rectangle.getHeight().intValue();

        // Tiles are created column by column, so the child lists and views are in column-major
        // order.
        for(int x = 0; x < troceosX; x++){
            for(int y = 0; y < troceosY; y++){
                //The position and size of the crop. Tiles\chunks must be overlapping 1 pixel for not to be detected
                int x1=x*tileSize;
                int y1=y*tileSize;
                // Each crop asks for two extra pixels so that neighbouring tiles overlap, and
                // flooring cannot leave a visible seam between them.
                int x2=(tileSize + 2);
                int y2=(tileSize + 2);

                //The absolute position in the basic rectangle calculated from the original unscaled image coordinates
                int absoluteX = (int)Math.floor((float)x1 / scaleFactorX);
                int absoluteY = (int)Math.floor((float)y1 / scaleFactorY);

                // The last column is clipped to the image edge. For example, width 1000 and x1 512
                // give 512 + 514 > 1000, so x2 becomes 488.
                if(x1 + x2 > totalOriginalImageWidth){
                    x2 = totalOriginalImageWidth - x1;
                }

                if(y1 + y2 > totalOriginalImageHeight){
                    y2 = totalOriginalImageHeight - y1;
                }

                // For example, 514 original pixels at scale 2.0 floor to a width of 257, which
                // overlaps the next tile starting at 256.
                int absoluteWidth = (int)Math.floor((float)x2 / scaleFactorX);
                int absoluteheight = (int)Math.floor((float)y2 / scaleFactorY);

                final Rectangle rectang = new Rectangle(absoluteX, absoluteY,
                        absoluteWidth,
                        absoluteheight);
                PageImageItemView imageView = new PageImageItemView(this.getContext(), pageImageItem, rectang, new Rectangle(x1, y1, x2, y2));
                childrenLazyViews.add(imageView);
                // The rectangle is stored per child, keyed by the view itself, so
                // getRelativeRectangleForChild can return the child's position inside this layout.
                rectanglesHash.put(imageView, rectang);


                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(absoluteWidth, absoluteheight, absoluteX, absoluteY);
                this.addView(imageView, params);
            }
        }

    }

    @Override
    public void showViewAndViewShown() {
        this.shown = true;
        // Showing forwards to every tile, so all tile images are loaded at once.
        for(ILazyView lazyView : childrenLazyViews){
            lazyView.showViewAndViewShown();
        }

    }

    @Override
    public void disposeViewAndViewNotShown() {
        this.shown = false;
        // Every tile drops its bitmap, so nothing of the large image stays loaded.
        for(ILazyView lazyView : childrenLazyViews){
            lazyView.disposeViewAndViewNotShown();
        }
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
    public boolean isViewShown() {
        return this.shown;
    }


    @Override
    public ArrayList<ILazyView> getChildrenLazyViews() {
        // This returns the live list rather than a copy, so changes made by the caller affect this
        // view.
        return this.childrenLazyViews;
    }


    @Override
    public Rectangle getRelativeRectangleForChild(ILazyView lazyView) {
        return rectanglesHash.get(lazyView);
    }


    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }
}
