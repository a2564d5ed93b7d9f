/*
 * Exercises CDSManager's four web-service calls against the local content server, whose /cds path
 * is set as the CDS base URL. Each call reports to a Recorder that turns every listener callback
 * into a "name:value" string on a blocking queue. next() takes the next string, so assertions read
 * answers in the order they arrive. Login prompts are answered by filling in the latest alert
 * dialog and pressing its positive button. The base URL is set by reflection before the manager is
 * built.
 */
package com.zenmeren.cointeractiveviewer.cds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.cds.webservice.checkavailability.CDSCheckAvailabilityServiceParser;
import com.zenmeren.cointeractiveviewer.cds.webservice.checkavailability.ICDSCheckAvailabilityListener;
import com.zenmeren.cointeractiveviewer.cds.webservice.resolveapplication.ICDSResolveApplicationListener;
import com.zenmeren.cointeractiveviewer.cds.webservice.retrievelibraryinfo.ICDSRetrieveLibraryInfoListener;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.ICDSValidApplicationPublicationsListener;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Document;
import org.xml.sax.helpers.AttributesImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class CDSManagerTest {

	/**
	 * Filled from whichever thread runs the callbacks and drained by next(); the blocking queue
	 * lets the test thread wait until an answer arrives.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private Activity activity;
	private CDSManager manager;

	/** Records every CDS answer as "name:value". */
	private class Recorder implements ICDSCheckAvailabilityListener, ICDSValidApplicationPublicationsListener, ICDSRetrieveLibraryInfoListener, ICDSResolveApplicationListener {
		public void applicationAvailable() { events.add("available"); }
		public void applicationBlocked(String message) { events.add("blocked:" + message); }
		public void validApplicationPublicationsRetrieved(ArrayList<String> ids) { events.add("ids:" + ids); }
		public void validApplicationPublicationsErrorRetrieving(String message) { events.add("error:" + message); }
		public void validApplicationPublicationsCancelledLogin() { events.add("cancelled"); }
		/**
		 * Reports the number of catalogId elements instead of the document, so "library:8" means
		 * eight of them.
		 */
		public void libraryInfoRetrieved(Document document) { events.add("library:" + document.getElementsByTagName("catalogId").getLength()); }
		public void libraryInfoErrorRetrieving(String message) { events.add("error:" + message); }
		public void libraryInfoCancelledLogin() { events.add("cancelled"); }
		/**
		 * Only the URL endings are compared, so the assertion does not depend on the server's base
		 * address.
		 */
		public void applicationResolved(String id, String managerUrl, String cdsUrl) { events.add("resolved:" + id + " " + managerUrl.endsWith("/library/library.xml") + " " + cdsUrl.endsWith("/cds")); }
		public void applicationResolvedWithError(String message) { events.add("error:" + message); }
	}

	@Before
	public void startServer() throws Exception {
		String base = TestContent.startServer();
		// The application reads CDS_BASE_URL once, when it is created.
		Field cdsBaseUrl = COInteractiveViewerApplication.class.getDeclaredField("cdsBaseURL");
		cdsBaseUrl.setAccessible(true);
		// The manager is created after this, so it sees the test server's CDS URL.
		cdsBaseUrl.set(COInteractiveViewerApplication.getInstance(), base + "/cds");
		// A plain activity gives the manager somewhere to show its login dialogs.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new CDSManager(activity);
	}

	@After
	public void stopServer() {
		ContentServer.stop();
	}

	private String next() throws InterruptedException {
		// Returns null if nothing arrives within 20 seconds, so the following assertEquals fails
		// instead of hanging.
		return events.poll(20, TimeUnit.SECONDS);
	}

	/**
	 * Idling first lets the manager show its login dialog; idling after lets the click's work run.
	 * The dialog used is whichever one was shown last.
	 */
	private void login(String user, String password) {
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.login_dialog_user_edittext)).setText(user);
		((EditText) dialog.findViewById(R.id.login_dialog_password_edittext)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static LibraryLoadInfo library(String libraryId) {
		// A CDS library built with no remote path.
		return new LibraryLoadInfo(LibraryLoadInfoType.CDS, libraryId, null);
	}

	@Test
	public void checksWhetherTheApplicationIsBlocked() throws Exception {
		manager.checkAppAvailability(library("sample"), new Recorder());
		assertEquals("available", next());
		// One answer serves a manager for 4 minutes.
		manager.checkAppAvailability(library("retired"), new Recorder());
		assertEquals("available", next());
		// A new manager has no earlier answer, so it asks the server again and sees "retired" as
		// blocked.
		manager = new CDSManager(activity);
		manager.checkAppAvailability(library("retired"), new Recorder());
		assertEquals("blocked:This application is no longer available.", next());
		// Once the server is stopped the call gets no answer, and the manager still reports the
		// application as available.
		ContentServer.stop();
		manager.checkAppAvailability(library("retired"), new Recorder());
		assertEquals("available", next());

		// Namespace aware without namespace prefixes, as the service sets it up, a parser may give
		// an empty qualified name (Android's does).
		CDSCheckAvailabilityServiceParser parser = new CDSCheckAvailabilityServiceParser();
		AttributesImpl blocked = new AttributesImpl();
		// The attribute has a local and a qualified name; the element below gets an empty
		// qualified name, and the parser must still recognise it as result by its local name.
		blocked.addAttribute("", "code", "code", "CDATA", "APPLICATION_BLOCKED");
		parser.startDocument();
		parser.startElement("", "result", "", blocked);
		// APPLICATION_BLOCKED must make the result unsuccessful even when only the local name
		// identifies the element.
		assertFalse(parser.getResult().isSuccess());
	}

	@Test
	public void getsThePublicationIdsOfTheDefaultUserOrAsksForALoginUntilTheUserFits() throws Exception {
		LibraryLoadInfo info = library("sample");
		// With the default username the first call needs no login and returns the two ids visible
		// to that user.
		info.setCdsUsesDefaultUsername(true);
		manager.retrieveValidApplicationPublicationIds(info, true, new Recorder());
		assertEquals("ids:[magazine, guide]", next());
		// With false the call goes through the login dialog, which login() fills in.
		manager.retrieveValidApplicationPublicationIds(info, false, new Recorder());
		login("demo", "wrong");
		// A wrong password comes back through the error callback, with no ids.
		assertEquals("error:Wrong user or password", next());
		manager.retrieveValidApplicationPublicationIds(info, false, new Recorder());
		login("demo", "demo");
		// The demo user sees seven publications, including both of the default user's.
		assertEquals("ids:[magazine, pack, guide, archive, clip, notes, news]", next());
		// The accepted login is remembered as this library's current user.
		assertEquals("demo", manager.getCurrentUsername(info));

		// The stored user serves the next call without a login.
		manager.retrieveLibraryInfo(info, new Recorder());
		// Eight catalogId elements come back, and the library XML is also written to the library's
		// local file.
		assertEquals("library:8", next());
		assertTrue(info.getLibraryXMLFile().isFile());
	}

	@Test
	public void resolvesAShareToken() throws Exception {
		// Token "sample" resolves to application id "sample", a manager URL ending in
		// /library/library.xml and a CDS URL ending in /cds.
		manager.resolveApplication("sample", null, null, new Recorder());
		assertEquals("resolved:sample true true", next());
		// An unknown token comes back through the error callback with the server's message.
		manager.resolveApplication("nothing", null, null, new Recorder());
		assertEquals("error:Unknown share token", next());
	}
}
