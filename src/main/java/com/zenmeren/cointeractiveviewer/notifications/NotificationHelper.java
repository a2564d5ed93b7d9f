/*
 * Builds the dialog for a notification and handles the five intent extras that carry it.
 * showNotificationDialog picks the Open action from type and its matching field, sending a tap to
 * the external browser or to openIssue. copyNotificationExtras and clearNotificationIntentExtras
 * move or drop all five extras together through EXTRAS.
 */
package com.zenmeren.cointeractiveviewer.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.DefaultDeviceCommandActivityBroadcastReceiverListener;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.StringUtils;

/**
 * Notifications shown inside the app: the intent extras that carry them and their dialog.
 */
public class NotificationHelper {

	public static final String EXTRA_NOTIFICATION_TYPE = "EXTRA_NOTIFICATION_TYPE";
	public static final String EXTRA_NOTIFICATION_URL = "EXTRA_NOTIFICATION_URL";
	public static final String EXTRA_NOTIFICATION_ISSUE_ID = "EXTRA_NOTIFICATION_ISSUE_ID";
	public static final String EXTRA_NOTIFICATION_MESSAGE = "EXTRA_NOTIFICATION_MESSAGE";
	public static final String EXTRA_NOTIFICATION_TITLE = "EXTRA_NOTIFICATION_TITLE";

	/** The notification links a web page (url). */
	public static final String TYPE_URL = "URL";
	/** The notification links a catalog of the current library (issueId). */
	public static final String TYPE_ISSUE = "ISSUE";

	/**
	 * Lists every extra the two helpers copy or clear. A new extra must be added here as well as
	 * to its constant, or copy and clear will leave it behind.
	 */
	private static final String[] EXTRAS = { EXTRA_NOTIFICATION_TYPE, EXTRA_NOTIFICATION_URL, EXTRA_NOTIFICATION_ISSUE_ID, EXTRA_NOTIFICATION_MESSAGE, EXTRA_NOTIFICATION_TITLE };

	/**
	 * Shows title and message. A URL notification offers to open the page; an issue notification
	 * offers to open the catalog, or to download it first. Any other type only shows the text.
	 */
	public static void showNotificationDialog(final Activity activity, String type, String message, final String issueId, String title, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
		DialogInterface.OnClickListener openListener = null;
		// The constant comes first in equals, so a null type simply falls through. A URL type with
		// an empty url, or an issue type with an empty issueId, also ends with only an OK button.
		if (TYPE_URL.equals(type) && !StringUtils.isEmpty(url)) {
			openListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					COInteractiveViewerApplication.getInstance().launchExternalBrowser(activity, url);
				}
			};
		} else if (TYPE_ISSUE.equals(type) && !StringUtils.isEmpty(issueId)) {
			openListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openIssue(activity, issueId);
				}
			};
		}
		// The listener also marks whether there is something to open. With one, the dialog gets
		// Open and Cancel, and Cancel has no listener so it only dismisses. Without one, it gets
		// only OK.
		if (openListener != null) {
			builder.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_ABRIR), openListener);
			builder.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
		} else {
			builder.setPositiveButton(I18nUtils.getTranslatedResource(R.string.ok), null);
		}
		builder.show();
	}

	/**
	 * The catalog is looked up when the user taps, in the library the screen shows then.
	 */
	private static void openIssue(Activity activity, String issueId) {
		// A non-ActionBarBaseActivity, no current library, or an issueId that library lacks all
		// end silently with no catalog opened.
		Library library = activity instanceof ActionBarBaseActivity ? ((ActionBarBaseActivity) activity).getCurrentLibrary() : null;
		LibraryCatalog catalog = library != null ? library.getCatalogWithId(issueId) : null;
		if (catalog != null) {
			new DefaultDeviceCommandActivityBroadcastReceiverListener(activity).openCatalog(catalog);
		}
	}

	public static void clearNotificationIntentExtras(Intent intent) {
		for (String extra : EXTRAS) {
			intent.removeExtra(extra);
		}
	}

	/**
	 * Copies the notification extras that from has.
	 */
	public static void copyNotificationExtras(Intent from, Intent to) {
		for (String extra : EXTRAS) {
			// Only extras present on from are copied, so values already on to for other keys stay.
			// Every value is read as a String.
			if (from.hasExtra(extra)) {
				to.putExtra(extra, from.getStringExtra(extra));
			}
		}
	}
}
