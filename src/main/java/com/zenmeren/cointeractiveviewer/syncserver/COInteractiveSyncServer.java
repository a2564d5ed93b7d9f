/*
 * Turns HTTP requests into local broadcasts. serve reads query and form parameters, takes the
 * command from the path, and checks the ids that command needs. It then sends
 * ACTION_DEVICE_COMMAND or ACTION_LIBRARY_UPDATED with the values as extras. Status is answered
 * directly from the application's current viewer status. Errors are reported as XML with HTTP
 * status 400 or 404, and success as the OK reply.
 */
package com.zenmeren.cointeractiveviewer.syncserver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerStatus;
import com.zenmeren.commons.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server through which a linked controller drives this device. Each command is a path, its
 * parameters come by query or form: /open-catalog, /download-catalog, /delete-catalog (LIBRARY_ID
 * optional, CATALOG_ID), /open-catalog-page (also PAGE), /library-updated (LIBRARY_ID) and /status.
 * Commands become local broadcasts for the visible screen. Replies are {@code <result code="OK|ERROR"/>}.
 */
public class COInteractiveSyncServer extends NanoHTTPD {

	public static final int DEFAULT_PORT = 8765;

	public static final String ACTION_DEVICE_COMMAND = "NOTIFICATION_SYNC_SERVER_DEVICE_COMMAND";
	public static final String ACTION_LIBRARY_UPDATED = "NOTIFICATION_SYNC_SERVER_LIBRARY_UPDATED_LIBRARY_ID";
	public static final String EXTRA_COMMAND = "COMMAND";
	public static final String EXTRA_LIBRARY_ID = "LIBRARY_ID";
	public static final String EXTRA_CATALOG_ID = "CATALOG_ID";
	public static final String EXTRA_PAGE = "PAGE";

	public static final String COMMAND_OPEN_CATALOG = "open-catalog";
	public static final String COMMAND_OPEN_CATALOG_PAGE = "open-catalog-page";
	public static final String COMMAND_DOWNLOAD_CATALOG = "download-catalog";
	public static final String COMMAND_DELETE_CATALOG = "delete-catalog";
	public static final String COMMAND_LIBRARY_UPDATED = "library-updated";
	public static final String COMMAND_STATUS = "status";

	private static final String MIME_XML = "text/xml";

	private final Context context;

	public COInteractiveSyncServer(Context context) {
		super(DEFAULT_PORT);
		// Keeps the application context when there is one, so the long-lived server does not hold
		// on to an activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public int getDefaultPort() {
		return DEFAULT_PORT;
	}

	/**
	 * Runs on the server's threads; screens get the commands through LocalBroadcastManager.
	 */
	@Override
	public Response serve(IHTTPSession session) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			if (Method.POST.equals(session.getMethod())) {
				// For POST, parsing the body adds form fields to the session's parameters; the map
				// for uploaded content is discarded.
				session.parseBody(new HashMap<String, String>());
			}
		} catch (Exception e) {
			// Any failure while reading the body ends the request with 400 before any command
			// runs.
			return reply(Response.Status.BAD_REQUEST, "Unreadable request");
		}
		for (Map.Entry<String, List<String>> entry : session.getParameters().entrySet()) {
			// Only the first value of a repeated parameter is kept, and a parameter with no values
			// is skipped.
			if (!entry.getValue().isEmpty()) {
				params.put(entry.getKey(), entry.getValue().get(0));
			}
		}
		// Strips leading and trailing slashes, so /status, status/ and //status// all give status.
		String command = session.getUri().replaceAll("^/+|/+$", "");
		String libraryId = params.get(EXTRA_LIBRARY_ID);
		String catalogId = params.get(EXTRA_CATALOG_ID);

		if (COMMAND_STATUS.equals(command)) {
			return status();
		} else if (COMMAND_LIBRARY_UPDATED.equals(command)) {
			if (StringUtils.isEmpty(libraryId)) {
				return reply(Response.Status.BAD_REQUEST, "LIBRARY_ID missing");
			}
			broadcast(new Intent(ACTION_LIBRARY_UPDATED).putExtra(EXTRA_LIBRARY_ID, libraryId));
		} else if (COMMAND_OPEN_CATALOG.equals(command) || COMMAND_OPEN_CATALOG_PAGE.equals(command)
				|| COMMAND_DOWNLOAD_CATALOG.equals(command) || COMMAND_DELETE_CATALOG.equals(command)) {
			if (StringUtils.isEmpty(catalogId)) {
				return reply(Response.Status.BAD_REQUEST, "CATALOG_ID missing");
			}
			// LIBRARY_ID is optional for these commands and is put as a null extra when absent, so
			// receivers get null for it.
			Intent intent = new Intent(ACTION_DEVICE_COMMAND).putExtra(EXTRA_COMMAND, command)
					.putExtra(EXTRA_LIBRARY_ID, libraryId).putExtra(EXTRA_CATALOG_ID, catalogId);
			if (COMMAND_OPEN_CATALOG_PAGE.equals(command)) {
				try {
					// Integer.parseInt also throws NumberFormatException for a null argument, so a
					// missing PAGE gets this 400 too.
					intent.putExtra(EXTRA_PAGE, Integer.parseInt(params.get(EXTRA_PAGE)));
				} catch (NumberFormatException e) {
					return reply(Response.Status.BAD_REQUEST, "PAGE missing or not a number");
				}
			}
			broadcast(intent);
		} else {
			return reply(Response.Status.NOT_FOUND, "Unknown command");
		}
		// OK means the broadcast was sent, not that a screen acted on it.
		return reply(Response.Status.OK, null);
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}

	/**
	 * The screen shown (COInteractiveViewerStatus) and this device's name and id.
	 */
	private Response status() {
		COInteractiveViewerStatus status = COInteractiveViewerApplication.getInstance().getCurrentViewerStatus();
		// A null page becomes an empty attribute rather than the text null.
		Integer page = status.getPageNumber();
		String xml = String.format("<result code=\"OK\"><status screen=\"%s\" libraryId=\"%s\" catalogId=\"%s\" page=\"%s\" name=\"%s\" deviceId=\"%s\"/></result>",
				xmlText(status.getScreen()), xmlText(status.getLibraryId()), xmlText(status.getCatalogId()), page != null ? page : "",
				xmlText(Build.MODEL), xmlText(COInteractiveViewerApplication.getInstance().getAndroidId()));
		return newFixedLengthResponse(Response.Status.OK, MIME_XML, xml);
	}

	/**
	 * A null message gives the success reply.
	 */
	private static Response reply(Response.Status httpStatus, String errorMessage) {
		String xml = errorMessage == null ? "<result code=\"OK\"/>" : String.format("<result code=\"ERROR\" message=\"%s\"/>", xmlText(errorMessage));
		return newFixedLengthResponse(httpStatus, MIME_XML, xml);
	}

	private static String xmlText(String text) {
		// htmlEncode escapes quotes, ampersands and angle brackets, so values cannot break out of
		// the attribute they are written into.
		return text != null ? TextUtils.htmlEncode(text) : "";
	}
}
