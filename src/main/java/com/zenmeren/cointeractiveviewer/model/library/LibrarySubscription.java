/*
 * Holds one subscription's store data (SKU, SKU details, purchase) and works out which catalogs of
 * a library it opens. validCatalogsForLibrary picks its rule by validCatalogsType. CUSTOM returns
 * the list filled through addValidCatalog. FROM_SUBSCRIPTION compares the purchase time with
 * catalog publish dates and adds a number of earlier catalogs. Any other type returns all
 * descendant catalogs of the library. Validity and price depend only on whether a purchase and SKU
 * details have been set.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import com.zenmeren.codroidbilling.util.Purchase;
import com.zenmeren.codroidbilling.util.SkuDetails;

import java.util.ArrayList;

public class LibrarySubscription {

	/**
	 * Durations below are counted in seconds, with a month taken as 31 days.
	 */
	private final static long SECONDS_ONE_DAY = 24*60*60;
	
	private String subscriptionId;
	private String name;
	private LibrarySubscriptionDurationType duration;
	private String sku;
	private String subscriptionDescription;
	private SkuDetails skuDetails;
	private Purchase purchase;
	
	/**
	 * Este valor solo se usa para los catálogos LibrarySubscriptionValidCatalogsType.FROM_SUBSCRIPTION
	 */
	private Integer numLastCatalogs;
	/**
	 * Indica cuales son los catálogos a los que da acceso esta suscripción
	 */
	private LibrarySubscriptionValidCatalogsType validCatalogsType;
		
	/**
	 * Catalogs for the CUSTOM type, filled by addValidCatalog and returned as this same list.
	 */
	private ArrayList<LibraryCatalog> validCatalogs;
	
	/**
	 * Starts the custom list empty, so addValidCatalog never meets null.
	 */
	public LibrarySubscription() {
		this.validCatalogs = new ArrayList<LibraryCatalog>();
	}
	
	public String getSubscriptionId() {
		return subscriptionId;
	}
	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public LibrarySubscriptionDurationType getDuration() {
		return duration;
	}
	public void setDuration(LibrarySubscriptionDurationType duration) {
		this.duration = duration;
	}
	public String getSku() {
		return sku;
	}
	public void setSku(String sku) {
		this.sku = sku;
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
	public Integer getNumLastCatalogs() {
		return numLastCatalogs;
	}
	public void setNumLastCatalogs(Integer numLastCatalogs) {
		this.numLastCatalogs = numLastCatalogs;
	}
	public LibrarySubscriptionValidCatalogsType getValidCatalogsType() {
		return validCatalogsType;
	}
	public void setValidCatalogsType(LibrarySubscriptionValidCatalogsType validCatalogsType) {
		this.validCatalogsType = validCatalogsType;
	}
	public String getSubscriptionDescription() {
		return subscriptionDescription;
	}
	public void setSubscriptionDescription(String subscriptionDescription) {
		this.subscriptionDescription = subscriptionDescription;
	}

	/**
	 * Devuelve los catálogos de la librería a los que da acceso esta suscripción
	 */
	public ArrayList<LibraryCatalog> validCatalogsForLibrary(Library library) {
		ArrayList<LibraryCatalog> validCatalogs;

		// validCatalogsType must be set before this call, since a null type throws
		// NullPointerException here.
		if (validCatalogsType.equals(LibrarySubscriptionValidCatalogsType.CUSTOM)) {
			// The field itself is returned, so a caller that changes the result changes this
			// subscription's list.
			validCatalogs =  this.validCatalogs;
		}
		else if (validCatalogsType.equals(LibrarySubscriptionValidCatalogsType.FROM_SUBSCRIPTION)) {
			validCatalogs = new ArrayList<LibraryCatalog>();
			Purchase purchase = getPurchase();
			// Without a purchase the result stays empty.
			if (purchase != null) {
				ArrayList<LibraryCatalog> librarySortedCatalogs = library.getLibraryCatalogsSortedByDateOldestFirst();
                // startIndex begins at size, a marker meaning no catalog after the purchase has
                // been found yet.
                int startIndex = librarySortedCatalogs.size();
				for (int i = 0; i < librarySortedCatalogs.size(); i++) {
                    LibraryCatalog catalog = librarySortedCatalogs.get(i);
                    // A catalog counts when its publish date is later than the purchase time. The
                    // list is oldest first, so the first match fixes startIndex.
                    if ((purchase.getPurchaseTime() - catalog.getPublishDate().getTime()) < 0) {
                        if (startIndex == librarySortedCatalogs.size()) {
                            startIndex = i;
                        }
                        validCatalogs.add(catalog);
                    }
				}
                // Example: catalogs A,B,C,D,E with only D and E after the purchase give startIndex
                // 3. With numLastCatalogs 2, firstPreviousCatalog is 1, which adds B and C, so the
                // result is D,E,B,C. A null count adds none.
                int numPrevious = (getNumLastCatalogs() != null) ? getNumLastCatalogs() : 0;
                // Math.max keeps the start at 0 when more earlier catalogs are asked for than
                // exist. If no catalog follows the purchase, startIndex is size and the last
                // numPrevious catalogs are taken.
                int firstPreviousCatalog = Math.max(0, startIndex - numPrevious);
                for (int i = firstPreviousCatalog; i < startIndex; i++) {
                    LibraryCatalog catalog = librarySortedCatalogs.get(i);
                    validCatalogs.add(catalog);
                }
			}
		}
		else {
			// Any other type grants every descendant catalog of the library.
			validCatalogs = library.getAllDescendantCatalogs();
		}
		return validCatalogs;
	}
	
	public void addValidCatalog(LibraryCatalog catalog) {
		validCatalogs.add(catalog);
	}

	public boolean hasSkuDetails() {
		return getSkuDetails() != null; 
	}
	
	/**
	 * Only the presence of a purchase is checked, not its time or the duration.
	 */
	public boolean isValidNow() {
		Purchase purchase = getPurchase();
		return (purchase != null);
	}
	
	/**
	 * Null or unlisted durations give 0. Example: ONE_MONTH is 31 × 86400 = 2678400 seconds.
	 */
	private Long getNumSecondsSubscription(LibrarySubscriptionDurationType duration) {
		if (duration == null) {
			return 0l;
		}
		else if (duration.equals(LibrarySubscriptionDurationType.ONE_WEEK)) {
			return 7*SECONDS_ONE_DAY;
		}
		else if (duration.equals(LibrarySubscriptionDurationType.ONE_MONTH)) {
			return 31*SECONDS_ONE_DAY;
		}
		else if (duration.equals(LibrarySubscriptionDurationType.TWO_MONTHS)) {
			return 2*31*SECONDS_ONE_DAY;
		}
		else if (duration.equals(LibrarySubscriptionDurationType.THREE_MONTHS)) {
			return 3*31*SECONDS_ONE_DAY;
		}
		else if (duration.equals(LibrarySubscriptionDurationType.SIX_MONTHS)) {
			return 6*31*SECONDS_ONE_DAY;
		}
		else if (duration.equals(LibrarySubscriptionDurationType.ONE_YEAR)) {
			// A year is 365 days, not twelve 31-day months.
			return 365*SECONDS_ONE_DAY;
		}
		else {
			return 0l;
		}
	}
	
	/**
	 * Returns null when no SKU details are set.
	 */
	public String getPriceString() {
		if (hasSkuDetails()) {
			return getSkuDetails().getPrice();
		}
		else {
			return null;
		}
	}
}
