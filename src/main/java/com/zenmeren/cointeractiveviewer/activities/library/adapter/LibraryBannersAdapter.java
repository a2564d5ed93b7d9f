/*
 * Supplies one ImageView per banner for the library's banner carousel. setBanners copies the list,
 * and setSize fixes the pixel size the images are scaled to. getView reuses any ImageView it is
 * handed, tags it with its banner and binds a click to that banner.
 */
package com.zenmeren.cointeractiveviewer.activities.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.library.LibraryBanner;

import java.util.ArrayList;

/**
 * The pages of the library's banner carousel: each banner's image drawn for the container size; a
 * tap on a banner goes to the listener (the one set when the tap happens).
 */
public class LibraryBannersAdapter extends BaseAdapter {

	public interface ILibraryBannersAdapterListener {
		public void libraryBannerSelected(LibraryBanner banner);
	}

	private final Context context;
	private final ArrayList<LibraryBanner> banners = new ArrayList<LibraryBanner>();
	/**
	 * Zero until setSize is called; images drawn before then are scaled for this zero size.
	 */
	private Size size = new Size(0, 0);
	private ILibraryBannersAdapterListener listener;

	public LibraryBannersAdapter(Context context) {
		this.context = context;
	}

	public void setBanners(ArrayList<LibraryBanner> banners) {
		this.banners.clear();
		// A null list leaves the adapter empty.
		if (banners != null) {
			this.banners.addAll(banners);
		}
	}

	/** The container size in px the images are drawn for. */
	public void setSize(Size size) {
		// Only stored here; images already on screen keep their scale until getView runs for them
		// again.
		this.size = size;
	}

	public void setListener(ILibraryBannersAdapterListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return banners.size();
	}

	@Override
	public Object getItem(int position) {
		return banners.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any view that is not an ImageView is replaced by a fresh one inflated from the layout.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView
				: (ImageView) LayoutInflater.from(context).inflate(R.layout.item_library_banner, parent, false);
		final LibraryBanner banner = banners.get(position);
		// ImageContainer leaves a view alone when it believes the path is already drawn there
		if (imageView.getTag() != banner) {
			imageView.setImageDrawable(null);
		}
		imageView.setTag(banner);
		if (banner.getImageContainer() != null) {
			banner.getImageContainer().drawImageScaledForImageView(imageView, size, true);
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.libraryBannerSelected(banner);
				}
			}
		});
		return imageView;
	}
}
