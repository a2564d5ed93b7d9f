/*
 * Fills in COInteractiveViewerApplication with concrete values: BaseSplashActivity as the first
 * screen and img_single_issue_app as the single-issue download icon.
 */
package com.zenmeren.cointeractiveviewer;

import com.zenmeren.cointeractiveviewer.activities.splash.BaseSplashActivity;

/**
 * The application this module runs as: it starts at the splash screen.
 */
public class COInteractiveViewerDefaultApplication extends COInteractiveViewerApplication {

	@Override
	public Class getStartActivityClass() {
		return BaseSplashActivity.class;
	}

	@Override
	public int getSingleIssueAppDownloadIcon() {
		return R.drawable.img_single_issue_app;
	}
}
