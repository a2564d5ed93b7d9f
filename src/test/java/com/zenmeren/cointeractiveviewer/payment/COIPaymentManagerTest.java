/*
 * Drives the payment manager with a library of one paid catalog. Without a billing service nothing
 * can be bought, and a product update reports an error. With a billing service registered in
 * Robolectric's package manager and test SKU details handed to IabHelper, the price loads into the
 * catalog, and a purchase whose activity result carries no data ends as canceled. The listeners
 * record their callbacks in results, which is compared as a whole list. The application's sync
 * server is stopped after each test.
 */
package com.zenmeren.cointeractiveviewer.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;

import com.zenmeren.codroidbilling.util.IabHelper;
import com.zenmeren.codroidbilling.util.SkuDetails;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class COIPaymentManagerTest {

	/**
	 * An instance field, so each test starts with an empty list.
	 */
	private final List<String> results = new ArrayList<String>();

	@After
	public void stopSyncServer() {
		COInteractiveViewerApplication.getInstance().getSyncServer().stop();
	}

	/**
	 * The catalog's SKU "sku.issue1" is what the test SKU details are matched against.
	 */
	private static Library libraryWithPaidCatalog() {
		Library library = new Library();
		library.setLibraryId("paid");
		LibraryCatalog catalog = new LibraryCatalog(library, CatalogType.INTERACTIVE);
		catalog.setCatalogId("issue1");
		catalog.setSku("sku.issue1");
		library.addCatalog(catalog);
		return library;
	}

	/**
	 * Records which of the two callbacks ran.
	 */
	private IUpdateLibraryProductPaymentListener updateListener() {
		return new IUpdateLibraryProductPaymentListener() {
			public void successUpdatingLibraryPaymentInfo(Library library) { results.add("updated"); }
			public void errorUpdatingLibraryPaymentInfo(Library library) { results.add("update error"); }
		};
	}

	@Test
	public void withoutTheStoreNothingCanBeBought() {
		Library library = libraryWithPaidCatalog();
		// No billing service is registered in this test, so the manager reports that it cannot
		// buy.
		COIPaymentManager manager = COInteractiveViewerApplication.getInstance().getPaymentManagerForLibrary(library);
		assertFalse(manager.canBuy());
		manager.updateLibraryProductPaymentInfo(library, updateListener());
		// The error has arrived by the time the call returns.
		assertEquals("[update error]", results.toString());
	}

	@Test
	public void productDataLoadsAndAPurchaseEndsUnpaid() throws Exception {
		ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		// Registers the billing service and its bind action so that binding to it can succeed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(billing);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		// Supplies the product data the update reads for "sku.issue1", priced "1,99 €".
		IabHelper.addTestSkuDetails(new SkuDetails("inapp", "{\"productId\":\"sku.issue1\",\"price\":\"1,99 €\"}"));
		Library library = libraryWithPaidCatalog();
		LibraryCatalog catalog = library.getCatalogWithId("issue1");
		COIPaymentManager manager = new COIPaymentManager(RuntimeEnvironment.getApplication(), library);
		assertTrue(manager.canBuy());

		manager.updateLibraryProductPaymentInfo(library, updateListener());
		// The update copies the store's price onto the catalog, and no purchase exists yet.
		assertEquals("1,99 €", catalog.getSkuDetails().getPrice());
		assertNull(catalog.getPurchase());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager.buyLibraryCatalog(activity, catalog, new ILibraryCatalogPurchaseListener() {
			public void successPurchase(LibraryCatalog aCatalog) { results.add("paid"); }
			public void errorPurchase(LibraryCatalog aCatalog, String message) { results.add("error"); }
			public void canceledPurchase(LibraryCatalog aCatalog) { results.add("canceled"); }
		});
		// A result with no data is not taken as handled, and it ends the purchase as canceled.
		// "updated" comes from the earlier update call.
		assertFalse(manager.handleActivityResult(10001, Activity.RESULT_OK, null));
		assertEquals("[updated, canceled]", results.toString());
		assertNull(catalog.getPurchase());
	}
}
