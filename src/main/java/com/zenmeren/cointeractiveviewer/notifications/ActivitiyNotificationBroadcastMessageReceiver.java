/*
 * Turns a notification broadcast's intent extras into an in-app dialog. onReceive only posts to
 * the given Handler, so the dialog is built on that handler's thread.
 */
package com.zenmeren.cointeractiveviewer.notifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zenmeren.commons.utils.StringUtils;

/**
 * Shows the notifications broadcast to a visible screen, through the screen's handler.
 */
public class ActivitiyNotificationBroadcastMessageReceiver extends BroadcastReceiver {

	private final Activity activity;
	private final Handler handler;

	public ActivitiyNotificationBroadcastMessageReceiver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked inside the posted Runnable because the activity may start finishing
				// between the broadcast and the run. A dialog shown on a finishing activity could
				// fail.
				if (!activity.isFinishing()) {
					// Only the title goes through getStringNullSafe. The other extras may reach
					// the dialog as null.
					NotificationHelper.showNotificationDialog(activity,
							intent.getStringExtra(NotificationHelper.EXTRA_NOTIFICATION_TYPE),
							intent.getStringExtra(NotificationHelper.EXTRA_NOTIFICATION_MESSAGE),
							intent.getStringExtra(NotificationHelper.EXTRA_NOTIFICATION_ISSUE_ID),
							StringUtils.getStringNullSafe(intent.getStringExtra(NotificationHelper.EXTRA_NOTIFICATION_TITLE)),
							intent.getStringExtra(NotificationHelper.EXTRA_NOTIFICATION_URL));
				}
			}
		});
	}
}
