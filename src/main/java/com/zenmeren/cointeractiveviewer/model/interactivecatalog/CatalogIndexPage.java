/*
 * Holds what one entry of a catalog index shows: a title, a description, a page number, and
 * separate index images for horizontal and vertical orientation. It keeps a back reference to its
 * InteractiveCatalog. Bookmark checks, bookmark changes and page lookup are all handed to that
 * catalog, keyed by numPage, so setCatalog and setNumPage must be called before any of those
 * methods.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;

/**
 * An index page. An index page defines a title, a description, a page number and index images for a page.
 */
public class CatalogIndexPage {
    private ImageContainer horizontalIndexImageContainer;
    private ImageContainer verticalIndexImageContainer;
    /**
     * Key for every bookmark call and for getPage; it stays 0 until setNumPage is called.
     */
    private int numPage;
    private InteractiveCatalog catalog;
    private String title;
    private String pageDescription;

    public ImageContainer getHorizontalIndexImageContainer() {
        return horizontalIndexImageContainer;
    }

    public void setHorizontalIndexImageContainer(ImageContainer indexImageContainer) {
        this.horizontalIndexImageContainer = indexImageContainer;
    }

    public ImageContainer getVerticalIndexImageContainer() {
        return verticalIndexImageContainer;
    }

    public void setVerticalIndexImageContainer(ImageContainer indexImageContainer) {
        this.verticalIndexImageContainer = indexImageContainer;
    }


    public int getNumPage() {
        return numPage;
    }

    public void setNumPage(int numPage) {
        this.numPage = numPage;
    }

    public InteractiveCatalog getCatalog() {
        return catalog;
    }

    public void setCatalog(InteractiveCatalog catalog) {
        this.catalog = catalog;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPageDescription() {
        return pageDescription;
    }

    public void setPageDescription(String pageDescription) {
        this.pageDescription = pageDescription;
    }

    /**
     * True if the page is in bookmarks
     */
    public boolean isBookmarked() {
        // Throws NullPointerException if no catalog has been set yet.
        return this.catalog.getBookmarks().contains(numPage);
    }

    /**
     * Adds page to bookmarks
     */
    public void addBookmark() {
        this.catalog.addBookmarkedPage(numPage);
    }

    /**
     * Removes page from bookmarks
     */
    public void removeBookmark() {
        this.catalog.removeBookmarkedPage(numPage);
    }

    /**
     * Resolves the full page through the catalog by number, so the result follows any later change
     * to numPage.
     */
    public CatalogPage getPage() {
        return this.catalog.getPage(numPage);
    }
}
