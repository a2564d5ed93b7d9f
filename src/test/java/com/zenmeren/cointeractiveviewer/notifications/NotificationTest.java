/*
 * Checks that a URL notification carried in an intent's extras appears as an alert dialog only in
 * the activity that leads the session, and that its positive button opens the URL. It also follows
 * a notification from the launcher's splash screen to the library screen, and a second one sent
 * there as a local broadcast. Activities are built with Robolectric, and the latest dialog is read
 * through ShadowAlertDialog. The application's sync server is stopped after each test.
 */
package com.zenmeren.cointeractiveviewer.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmeren.cointeractiveviewer.ApplicationStartTest;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.TestContent;
import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.settings.SettingsActivity;
import com.zenmeren.cointeractiveviewer.activities.splash.BaseSplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	@After
	public void stopSyncServer() {
		// Stopped after every test, so a server started by one test is not still running when the
		// next test begins.
		COInteractiveViewerApplication.getInstance().getSyncServer().stop();
	}

	private static Intent notification(Class<?> activity) {
		// Sets all four extras the helper reads; the assertions expect exactly this URL, title and
		// message.
		return new Intent(RuntimeEnvironment.getApplication(), activity)
				.putExtra(NotificationHelper.EXTRA_NOTIFICATION_TYPE, NotificationHelper.TYPE_URL)
				.putExtra(NotificationHelper.EXTRA_NOTIFICATION_URL, "http://127.0.0.1/news")
				.putExtra(NotificationHelper.EXTRA_NOTIFICATION_TITLE, "News")
				.putExtra(NotificationHelper.EXTRA_NOTIFICATION_MESSAGE, "A new issue is out");
	}

	@Test
	public void aNotificationIntentShowsItsDialogOnlyInTheSessionMainActivity() throws Exception {
		// The launch mode is set before any activity is built, because it decides which activity
		// leads the session.
		ApplicationStartTest.setLaunchMode("LIBRARY_MENU");
		Robolectric.buildActivity(SettingsActivity.class, notification(SettingsActivity.class)).setup();
		// Settings is not the session's main activity, so it shows no dialog even though its
		// intent carries the notification.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		LibrariesMenuActivity main = Robolectric.buildActivity(LibrariesMenuActivity.class, notification(LibrariesMenuActivity.class)).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("News", shadowOf(dialog).getTitle().toString());
		assertEquals("A new issue is out", shadowOf(dialog).getMessage().toString());
		// The type extra is taken off the intent once the dialog has been shown.
		assertFalse(main.getIntent().hasExtra(NotificationHelper.EXTRA_NOTIFICATION_TYPE));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's work is posted to the main looper; it has to run before the started activity
		// can be read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(main).getNextStartedActivity();
		// The positive button opens the notification URL with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/news", browser.getDataString());
	}

	@Test
	public void aNotificationReachesTheLibraryScreenFromTheLaunchIntentAndAsABroadcast() throws Exception {
		// The content server is stopped in the finally block, even if an assertion fails.
		TestContent.startServer();
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// Giving the intent the launcher's component makes the splash start as the launcher
			// entry, while still carrying the notification extras.
			BaseSplashActivity splash = Robolectric.buildActivity(BaseSplashActivity.class, notification(BaseSplashActivity.class).setComponent(launch.getComponent())).setup().get();
			Intent next = ApplicationStartTest.awaitStartedActivity(splash);
			// The splash hands over to the library screen, and the notification extras travel with
			// it, since the dialog then appears there.
			assertEquals(LibraryMenuActivity.class.getName(), next.getComponent().getClassName());
			Robolectric.buildActivity(LibraryMenuActivity.class, next).setup();
			AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("A new issue is out", shadowOf(first).getMessage().toString());

			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(notification(LibraryMenuActivity.class)
					.setAction(COInteractiveViewerApplication.getInstance().getNewNotificationIntentName()).putExtra(NotificationHelper.EXTRA_NOTIFICATION_MESSAGE, "Another issue is out"));
			// Runs the broadcast receiver before the dialog is read.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
			// The broadcast opens a new dialog instead of reusing the first one.
			assertNotSame(first, second);
			assertEquals("Another issue is out", shadowOf(second).getMessage().toString());
		} finally {
			ContentServer.stop();
		}
	}
}
