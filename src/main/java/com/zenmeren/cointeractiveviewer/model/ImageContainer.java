/*
 * Describes an image that comes from an app resource id, a local file path or a web address, and
 * loads, crops, resizes and displays it. Pixel dimensions are read lazily from the file header and
 * cached in size. Resized copies are written as PNG files beside the original, named by path and
 * target size, and later requests for the same size read that file instead of scaling again.
 * drawImageScaledForImageView chooses between the resource, a direct load, background loading
 * through the app's image loader and a scaled copy. A shared weak map of views lets containers
 * flagged useCache skip redrawing a view that already shows the same path.
 */
package com.zenmeren.cointeractiveviewer.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.utils.BitmapHelper;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.commons.utils.ParcelableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.WeakHashMap;

public class ImageContainer implements Parcelable {

    private boolean fillContainer;
    private String path;
    /**
     * Carried through parceling; getWidth and getHeight read the decoded size instead.
     */
    private Integer width;
    private Integer height;
    /**
     * When set, it is checked before path in getImage, getImagePart and drawing.
     */
    private Integer resourceId;
    /**
     * Filled lazily by getSize, or restored from a Parcel.
     */
    private Size size;
    /**
     * When true, drawing records which path each view shows and skips views already showing it.
     */
    private boolean useCache;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Decodes the file header on first use through getSize.
     */
    public Integer getWidth() {
        return this.getOriginalImageWidth();
    }

    public Integer getHeight() {
        return this.getOriginalImageHeight();
    }

    public Integer getOriginalImageWidth() {
        return this.getSize().getWidth();
    }

    public Integer getOriginalImageHeight() {
        return this.getSize().getHeight();
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public void setResourceId(Integer resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Only the bounds are decoded, so no pixel memory is used; the result is cached even when
     * decoding fails, which BitmapFactory reports as -1 dimensions.
     */
    public Size getSize() {
        if (this.size == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.path, options);
            int width = options.outWidth;
            int height = options.outHeight;
            this.size = new Size(width, height);
        }
        return size;
    }

    public File getFile() {
        return new File(getPath());
    }

    public boolean isFillContainer() {
        return fillContainer;
    }

    public void setFillContainer(boolean fillContainer) {
        this.fillContainer = fillContainer;
    }

    public Bitmap getImage() {
        Bitmap bitmap = null;
        if (this.resourceId != null) {
            // The app's resources, which hold the app's own drawable ids.
            bitmap = BitmapFactory.decodeResource(COInteractiveViewerApplication.getInstance().getResources(), this.resourceId);
        } else {
            // Paths beginning with http or www are fetched as URLs; anything else is read as a
            // local file.
            if (!this.isPathHttp())
                bitmap = COInteractiveViewerApplication.getInstance().getImageWithContentsOfFile(new File(this.path));
            else
                bitmap = COInteractiveViewerApplication.getInstance().getImageForUrl(this.path);
        }
        return bitmap;
    }

    private boolean isPathHttp(){
        // A prefix test only, so https addresses match as well.
        return this.path.startsWith("http") || this.path.startsWith("www");
    }

    /**
     * x, y, partWidth and partHeight pick the region to load from a file or URL image.
     */
    public Bitmap getImagePart(int x, int y, int partWidth, int partHeight) {
        Bitmap bitmap = null;
        if (this.resourceId != null) {
            bitmap = BitmapFactory.decodeResource(COInteractiveViewerApplication.getInstance().getResources(), this.resourceId);
        } else {
            if (!this.path.startsWith("http") && !this.path.startsWith("www"))
                bitmap = COInteractiveViewerApplication.getInstance().getImagePartWithContentsOfFile(new File(this.path), x, y, partWidth, partHeight);
            else
                bitmap = COInteractiveViewerApplication.getInstance().getImagePartForUrl(this.path, x, y, partWidth, partHeight);
        }
        return bitmap;
    }

    public Bitmap getImagePart(Rectangle rectangle) {
        return this.getImagePart(rectangle.getX(), rectangle.getY(), rectangle.getWidth(), rectangle.getHeight());
    }

    public Bitmap getImageWithSize(Integer desiredWidth, Integer desiredHeight) {
        Bitmap bitmap = getImage();
        if (bitmap == null)
            return null;

        Integer aWidth = this.getOriginalImageWidth();
        Integer aHeight = this.getOriginalImageHeight();
        // Resizes only when both sizes are known and a side differs: an 800x600 original asked for
        // 800x600 comes back as decoded, while 400x300 goes to getResizedBitmap.
        if (((aWidth != null && aHeight != null) && (desiredWidth != null && desiredHeight != null)) && ((!desiredWidth.equals(aWidth)) || !desiredHeight.equals(aHeight))) {
            bitmap = getResizedBitmap(bitmap, desiredWidth, desiredHeight);
        }
        return bitmap;
    }

    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        //Se comprueba si la imagen ya fue redimensionada anteriormente
        String pathChanged = this.getResizeFilePath(newWidth, newHeight);
        File file = new File(pathChanged);
        Bitmap resizedBitmap;
        // A zero-length file counts as missing, so an earlier failed write is redone.
        if (file.exists() && file.length() > 0) {
            LogUtils.d(String.format("Retrieved image  %s", pathChanged));
            resizedBitmap = COInteractiveViewerApplication.getInstance().getImageWithContentsOfFile(new File(pathChanged));
        } else {
            int width = bm.getWidth();
            int height = bm.getHeight();
            // Each axis is scaled on its own, so 800x600 to 400x400 gives factors 0.5 and about
            // 0.667.
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);
            // recreate the new Bitmap
            resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
            // write the bytes in file
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect; a failed write is only
                // printed, and the in-memory bitmap is still returned.
                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resizedBitmap;
    }

    /**
     * Only the path is set; the size is decoded on first use.
     */
    public static ImageContainer getImageWithPath(String path) {
        ImageContainer imageContainer = new ImageContainer();
        imageContainer.setPath(path);
        return imageContainer;
    }

    public static ImageContainer getImageWithResourceId(int resourceId) {
        ImageContainer imageContainer = new ImageContainer();
        imageContainer.setResourceId(resourceId);
        return imageContainer;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match readFromParcel, since a Parcel is read back by
        // position.
        dest.writeString(this.path);
        ParcelableUtils.encodeInteger(dest, this.width);
        ParcelableUtils.encodeInteger(dest, this.height);
        ParcelableUtils.encodeBoolean(dest, this.fillContainer);
        dest.writeParcelable(size, flags);
    }

    protected void readFromParcel(Parcel in) {
        this.path = in.readString();
        this.width = ParcelableUtils.decodeInteger(in);
        this.height = ParcelableUtils.decodeInteger(in);
        this.fillContainer = ParcelableUtils.decodeBoolean(in);
        this.size = in.readParcelable(Size.class.getClassLoader());
    }

    /**
     * Lets Android rebuild containers from a Parcel through readFromParcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ImageContainer createFromParcel(Parcel in) {
            ImageContainer imageContainer = new ImageContainer();
            imageContainer.readFromParcel(in);
            return imageContainer;
        }

        @Override
        public Object[] newArray(int size) {
            return new ImageContainer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void drawImageScaledForImageView(ImageView imageView, boolean inBackground) {
        // Measured sizes are 0x0 before layout, and then the image is shown unscaled.
        this.drawImageScaledForImageView(imageView, new Size(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()), inBackground);
    }

    /**
     * Shared by all instances and keyed by the view itself, so each view has its own entry. The
     * views are held weakly.
     */
    private static WeakHashMap<ImageView, String> imageViewsHash = new WeakHashMap<ImageView, String>();

    /**
     * bannerSize is the area to fit, and a zero side means no scaling; inBackground hands URL and
     * file loading to the app's image loader instead of decoding on the calling thread.
     */
    public void drawImageScaledForImageView(ImageView imageView, Size bannerSize, boolean inBackground) {
        if (this.useCache) {
            if (imageView.getDrawable() != null) {
                // Skips the redraw when the view already has a drawable and was last given this
                // same path.
                if (this.path != null && this.path.equals(imageViewsHash.get(imageView))) {
                    return;
                }
            }
            // Stored before drawing, so the entry names the requested path even if loading later
            // fails.
            imageViewsHash.put(imageView, this.path);
        }
        if (this.resourceId != null) {
            imageView.setImageResource(this.resourceId);
        } else {
            if ((bannerSize.getWidth() == 0) || (bannerSize.getHeight() == 0)) {
                // No target size known: show the original image without resizing
                if (this.isPathHttp()){
                    if (inBackground)
                        COInteractiveViewerApplication.getInstance().getImageLoader().displayImage(this.path, imageView);
                    else
                        imageView.setImageBitmap(COInteractiveViewerApplication.getInstance().getImageForUrl(this.path));
                }else{
                    if (inBackground)
                        COInteractiveViewerApplication.getInstance().getImageLoader().displayImage(this.getPathWithProtocol(), imageView);
                    else
                        imageView.setImageBitmap(COInteractiveViewerApplication.getInstance().getImageWithContentsOfFile(new File(this.path)));
                }
                return;
            }
            String pathChanged = this.getResizeFilePath(bannerSize.getWidth(), bannerSize.getHeight());
            File file = new File(pathChanged);
            // A cached copy already scaled for this exact banner size is reused.
            if (file.exists() && file.length() > 0) {
                if (inBackground)
                    COInteractiveViewerApplication.getInstance().getImageLoader().displayImage("file://" + pathChanged, imageView);
                else
                    imageView.setImageBitmap(COInteractiveViewerApplication.getInstance().getImageWithContentsOfFile(new File(pathChanged)));
            } else {
                Size size = this.getSize();
                if (size != null) {
                    // The larger ratio fits the image inside the banner and keeps its aspect:
                    // 1000x500 in 400x400 gives ratios 2.5 and 1.25, so ratio 2.5 and a new size
                    // of 400x200.
                    float ratioWidth = ((float) size.getWidth()) / bannerSize.getWidth();
                    float ratioHeight = ((float) size.getHeight()) / bannerSize.getHeight();
                    float ratio = Math.max(ratioWidth, ratioHeight);
                    int newWidth = Math.round(size.getWidth() / ratio);
                    int newHeight = Math.round(size.getHeight() / ratio);
                    // A ratio below 1 means the image already fits, e.g. 200x100 in 400x400 gives
                    // 0.5, so it is shown at original size and no scaled copy is written.
                    if (ratio < 1.0f) {
                        if (this.isPathHttp()){
                            if (inBackground)
                                COInteractiveViewerApplication.getInstance().getImageLoader().displayImage(this.path, imageView);
                            else
                                imageView.setImageBitmap(COInteractiveViewerApplication.getInstance().getImageForUrl(this.path));
                        }else{
                            if (inBackground)
                                COInteractiveViewerApplication.getInstance().getImageLoader().displayImage(this.getPathWithProtocol(), imageView);
                            else
                                imageView.setImageBitmap(COInteractiveViewerApplication.getInstance().getImageWithContentsOfFile(new File(this.path)));
                        }
                    } else {
                        Bitmap bitmap = getImage();

                        Bitmap bitmapAdapted = BitmapHelper.scaleToFill(bitmap, newWidth, newHeight);
                        // Creates the folder for the cached copy if it does not exist yet.
                        if (!file.getParentFile().exists())
                            file.getParentFile().mkdirs();

                        try (FileOutputStream out = new FileOutputStream(file)) {
                            bitmapAdapted.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LogUtils.d(String.format("Write image with size %dx%d to %s", newWidth, newHeight, pathChanged));
                        // The scaled bitmap is shown directly, so it appears even if writing the
                        // file failed.
                        imageView.setImageBitmap(bitmapAdapted);
                    }
                }
            }
        }
    }

    public String getPathWithProtocol(){
        return  "file://" + this.path;
    }

    private String getResizeFilePath(int newWidth, int newHeight) {
        // e.g. /a/b.png at 400x200 gives /a/b.png_400_200_v4. followed by the extension from
        // FileUtils.getExtension, so each target size has its own cached file beside the original.
        return String.format("%s_%d_%d_v4.%s", this.getPath(), newWidth, newHeight, FileUtils.getExtension(this.getPath()));
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }
}
