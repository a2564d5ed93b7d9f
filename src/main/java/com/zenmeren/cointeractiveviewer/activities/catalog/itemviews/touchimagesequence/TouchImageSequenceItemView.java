package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.touchimagesequence;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageTouchImageSequenceItem;

import java.util.HashMap;

/**
 * This class reacts to horizontal drags to show the image of an image sequence according to the distance moved.
 * <p/>
 * The sequence wraps around at both ends.
 */
public class TouchImageSequenceItemView extends ImageView {

    private PageTouchImageSequenceItem pageTouchImageSequenceItem;
    private int screenWidth;

    private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
    private int lastImage = Integer.MIN_VALUE;
    private int firstImageTapDown = 0;
    private float lastX = Integer.MIN_VALUE;
    private float totalMovement = 0;

    public TouchImageSequenceItemView(Context context, PageTouchImageSequenceItem aPageTouchImageSequenceItem, int aScreenWidth) {
        super(context);

        pageTouchImageSequenceItem = aPageTouchImageSequenceItem;
        screenWidth = aScreenWidth;

        // A drag starts on its first move event, not on down. lastX == Integer.MIN_VALUE marks
        // that no drag is in progress.
        this.setOnTouchListener(new ViewerGestureListener() {
            @Override
            public void onUpAction(MotionEvent e) {
                lastX = Integer.MIN_VALUE;
            }

            @Override
            public void onMovingAction(MotionEvent e) {
                // Read on every move, so the chunk size follows the current number of images.
                int imagesCount = pageTouchImageSequenceItem.getImageContainers().size();

                if (imagesCount == 0)
                    return;

                //Divide the screen width in n chunks being n the number of images in the sequence.
                int screenChunk = screenWidth / imagesCount;

                if (lastX == Integer.MIN_VALUE) {
                    lastX = e.getX();
                    totalMovement = 0;
                    // Offsets are counted from the image shown when the drag began, not from the
                    // previous move.
                    firstImageTapDown = lastImage;
                    return;
                } else {
                    totalMovement += e.getX() - lastX;
                    lastX = e.getX();
                }

                //To determine the image we need to show we compare the number of screenChunks moved with the current image
                int imagesMoved = (int) (totalMovement / screenChunk);
                int nextImageCursor = firstImageTapDown + imagesMoved;

                if (nextImageCursor < 0) {
                    // For example, with 4 images a cursor of -1 becomes 3 and a cursor of -5 also 3.
                    nextImageCursor = ((nextImageCursor % imagesCount) + imagesCount) % imagesCount;
                } else if (nextImageCursor >= imagesCount) {
                    // For example, with 4 images a cursor of 5 becomes 5 % 4 = 1.
                    nextImageCursor = nextImageCursor % imagesCount;
                }

                showImageAtPosition(nextImageCursor);
            }

            @Override
            public boolean onDoubleTapAction(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUpAction(MotionEvent e) {
                return true;
            }
        });

        //We show the first image of the sequence
        showImageAtPosition(0);

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Re-applies the last shown image, or the first one if nothing was shown yet.
        if (visibility == VISIBLE)
            if (lastImage == Integer.MIN_VALUE)
                showImageAtPosition(0);
            else
                showImageAtPosition(lastImage);
    }

    private void showImageAtPosition(int position) {

        // Out-of-range positions, including any position in an empty sequence, clear the image and
        // leave lastImage unchanged.
        if (position < 0 || pageTouchImageSequenceItem.getImageContainers().size() <= position) {
            this.setImageBitmap(null);
            return;
        }

        if (lastImage == position)
            return;

        // Decoded bitmaps are cached per position and kept for the life of the view.
        Bitmap bitmap = bitmaps.get(position);

        if (bitmap == null) {
            ImageContainer imageContainer = pageTouchImageSequenceItem.getImageContainers().get(position);
            bitmap = imageContainer.getImage();
            bitmaps.put(position, bitmap);
        }

        lastImage = position;
        this.setImageBitmap(bitmap);
    }
}
