/*
 * Builds the translated labels of a text menu and shows them as rows of a list. A constructor
 * records the activity and whichever of an index page, catalog page, catalog or library the menu
 * belongs to, and derives the catalog and library from the richer objects. populateAdapter must
 * run with a menu type before the list is shown; it stores the labels chosen by
 * getMenuItemsForMenuType, and the adapter methods then read from that stored list. Rows depend on
 * library flags, login state and screen orientation, so one menu type can give different rows.
 */
package com.zenmeren.cointeractiveviewer.menu.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogIndexType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

public class MenuTextManagerAdapter extends BaseAdapter {

    /**
     * Used both for the layout inflater and for reading the library's current screen orientation.
     */
    private Activity m_Context;
    private CatalogPage catalogPage;
    /**
     * Set only by the index-page constructor; when present, the viewer menu offers unmark or mark
     * for that page depending on its bookmark state.
     */
    private CatalogIndexPage catalogIndexPage;
    private InteractiveCatalog interactiveCatalog;
    private Library library;

    /**
     * Labels currently shown, in menu order; empty until populateAdapter runs.
     */
    private ArrayList<String> m_alMenuItems = new ArrayList<String>();

    /**
     * The page's catalog and its library catalog are dereferenced here, so both must be non-null.
     */
    public MenuTextManagerAdapter(Activity c, CatalogIndexPage catalogIndexPage) {
        m_Context = c;
        this.catalogIndexPage = catalogIndexPage;
        this.interactiveCatalog = catalogIndexPage.getCatalog();
        this.library = this.interactiveCatalog.getLibraryCatalog().getLibrary();
    }

    public MenuTextManagerAdapter(Activity c, CatalogPage catalogPage) {
        m_Context = c;
        this.catalogPage = catalogPage;
        this.interactiveCatalog = catalogPage.getCatalog();
        this.library = this.interactiveCatalog.getLibraryCatalog().getLibrary();
    }

    public MenuTextManagerAdapter(Activity c, InteractiveCatalog interactiveCatalog) {
        m_Context = c;
        this.interactiveCatalog = interactiveCatalog;
        this.library = this.interactiveCatalog.getLibraryCatalog().getLibrary();
    }

    /**
     * With only a library, interactiveCatalog stays null, so the viewer menu drops search and the
     * catalog-based bookmark item.
     */
    public MenuTextManagerAdapter(Activity c, Library library) {
        m_Context = c;
        this.library = library;
    }

    /**
     * Unknown menu types give an empty list, and the order of the adds is the row order shown.
     */
    public ArrayList<String> getMenuItemsForMenuType(String menuType) {
        ArrayList<String> list = new ArrayList<String>();
        if (menuType.equals("MENU_TYPE_IDIOMAS")) {
            ArrayList<String> languages = new ArrayList<String>();
            for (String languageCode : library.getLanguageCodes()) {
                // Each language is named in its own language, e.g. code "es" gives "español",
                // which ucfirst turns into "Español".
                Locale locale = new Locale(languageCode);
                languages.add(ucfirst(locale.getDisplayName(locale)));
            }
            list.addAll(languages);
        } else if (menuType.equals("MENU_TYPE_QUIOSCO")) {
            if (library.getLibraryLoadInfo().getDownloadedCatalogsAndValid().size() > 0)
                list.add(I18nUtils.getTranslatedResource(R.string.TR_DESCARGAS));
            if (this.library.isShowSubscriptionsButton() && library.getAllSubscriptions().size() > 0)
                list.add(I18nUtils.getTranslatedResource(R.string.TR_SUSCRIPCIONES));
            if (library.getGooglePlayLicenseKey() != null)
                list.add(I18nUtils.getTranslatedResource(R.string.TR_RESTORE_PURCHASES));
            // A null user name means nobody is logged in for this library; with CDS in use,
            // exactly one of login or logout is added below.
            String userName = COInteractiveViewerApplicationCache.getInstance().getCurrentUsernameForLibraryId(library.getLibraryLoadInfo().getLibraryId());
            if (library.getLibraryLoadInfo().useCDS() && userName == null)
                list.add(I18nUtils.getTranslatedResource(R.string.TR_LOGIN));
            if (library.getLibraryLoadInfo().useCDS() && userName != null)
                list.add(I18nUtils.getTranslatedResource(R.string.TR_LOGOUT));
            if (library.isShowSearchButton())
                list.add(I18nUtils.getTranslatedResource(R.string.TR_BUSCAR));
            // The language item needs two or more language codes and the library's button flag.
            if ((library.getLanguageCodes().size() >= 2) && library.isShowChangeLanguageButton())
                list.add(I18nUtils.getTranslatedResource(R.string.TR_IDIOMAS));
            // Help appears only if the library has info images for the current orientation,
            // landscape or portrait.
            if (COIUIUtils.isCurrentOrientationForLibraryLandscape(m_Context, this.library)) {
                if (library.getHorizontalInfoImageContainers().size() > 0)
                    list.add(I18nUtils.getTranslatedResource(R.string.TR_AYUDA));
            } else {
                if (library.getVerticalInfoImageContainers().size() > 0)
                    list.add(I18nUtils.getTranslatedResource(R.string.TR_AYUDA));
            }
            if (library.getAppUrl() != null)
                list.add(I18nUtils.getTranslatedResource(R.string.TR_WEB));
        } else if (menuType.equals("MENU_TYPE_VIEWER")) {
            if ((this.interactiveCatalog != null) && this.interactiveCatalog.getLibraryCatalog().isEnableTextSearch())
                list.add(I18nUtils.getTranslatedResource(R.string.TR_BUSCAR));
            if ((this.library.isShowShareButton()))
                list.add(I18nUtils.getTranslatedResource(R.string.TR_COMPARTIR));
            // With an index page the label follows its bookmark state; otherwise a plain mark item
            // appears only for a catalog whose index type is not CATALOG_PAGE.
            if (this.library.isShowBookmarksButton()) {
                if (this.catalogIndexPage != null) {
                    if (catalogIndexPage.isBookmarked())
                        list.add(I18nUtils.getTranslatedResource(R.string.TR_DESMARCAR_PAGINA));
                    else
                        list.add(I18nUtils.getTranslatedResource(R.string.TR_MARCAR_PAGINA));
                } else {
                    if ((this.interactiveCatalog != null) && !this.interactiveCatalog.getIndexType().equals(InteractiveCatalogIndexType.CATALOG_PAGE)) {
                        list.add(I18nUtils.getTranslatedResource(R.string.TR_MARCAR_PAGINA));
                    }
                }
            }

        }
        return list;
    }

    /**
     * Clearing first keeps a second call from appending to the previous menu's rows.
     */
    public void populateAdapter(String menuType) {
        m_alMenuItems.clear();
        m_alMenuItems.addAll(this.getMenuItemsForMenuType(menuType));
    }

    public int getCount() {
        return m_alMenuItems.size();
    }

    public Object getItem(int position) {
        return m_alMenuItems.get(position);
    }

    public long getItemId(int position) {
        // Ids come from the label text, so equal labels give equal ids.
        return m_alMenuItems.get(position).hashCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ListManagerViewHolder holder = null;

        // A recycled view without this holder tag is inflated anew instead of reused.
        if (convertView == null || !(convertView.getTag() instanceof ListManagerViewHolder)) {
            LayoutInflater inflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_menu_text, null);
            holder = new ListManagerViewHolder();

            holder.title = convertView.findViewById(R.id.menu_item_text_title);
            // The text color is set once at inflation, and reused rows keep it.
            holder.title.setTextColor(library.getThemeToolbarTintSecondaryColor().intValue());

            convertView.setTag(holder);
        } else {
            holder = (ListManagerViewHolder) convertView.getTag();
        }

        String key = (String) this.getItem(position);
        // For an empty label the text is not set, so a reused row keeps the text it had.
        if (!StringUtils.isEmpty(key)) {
            holder.title.setText(StringUtils.getStringNullSafe(m_alMenuItems.get(position)));
        }

        return convertView;
    }

    private static class ListManagerViewHolder {
        TextView title;
    }

    /**
     * Upper-cases only the first char, e.g. "français" becomes "Français"; the subject must be
     * non-empty.
     */
    private static String ucfirst(String subject) {
        return Character.toUpperCase(subject.charAt(0)) + subject.substring(1);
    }
}
