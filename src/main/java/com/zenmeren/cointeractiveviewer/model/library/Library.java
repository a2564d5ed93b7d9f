/*
 * Holds a parsed library and answers what its screens need: settings with defaults, theme colors
 * with fallbacks, the catalog tree under a FOLDER root, and store SKUs. Catalogs enter through
 * addCatalog, which checks the current language, so the languages list must be filled before
 * catalogs are added. keepPublicationsWithIds stores the CDS id list and resets each level's
 * filtered children. The library screen pushes and pops folders on catalogsStack and sets
 * indexFilter, and getIndexCatalogs reads both on every call. Cache keys join a prefix with
 * libraryId, and the update-asked key adds the version.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.downloader.folder.IntelligentFolderManager;
import com.zenmeren.cointeractiveviewer.model.AndroidBackButtonMode;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.commons.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A library: its settings and visual template from the library XML, and the catalog tree, held
 * under a root folder. It also keeps the navigation state of the library screen (the stack of
 * open folders and the search filter). Values that must outlive a new parse of the XML (download
 * state, chosen language, update prompt) live in COInteractiveViewerApplicationCache, keyed by
 * libraryId. Two libraries are equal when their libraryId is.
 */
public class Library {

	/**
	 * Used whenever setBannerInterval gets null or a value of 0 or less.
	 */
	private static final int DEFAULT_BANNER_INTERVAL_SECONDS = 5;

	/**
	 * getLocalDir and getLocalCatalogsDir dereference this, so it must be set before they are
	 * called. markUpdateAskedIfCachedInfo accepts null.
	 */
	private LibraryLoadInfo libraryLoadInfo;
	private String title;
	private String appUrl;
	private String libraryId;
	/**
	 * A null version counts as "" for the completely-downloaded check. In the update-asked key it
	 * is formatted by String.format as "null".
	 */
	private String version;
	private String baseUrl;
	private boolean horizontalIndex;
	private boolean verticalIndex;
	/**
	 * Resources count as compressed unless the library XML says otherwise.
	 */
	private boolean compressedResources = true;
	private String libraryActivityClassName;
	private String checksum;
	private String resourcesPath;
	private boolean sandboxMode;
	/**
	 * Never null: the setter replaces null with STANDARD.
	 */
	private AndroidBackButtonMode androidBackButtonMode = AndroidBackButtonMode.STANDARD;
	private boolean enableAnalytics;
	private Integer analyticsUserIdDimension;
	private String analyticsId;
	private boolean singleIssueApp;
	private boolean expandPagesXml;
	private boolean enableRemoteControl;
	private boolean enableVoiceRecognition;
	private boolean autoStart;
	private String googlePlayLicenseKey;
	private String installUrlAppVersion;
	private String minimumAppVersion;
	/**
	 * Offered language codes, in order. When empty, any chosen or device language is accepted by
	 * getCurrentLanguage.
	 */
	private ArrayList<String> languages = new ArrayList<String>();
	private ArrayList<String> viewTypes = new ArrayList<String>();
	private ImageContainer libraryImageContainer;
	/**
	 * Never null: the setter replaces null with DOCUMENT_ORDER.
	 */
	private IndexSortType indexSortType = IndexSortType.DOCUMENT_ORDER;
	private ArrayList<DownloadableResource> downloadableResources = new ArrayList<DownloadableResource>();
	private LibrarySocialConfiguration librarySocialConfiguration;
	private ArrayList<LibrarySubscription> allSubscriptions = new ArrayList<LibrarySubscription>();
	private ArrayList<Variable> variables = new ArrayList<Variable>();
	/**
	 * Null until a CDS list is applied, through the setter or keepPublicationsWithIds.
	 */
	private ArrayList<String> validApplicationPublicationIds;

	private LibraryCellType horizontalLibraryGridViewCellType;
	private LibraryCellType verticalLibraryGridViewCellType;
	private LibraryCellType horizontalLibrarySingleViewCellType;
	private LibraryCellType verticalLibrarySingleViewCellType;
	private String catalogIndexClassName;
	private String catalogIndexSearchClassName;
	private String catalogBookmarksClassName;
	/**
	 * These buttons show by default. The page slider, change-language and search buttons default
	 * to hidden.
	 */
	private boolean showSubscriptionsButton = true;
	private boolean showIndexButton = true;
	private boolean showExitButton = true;
	private boolean showBookmarksButton = true;
	private boolean showCatalogMenu = true;
	private boolean showShareButton = true;
	private boolean showPageSlider = false;
	private boolean showChangeLanguageButton;
	private boolean showSearchButton;
	private ArrayList<ImageContainer> horizontalInfoImageContainers = new ArrayList<ImageContainer>();
	private ArrayList<ImageContainer> verticalInfoImageContainers = new ArrayList<ImageContainer>();
	private ArrayList<LibraryBanner> horizontalBanners = new ArrayList<LibraryBanner>();
	private ArrayList<LibraryBanner> verticalBanners = new ArrayList<LibraryBanner>();
	/**
	 * Always positive, because setBannerInterval rejects null and values of 0 or less.
	 */
	private int bannerInterval = DEFAULT_BANNER_INTERVAL_SECONDS;

	private ImageContainer libraryHomeButtonImageContainer;
	private ImageContainer libraryHomeSelectedButtonImageContainer;
	private ImageContainer libraryDownloadButtonImageContainer;
	private ImageContainer libraryDownloadSelectedButtonImageContainer;
	private ImageContainer libraryInfoButtonImageContainer;
	private ImageContainer libraryInfoSelectedButtonImageContainer;
	private ImageContainer libraryWebButtonImageContainer;
	private ImageContainer libraryWebSelectedButtonImageContainer;
	private ImageContainer librarySearchButtonImageContainer;
	private ImageContainer librarySearchSelectedButtonImageContainer;
	private ImageContainer libraryClearSearchButtonImageContainer;
	private ImageContainer libraryClearSearchSelectedButtonImageContainer;
	private ImageContainer libraryChangeLanguageButtonImageContainer;
	private ImageContainer libraryChangeLanguageSelectedButtonImageContainer;
	private ImageContainer librarySubscriptionsButtonImageContainer;
	private ImageContainer librarySubscriptionsSelectedButtonImageContainer;
	private ImageContainer catalogHomeButtonImageContainer;
	private ImageContainer catalogHomeSelectedButtonImageContainer;
	private ImageContainer catalogIndexButtonImageContainer;
	private ImageContainer catalogIndexSelectedButtonImageContainer;
	private ImageContainer catalogShareButtonImageContainer;
	private ImageContainer catalogShareSelectedButtonImageContainer;
	private ImageContainer catalogBookmarksButtonImageContainer;
	private ImageContainer catalogBookmarksSelectedButtonImageContainer;
	private ImageContainer catalogSearchButtonImageContainer;
	private ImageContainer catalogSearchSelectedButtonImageContainer;

	/**
	 * Theme colors stay null until the library sets them. Each getter then substitutes its own
	 * fixed ARGB constant, so callers always get a color.
	 */
	private Integer themeToolbarTintColor;
	private Integer themeToolbarTintSecondaryColor;
	private Integer themeToolbarBackgroundColor;
	private Integer themeListCatalogsBackgroundColor;
	private Integer themeCatalogTitleColor;
	private Integer themeCatalogDescriptionColor;
	private Integer themeCatalogButtonColor;
	private Integer themeSeparatorLineColor;
	private Integer themeSingleIssueDownloaderTextColor;
	private Integer themeSingleIssueDownloaderBackgroundColor;
	private Integer themeSingleIssueDownloaderButtonsColor;
	/**
	 * Holds the top-level catalogs. It has no id of its own.
	 */
	private LibraryCatalog root;
	/**
	 * The last element is the open folder. Right after resetStack, index 0 is the catalog used as
	 * root, if any.
	 */
	private ArrayList<LibraryCatalog> catalogsStack = new ArrayList<LibraryCatalog>();
	/**
	 * A non-empty value switches getIndexCatalogs from folder contents to search results.
	 */
	private String indexFilter;

	public Library() {
		// The root is created once and never replaced, so every tree method can delegate to it.
		this.root = new LibraryCatalog(this, CatalogType.FOLDER);
	}

	public LibraryLoadInfo getLibraryLoadInfo() { return libraryLoadInfo; }
	public void setLibraryLoadInfo(LibraryLoadInfo libraryLoadInfo) { this.libraryLoadInfo = libraryLoadInfo; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getAppUrl() { return appUrl; }
	public void setAppUrl(String appUrl) { this.appUrl = appUrl; }
	public String getLibraryId() { return libraryId; }
	public void setLibraryId(String libraryId) { this.libraryId = libraryId; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public String getBaseUrl() { return baseUrl; }
	public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
	public boolean isHorizontalIndex() { return horizontalIndex; }
	public void setHorizontalIndex(boolean horizontalIndex) { this.horizontalIndex = horizontalIndex; }
	public boolean isVerticalIndex() { return verticalIndex; }
	public void setVerticalIndex(boolean verticalIndex) { this.verticalIndex = verticalIndex; }
	public boolean isCompressedResources() { return compressedResources; }
	public void setCompressedResources(boolean compressedResources) { this.compressedResources = compressedResources; }
	public void setLibraryActivityClassName(String libraryActivityClassName) { this.libraryActivityClassName = libraryActivityClassName; }
	public String getChecksum() { return checksum; }
	public void setChecksum(String checksum) { this.checksum = checksum; }
	public String getResourcesPath() { return resourcesPath; }
	public void setResourcesPath(String resourcesPath) { this.resourcesPath = resourcesPath; }
	public void setSandboxMode(boolean sandboxMode) { this.sandboxMode = sandboxMode; }
	public AndroidBackButtonMode getAndroidBackButtonMode() { return androidBackButtonMode; }
	public void setAndroidBackButtonMode(AndroidBackButtonMode mode) { this.androidBackButtonMode = mode != null ? mode : AndroidBackButtonMode.STANDARD; }
	public boolean isEnableAnalytics() { return enableAnalytics; }
	public void setEnableAnalytics(boolean enableAnalytics) { this.enableAnalytics = enableAnalytics; }
	public Integer getAnalyticsUserIdDimension() { return analyticsUserIdDimension; }
	public void setAnalyticsUserIdDimension(Integer analyticsUserIdDimension) { this.analyticsUserIdDimension = analyticsUserIdDimension; }
	public String getAnalyticsId() { return analyticsId; }
	public void setAnalyticsId(String analyticsId) { this.analyticsId = analyticsId; }
	public boolean isSingleIssueApp() { return singleIssueApp; }
	public void setSingleIssueApp(boolean singleIssueApp) { this.singleIssueApp = singleIssueApp; }
	public boolean isExpandPagesXml() { return expandPagesXml; }
	public void setExpandPagesXml(boolean expandPagesXml) { this.expandPagesXml = expandPagesXml; }
	public boolean isEnableRemoteControl() { return enableRemoteControl; }
	public void setEnableRemoteControl(boolean enableRemoteControl) { this.enableRemoteControl = enableRemoteControl; }
	public void setEnableVoiceRecognition(boolean enableVoiceRecognition) { this.enableVoiceRecognition = enableVoiceRecognition; }
	public boolean isAutoStart() { return autoStart; }
	public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }
	/** Base64 store key; non-null offers "Restore purchases". */
	public String getGooglePlayLicenseKey() { return googlePlayLicenseKey; }
	public void setGooglePlayLicenseKey(String googlePlayLicenseKey) { this.googlePlayLicenseKey = googlePlayLicenseKey; }
	public void setInstallUrlAppVersion(String installUrlAppVersion) { this.installUrlAppVersion = installUrlAppVersion; }
	public String getMinimumAppVersion() { return minimumAppVersion; }
	public void setMinimumAppVersion(String minimumAppVersion) { this.minimumAppVersion = minimumAppVersion; }
	public ArrayList<String> getLanguages() { return languages; }
	/**
	 * Returns the same list object as getLanguages.
	 */
	public List<String> getLanguageCodes() { return languages; }
	public ArrayList<String> getViewTypes() { return viewTypes; }
	public void setLibraryImageContainer(ImageContainer libraryImageContainer) { this.libraryImageContainer = libraryImageContainer; }
	public IndexSortType getIndexSortType() { return indexSortType; }
	public void setIndexSortType(IndexSortType indexSortType) { this.indexSortType = indexSortType != null ? indexSortType : IndexSortType.DOCUMENT_ORDER; }
	public ArrayList<DownloadableResource> getDownloadableResources() { return downloadableResources; }
	public LibrarySocialConfiguration getLibrarySocialConfiguration() { return librarySocialConfiguration; }
	public void setLibrarySocialConfiguration(LibrarySocialConfiguration configuration) { this.librarySocialConfiguration = configuration; }
	public ArrayList<LibrarySubscription> getAllSubscriptions() { return allSubscriptions; }
	public ArrayList<Variable> getVariables() { return variables; }
	/**
	 * May be null when no CDS list has been applied.
	 */
	public ArrayList<String> getValidApplicationPublicationIds() { return validApplicationPublicationIds; }
	public void setValidApplicationPublicationIds(ArrayList<String> ids) { this.validApplicationPublicationIds = ids; }

	public void setHorizontalLibraryGridViewCellType(LibraryCellType cellType) { this.horizontalLibraryGridViewCellType = cellType; }
	public void setVerticalLibraryGridViewCellType(LibraryCellType cellType) { this.verticalLibraryGridViewCellType = cellType; }
	public void setHorizontalLibrarySingleViewCellType(LibraryCellType cellType) { this.horizontalLibrarySingleViewCellType = cellType; }
	public void setVerticalLibrarySingleViewCellType(LibraryCellType cellType) { this.verticalLibrarySingleViewCellType = cellType; }
	public void setCatalogIndexClassName(String className) { this.catalogIndexClassName = className; }
	public void setCatalogIndexSearchClassName(String className) { this.catalogIndexSearchClassName = className; }
	public void setCatalogBookmarksClassName(String className) { this.catalogBookmarksClassName = className; }
	public boolean isShowSubscriptionsButton() { return showSubscriptionsButton; }
	public void setShowSubscriptionsButton(boolean show) { this.showSubscriptionsButton = show; }
	public boolean isShowIndexButton() { return showIndexButton; }
	public void setShowIndexButton(boolean show) { this.showIndexButton = show; }
	public boolean isShowExitButton() { return showExitButton; }
	public void setShowExitButton(boolean show) { this.showExitButton = show; }
	public boolean isShowBookmarksButton() { return showBookmarksButton; }
	public void setShowBookmarksButton(boolean show) { this.showBookmarksButton = show; }
	public boolean isShowCatalogMenu() { return showCatalogMenu; }
	public void setShowCatalogMenu(boolean show) { this.showCatalogMenu = show; }
	public boolean isShowShareButton() { return showShareButton; }
	public void setShowShareButton(boolean show) { this.showShareButton = show; }
	public boolean isShowPageSlider() { return showPageSlider; }
	public void setShowPageSlider(boolean show) { this.showPageSlider = show; }
	public boolean isShowChangeLanguageButton() { return showChangeLanguageButton; }
	public void setShowChangeLanguageButton(boolean show) { this.showChangeLanguageButton = show; }
	public boolean isShowSearchButton() { return showSearchButton; }
	public void setShowSearchButton(boolean show) { this.showSearchButton = show; }
	public ArrayList<ImageContainer> getHorizontalInfoImageContainers() { return horizontalInfoImageContainers; }
	public ArrayList<ImageContainer> getVerticalInfoImageContainers() { return verticalInfoImageContainers; }
	public ArrayList<LibraryBanner> getHorizontalBanners() { return horizontalBanners; }
	public ArrayList<LibraryBanner> getVerticalBanners() { return verticalBanners; }
	/** Seconds between two banners; never 0, so the carousel always waits. */
	public int getBannerInterval() { return bannerInterval; }
	/**
	 * For example, 10 stays 10, while 0, -3 or null become 5.
	 */
	public void setBannerInterval(Integer seconds) { this.bannerInterval = seconds != null && seconds > 0 ? seconds : DEFAULT_BANNER_INTERVAL_SECONDS; }

	public void setLibraryHomeButtonImageContainer(ImageContainer imageContainer) { this.libraryHomeButtonImageContainer = imageContainer; }
	public void setLibraryHomeSelectedButtonImageContainer(ImageContainer imageContainer) { this.libraryHomeSelectedButtonImageContainer = imageContainer; }
	public void setLibraryDownloadButtonImageContainer(ImageContainer imageContainer) { this.libraryDownloadButtonImageContainer = imageContainer; }
	public void setLibraryDownloadSelectedButtonImageContainer(ImageContainer imageContainer) { this.libraryDownloadSelectedButtonImageContainer = imageContainer; }
	public void setLibraryInfoButtonImageContainer(ImageContainer imageContainer) { this.libraryInfoButtonImageContainer = imageContainer; }
	public void setLibraryInfoSelectedButtonImageContainer(ImageContainer imageContainer) { this.libraryInfoSelectedButtonImageContainer = imageContainer; }
	public void setLibraryWebButtonImageContainer(ImageContainer imageContainer) { this.libraryWebButtonImageContainer = imageContainer; }
	public void setLibraryWebSelectedButtonImageContainer(ImageContainer imageContainer) { this.libraryWebSelectedButtonImageContainer = imageContainer; }
	public void setLibrarySearchButtonImageContainer(ImageContainer imageContainer) { this.librarySearchButtonImageContainer = imageContainer; }
	public void setLibrarySearchSelectedButtonImageContainer(ImageContainer imageContainer) { this.librarySearchSelectedButtonImageContainer = imageContainer; }
	public void setLibraryClearSearchButtonImageContainer(ImageContainer imageContainer) { this.libraryClearSearchButtonImageContainer = imageContainer; }
	public void setLibraryClearSearchSelectedButtonImageContainer(ImageContainer imageContainer) { this.libraryClearSearchSelectedButtonImageContainer = imageContainer; }
	public void setLibraryChangeLanguageButtonImageContainer(ImageContainer imageContainer) { this.libraryChangeLanguageButtonImageContainer = imageContainer; }
	public void setLibraryChangeLanguageSelectedButtonImageContainer(ImageContainer imageContainer) { this.libraryChangeLanguageSelectedButtonImageContainer = imageContainer; }
	public void setLibrarySubscriptionsButtonImageContainer(ImageContainer imageContainer) { this.librarySubscriptionsButtonImageContainer = imageContainer; }
	public void setLibrarySubscriptionsSelectedButtonImageContainer(ImageContainer imageContainer) { this.librarySubscriptionsSelectedButtonImageContainer = imageContainer; }
	public void setCatalogHomeButtonImageContainer(ImageContainer imageContainer) { this.catalogHomeButtonImageContainer = imageContainer; }
	public void setCatalogHomeSelectedButtonImageContainer(ImageContainer imageContainer) { this.catalogHomeSelectedButtonImageContainer = imageContainer; }
	public void setCatalogIndexButtonImageContainer(ImageContainer imageContainer) { this.catalogIndexButtonImageContainer = imageContainer; }
	public void setCatalogIndexSelectedButtonImageContainer(ImageContainer imageContainer) { this.catalogIndexSelectedButtonImageContainer = imageContainer; }
	public void setCatalogShareButtonImageContainer(ImageContainer imageContainer) { this.catalogShareButtonImageContainer = imageContainer; }
	public void setCatalogShareSelectedButtonImageContainer(ImageContainer imageContainer) { this.catalogShareSelectedButtonImageContainer = imageContainer; }
	public void setCatalogBookmarksButtonImageContainer(ImageContainer imageContainer) { this.catalogBookmarksButtonImageContainer = imageContainer; }
	public void setCatalogBookmarksSelectedButtonImageContainer(ImageContainer imageContainer) { this.catalogBookmarksSelectedButtonImageContainer = imageContainer; }
	public void setCatalogSearchButtonImageContainer(ImageContainer imageContainer) { this.catalogSearchButtonImageContainer = imageContainer; }
	public void setCatalogSearchSelectedButtonImageContainer(ImageContainer imageContainer) { this.catalogSearchSelectedButtonImageContainer = imageContainer; }

	/**
	 * A color set from the library wins. Setting null restores the getter's built-in default.
	 */
	public Integer getThemeToolbarTintColor() { return themeToolbarTintColor != null ? themeToolbarTintColor : Integer.valueOf(0xFFFFFFFF); }
	public void setThemeToolbarTintColor(Integer color) { this.themeToolbarTintColor = color; }
	public Integer getThemeToolbarTintSecondaryColor() { return themeToolbarTintSecondaryColor != null ? themeToolbarTintSecondaryColor : Integer.valueOf(0xFFBDBDBD); }
	public void setThemeToolbarTintSecondaryColor(Integer color) { this.themeToolbarTintSecondaryColor = color; }
	public Integer getThemeToolbarBackgroundColor() { return themeToolbarBackgroundColor != null ? themeToolbarBackgroundColor : Integer.valueOf(0xFF37474F); }
	public void setThemeToolbarBackgroundColor(Integer color) { this.themeToolbarBackgroundColor = color; }
	public Integer getThemeListCatalogsBackgroundColor() { return themeListCatalogsBackgroundColor != null ? themeListCatalogsBackgroundColor : Integer.valueOf(0xFFECEFF1); }
	public void setThemeListCatalogsBackgroundColor(Integer color) { this.themeListCatalogsBackgroundColor = color; }
	public Integer getThemeCatalogTitleColor() { return themeCatalogTitleColor != null ? themeCatalogTitleColor : Integer.valueOf(0xFF212121); }
	public void setThemeCatalogTitleColor(Integer color) { this.themeCatalogTitleColor = color; }
	public Integer getThemeCatalogDescriptionColor() { return themeCatalogDescriptionColor != null ? themeCatalogDescriptionColor : Integer.valueOf(0xFF616161); }
	public void setThemeCatalogDescriptionColor(Integer color) { this.themeCatalogDescriptionColor = color; }
	public Integer getThemeCatalogButtonColor() { return themeCatalogButtonColor != null ? themeCatalogButtonColor : Integer.valueOf(0xFF1976D2); }
	public void setThemeCatalogButtonColor(Integer color) { this.themeCatalogButtonColor = color; }
	public Integer getThemeSeparatorLineColor() { return themeSeparatorLineColor != null ? themeSeparatorLineColor : Integer.valueOf(0xFFB0BEC5); }
	public void setThemeSeparatorLineColor(Integer color) { this.themeSeparatorLineColor = color; }
	public Integer getThemeSingleIssueDownloaderTextColor() { return themeSingleIssueDownloaderTextColor != null ? themeSingleIssueDownloaderTextColor : Integer.valueOf(0xFFFFFFFF); }
	public void setThemeSingleIssueDownloaderTextColor(Integer color) { this.themeSingleIssueDownloaderTextColor = color; }
	public Integer getThemeSingleIssueDownloaderBackgroundColor() { return themeSingleIssueDownloaderBackgroundColor != null ? themeSingleIssueDownloaderBackgroundColor : Integer.valueOf(0xFF37474F); }
	public void setThemeSingleIssueDownloaderBackgroundColor(Integer color) { this.themeSingleIssueDownloaderBackgroundColor = color; }
	public Integer getThemeSingleIssueDownloaderButtonsColor() { return themeSingleIssueDownloaderButtonsColor != null ? themeSingleIssueDownloaderButtonsColor : Integer.valueOf(0xFF1976D2); }
	public void setThemeSingleIssueDownloaderButtonsColor(Integer color) { this.themeSingleIssueDownloaderButtonsColor = color; }
	// Catalog tree ---------------------------------------------------------------------------

	/**
	 * Adds a top-level catalog. A catalog limited to other languages than the current one stays
	 * out, so that a new parse after a language change holds the catalogs of that language.
	 */
	public void addCatalog(LibraryCatalog catalog) {
		// Null or empty catalog languages keep the catalog for every language. With current
		// language "fr", a catalog limited to ["en","de"] is dropped and one limited to ["fr"] is
		// kept.
		ArrayList<String> catalogLanguages = catalog.getLanguages();
		// getCurrentLanguage reads the cache on each call, so the filter follows the language
		// saved at the time the catalog is added.
		if (catalogLanguages == null || catalogLanguages.isEmpty() || catalogLanguages.contains(getCurrentLanguage())) {
			root.addChildCatalog(catalog);
		}
	}

	/**
	 * Top-level catalogs left after the CDS filter. The first one is the issue of a single-issue
	 * app.
	 */
	public ArrayList<LibraryCatalog> getDirectValidCatalogs() {
		return root.getDirectValidCatalogs();
	}

	/**
	 * Covers every level without the CDS filter. The lookups below scan this list linearly.
	 */
	public ArrayList<LibraryCatalog> getAllDescendantCatalogs() {
		return root.getAllDescendantCatalogs();
	}

	public ArrayList<LibraryCatalog> getLibraryCatalogsSortedByDateOldestFirst() {
		return root.getLibraryCatalogsSortedByDateOldestFirst();
	}

	/**
	 * Searches every level, folders and intelligent folder contents included. Null if absent.
	 */
	public LibraryCatalog getCatalogWithId(String catalogId) {
		// A null id returns null without scanning. If ids repeat, the first catalog in tree order
		// wins.
		if (catalogId != null) {
			for (LibraryCatalog catalog : getAllDescendantCatalogs()) {
				if (catalogId.equals(catalog.getCatalogId())) {
					return catalog;
				}
			}
		}
		return null;
	}

	/**
	 * Catalogs of every level that pass the CDS filter, walking into folders, in tree order.
	 */
	ArrayList<LibraryCatalog> getAllValidDescendantCatalogs() {
		// Unlike getAllDescendantCatalogs, only catalogs that pass the CDS filter at their level
		// are kept. A folder that fails the filter also hides everything inside it.
		ArrayList<LibraryCatalog> result = new ArrayList<LibraryCatalog>();
		addValidDescendants(root, result);
		return result;
	}

	private void addValidDescendants(LibraryCatalog parent, ArrayList<LibraryCatalog> result) {
		for (LibraryCatalog catalog : parent.getDirectValidCatalogs()) {
			result.add(catalog);
			// A GO_UP_FOLDER is added to the result but never walked into.
			if (isFolder(catalog) && !CatalogType.GO_UP_FOLDER.equals(catalog.getCatalogType())) {
				addValidDescendants(catalog, result);
			}
		}
	}

	private static boolean isFolder(LibraryCatalog catalog) {
		CatalogType type = catalog.getCatalogType();
		// All three folder kinds are excluded from search results.
		return CatalogType.FOLDER.equals(type) || CatalogType.INTELLIGENT_FOLDER.equals(type) || CatalogType.GO_UP_FOLDER.equals(type);
	}

	/**
	 * Applies the CDS list of valid catalog ids to every level. Each level filters its children
	 * again the next time it is read.
	 */
	public void keepPublicationsWithIds(ArrayList<String> validIds) {
		// The list is stored before the resets. The root is reset on its own, then every catalog
		// below it.
		this.validApplicationPublicationIds = validIds;
		root.resetDirectValidCatalogs();
		for (LibraryCatalog catalog : getAllDescendantCatalogs()) {
			catalog.resetDirectValidCatalogs();
		}
	}

	// Library screen: folder stack, index and search -------------------------------------------

	/**
	 * What the library grid shows: the search results while a filter is set, otherwise the
	 * catalogs of the open folder (the top level when none is open), in the library's order.
	 */
	public ArrayList<LibraryCatalog> getIndexCatalogs() {
		// Search mode ignores both the open folder and the sort type, and looks through the whole
		// valid tree.
		if (!StringUtils.isEmpty(indexFilter)) {
			// The filter is lowercased once with the default locale. contains lowercases each
			// field the same way, so "Spring" matches a title such as "SPRING issue".
			String filter = indexFilter.toLowerCase(Locale.getDefault());
			ArrayList<LibraryCatalog> found = new ArrayList<LibraryCatalog>();
			for (LibraryCatalog catalog : getAllValidDescendantCatalogs()) {
				// Folders never appear in results. A null title, subtitle or description just
				// fails that field.
				if (!isFolder(catalog) && (contains(catalog.getTitle(), filter) || contains(catalog.getSubtitle(), filter) || contains(catalog.getCatalogDescription(), filter))) {
					found.add(catalog);
				}
			}
			return found;
		}
		// An empty stack means the top level, otherwise the folder on top of the stack.
		LibraryCatalog level = isStackVoid() ? root : getLibraryCatalogStackRoot();
		if (IndexSortType.PUBLISH_DATE_NEWEST_FIRST.equals(indexSortType)) {
			return level.getLibraryCatalogsSortedByDateNewestFirst();
		} else if (IndexSortType.PUBLISH_DATE_OLDEST_FIRST.equals(indexSortType)) {
			return level.getLibraryCatalogsSortedByDateOldestFirst();
		}
		// Returns a new list, so changes by the caller leave the level's own list untouched.
		return new ArrayList<LibraryCatalog>(level.getDirectValidCatalogs());
	}

	/**
	 * Null text never matches.
	 */
	private static boolean contains(String text, String lowerCaseFilter) {
		return text != null && text.toLowerCase(Locale.getDefault()).contains(lowerCaseFilter);
	}

	/**
	 * Keeps, in the index, the catalogs whose title, subtitle or description contains the text
	 * (ignoring case). Null or empty text shows the folder again.
	 */
	public void filterIndexCatalogs(String filter) {
		// Only stores the filter; getIndexCatalogs applies it on every call. Passing null has the
		// same effect as resetIndexCatalog.
		this.indexFilter = filter;
	}

	public void resetIndexCatalog() {
		this.indexFilter = null;
	}

	/**
	 * Empties the folder stack; when a catalog is marked to be used as root, it becomes the only
	 * entry.
	 */
	public void resetStack() {
		catalogsStack.clear();
		// getUseAsRootCatalog scans the whole tree, and the first catalog marked as root wins.
		LibraryCatalog rootCatalog = getUseAsRootCatalog();
		if (rootCatalog != null) {
			catalogsStack.add(rootCatalog);
		}
	}

	/**
	 * Pushing the catalog that is already on top (a root folder opened again) keeps one entry.
	 */
	public void pushCatalogInStack(LibraryCatalog catalog) {
		// Only the top is compared. For example, with stack [A, B], pushing B leaves it unchanged,
		// while pushing A gives [A, B, A].
		if (isStackVoid() || !getLibraryCatalogStackRoot().equals(catalog)) {
			catalogsStack.add(catalog);
		}
	}

	public void popStack() {
		// Popping an empty stack does nothing.
		if (!isStackVoid()) {
			catalogsStack.remove(catalogsStack.size() - 1);
		}
	}

	public boolean isStackVoid() {
		return catalogsStack.isEmpty();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<LibraryCatalog> getCatalogsStack() {
		return catalogsStack;
	}

	public int getCatalogStackSize() {
		return catalogsStack.size();
	}

	public boolean isCatalogInStack(LibraryCatalog catalog) {
		return catalogsStack.contains(catalog);
	}

	/**
	 * The folder open on screen (the last one pushed), whose title the screen shows; null at the
	 * top level. Right after resetStack it is the catalog used as root.
	 */
	public LibraryCatalog getLibraryCatalogStackRoot() {
		return isStackVoid() ? null : catalogsStack.get(catalogsStack.size() - 1);
	}

	/**
	 * True when the library opens on a catalog used as root and the screen is at that level, where
	 * back leaves the screen instead of going up.
	 */
	public boolean isInUseAsRootCatalog() {
		// Right after resetStack the stack is [root catalog], size 1, so this is true. After
		// opening a subfolder the size is 2, so it is false.
		return getUseAsRootCatalog() != null && catalogsStack.size() <= 1;
	}

	private LibraryCatalog getUseAsRootCatalog() {
		for (LibraryCatalog catalog : getAllDescendantCatalogs()) {
			if (catalog.isUseAsRoot()) {
				return catalog;
			}
		}
		return null;
	}

	/**
	 * Fills every intelligent folder with its cached contents and refreshes it from its server in
	 * the background, so that search also finds their catalogs.
	 */
	public void downloadIntelligentFolders() {
		// Every folder is filled from its cache before the first download starts, because the
		// helper returns a complete list first. Each download uses its own
		// IntelligentFolderManager.
		for (LibraryCatalog folder : fillIntelligentFoldersFromCache()) {
			new IntelligentFolderManager().startDownload(folder);
		}
	}

	/**
	 * Returns the intelligent folders that have a URL, after filling each with its cached contents.
	 */
	ArrayList<LibraryCatalog> fillIntelligentFoldersFromCache() {
		ArrayList<LibraryCatalog> folders = new ArrayList<LibraryCatalog>();
		for (LibraryCatalog catalog : getAllDescendantCatalogs()) {
			// Intelligent folders without a URL are neither filled nor downloaded.
			if (CatalogType.INTELLIGENT_FOLDER.equals(catalog.getCatalogType()) && catalog.getIntelligentFolderUrl() != null) {
				new IntelligentFolderManager().fillLibraryWithCacheIntelligentFolder(catalog);
				folders.add(catalog);
			}
		}
		return folders;
	}

	// Store -------------------------------------------------------------------------------------

	/**
	 * SKUs of the catalogs and subscriptions, each once.
	 */
	public ArrayList<String> getAllSkus() {
		// Catalog SKUs come first, in tree order, then subscription SKUs. The contains checks drop
		// repeats, including a SKU shared by a catalog and a subscription.
		ArrayList<String> skus = new ArrayList<String>();
		for (LibraryCatalog catalog : getAllDescendantCatalogs()) {
			if (catalog.getSku() != null && !skus.contains(catalog.getSku())) {
				skus.add(catalog.getSku());
			}
		}
		for (LibrarySubscription subscription : allSubscriptions) {
			if (subscription.getSku() != null && !skus.contains(subscription.getSku())) {
				skus.add(subscription.getSku());
			}
		}
		return skus;
	}

	/**
	 * Subscriptions without an id are skipped. A null subscriptionId never matches, so the result
	 * is then null.
	 */
	public LibrarySubscription getAndroidSubscriptionWithId(String subscriptionId) {
		for (LibrarySubscription subscription : allSubscriptions) {
			if (subscription.getSubscriptionId() != null && subscription.getSubscriptionId().equals(subscriptionId)) {
				return subscription;
			}
		}
		return null;
	}

	public ArrayList<LibrarySubscription> getRelatedAndroidSubscriptionsForCatalog(LibraryCatalog catalog) {
		ArrayList<LibrarySubscription> related = new ArrayList<LibrarySubscription>();
		for (LibrarySubscription subscription : allSubscriptions) {
			// validCatalogsForLibrary is called for every subscription on each call, and any
			// catalog list it returns counts.
			if (subscription.validCatalogsForLibrary(this).contains(catalog)) {
				related.add(subscription);
			}
		}
		return related;
	}

	// State kept across parses ----------------------------------------------------------------

	/**
	 * True once this version of the library has been installed with its resources.
	 */
	public boolean isCompletelyDownloaded() {
		// The cache holds the version that was installed. For example, stored "3" with version "4"
		// gives false, so a new library version counts as not downloaded.
		String installedVersion = COInteractiveViewerApplicationCache.getInstance().getString(getCacheKey("LIBRARY_COMPLETELY_DOWNLOADED"));
		// A null version is compared as "", the same value the setter stores for it.
		return installedVersion != null && installedVersion.equals(version != null ? version : "");
	}

	public void setIsCompletelyDownloaded(boolean value) {
		// Passing true stores the current version. Passing false saves null instead of a version.
		COInteractiveViewerApplicationCache.getInstance().saveString(getCacheKey("LIBRARY_COMPLETELY_DOWNLOADED"), value ? (version != null ? version : "") : null);
	}

	/**
	 * The language chosen by the user if the library offers it; otherwise the device language if
	 * offered, else the first one offered, else the device language. Never null.
	 */
	public String getCurrentLanguage() {
		// The device language is the fallback of last resort, so the result comes from the cache,
		// the device or the offered list.
		String deviceLanguage = Locale.getDefault().getLanguage();
		String chosen = COInteractiveViewerApplicationCache.getInstance().getString(getCacheKey("LIBRARY_CURRENT_LANGUAGE"));
		// A saved choice counts only while it is offered, or while nothing is listed. With
		// ["en","es"], a saved "fr" is ignored.
		if (chosen != null && (languages.isEmpty() || languages.contains(chosen))) {
			return chosen;
		} else if (languages.isEmpty() || languages.contains(deviceLanguage)) {
			return deviceLanguage;
		}
		// With ["en","es"], no valid choice and device "de", the result is "en".
		return languages.get(0);
	}

	public void setCurrentLanguage(String languageCode) {
		// Nothing here checks that the language is offered; getCurrentLanguage ignores one that is
		// not. Catalogs already added keep the old language filter.
		COInteractiveViewerApplicationCache.getInstance().saveString(getCacheKey("LIBRARY_CURRENT_LANGUAGE"), languageCode);
	}

	/**
	 * Whether the "update the app" prompt was already shown for this library version.
	 */
	public boolean updateAsked() {
		// False when nothing was saved for this key.
		return COInteractiveViewerApplicationCache.getInstance().getBoolean(getUpdateAskedKey(), false);
	}

	/**
	 * Remembers the prompt only once the library is installed, so that it shows again after a
	 * first run whose library was never stored.
	 */
	public void markUpdateAskedIfCachedInfo() {
		if (libraryLoadInfo != null && libraryLoadInfo.hasCachedLibrary()) {
			COInteractiveViewerApplicationCache.getInstance().saveBoolean(getUpdateAskedKey(), true);
		}
	}

	private String getUpdateAskedKey() {
		// The version in the key makes a new library version ask again. For example, libraryId
		// "lib1" and version "2" give "LIBRARY_UPDATE_ASKED_lib1_2".
		return String.format("%s_%s", getCacheKey("LIBRARY_UPDATE_ASKED"), version);
	}

	private String getCacheKey(String prefix) {
		// For example, prefix "LIBRARY_CURRENT_LANGUAGE" and libraryId "lib1" give
		// "LIBRARY_CURRENT_LANGUAGE_lib1", so different libraries never share a key.
		return String.format("%s_%s", prefix, libraryId);
	}

	/**
	 * True when the library asks for a newer app version than the running one.
	 */
	public boolean updateAppNeeded() {
		// With no minimum, no update is needed. A negative comparison means the running app
		// version is older than the minimum.
		return minimumAppVersion != null && StringUtils.versionCompare(COInteractiveViewerApplication.getInstance().getApplicationVersion(), minimumAppVersion) < 0;
	}

	/**
	 * Where the user installs a newer app version; the app's store page unless the library says
	 * otherwise.
	 */
	public String getInstallUrlAppVersion() {
		// Without an explicit URL, a store address is built from the app's package name.
		return installUrlAppVersion != null ? installUrlAppVersion : "market://details?id=" + COInteractiveViewerApplication.getInstance().getPackageName();
	}

	// Local files -----------------------------------------------------------------------------

	/**
	 * Where the library resources are stored.
	 */
	public File getLocalDir() {
		// libraryLoadInfo must not be null here.
		return new File(libraryLoadInfo.getLibraryLocalCacheBaseDir(), "resources");
	}

	/**
	 * Each catalog is stored in its own folder, named after its id, inside this one.
	 */
	public File getLocalCatalogsDir() {
		return new File(libraryLoadInfo.getLibraryLocalCacheBaseDir(), "catalogs");
	}

	@Override
	public int hashCode() {
		// Hashes only libraryId, matching equals. A null id hashes to 0.
		return libraryId == null ? 0 : libraryId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Library other = (Library) obj;
		// Two libraries whose ids are both null are equal.
		return libraryId == null ? other.libraryId == null : libraryId.equals(other.libraryId);
	}
}
