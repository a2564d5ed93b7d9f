/*
 * Every screen reports its resume and pause to COInteractiveViewerApplication and owns at most one
 * ProgressDialog, held in currentDialog. Each show method first hides and drops the old dialog,
 * then gets a fresh one from getCurrentDialog, configures it and shows it.
 * changeProgressDialogProgress updates a shown progress bar in place and builds a new one in every
 * other case. onDestroy dismisses the dialog before the activity goes.
 */
package com.zenmeren.cointeractiveviewer;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: tells the application whether a screen is visible and keeps one progress
 * dialog at a time.
 */
public class BaseCOIActivity extends AppCompatActivity {

	/**
	 * Null when no dialog is held; hideProgressDialog resets it, so the next show builds a new
	 * dialog instead of reusing a dismissed one.
	 */
	private ProgressDialog currentDialog;

	@Override
	protected void onResume() {
		super.onResume();
		COInteractiveViewerApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		COInteractiveViewerApplication.activityPaused();
	}

	@Override
	protected void onDestroy() {
		// Dismissed while the activity's window still exists, before the superclass tears the
		// activity down.
		hideProgressDialog();
		super.onDestroy();
	}

	/**
	 * The current progress dialog; one is created (not shown) when there is none, so callers may
	 * configure it before showing it.
	 */
	protected ProgressDialog getCurrentDialog() {
		if (this.currentDialog == null) {
			this.currentDialog = new ProgressDialog(this);
		}
		return this.currentDialog;
	}

	protected void showProgressDialog(String message) {
		showProgressDialog(message, true);
	}

	/**
	 * A spinner with message. It replaces any dialog shown before.
	 */
	protected void showProgressDialog(String message, boolean cancelable) {
		// Hiding first nulls currentDialog, so getCurrentDialog builds a new dialog and no style
		// of the previous one carries over.
		hideProgressDialog();
		ProgressDialog dialog = getCurrentDialog();
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	/**
	 * A progress bar from 0 to 100; progress is a fraction from 0 to 1 (0.456 shows 46).
	 */
	protected void showProgressDialog(String title, String message, float progress) {
		hideProgressDialog();
		ProgressDialog dialog = getCurrentDialog();
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(false);
		dialog.setMax(100);
		dialog.setTitle(title);
		dialog.setMessage(message != null ? message : "");
		dialog.setCancelable(true);
		dialog.setProgress(Math.round(progress * 100));
		dialog.show();
	}

	/**
	 * Updates the progress bar shown, or shows one when none is.
	 */
	protected void changeProgressDialogProgress(String title, String message, float progress) {
		// A spinner, a dismissed dialog or no dialog cannot simply take a new value, so those
		// cases build a fresh horizontal bar.
		if (this.currentDialog == null || !this.currentDialog.isShowing() || this.currentDialog.isIndeterminate()) {
			showProgressDialog(title, message, progress);
		} else {
			this.currentDialog.setTitle(title);
			this.currentDialog.setMessage(message != null ? message : "");
			this.currentDialog.setProgress(Math.round(progress * 100));
		}
	}

	protected void hideProgressDialog() {
		if (this.currentDialog != null) {
			try {
				this.currentDialog.dismiss();
			} catch (Exception e) {
				// the window may already be gone with the activity
			}
			this.currentDialog = null;
		}
	}
}
