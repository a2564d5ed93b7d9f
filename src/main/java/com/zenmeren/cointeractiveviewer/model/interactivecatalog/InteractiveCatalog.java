/*
 * The header is parsed once by buildInteractiveCatalogWithLibraryCatalog. Pages then start as null
 * placeholders added through addPage, and getPage fills them lazily under the object's lock. Index
 * entries are derived from pages in the same lazy way. Bookmarks are read from the application
 * cache on first use and written back as comma-separated text after each change. Variable lookup
 * merges the catalog's own variables with the library's. libraryCatalog must be set before any
 * page is parsed, because getPage reads its library without a null check.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;
import com.zenmeren.cointeractiveviewer.parser.IInteractiveCatalogParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * An opened interactive catalog: its header (sizes, navigation, index) and its pages. Pages are
 * parsed on demand by getPage with the parser that read the header, since the DOM parser keeps the
 * page elements of the catalog document. Bookmarks are kept per catalog in the application cache.
 */
public class InteractiveCatalog {

	public enum HorizontalAlignmentType {
		LEFT,
		CENTER,
		RIGHT
	}

	private String catalogId;
	private String title;
	private InteractiveCatalogNavigationType navigationType = InteractiveCatalogNavigationType.ONLY_HORIZONTAL;
	/**
	 * Unlike setNavigationType and setIndexType, setZoomMode stores null when given it, so this
	 * field can become null.
	 */
	private InteractiveCatalogZoomMode zoomMode = InteractiveCatalogZoomMode.ZOOM;
	private InteractiveCatalogIndexType indexType = InteractiveCatalogIndexType.INDEX_PAGES;
	private HorizontalAlignmentType horizontalAlignmentType;
	private String catalogOrganizationType;
	private boolean firstPageLeft;
	/**
	 * Starts true; the setter may turn it off.
	 */
	private boolean fullScreen = true;
	private boolean autoPlayEnabled;
	private Integer indexPageNumber;
	private Integer backgroundColor;
	private Size horizontalSize;
	private Size verticalSize;
	private Size universalSize;
	private String horizontalTextSearchDatabasePath;
	private String verticalTextSearchDatabasePath;
	private int minSearchLength;
	private LibraryCatalog libraryCatalog;

	/** Null entries are pages not parsed yet. */
	private ArrayList<CatalogPage> pages = new ArrayList<CatalogPage>();
	/** Null entries stand for page i and are built from it on first use. */
	private ArrayList<CatalogIndexPage> indexPages = new ArrayList<CatalogIndexPage>();
	private ArrayList<DownloadableResource> downloadableResources = new ArrayList<DownloadableResource>();
	private ArrayList<Variable> variables = new ArrayList<Variable>();
	private HashMap<Long, BasePageItem> pageItemsHash = new HashMap<Long, BasePageItem>();
	/**
	 * Null until getBookmarks first reads the cache. The LinkedHashSet keeps insertion order,
	 * which is the order saveBookmarks writes the pages.
	 */
	private LinkedHashSet<Integer> bookmarks;
	/**
	 * Set by the builder. When it is null, getPage falls back to the application's current parser.
	 */
	private IInteractiveCatalogParser parser;

	/**
	 * Reads the catalog header with the parser the application chooses and keeps that parser for
	 * the pages. Returns null when the catalog XML cannot be parsed. Runs on a worker thread.
	 */
	public static InteractiveCatalog buildInteractiveCatalogWithLibraryCatalog(LibraryCatalog libraryCatalog) {
		// The parser is taken from the application at call time. The same instance is kept for
		// later page parsing.
		IInteractiveCatalogParser parser = COInteractiveViewerApplication.getInstance().getInteractiveCatalogParser();
		InteractiveCatalog catalog = parser.parseInteractiveCatalogInfo(libraryCatalog.getInteractiveCatalogXMLFile(), libraryCatalog);
		// A failed parse returns null with no fields set, so the caller must check for null before
		// using the result.
		if (catalog != null) {
			catalog.setLibraryCatalog(libraryCatalog);
			catalog.parser = parser;
		}
		return catalog;
	}

	/**
	 * The page, parsed the first time it is asked for (from the catalog document, or from its own
	 * infocatalog-page-N.xml when the library expands pages). Null outside 0..pages-1 or when the
	 * page cannot be parsed.
	 */
	public synchronized CatalogPage getPage(int numPage) {
		// Out-of-range numbers, including negatives, return null instead of throwing.
		if (numPage < 0 || numPage >= pages.size())
			return null;
		CatalogPage page = pages.get(numPage);
		if (page == null) {
			if (parser == null)
				parser = COInteractiveViewerApplication.getInstance().getInteractiveCatalogParser();
			// Either the library stores each page in its own file, read through getLocalPageFile,
			// or the page is parsed from the catalog document held by the parser.
			if (libraryCatalog.getLibrary().isExpandPagesXml())
				page = parser.parseInteractiveCatalogPageFile(libraryCatalog.getLocalPageFile(numPage), this);
			else
				page = parser.parseCatalogPage(this, numPage);
			// A failed parse leaves the null placeholder in place, so the next call tries again.
			if (page != null) {
				// Records the page's own position so the page knows which number it has.
				page.setPageNumber(numPage);
				pages.set(numPage, page);
			}
		}
		return page;
	}

	public synchronized boolean hasLoadedPage(int numPage) {
		// Reports whether the page is already parsed without triggering a parse, unlike getPage.
		return numPage >= 0 && numPage < pages.size() && pages.get(numPage) != null;
	}

	/**
	 * Adds the next page; null adds a placeholder that getPage fills.
	 */
	public synchronized void addPage(CatalogPage page) {
		// List position is the page number: the first page added is page 0. Placeholders must be
		// added for every page before getPage can reach them.
		pages.add(page);
	}

	public synchronized int getNumberOfPages() {
		return pages.size();
	}

	/**
	 * The index entry at this position. A placeholder entry is built from the page of the same
	 * number. Null outside the index.
	 */
	public synchronized CatalogIndexPage getIndexPage(int indexPosition) {
		if (indexPosition < 0 || indexPosition >= indexPages.size())
			return null;
		CatalogIndexPage indexPage = indexPages.get(indexPosition);
		// getPage is synchronized on the same object. Java monitors are reentrant, so calling it
		// here while holding the lock does not block.
		if (indexPage == null) {
			indexPage = new CatalogIndexPage();
			indexPage.setCatalog(this);
			indexPage.setNumPage(indexPosition);
			CatalogPage page = getPage(indexPosition);
			// If the page cannot be parsed, the entry keeps only its catalog and number. It is
			// still cached, so the title is not looked up again.
			if (page != null) {
				indexPage.setTitle(page.getTitle());
				indexPage.setPageDescription(page.getPageDescription());
				indexPage.setHorizontalIndexImageContainer(page.getHorizontalIndexImageContainer());
				indexPage.setVerticalIndexImageContainer(page.getVerticalIndexImageContainer());
			}
			indexPages.set(indexPosition, indexPage);
		}
		return indexPage;
	}

	public synchronized int getNumberOfIndexPages() {
		return indexPages.size();
	}

	/**
	 * Page number to index position. A placeholder entry i stands for page i; an explicit entry
	 * for its own page. When two entries name one page the first wins.
	 */
	public synchronized Map<Integer, Integer> getIndexPagesHash() {
		HashMap<Integer, Integer> hash = new HashMap<Integer, Integer>();
		// Walking backwards lets earlier positions overwrite later ones. For example, if entries 0
		// and 3 both name page 5, i=3 first puts 5→3 and then i=0 puts 5→0.
		for (int i = indexPages.size() - 1; i >= 0; i--) {
			CatalogIndexPage indexPage = indexPages.get(i);
			hash.put(indexPage == null ? i : indexPage.getNumPage(), i);
		}
		return hash;
	}

	/**
	 * Bookmarked page numbers, read once from the application cache.
	 */
	public synchronized Collection<Integer> getBookmarks() {
		if (bookmarks == null) {
			bookmarks = new LinkedHashSet<Integer>();
			// Without a libraryCatalog, nothing is read and the set stays empty.
			String saved = libraryCatalog == null ? null : COInteractiveViewerApplicationCache.getInstance().getString(libraryCatalog.getBookmarksCatalogId());
			if (saved != null) {
				// For example, the saved text "3, 7,x" yields bookmarks 3 and 7. The trimmed "x"
				// fails to parse and is skipped.
				for (String part : saved.split(",")) {
					try {
						bookmarks.add(Integer.valueOf(part.trim()));
					} catch (NumberFormatException e) {
						// A damaged entry is dropped.
					}
				}
			}
		}
		// A read-only view of the live set. It shows later changes, but callers must go through
		// addBookmarkedPage and removeBookmarkedPage to change it.
		return Collections.unmodifiableSet(bookmarks);
	}

	public synchronized void addBookmarkedPage(int numPage) {
		// Loads the saved set first; otherwise the next save would overwrite stored bookmarks with
		// only this one.
		getBookmarks();
		// add returns false for a page that is already bookmarked, so duplicates cause no write.
		if (bookmarks.add(numPage))
			saveBookmarks();
	}

	public synchronized void removeBookmarkedPage(int numPage) {
		getBookmarks();
		// Set has only remove(Object), so the int is boxed and removed by value, not by position.
		if (bookmarks.remove(numPage))
			saveBookmarks();
	}

	/**
	 * Called only from synchronized methods, so it runs under the catalog's lock.
	 */
	private void saveBookmarks() {
		if (libraryCatalog == null)
			return;
		StringBuilder value = new StringBuilder();
		// Joins the pages in set order, so {3, 7} becomes "3,7".
		for (Integer numPage : bookmarks) {
			if (value.length() > 0)
				value.append(',');
			value.append(numPage);
		}
		// When no bookmarks remain, null is passed in place of text.
		COInteractiveViewerApplicationCache.getInstance().saveString(libraryCatalog.getBookmarksCatalogId(), value.length() > 0 ? value.toString() : null);
	}

	/**
	 * A catalog variable of that name, else the library's. Null when neither has one.
	 */
	public Variable getVariableWithName(String variableName) {
		// Catalog variables are listed before library ones, so a catalog variable hides a library
		// variable of the same name. A null variableName never matches, because
		// String.equals(null) is false.
		for (Variable variable : getAllVariables()) {
			if (variable.getName() != null && variable.getName().equals(variableName))
				return variable;
		}
		return null;
	}

	/**
	 * Catalog variables followed by the library's.
	 */
	public List<Variable> getAllVariables() {
		// A new list on each call, so callers may change it without touching the catalog's
		// variables.
		ArrayList<Variable> allVariables = new ArrayList<Variable>(variables);
		Library library = libraryCatalog == null ? null : libraryCatalog.getLibrary();
		if (library != null && library.getVariables() != null)
			allVariables.addAll(library.getVariables());
		return allVariables;
	}

	/**
	 * Single-issue apps look for a newer issue while the catalog is open.
	 */
	public boolean isCheckUpdates() {
		return libraryCatalog != null && libraryCatalog.getLibrary() != null && libraryCatalog.getLibrary().isSingleIssueApp();
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public InteractiveCatalogNavigationType getNavigationType() {
		return navigationType;
	}

	public void setNavigationType(InteractiveCatalogNavigationType navigationType) {
		// Null is ignored, so the ONLY_HORIZONTAL default stands when no type is given;
		// setIndexType does the same with INDEX_PAGES.
		if (navigationType != null)
			this.navigationType = navigationType;
	}

	public InteractiveCatalogZoomMode getZoomMode() {
		return zoomMode;
	}

	public void setZoomMode(InteractiveCatalogZoomMode zoomMode) {
		this.zoomMode = zoomMode;
	}

	public InteractiveCatalogIndexType getIndexType() {
		return indexType;
	}

	public void setIndexType(InteractiveCatalogIndexType indexType) {
		if (indexType != null)
			this.indexType = indexType;
	}

	public void setHorizontalAlignmentType(HorizontalAlignmentType horizontalAlignmentType) {
		this.horizontalAlignmentType = horizontalAlignmentType;
	}

	public void setCatalogOrganizationType(String catalogOrganizationType) {
		this.catalogOrganizationType = catalogOrganizationType;
	}

	public boolean isFirstPageLeft() {
		return firstPageLeft;
	}

	public void setFirstPageLeft(boolean firstPageLeft) {
		this.firstPageLeft = firstPageLeft;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public boolean isAutoPlayEnabled() {
		return autoPlayEnabled;
	}

	public void setAutoPlayEnabled(boolean autoPlayEnabled) {
		this.autoPlayEnabled = autoPlayEnabled;
	}

	public Integer getIndexPageNumber() {
		return indexPageNumber;
	}

	public void setIndexPageNumber(Integer indexPageNumber) {
		this.indexPageNumber = indexPageNumber;
	}

	public Integer getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Integer backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Size getHorizontalSize() {
		return horizontalSize;
	}

	public void setHorizontalSize(Size horizontalSize) {
		this.horizontalSize = horizontalSize;
	}

	public Size getVerticalSize() {
		return verticalSize;
	}

	public void setVerticalSize(Size verticalSize) {
		this.verticalSize = verticalSize;
	}

	public Size getUniversalSize() {
		return universalSize;
	}

	public void setUniversalSize(Size universalSize) {
		this.universalSize = universalSize;
	}

	public void setHorizontalTextSearchDatabasePath(String horizontalTextSearchDatabasePath) {
		this.horizontalTextSearchDatabasePath = horizontalTextSearchDatabasePath;
	}

	public void setVerticalTextSearchDatabasePath(String verticalTextSearchDatabasePath) {
		this.verticalTextSearchDatabasePath = verticalTextSearchDatabasePath;
	}

	public void setMinSearchLength(int minSearchLength) {
		this.minSearchLength = minSearchLength;
	}

	public LibraryCatalog getLibraryCatalog() {
		return libraryCatalog;
	}

	public void setLibraryCatalog(LibraryCatalog libraryCatalog) {
		this.libraryCatalog = libraryCatalog;
	}

	/**
	 * Returns the live list, placeholders included; a null here is filled only by getIndexPage.
	 */
	public ArrayList<CatalogIndexPage> getIndexPages() {
		return indexPages;
	}

	public ArrayList<DownloadableResource> getDownloadableResources() {
		return downloadableResources;
	}

	public ArrayList<Variable> getVariables() {
		return variables;
	}

	/**
	 * Every item of the parsed pages that has an itemId, by that id.
	 */
	public HashMap<Long, BasePageItem> getPageItemsHash() {
		return pageItemsHash;
	}
}
