/*
 * Adapts a gallery item's image list for a gallery view. Positions map one to one to the item's
 * image containers, and recycled image views are reused. Each image is requested at the parent's
 * current size.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageGalleryImageItem;

/**
 * Feeds the gallery flow with one full-size image view per image of the item, in document order.
 * Images are fitted to the gallery and loaded in the background.
 */
public class GalleryImageItemViewAdapter extends BaseAdapter {

	private Context context;
	private PageGalleryImageItem galleryImageItem;

	public GalleryImageItemViewAdapter(Context context, PageGalleryImageItem galleryImageItem) {
		this.context = context;
		this.galleryImageItem = galleryImageItem;
	}

	/**
	 * Reads the item's list on every call, so the count follows the list's current size.
	 */
	@Override
	public int getCount() {
		return galleryImageItem.getImageContainers().size();
	}

	@Override
	public ImageContainer getItem(int position) {
		return galleryImageItem.getImageContainers().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// A recycled view of any other type is ignored and a new ImageView is made.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Clears the recycled image first, so a reused view does not show the previous position's
		// picture until the new one is drawn.
		imageView.setImageDrawable(null);
		// The image view is not measured yet: the gallery's own size is the target.
		getItem(position).drawImageScaledForImageView(imageView, parent != null ? new Size(parent.getWidth(), parent.getHeight()) : new Size(0, 0), true);
		return imageView;
	}
}
