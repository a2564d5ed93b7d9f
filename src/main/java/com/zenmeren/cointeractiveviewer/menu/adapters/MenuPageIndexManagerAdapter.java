/*
 * populateAdapter copies the catalog's non-null index pages into the list every adapter method
 * reads, so it must run before the list shows and again after the catalog changes. setCurrentPage
 * affects only rows bound later, so the list needs a refresh to move the highlight.
 */
package com.zenmeren.cointeractiveviewer.menu.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.commons.utils.StringUtils;

import java.util.ArrayList;

/**
 * Rows of the index menu, one per index page of the catalog: thumbnail for the current
 * orientation, title and description; the row of the current page is highlighted.
 */
public class MenuPageIndexManagerAdapter extends BaseAdapter {

	private final Activity context;
	private final InteractiveCatalog interactiveCatalog;
	private final ArrayList<CatalogIndexPage> indexPages = new ArrayList<CatalogIndexPage>();
	/**
	 * Compared with each row's getNumPage to choose the highlighted row.
	 */
	private int currentPage = -1;

	public MenuPageIndexManagerAdapter(Activity context, InteractiveCatalog interactiveCatalog) {
		this.context = context;
		this.interactiveCatalog = interactiveCatalog;
	}

	/** The viewer's page number, -1 for none. */
	public void setCurrentPage(int pageNumber) {
		this.currentPage = pageNumber;
	}

	public void populateAdapter() {
		indexPages.clear();
		if (interactiveCatalog != null) {
			// Null pages are skipped, so a row position need not equal the index page's position
			// in the catalog.
			for (int i = 0; i < interactiveCatalog.getNumberOfIndexPages(); i++) {
				CatalogIndexPage indexPage = interactiveCatalog.getIndexPage(i);
				if (indexPage != null) {
					indexPages.add(indexPage);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return indexPages.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && position < indexPages.size() ? indexPages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Expects the catalog to have a LibraryCatalog with a Library; the theme colors come from
		// it.
		Library library = interactiveCatalog.getLibraryCatalog().getLibrary();
		// Text colors are set only when a row is inflated, since they are the same for every row.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_menu_page_index, parent, false);
			((TextView) convertView.findViewById(R.id.menu_page_index_title)).setTextColor(library.getThemeToolbarTintSecondaryColor());
			((TextView) convertView.findViewById(R.id.menu_page_index_description)).setTextColor(library.getThemeToolbarTintSecondaryColor());
		}
		CatalogIndexPage indexPage = indexPages.get(position);
		// Without a title the row shows the page number counted from one: getNumPage 0 shows 1.
		String title = StringUtils.isEmpty(indexPage.getTitle()) ? String.valueOf(indexPage.getNumPage() + 1) : indexPage.getTitle();
		((TextView) convertView.findViewById(R.id.menu_page_index_title)).setText(title);
		TextView description = convertView.findViewById(R.id.menu_page_index_description);
		description.setText(StringUtils.getStringNullSafe(indexPage.getPageDescription()));
		// GONE, so a row without description collapses to its title.
		description.setVisibility(StringUtils.isEmpty(indexPage.getPageDescription()) ? View.GONE : View.VISIBLE);
		// The highlight is the tint at a quarter alpha; other rows are set transparent because a
		// recycled row may still carry the highlight.
		convertView.setBackgroundColor(indexPage.getNumPage() == currentPage
				? COIUIUtils.colorWithAlpha(library.getThemeToolbarTintSecondaryColor(), 0.25f) : Color.TRANSPARENT);

		ImageView thumbnail = convertView.findViewById(R.id.menu_page_index_image);
		// ImageContainer leaves a view alone when it believes the path is already drawn there
		if (thumbnail.getTag() != indexPage) {
			// Cleared only when the page changes, so rebinding the same row does not blank it,
			// while a recycled view drops the old thumbnail.
			thumbnail.setImageDrawable(null);
		}
		// Records which page this image view now shows, for the test above on the next bind.
		thumbnail.setTag(indexPage);
		boolean landscape = COIUIUtils.isCurrentOrientationForCatalogIndexPageLandscape(context, indexPage);
		ImageContainer image = landscape ? indexPage.getHorizontalIndexImageContainer() : indexPage.getVerticalIndexImageContainer();
		// Falls back to the other orientation, so a page with only one image still shows it.
		if (image == null) {
			image = landscape ? indexPage.getVerticalIndexImageContainer() : indexPage.getHorizontalIndexImageContainer();
		}
		thumbnail.setVisibility(image != null ? View.VISIBLE : View.INVISIBLE);
		if (image != null) {
			image.drawImageScaledForImageView(thumbnail, true);
		}
		return convertView;
	}
}
