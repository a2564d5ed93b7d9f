/*
 * Models one node of a library tree, which may be a publication or a folder, and derives local
 * file locations, download and purchase status, and viewer settings from its fields and its owning
 * Library. Children are attached through addChildCatalog, which also sets the back-pointer that
 * getParentIntelligentFolder walks upward. getDirectValidCatalogs can filter the children against
 * the library's valid publication ids, and getIndexCatalogs caches a sorted view of that result.
 * Download and read state are not held in fields: they are saved in
 * COInteractiveViewerApplicationCache under keys built from the library id and catalog id.
 * getStatus combines that cache with the file system, DownloadCatalogStatusManager, and purchase
 * or subscription data.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import android.os.Environment;

import com.zenmeren.codroidbilling.util.Purchase;
import com.zenmeren.codroidbilling.util.SkuDetails;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.downloader.DownloadCatalogStatusManager;
import com.zenmeren.cointeractiveviewer.model.AndroidBackButtonMode;
import com.zenmeren.cointeractiveviewer.model.ChangePageMode;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Identity is catalogId plus library, as defined by equals and hashCode, so two separately built
 * objects for the same catalog in the same library compare equal even when their other fields
 * differ.
 */
public class LibraryCatalog {

	private String title;
	private String subtitle;
	private String catalogDescription;
	private String catalogId;
	private Date publishDate;
	private boolean allowArchive;
	private CatalogType catalogType;
	private String path;
	private String checksum;
	private String downloadableResourcesChecksum;
	private String version;
	private String intelligentFolderUrl;
	private String sku;
	private boolean fullscreen;
	private boolean catalogProtected;
	private String socialShareUrl;
	private String socialShareTitle;
	private String socialShareText;
	/**
	 * Only setChildren and getChildren touch this list, and it starts null; the tree methods in
	 * this class work on allChildrenCatalogs instead.
	 */
	private ArrayList<LibraryCatalog> children;
	/**
	 * Filled by addChildCatalog and cleared in place by resetChildCatalogs; it is the source for
	 * descendant traversal and for the valid-id filter.
	 */
	private ArrayList<LibraryCatalog> allChildrenCatalogs;
	/**
	 * Lazy cache for getIndexCatalogs; it is set back to null whenever the children are reset or
	 * the valid-id filter is recomputed, so the next call rebuilds it.
	 */
	private ArrayList<LibraryCatalog> indexCatalogs;
	/**
	 * Stays null until keepPublicationsWithIds fills it; after that, getDirectValidCatalogs
	 * returns it unchanged until resetDirectValidCatalogs clears it.
	 */
	private ArrayList<LibraryCatalog> directValidCatalogs;
	private ArrayList<DownloadableResource> downloadableResources;
	private LibraryCatalog parentCatalog;
	private boolean downloading;
	private Long size;
	private Library library;
	private ImageContainer horizontalImageContainer;
	private ImageContainer verticalImageContainer;
	private ImageContainer backImageContainer;
	private Purchase purchase;
	private SkuDetails skuDetails;
	/**
	 * For these nullable Booleans, null means "inherit": the matching isX getter falls back to the
	 * Library's value, except the two voice getters, which return the raw value.
	 */
	private Boolean showIndexButton;
	private Boolean showPageSlider;
	private Boolean enableRemoteControl;
	private Boolean enableVoiceChangePage;
	private Boolean enableVoiceRecognition;
	private Boolean showExitButton;
	private Boolean showBookmarksButton;
	private Boolean showCatalogMenu;
	private Boolean showShareButton;
	private ChangePageMode changePageMode;
	private AndroidBackButtonMode androidBackButtonMode;
	private boolean enableTapNavigation;
	private Integer numPages;
	private boolean autoStart;
	private boolean enableTextSearch;
	private ArrayList<String> deviceTypes;
	private ArrayList<String> languages;
	private String minimumAppVersion;
	private boolean useAsRoot;
	
	/**
	 * catalogType is left null here, and many methods call equals on getCatalogType(), so it must
	 * be set before status, file or tree methods run.
	 */
	public LibraryCatalog(Library library) {
		this.changePageMode = ChangePageMode.AUTOMATIC;
		this.enableTapNavigation = true;
		this.library = library;
		
		this.fullscreen = false;
		this.deviceTypes = new ArrayList<String>();
		this.languages = new ArrayList<String>();
		this.downloadableResources = new ArrayList<DownloadableResource>();
		this.allChildrenCatalogs = new ArrayList<LibraryCatalog>();
	}
	
	public LibraryCatalog(Library library, CatalogType catalogType) {
		this(library);
		
		this.catalogType = catalogType;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public String getCatalogDescription() {
		return catalogDescription;
	}
	
	public void setCatalogDescription(String catalogDescription) {
		this.catalogDescription = catalogDescription;
	}
	
	public String getCatalogId() {
		return catalogId;
	}
	
	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}
	
	public boolean isAllowArchive() {
		return allowArchive;
	}
	
	public void setAllowArchive(boolean allowArchive) {
		this.allowArchive = allowArchive;
	}
	
	public CatalogType getCatalogType() {
		return catalogType;
	}
	
	public void setCatalogType(CatalogType catalogType) {
		this.catalogType = catalogType;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Derives the companion XML path by replacing the text "infocatalog.xml" in path, e.g.
	 * "a/b/infocatalog.xml" becomes "a/b/infocatalog-downloadable-resources.xml"; a path without
	 * that text comes back unchanged.
	 */
	public String getDownloadableResourcesPath() {
		return path.replace("infocatalog.xml", "infocatalog-downloadable-resources.xml");
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getIntelligentFolderUrl() {
		return intelligentFolderUrl;
	}
	
	public void setIntelligentFolderUrl(String intelligentFolderUrl) {
		this.intelligentFolderUrl = intelligentFolderUrl;
	}
	
	public String getSku() {
		return sku;
	}
	
	public void setSku(String sku) {
		this.sku = sku;
	}
	
	public ArrayList<DownloadableResource> getDownloadableResources() {
		return downloadableResources;
	}

	public void setDownloadableResources(
			ArrayList<DownloadableResource> downloadableResources) {
		this.downloadableResources = downloadableResources;
	}

	/**
	 * Never returns null: an undated catalog reads as the moment of the call, so in the date sorts
	 * it counts as the newest entry.
	 */
	public Date getPublishDate() {
		return publishDate != null ? publishDate : new Date();
	}
	
	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}
	
	public boolean isFullscreen() {
		return fullscreen;
	}
	
	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}
	
	public ImageContainer getHorizontalImageContainer() {
		return horizontalImageContainer;
	}

	public void setHorizontalImageContainer(ImageContainer horizontalImageContainer) {
		this.horizontalImageContainer = horizontalImageContainer;
	}
	
	public ImageContainer getVerticalImageContainer() {
		return verticalImageContainer;
	}

	public void setVerticalImageContainer(ImageContainer verticalImageContainer) {
		this.verticalImageContainer = verticalImageContainer;
	}
	
	public Library getLibrary() {
		return library;
	}
	
	public void setLibrary(Library library) {
		this.library = library;
	}
	
	public ArrayList<LibraryCatalog> getChildren() {
		return children;
	}
	
	public void setChildren(ArrayList<LibraryCatalog> children) {
		this.children = children;
	}
	
	public Long getSize() {
		return size;
	}
	
	public void setSize(Long size) {
		this.size = size;
	}
	
	public String getChecksum() {
		return checksum;
	}
	
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	public SkuDetails getSkuDetails() {
		return skuDetails;
	}

	public void setSkuDetails(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	public Purchase getPurchase() {
		return purchase;
	}

	public void setPurchase(Purchase purchase) {
		this.purchase = purchase;
	}
	
	public boolean isCatalogProtected() {
		return catalogProtected;
	}

	public void setCatalogProtected(boolean catalogProtected) {
		this.catalogProtected = catalogProtected;
	}
	
	public String getSocialShareUrl() {
		return socialShareUrl;
	}

	public void setSocialShareUrl(String socialShareUrl) {
		this.socialShareUrl = socialShareUrl;
	}
	
	public String getSocialShareTitle() {
		return socialShareTitle;
	}

	public void setSocialShareTitle(String socialShareTitle) {
		this.socialShareTitle = socialShareTitle;
	}

	public String getSocialShareText() {
		return socialShareText;
	}

	public void setSocialShareText(String socialShareText) {
		this.socialShareText = socialShareText;
	}

	public LibraryCatalog getParentCatalog() {
		return parentCatalog;
	}

	public void setParentCatalog(LibraryCatalog parentCatalog) {
		this.parentCatalog = parentCatalog;
	}

	public ImageContainer getBackImageContainer() {
		return backImageContainer;
	}

	public void setBackImageContainer(ImageContainer backImageContainer) {
		this.backImageContainer = backImageContainer;
	}

	/**
	 * True when any ancestor, not this node itself, is an intelligent folder.
	 */
	public boolean isInIntelligentFolder() {
		return getParentIntelligentFolder() != null;
	}

	public ArrayList<LibraryCatalog> getAllChildrenCatalogs() {
		return allChildrenCatalogs;
	}

	public void setAllChildrenCatalogs(ArrayList<LibraryCatalog> allChildrenCatalogs) {
		this.allChildrenCatalogs = allChildrenCatalogs;
	}

	/**
	 * Built on first call from doGetAllIndexCatalogs and then reused, so a later change of the
	 * library's sort type or of the children shows only after resetChildCatalogs or
	 * keepPublicationsWithIds clears the cache.
	 */
	public ArrayList<LibraryCatalog> getIndexCatalogs() {
		if(indexCatalogs == null) {
			ArrayList<LibraryCatalog> aCatalogs = new ArrayList<LibraryCatalog>();
			aCatalogs.addAll(doGetAllIndexCatalogs());
			indexCatalogs = aCatalogs;
		}
		return indexCatalogs;
	}
	
	/**
	 * Depth-first pre-order walk over allChildrenCatalogs: each child is added before its own
	 * descendants, and only FOLDER and INTELLIGENT_FOLDER nodes are descended into. For children
	 * [F(a, b), c] the result is [F, a, b, c]. The valid-id filter is not applied here.
	 */
	public ArrayList<LibraryCatalog> getAllDescendantCatalogs() {
		ArrayList<LibraryCatalog> aCatalogs = new ArrayList<LibraryCatalog>();
		
		for(LibraryCatalog aCatalog : getAllChildrenCatalogs()) {
			aCatalogs.add(aCatalog);
			if(aCatalog.getCatalogType().equals(CatalogType.FOLDER) || aCatalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER)) {
				aCatalogs.addAll(aCatalog.getAllDescendantCatalogs());
			}
		}
		
		return aCatalogs;
	}
	
	/**
	 * Filters only when the library uses CDS, has a valid-id list, this node is not an intelligent
	 * folder, and no ancestor is one; in every other case it returns the live allChildrenCatalogs
	 * list itself, not a copy. Once the filter has run, its result is kept even if those
	 * conditions later change.
	 */
	public ArrayList<LibraryCatalog> getDirectValidCatalogs() {
		ArrayList<LibraryCatalog> retVal = null;
		
		if(directValidCatalogs != null) {
			retVal = directValidCatalogs;
		} else {
			if(library.getLibraryLoadInfo().useCDS() && library.getValidApplicationPublicationIds() != null && !getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER) && getParentIntelligentFolder() == null) {
				keepPublicationsWithIds(library.getValidApplicationPublicationIds());
				retVal = directValidCatalogs;
			} else {
				retVal = allChildrenCatalogs;
			}
		}
		return retVal;
	}
	
	/**
	 * Starts from a copy of the children and removes each one whose id is absent from the list, so
	 * the children list itself keeps every entry. The index cache is cleared so it will be rebuilt
	 * from the filtered set.
	 */
	private void keepPublicationsWithIds(ArrayList<String> validApplicationPublicationIds) {
		directValidCatalogs = new ArrayList<LibraryCatalog>(getAllChildrenCatalogs());
		indexCatalogs = null;
		for(LibraryCatalog aCatalog : getAllChildrenCatalogs()) {
			if(!validApplicationPublicationIds.contains(aCatalog.getCatalogId())) {
				directValidCatalogs.remove(aCatalog);
			}
		}
	}
	
	/**
	 * directValidCatalogs is not cleared here, so call resetDirectValidCatalogs as well, or the
	 * filtered list keeps pointing at the old children.
	 */
	public void resetChildCatalogs() {
		indexCatalogs = null;
		allChildrenCatalogs.clear();
	}
	
	public void resetDirectValidCatalogs() {
		directValidCatalogs = null;
	}
	
	/**
	 * Setting the parent first lets the new child resolve getParentIntelligentFolder and
	 * isInIntelligentFolder through this node.
	 */
	public void addChildCatalog(LibraryCatalog aCatalog) {
		aCatalog.setParentCatalog(this);
		allChildrenCatalogs.add(aCatalog);
	}

	/**
	 * Returns the nearest intelligent-folder ancestor, or null at the root. For root → IF → folder
	 * → this, the walk checks folder, then IF, and returns IF.
	 */
	public LibraryCatalog getParentIntelligentFolder() {
		LibraryCatalog retVal = null;
		
		if(parentCatalog == null) {
			retVal = null;
		} else if(parentCatalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER)) {
			retVal = parentCatalog;
		} else {
			retVal = parentCatalog.getParentIntelligentFolder();
		}
		
		return retVal;
	}

	/**
	 * PUBLISH_DATE_NEWEST_FIRST and PUBLISH_DATE_OLDEST_FIRST give sorted copies; any other sort
	 * type returns getDirectValidCatalogs as is, in insertion order.
	 */
	private ArrayList<LibraryCatalog> doGetAllIndexCatalogs() {
		return getLibrary().getIndexSortType().equals(IndexSortType.PUBLISH_DATE_NEWEST_FIRST) ? getLibraryCatalogsSortedByDateNewestFirst() : (getLibrary().getIndexSortType().equals(IndexSortType.PUBLISH_DATE_OLDEST_FIRST) ? getLibraryCatalogsSortedByDateOldestFirst() : getDirectValidCatalogs());
	}

	public ArrayList<LibraryCatalog> getLibraryCatalogsSortedByDateOldestFirst() {
		// Sorting a copy keeps the order of the shared children list unchanged for other callers.
		ArrayList<LibraryCatalog> catalogsToSort = new ArrayList<LibraryCatalog>(getDirectValidCatalogs());
		Collections.sort(catalogsToSort, new Comparator<LibraryCatalog>() {
			@Override
			public int compare(LibraryCatalog lhs, LibraryCatalog rhs) {
				// Ascending order by date; a null date on the left sorts it before the other
				// entry.
				return lhs.getPublishDate() == null ? -1 : (rhs.getPublishDate() == null ? 1 : lhs.getPublishDate().compareTo(rhs.getPublishDate()));
			}
		});
		return catalogsToSort;
	}

	public ArrayList<LibraryCatalog> getLibraryCatalogsSortedByDateNewestFirst() {
		ArrayList<LibraryCatalog> catalogsToSort = new ArrayList<LibraryCatalog>(getDirectValidCatalogs());
		Collections.sort(catalogsToSort, new Comparator<LibraryCatalog>() {
			@Override
			public int compare(LibraryCatalog lhs, LibraryCatalog rhs) {
				// The arguments are swapped in compareTo, which gives descending order, newest
				// first.
				return lhs.getPublishDate() == null ? 1 : (rhs.getPublishDate() == null ? -1 : rhs.getPublishDate().compareTo(lhs.getPublishDate()));
			}
		});
		return catalogsToSort;
	}
	
	/**
	 * Key for the stored download version, e.g. library "lib1" and catalog "42" give
	 * "COMPLETELY_DOWNLOADED_lib1_42"; the read and bookmark keys use the same "lib1_42" suffix.
	 */
	public String getCompleteDownloadedCatalogId() {
		return String.format("COMPLETELY_DOWNLOADED_%s", getUniqueCatalogId());
	}
	
	public String getUniqueCatalogId() {
		return String.format("%s_%s", getLibrary().getLibraryId(), getCatalogId());
	}

	public String getReadCatalogId() {
		return String.format("READ_%s", getUniqueCatalogId());
	}
	
	public String getBookmarksCatalogId() {
		return String.format("BOOKMARKS_%s", getUniqueCatalogId());
	}

	/**
	 * The stored version is cleared and the manager is notified before the files are deleted, so
	 * status checks after this point already report not downloaded.
	 */
	public void archive() {
		setIsDownloaded(false);
		DownloadCatalogStatusManager.getInstance().catalogArchived(this);
		FileUtils.deleteDirectory(getLocalBaseDir(), true);
	}
	
	/**
	 * A catalog without a version always counts as up to date; otherwise it must exactly match the
	 * version stored by setIsDownloaded.
	 */
	public boolean isUpToDate() {
		return version == null ? true : (version.equals(getLastDownloadedVersion()));
	}
	
	public boolean canBeBought() {
		return getSku() != null;
	}
	
	/**
	 * The catalog id is used directly as the folder name under the library's catalogs directory.
	 */
	public File getLocalBaseDir() {
		File localCatalogsDir = library.getLocalCatalogsDir();
		return new File(localCatalogsDir, catalogId);
	}
	
	public File getLocalFile() {
		File file;
		if(getCatalogType().equals(CatalogType.INTERACTIVE)) {
			String fileName = FileUtils.getBaseName(getPath());
			file = new File(getLocalBaseDir(), fileName);
		} else {
			String fileName = FileUtils.getFileName(getPath());
			
			File sdCardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
			file = new File(sdCardDir, String.format("%s/%s", getUniqueCatalogId(), fileName));
			if(!file.exists()) {
				file = new File(getLocalBaseDir(), String.format("%s/%s", getUniqueCatalogId(), fileName));
			}
		}
		return file;
	}
	
	/**
	 * Same lookup order as getLocalFile, applied to the companion resources path.
	 */
	public File getLocalDownloadableResourcesFile() {
		File file;
		if(getCatalogType().equals(CatalogType.INTERACTIVE)) {
			String fileName = FileUtils.getBaseName(getDownloadableResourcesPath());
			file = new File(getLocalBaseDir(), fileName);
		} else {
			String fileName = FileUtils.getFileName(getDownloadableResourcesPath());
			
			File sdCardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
			file = new File(sdCardDir, String.format("%s/%s", getUniqueCatalogId(), fileName));
			if(!file.exists()) {
				file = new File(getLocalBaseDir(), String.format("%s/%s", getUniqueCatalogId(), fileName));
			}
		}
		return file;
	}

	/**
	 * Page numbers go straight into the name, e.g. 3 gives "infocatalog-page-3.xml", resolved with
	 * the same INTERACTIVE and external-storage rules as getLocalFile.
	 */
	public File getLocalPageFile(int numPage) {
		String xmlFileName = String.format("infocatalog-page-%d.xml", numPage);
		File file;
		if(getCatalogType().equals(CatalogType.INTERACTIVE)) {
			file = new File(getLocalBaseDir(), xmlFileName);
		} else {
			File sdCardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
			file = new File(sdCardDir, String.format("%s/%s", getUniqueCatalogId(), xmlFileName));
			if(!file.exists()) {
				file = new File(getLocalBaseDir(), String.format("%s/%s", getUniqueCatalogId(), xmlFileName));
			}
		}
		return file;
	}
	
	/**
	 * Uses a fixed file name under the base dir, whatever the remote path is called; isDownloaded
	 * checks this file for the interactive types.
	 */
	public File getInteractiveCatalogXMLFile() {
		return new File(getLocalBaseDir(), "infocatalog.xml");
	}

	public File getInteractiveCatalogDownloadableResourcesFile() {
		return new File(getLocalBaseDir(), "infocatalog-downloadable-resources.xml");
	}
	
	public boolean isBoughtNow() {
		return isBoughtNowDirectlyOrWithSuscription();
	}

	/**
	 * Having any Purchase object counts as bought. Without one, the catalog counts as bought while
	 * at least one related subscription reports isValidNow.
	 */
	private boolean isBoughtNowDirectlyOrWithSuscription() {
		boolean retVal = true;

		Purchase purchase = getPurchase();
		if(purchase == null) {
			retVal = false;
			for(LibrarySubscription aSubscription : getRelatedAndroidSubscriptions()) {
				if(aSubscription.isValidNow()) {
					retVal = true;
					break;
				}
			}
		}

		return retVal;
	}
	
	private ArrayList<LibrarySubscription> getRelatedAndroidSubscriptions() {
		return library.getRelatedAndroidSubscriptionsForCatalog(this);
	}

	public boolean isDownloading() {
		return DownloadCatalogStatusManager.getInstance().isCatalogDownloading(this);
	}
	
	/**
	 * Some labels differ from the enum constant names, e.g. BOUGHT_AND_DOWNLOADING becomes
	 * "BOUGHT_DOWNLOADING", so don't swap this for name(). Constants not listed give "UNKNOWN",
	 * and a null argument throws in the switch.
	 */
	public static String libraryCatalogStatusToString(LibraryCatalogStatus aStatus) {
		String retVal = "UNKNOWN";
		
		switch(aStatus) {
			case NOT_BOUGHT:
				retVal = "NOT_BOUGHT";
				break;
			case NOT_DOWNLOADED:
				retVal = "NOT_DOWNLOADED";
				break;
			case BOUGHT_AND_NOT_DOWNLOADED:
				retVal = "BOUGHT_NOT_DOWNLODADED";
				break;
			case BOUGHT_AND_DOWNLOADING:
				retVal = "BOUGHT_DOWNLOADING";
				break;
			case BOUGHT_AND_DOWNLOADED:
				retVal = "BOUGHT_DOWNLOADED";
				break;
			case DOWNLOADED:
				retVal = "DOWNLOADED";
				break;
			case DOWNLOADING:
				retVal = "DOWNLOADING";
				break;
			case BOUGHT_AND_DOWNLOAD_PENDING_UPDATE:
				retVal = "BOUGHT_DOWNLOADED_PENDING_UPDATE";
				break;
			case DOWNLOADED_PENDING_UPDATE:
				retVal = "DOWNLOADED_PENDING_UPDATE";
				break;
		}
		
		return retVal;
	}
	
	/**
	 * Requires both a stored version (any non-null value, including "") and the expected file on
	 * disk. INTERACTIVE and INTERACTIVE_PACKAGE check infocatalog.xml; every other type checks
	 * getLocalFile.
	 */
	public boolean isDownloaded() {
		boolean retVal;
		
		String lastDownloadVersion = getLastDownloadedVersion();
		if(lastDownloadVersion != null) {
			retVal = getCatalogType().equals(CatalogType.INTERACTIVE) || getCatalogType().equals(CatalogType.INTERACTIVE_PACKAGE) ? getInteractiveCatalogXMLFile().exists() : getLocalFile().exists();
		} else {
			retVal = false;
		}
		
		return retVal;
	}

	/**
	 * An unversioned catalog stores "" so that isDownloaded's non-null test still passes; only the
	 * true branch notifies the status manager.
	 */
	public void setIsDownloaded(boolean value) {
		if(value) {
			setLastDownloadedVersion(getVersion() != null ? getVersion() : "");
			DownloadCatalogStatusManager.getInstance().catalogFinishedDownload(this);
		} else {
			setLastDownloadedVersion(null);
		}
	}

	public String getLastDownloadedVersion() {
		String completeId = getCompleteDownloadedCatalogId();
		return COInteractiveViewerApplicationCache.getInstance().getString(completeId);
	}
	
	public void setLastDownloadedVersion(String lastDownloadedVersion) {
		String completeId = getCompleteDownloadedCatalogId();
		COInteractiveViewerApplicationCache.getInstance().saveString(completeId, lastDownloadedVersion);
	}
	
	public boolean isRead() {
		String readId = getReadCatalogId();
		return COInteractiveViewerApplicationCache.getInstance().getBoolean(readId, false);
	}
	
	public void setIsRead(boolean value) {
		String readId = getReadCatalogId();
		COInteractiveViewerApplicationCache.getInstance().saveBoolean(readId, value);
	}
	
	/**
	 * Folder-like types always report DOWNLOADED. For purchasable catalogs, an active download
	 * wins before the purchase is checked. For example, a catalog with a sku, no purchase, no
	 * valid subscription and no download running is NOT_BOUGHT even if its files are on disk.
	 */
	public LibraryCatalogStatus getStatus() {
		LibraryCatalogStatus aStatus;
		
		if(getCatalogType().equals(CatalogType.FOLDER) || getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER) || getCatalogType().equals(CatalogType.GO_UP_FOLDER)) {
			aStatus = LibraryCatalogStatus.DOWNLOADED;
		} else if(canBeBought()) {
			if(isDownloading()) {
				aStatus = LibraryCatalogStatus.BOUGHT_AND_DOWNLOADING;
			} else {
				if(isBoughtNow()) {
					if(isDownloaded()) {
						aStatus = isUpToDate() ? LibraryCatalogStatus.BOUGHT_AND_DOWNLOADED : LibraryCatalogStatus.BOUGHT_AND_DOWNLOAD_PENDING_UPDATE;
					} else {
						aStatus = LibraryCatalogStatus.BOUGHT_AND_NOT_DOWNLOADED;	
					}
				} else {
					aStatus = LibraryCatalogStatus.NOT_BOUGHT;
				}
			}

		} else {
			if(isDownloading()) {
				aStatus = LibraryCatalogStatus.DOWNLOADING;
			} else {
				if(isDownloaded()) {
					aStatus = isUpToDate() ? LibraryCatalogStatus.DOWNLOADED : LibraryCatalogStatus.DOWNLOADED_PENDING_UPDATE;
				} else {
					aStatus = LibraryCatalogStatus.NOT_DOWNLOADED;
				}
			}
		}

		
		return aStatus;
	}
	
	public boolean hasSkuDetails() {
		return getSkuDetails() != null;
	}
	
	/**
	 * Same pattern as the other Boolean overrides: the catalog's value if set, otherwise the
	 * library-wide setting.
	 */
	public boolean isShowIndexButton() {
		return showIndexButton != null ? showIndexButton : library.isShowIndexButton();
	}
	
	public void setShowIndexButton(Boolean showIndexButton) {
		this.showIndexButton = showIndexButton;
	}
	
	public boolean isShowPageSlider() {
		return showPageSlider != null ? showPageSlider : library.isShowPageSlider();
	}
	
	public void setShowPageSlider(Boolean showPageSlider) {
		this.showPageSlider = showPageSlider;
	}

	public boolean isEnableRemoteControl() {
		return enableRemoteControl != null ? enableRemoteControl : library.isEnableRemoteControl();
	}

	public void setEnableRemoteControl(Boolean enableRemoteControl) {
		this.enableRemoteControl = enableRemoteControl;
	}
	
	public Boolean getEnableVoiceChangePage() {
		return enableVoiceChangePage;
	}

	public void setEnableVoiceChangePage(Boolean enableVoiceChangePage) {
		this.enableVoiceChangePage = enableVoiceChangePage;
	}

	public Boolean getEnableVoiceRecognition() {
		return enableVoiceRecognition;
	}

	public void setEnableVoiceRecognition(Boolean enableVoiceRecognition) {
		this.enableVoiceRecognition = enableVoiceRecognition;
	}

	public boolean isShowExitButton() {
		return showExitButton != null ? showExitButton : library.isShowExitButton();
	}
	
	public void setShowExitButton(Boolean showExitButton) {
		this.showExitButton = showExitButton;
	}
	
	public boolean isShowBookmarksButton() {
		return showBookmarksButton != null ? showBookmarksButton : library.isShowBookmarksButton();
	}
	
	public void setShowBookmarksButton(Boolean showBookmarksButton) {
		this.showBookmarksButton = showBookmarksButton;
	}
	
	public boolean isShowCatalogMenu() {
		return showCatalogMenu != null ? showCatalogMenu : library.isShowCatalogMenu();
	}
	
	public void setShowCatalogMenu(Boolean showCatalogMenu) {
		this.showCatalogMenu = showCatalogMenu;
	}
	
	public boolean isEnableTapNavigation() {
		return enableTapNavigation;
	}

	/**
	 * The parameter is a Boolean but the field is a primitive, so passing null throws on unboxing.
	 */
	public void setEnableTapNavigation(Boolean enableTapNavigation) {
		this.enableTapNavigation = enableTapNavigation;
	}
	
	public boolean isShowShareButton() {
		return showShareButton != null ? showShareButton : library.isShowShareButton();
	}

	public void setShowShareButton(Boolean showShareButton) {
		this.showShareButton = showShareButton;
	}
	
	public ChangePageMode getChangePageMode() {
		return changePageMode;
	}
	
	public void setChangePageMode(ChangePageMode changePageMode) {
		this.changePageMode = changePageMode;
	}

	/**
	 * A null catalog value means the library's back-button mode applies.
	 */
	public AndroidBackButtonMode getAndroidBackButtonMode() {
		return androidBackButtonMode == null ? library.getAndroidBackButtonMode() : androidBackButtonMode;
	}

	public void setAndroidBackButtonMode(AndroidBackButtonMode androidBackButtonMode) {
		this.androidBackButtonMode = androidBackButtonMode;
	}
	
	public Integer getNumPages() {
		return numPages;
	}
	
	public void setNumPages(Integer numPages) {
		this.numPages = numPages;
	}
	
	public String getDownloadableResourcesChecksum() {
		return downloadableResourcesChecksum;
	}

	public void setDownloadableResourcesChecksum(String downloadableResourcesChecksum) {
		this.downloadableResourcesChecksum = downloadableResourcesChecksum;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean isEnableTextSearch() {
		return enableTextSearch;
	}

	public void setEnableTextSearch(boolean enableTextSearch) {
		this.enableTextSearch = enableTextSearch;
	}
	
	public ArrayList<String> getDeviceTypes() {
		return deviceTypes;
	}

	public void setDeviceTypes(ArrayList<String> deviceTypes) {
		this.deviceTypes = deviceTypes;
	}

	public ArrayList<String> getLanguages() {
		return languages;
	}

	public void setLanguages(ArrayList<String> languages) {
		this.languages = languages;
	}
	
	public String getMinimumAppVersion() {
		return minimumAppVersion;
	}

	public void setMinimumAppVersion(String minimumAppVersion) {
		this.minimumAppVersion = minimumAppVersion;
	}

	/**
	 * False when no minimum is set; otherwise true only when StringUtils.versionCompare ranks the
	 * running app version below the minimum.
	 */
	public boolean updateAppNeeded() {
		boolean updateNeeded = false;
		if(minimumAppVersion != null) {
			String currentAppVersion = COInteractiveViewerApplication.getInstance().getApplicationVersion();
			if(StringUtils.versionCompare(currentAppVersion, minimumAppVersion) < 0) {
				updateNeeded = true;
			}
		}
		return updateNeeded;
	}
	
	/**
	 * Uses the same two fields as equals, so equal catalogs hash alike; the result also depends on
	 * Library.hashCode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((catalogId == null) ? 0 : catalogId.hashCode());
		result = prime * result
				+ ((library == null) ? 0 : library.hashCode());
		return result;
	}

	/**
	 * Comparing with getClass means an instance of a subclass never equals a plain LibraryCatalog.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LibraryCatalog other = (LibraryCatalog) obj;
		if (catalogId == null) {
			if (other.catalogId != null)
				return false;
		} else if (!catalogId.equals(other.catalogId))
			return false;
		if (library == null) {
			if (other.library != null)
				return false;
		} else if (!library.equals(other.library))
			return false;
		return true;
	}
	
	/**
	 * Null until SkuDetails have been set, for example for free catalogs or before store details
	 * are loaded.
	 */
	public String getPriceString() {
		return hasSkuDetails() ? getSkuDetails().getPrice() : null;
	}
	
	/**
	 * Only the prefix is tested: anything starting with "http" (which includes "https") or "www"
	 * is remote, and every other path, including a bare name, counts as local.
	 */
	public boolean isPathLocal() {
		return !path.startsWith("http") && !path.startsWith("www");
	}
	
	/**
	 * Missing credentials become empty strings instead of being left as placeholders. "#APPID#" is
	 * replaced before "#APPID" so no stray "#" remains: "x?id=#APPID#" and "x?id=#APPID" both
	 * become "x?id=lib1". The URL and current language must be non-null, or replace throws.
	 */
	public String getIntelligentFolderUrlForCurrentUser() {
		String retVal = getIntelligentFolderUrl();
		
		String username = COInteractiveViewerApplicationCache.getInstance().getCurrentUsernameForLibraryId(library.getLibraryId());
		String password = COInteractiveViewerApplicationCache.getInstance().getCurrentPasswordForLibraryId(library.getLibraryId());
		
		if(username == null) username = "";
		retVal = retVal.replace("#USER#", username);
		if(password == null) password = "";
		retVal = retVal.replace("#PASSWORD#", password);
		retVal = retVal.replace("#LANGUAGE#", getLibrary().getCurrentLanguage());
		retVal = retVal.replace("#APPID#", getLibrary().getLibraryId());
		retVal = retVal.replace("#APPID", getLibrary().getLibraryId());
		
		return retVal;
	}
	
	public boolean isUseAsRoot() {
		return useAsRoot;
	}
	
	public void setUseAsRoot(boolean useAsRoot) {
		this.useAsRoot = useAsRoot;
	}
}
