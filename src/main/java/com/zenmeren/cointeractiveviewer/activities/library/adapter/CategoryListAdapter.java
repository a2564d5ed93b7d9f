/*
 * Binds a library's catalogs to reusable grid cells and keeps download progress visible while
 * cells are recycled. populateAdapter copies the source list into items. getView attaches a
 * CatalogHolder to each cell, records it in boundHolders under the catalog id, and fills in the
 * texts, cover and buttons. Outside progress calls store a label and a percentage per catalog id
 * and update the holder currently bound to that catalog, if there is one. A cell bound later reads
 * the stored values. Button clicks become action codes that performAction dispatches to the
 * listener.
 */
package com.zenmeren.cointeractiveviewer.activities.library.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.library.ILibraryCatalogListListener;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.SizeUtils;
import com.zenmeren.commons.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One grid cell per catalog of the library screen: cover, "new" mark, texts in the library theme,
 * and the buttons the catalog's state allows (buy, download, cancel, open, update, delete), which
 * go to the {@link ILibraryCatalogListListener}. Folders have no buttons: a tap on the cell opens
 * them. Download progress is kept per catalog id and shown on the cell bound to that catalog.
 */
public class CategoryListAdapter extends BaseAdapter {

	/**
	 * Codes a button stores in its click listener. performAction maps each code to one listener
	 * method, and any unknown code opens the catalog.
	 */
	private static final int ACTION_BUY = 0;
	private static final int ACTION_DOWNLOAD = 1;
	private static final int ACTION_CANCEL = 2;
	private static final int ACTION_OPEN = 3;
	private static final int ACTION_UPDATE = 4;
	private static final int ACTION_ARCHIVE = 5;

	private final Activity context;
	private final Library library;
	/**
	 * The source list, held by reference; its changes reach the grid only after populateAdapter
	 * copies it into items.
	 */
	private ArrayList<LibraryCatalog> catalogs;
	private final ArrayList<LibraryCatalog> items = new ArrayList<LibraryCatalog>();
	private ILibraryCatalogListListener listener;
	/**
	 * The last progress text per catalog id, kept so that a cell bound later shows the same label.
	 */
	private final HashMap<String, String> progressLabels = new HashMap<String, String>();
	/** Percentage per catalog id; absent or -1 while the size is unknown. */
	private final HashMap<String, Integer> progressPercents = new HashMap<String, Integer>();
	/**
	 * Maps a catalog id to the holder currently showing that catalog, so progress updates reach
	 * the visible cell without rebinding the grid.
	 */
	private final HashMap<String, CatalogHolder> boundHolders = new HashMap<String, CatalogHolder>();

	public CategoryListAdapter(Activity context, Library library, ArrayList<LibraryCatalog> catalogs) {
		this.context = context;
		this.library = library;
		this.catalogs = catalogs;
	}

	public void setCatalogs(ArrayList<LibraryCatalog> catalogs) {
		this.catalogs = catalogs;
	}

	public void setListener(ILibraryCatalogListListener listener) {
		this.listener = listener;
	}

	/** Rebuilds the shown items from the source list; call notifyDataSetChanged afterwards. */
	public void populateAdapter() {
		items.clear();
		if (catalogs != null) {
			items.addAll(catalogs);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setCatalogAccurateProgress(LibraryCatalog catalog, long downloaded, long total) {
		// Computed in long before the cast: for example, 512 of 2048 bytes gives 51200 / 2048 =
		// 25. A total of 0 or less gives -1, which shows an indeterminate bar.
		int percent = total > 0 ? (int) (downloaded * 100 / total) : -1;
		String label = String.format(I18nUtils.getTranslatedResourceForFormat(R.string.TR_DESCARGANDO_INFORMACION_D_DE_D_STRING_SHORT),
				SizeUtils.sizeToString(downloaded), SizeUtils.sizeToString(total));
		setProgress(catalog, label, percent);
	}

	public void setCatalogObtainingInfoLabel(LibraryCatalog catalog) {
		setProgress(catalog, I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECA_OBTENIENDO_INFORMACION), -1);
	}

	public void setCalculatingSizeLabel(LibraryCatalog catalog) {
		setProgress(catalog, I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECA_CALCULANDO_TAMANO), -1);
	}

	public void endCatalogProgress(LibraryCatalog catalog) {
		// Both maps are cleared, so a later download starts from the default label and an
		// indeterminate bar.
		progressLabels.remove(catalog.getCatalogId());
		progressPercents.remove(catalog.getCatalogId());
		CatalogHolder holder = getBoundHolder(catalog);
		if (holder != null) {
			holder.progress.setVisibility(View.GONE);
			holder.status.setVisibility(View.GONE);
		}
	}

	private void setProgress(LibraryCatalog catalog, String label, int percent) {
		// Stored even when no cell shows the catalog; bindActions reads it when a cell is bound
		// while the catalog is downloading.
		progressLabels.put(catalog.getCatalogId(), label);
		progressPercents.put(catalog.getCatalogId(), percent);
		CatalogHolder holder = getBoundHolder(catalog);
		if (holder != null) {
			showProgress(holder);
		}
	}

	private CatalogHolder getBoundHolder(LibraryCatalog catalog) {
		CatalogHolder holder = boundHolders.get(catalog.getCatalogId());
		// A holder may have been rebound since it was recorded, so it counts only while it still
		// shows an equal catalog.
		return holder != null && catalog.equals(holder.catalog) ? holder : null;
	}

	private void showProgress(CatalogHolder holder) {
		String label = progressLabels.get(holder.catalog.getCatalogId());
		Integer percent = progressPercents.get(holder.catalog.getCatalogId());
		holder.progress.setVisibility(View.VISIBLE);
		// A missing or negative percentage makes the bar indeterminate and leaves its last
		// progress value untouched.
		holder.progress.setIndeterminate(percent == null || percent < 0);
		if (percent != null && percent >= 0) {
			holder.progress.setProgress(percent);
		}
		holder.status.setVisibility(View.VISIBLE);
		// Falls back to a generic label when no progress was ever reported for this catalog.
		holder.status.setText(label != null ? label : I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CatalogHolder holder;
		if (convertView == null || !(convertView.getTag() instanceof CatalogHolder)) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_category_list, parent, false);
			holder = new CatalogHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (CatalogHolder) convertView.getTag();
		}

		LibraryCatalog catalog = items.get(position);
		// The recycled holder stops standing for its previous catalog.
		if (holder.catalog != null) {
			// Removed only if the map still points at this holder, because another cell may since
			// have been bound to that catalog id.
			if (boundHolders.get(holder.catalog.getCatalogId()) == holder) {
				boundHolders.remove(holder.catalog.getCatalogId());
			}
			// ImageContainer leaves a view alone when it believes the path is already drawn there
			if (!holder.catalog.equals(catalog)) {
				holder.image.setImageDrawable(null);
			}
		}
		holder.catalog = catalog;
		// From here on, progress updates for this catalog id go to this holder.
		boundHolders.put(catalog.getCatalogId(), holder);

		setTextOrHide(holder.title, catalog.getTitle());
		setTextOrHide(holder.subtitle, catalog.getSubtitle());
		setTextOrHide(holder.description, catalog.getCatalogDescription());
		// The new mark shows only for unread catalogs, and the go-up entry never gets it.
		holder.newMark.setVisibility(catalog.isRead() || CatalogType.GO_UP_FOLDER.equals(catalog.getCatalogType()) ? View.GONE : View.VISIBLE);

		ImageContainer cover = getCover(catalog);
		if (cover != null) {
			cover.drawImageScaledForImageView(holder.image, true);
		} else {
			holder.image.setImageDrawable(null);
		}
		bindActions(holder, catalog);
		return convertView;
	}

	private ImageContainer getCover(LibraryCatalog catalog) {
		// Prefers the cover for the current orientation, then the other one, then the back image.
		// For example, in portrait a catalog with only a horizontal cover shows that cover, and
		// one with neither shows its back image, or null.
		boolean landscape = COIUIUtils.isCurrentOrientationForLibraryLandscape(context, library);
		ImageContainer cover = landscape ? catalog.getHorizontalImageContainer() : catalog.getVerticalImageContainer();
		if (cover == null) {
			cover = landscape ? catalog.getVerticalImageContainer() : catalog.getHorizontalImageContainer();
		}
		return cover != null ? cover : catalog.getBackImageContainer();
	}

	private static void setTextOrHide(TextView view, String text) {
		// Empty or null text hides the view, so it takes no space.
		view.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		view.setText(text);
	}

	private boolean isDownloading(LibraryCatalog catalog) {
		// A catalog counts as downloading if the listener lists it among its downloads or if the
		// catalog's own flag is set.
		return (listener != null && listener.getCatalogsDownloading().contains(catalog)) || catalog.isDownloading();
	}

	private void bindActions(CatalogHolder holder, final LibraryCatalog catalog) {
		// Everything is reset first, because the holder may come from a cell that showed another
		// catalog's buttons, progress or long-press option.
		holder.mainButton.setVisibility(View.GONE);
		holder.secondaryButton.setVisibility(View.GONE);
		holder.progress.setVisibility(View.GONE);
		holder.status.setVisibility(View.GONE);
		holder.mainButton.setOnLongClickListener(null);

		CatalogType type = catalog.getCatalogType();
		// Folder-like entries end here, with buttons and progress hidden.
		if (CatalogType.FOLDER.equals(type) || CatalogType.INTELLIGENT_FOLDER.equals(type) || CatalogType.GO_UP_FOLDER.equals(type)) {
			return;
		}
		// While a catalog downloads, only the progress and a cancel button show, whatever its
		// status.
		if (isDownloading(catalog)) {
			showProgress(holder);
			setButton(holder.secondaryButton, R.string.TR_CANCELAR, ACTION_CANCEL, catalog);
			return;
		}
		switch (catalog.getStatus()) {
			case NOT_BOUGHT:
				setButton(holder.mainButton, R.string.TR_BIBLIOTECA_COMPRAR, ACTION_BUY, catalog);
				// A known price replaces the translated buy label.
				if (catalog.getPriceString() != null) {
					holder.mainButton.setText(catalog.getPriceString());
				}
				break;
			case NOT_DOWNLOADED:
			case BOUGHT_AND_NOT_DOWNLOADED:
				setButton(holder.mainButton, R.string.TR_BIBLIOTECA_DESCARGAR, ACTION_DOWNLOAD, catalog);
				break;
			// A catalog pending an update gets both an update button and an open button.
			case DOWNLOADED_PENDING_UPDATE:
			case BOUGHT_AND_DOWNLOAD_PENDING_UPDATE:
				setButton(holder.mainButton, R.string.TR_BIBLIOTECA_ACTUALIZAR, ACTION_UPDATE, catalog);
				setButton(holder.secondaryButton, R.string.TR_ABRIR, ACTION_OPEN, catalog);
				break;
			// Every status not listed above opens the catalog; the delete button appears only when
			// archiving is allowed.
			default:
				setButton(holder.mainButton, R.string.TR_ABRIR, ACTION_OPEN, catalog);
				if (catalog.isAllowArchive()) {
					setButton(holder.secondaryButton, R.string.TR_BIBLIOTECA_BORRAR, ACTION_ARCHIVE, catalog);
				}
				break;
		}
		// a test tool: a long press on the main button offers to consume the purchase
		if (catalog.getPurchase() != null && COInteractiveViewerApplication.getInstance().isEnableConsumePurchases()) {
			holder.mainButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener != null) {
						listener.showAdditionalOptions(catalog);
					}
					return true;
				}
			});
		}
	}

	private void setButton(Button button, int labelResId, final int action, final LibraryCatalog catalog) {
		// The click listener is replaced on every bind, so a recycled button acts on the catalog
		// it now shows; with no listener set, clicks do nothing.
		button.setVisibility(View.VISIBLE);
		button.setText(I18nUtils.getTranslatedResource(labelResId));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					performAction(action, catalog);
				}
			}
		});
	}

	private void performAction(int action, LibraryCatalog catalog) {
		switch (action) {
			case ACTION_BUY:
				listener.buyLibraryCatalog(catalog);
				break;
			case ACTION_DOWNLOAD:
				listener.downloadLibraryCatalog(catalog);
				break;
			case ACTION_CANCEL:
				listener.cancelDownloadLibraryCatalog(catalog);
				break;
			case ACTION_UPDATE:
				listener.updateLibraryCatalog(catalog);
				break;
			case ACTION_ARCHIVE:
				listener.archiveLibraryCatalog(catalog);
				break;
			// ACTION_OPEN and any unknown code both land here.
			default:
				listener.openLibraryCatalog(catalog);
				break;
		}
	}

	private class CatalogHolder {
		/**
		 * The only mutable field: the catalog this cell shows now, rebound by getView.
		 */
		LibraryCatalog catalog;
		final ImageView image;
		final TextView newMark;
		final TextView title;
		final TextView subtitle;
		final TextView description;
		final ProgressBar progress;
		final TextView status;
		final Button mainButton;
		final Button secondaryButton;

		CatalogHolder(View view) {
			image = view.findViewById(R.id.category_item_image);
			newMark = view.findViewById(R.id.category_item_new);
			title = view.findViewById(R.id.category_item_title);
			subtitle = view.findViewById(R.id.category_item_subtitle);
			description = view.findViewById(R.id.category_item_description);
			progress = view.findViewById(R.id.category_item_progress);
			status = view.findViewById(R.id.category_item_status);
			mainButton = view.findViewById(R.id.category_item_main_button);
			secondaryButton = view.findViewById(R.id.category_item_secondary_button);

			// Labels and theme colors do not depend on the catalog, so they are set once, when the
			// cell is inflated.
			newMark.setText(I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECA_NUEVO));
			title.setTextColor(library.getThemeCatalogTitleColor());
			subtitle.setTextColor(library.getThemeCatalogDescriptionColor());
			description.setTextColor(library.getThemeCatalogDescriptionColor());
			status.setTextColor(library.getThemeCatalogDescriptionColor());
			mainButton.setTextColor(library.getThemeCatalogButtonColor());
			secondaryButton.setTextColor(library.getThemeCatalogButtonColor());
			view.findViewById(R.id.category_item_separator).setBackgroundColor(library.getThemeSeparatorLineColor());
		}
	}
}
