/*
 * Backs a grid of the downloaded catalogs taken from the library's load info. populateAdapter
 * copies them into a private list. getView binds each catalog to a recycled cell and wires its
 * delete button. A confirmed dialog passes the catalog to the IDownloadDeleteListener. The
 * deleting itself is left entirely to that listener, and the grid changes only when
 * populateAdapter runs again and observers are notified.
 */
package com.zenmeren.cointeractiveviewer.activities.downloads.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.downloads.IDownloadDeleteListener;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.commons.i18n.I18nUtils;

import java.util.ArrayList;

/**
 * Grid cells of the downloaded catalogs of a library: cover, title and, for catalogs that may be
 * archived, a delete button that asks for confirmation before telling the listener.
 */
public class DownloadsListAdapter extends BaseAdapter {

	private Activity m_Context;
	private Library m_Library;
	private IDownloadDeleteListener m_Listener;
	/**
	 * A snapshot of the library's catalogs; a position in this list is both the item and its id.
	 */
	private ArrayList<LibraryCatalog> m_alCatalogs = new ArrayList<LibraryCatalog>();

	public DownloadsListAdapter(Activity context, Library library) {
		m_Context = context;
		m_Library = library;
	}

	public void setListener(IDownloadDeleteListener listener) {
		m_Listener = listener;
	}

	/**
	 * Reloads the downloaded catalogs. Observers are not notified here.
	 */
	public void populateAdapter() {
		m_alCatalogs.clear();
		if (m_Library != null) {
			m_alCatalogs.addAll(m_Library.getLibraryLoadInfo().getDownloadedCatalogsAndValid());
		}
	}

	@Override
	public int getCount() {
		return m_alCatalogs.size();
	}

	@Override
	public Object getItem(int position) {
		return m_alCatalogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadViewHolder holder;
		// Only views that carry this adapter's holder are reused; any other view is replaced by a
		// freshly inflated one.
		if (convertView == null || !(convertView.getTag() instanceof DownloadViewHolder)) {
			convertView = LayoutInflater.from(m_Context).inflate(R.layout.item_download, parent, false);
			holder = new DownloadViewHolder();
			holder.image = convertView.findViewById(R.id.item_download_image);
			holder.title = convertView.findViewById(R.id.item_download_title);
			holder.delete = convertView.findViewById(R.id.item_download_delete);
			// Theme colors and the button label do not depend on the position, so they are set
			// once per inflated cell. m_Library is non-null here because items are only added when
			// it is.
			holder.title.setTextColor(m_Library.getThemeCatalogTitleColor());
			holder.delete.setBackgroundColor(m_Library.getThemeCatalogButtonColor());
			holder.delete.setText(I18nUtils.getTranslatedResource(R.string.TR_BORRAR));
			convertView.setTag(holder);
		} else {
			holder = (DownloadViewHolder) convertView.getTag();
		}

		final LibraryCatalog catalog = m_alCatalogs.get(position);
		holder.title.setText(catalog.getTitle());
		ImageContainer cover = catalog.getVerticalImageContainer() != null ? catalog.getVerticalImageContainer() : catalog.getHorizontalImageContainer();
		if (cover != null) {
			cover.drawImageScaledForImageView(holder.image, true);
		} else {
			// Cleared so that a recycled cell does not keep showing the previous catalog's cover.
			holder.image.setImageDrawable(null);
		}
		// INVISIBLE rather than GONE keeps the button's space in the layout when the catalog
		// cannot be archived.
		holder.delete.setVisibility(catalog.isAllowArchive() ? View.VISIBLE : View.INVISIBLE);
		// Replaced on every bind so that the button of a recycled cell acts on the catalog the
		// cell now shows.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				askDelete(catalog);
			}
		});
		return convertView;
	}

	private void askDelete(final LibraryCatalog catalog) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_Context);
		dialog.setTitle(catalog.getTitle());
		dialog.setMessage(I18nUtils.getTranslatedResource(R.string.TR_DESEA_BORRAR_LA_DESCARGA));
		dialog.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
		// Only the positive button reaches the listener; the negative one just dismisses the
		// dialog. With no listener set, a confirmed delete does nothing.
		dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_ACEPTAR), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (m_Listener != null) {
					m_Listener.onDownloadDeleted(catalog);
				}
			}
		});
		dialog.show();
	}

	private static class DownloadViewHolder {
		ImageView image;
		TextView title;
		TextView delete;
	}
}
