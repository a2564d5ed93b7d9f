/*
 * Puts a TextureView camera preview under a full-size image of the item. The camera opens when the
 * texture becomes available and reopens when its size changes. It is released when the texture is
 * destroyed or the view is freed, and releaseCamera is safe to call twice. startPreview picks the
 * rear camera, matches the display rotation and picks a preview size, then sets a texture
 * transform that crops the preview to fill the view. Any failure leaves only the image visible.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.cameraalpha;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.IDisposableView;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageCameraAlphaImageItem;
import com.zenmeren.commons.utils.LogUtils;

import java.util.List;

/**
 * Live preview of the rear camera under the item image, so the camera shows through the
 * transparent parts of the image. The preview fills the view (cropped, not stretched) and runs
 * while the view is on screen; without a usable camera only the image is shown.
 */
public class PageCameraAlphaImageItemView extends FrameLayout implements IDisposableView, TextureView.SurfaceTextureListener {

	private TextureView textureView;
	/**
	 * Non-null only while a preview is running; releaseCamera is the only place it is cleared.
	 */
	private Camera camera;

	/**
	 * @param rootContainerView the un-zoomed root of the page; the preview does not need it, as it is
	 *                          drawn inside this view like any other view
	 */
	public PageCameraAlphaImageItemView(Context context, PageCameraAlphaImageItem pageCameraAlphaImageItem, RelativeLayout rootContainerView) {
		super(context);

		// Added first, so it is drawn beneath the image view added after it.
		textureView = new TextureView(context);
		textureView.setSurfaceTextureListener(this);
		addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// If the image fails to load, the view still shows the camera alone.
		try {
			imageView.setImageBitmap(pageCameraAlphaImageItem.getImageContainer().getImage());
		} catch (Exception e) {
			LogUtils.e(e);
		}
		addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		startPreview(surface, width, height);
	}

	/**
	 * Releases any running camera before opening one, because a size change calls this again while
	 * the previous preview is still running.
	 */
	private void startPreview(SurfaceTexture surface, int width, int height) {
		releaseCamera();
		// Stays 0 when no camera faces back, so the first camera is used then. With no cameras at
		// all, the open below throws and is caught.
		int cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		try {
			// Throws when there is no camera, it is in use or the permission is missing.
			camera = Camera.open(cameraId);
			Camera.getCameraInfo(cameraId, info);
			int degrees = displayRotationDegrees();
			// Combines the sensor mount angle with the display rotation. A rear sensor at 90 on a
			// display at rotation 0 gives 90; the front formula also mirrors the result.
			int orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					? (360 - (info.orientation + degrees) % 360) % 360
					: (info.orientation - degrees + 360) % 360;
			camera.setDisplayOrientation(orientation);

			Camera.Parameters parameters = camera.getParameters();
			Camera.Size previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes(), width, height, orientation);
			if (previewSize != null) {
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				camera.setParameters(parameters);
				// At 90 or 270 degrees the preview's width and height swap on screen, so the crop
				// uses the swapped size.
				boolean rotated = orientation % 180 != 0;
				cropToFill(rotated ? previewSize.height : previewSize.width, rotated ? previewSize.width : previewSize.height, width, height);
			}
			camera.setPreviewTexture(surface);
			camera.startPreview();
		} catch (Exception e) {
			LogUtils.e(e);
			// Frees a half-opened camera so that a later start or freeResources finds none.
			releaseCamera();
		}
	}

	private int displayRotationDegrees() {
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		switch (windowManager.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: return 90;
			case Surface.ROTATION_180: return 180;
			case Surface.ROTATION_270: return 270;
			default: return 0;
		}
	}

	/**
	 * The smallest preview size that covers the view, else the largest one.
	 */
	private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, int width, int height, int orientation) {
		if (sizes == null || sizes.isEmpty())
			return null;
		boolean rotated = orientation % 180 != 0;
		Camera.Size best = null;
		// Seeds the largest-area search with the first entry; the loop compares every size, this
		// one included.
		Camera.Size largest = sizes.get(0);
		for (Camera.Size size : sizes) {
			int w = rotated ? size.height : size.width;
			int h = rotated ? size.width : size.height;
			if (size.width * size.height > largest.width * largest.height)
				largest = size;
			if (w >= width && h >= height && (best == null || size.width * size.height < best.width * best.height))
				best = size;
		}
		return best != null ? best : largest;
	}

	/**
	 * Scales the preview so it fills the view with its own aspect ratio, cutting off what overflows.
	 */
	private void cropToFill(int previewWidth, int previewHeight, int viewWidth, int viewHeight) {
		// A zero-sized view or preview leaves the transform untouched.
		if (previewWidth <= 0 || previewHeight <= 0 || viewWidth <= 0 || viewHeight <= 0)
			return;
		// A cover scale: the larger of the two ratios makes the preview cover both axes of the
		// view.
		float scale = Math.max((float) viewWidth / previewWidth, (float) viewHeight / previewHeight);
		Matrix matrix = new Matrix();
		// TextureView already stretches the content to the view, so the factor is relative to that
		// stretch. A 1080 x 1920 preview in a 1000 x 1000 view gives a scale of about 0.926 and
		// factors of about 1.0 on x and 1.78 on y, centred.
		matrix.setScale(previewWidth * scale / viewWidth, previewHeight * scale / viewHeight, viewWidth / 2f, viewHeight / 2f);
		textureView.setTransform(matrix);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// Restarts the preview so that the size choice and crop match the new texture size.
		startPreview(surface, width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		releaseCamera();
		// Returning true lets the TextureView release the SurfaceTexture itself once the camera
		// has let go of it.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void freeResources() {
		releaseCamera();
	}
}
