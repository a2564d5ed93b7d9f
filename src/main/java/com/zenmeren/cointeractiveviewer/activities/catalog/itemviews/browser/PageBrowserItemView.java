package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.IDisposableView;
import com.zenmeren.commons.utils.LogUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * View containing a webview to show contents. It could be an online url or a local html.
 */
public class PageBrowserItemView extends WebView implements IDisposableView {

	private String url;
	private File localFile;
	private Integer htmlWidth;
	private volatile boolean autoAdaptSize;
	private Handler handler = new Handler();

	private int onSizeChangedWidth;

	/**
	 * Flag that indicates whether the contents have been loaded or not.
	 */
	private volatile boolean contentsLoaded;

	/**
	 * Constructor used for loading local files.
	 * 
	 * @param context
	 * @param localFile
	 * @param htmlWidth
	 * @param autoAdaptSize
	 */
	public PageBrowserItemView(Context context, File localFile, Integer htmlWidth, boolean autoAdaptSize) {
		super(context);
		this.localFile = localFile;
		this.htmlWidth = htmlWidth;
		this.autoAdaptSize = autoAdaptSize;

		loadWebViewContents();
	}

	/**
	 * Constructor used for loading online contents from a url.
	 * 
	 * @param context
	 * @param url
	 * @param htmlWidth
	 * @param autoAdaptSize
	 */
	public PageBrowserItemView(Context context, String url, Integer htmlWidth, boolean autoAdaptSize) {
		super(context);
		this.url = url;
		this.htmlWidth = htmlWidth;
		this.autoAdaptSize = autoAdaptSize;

		loadWebViewContents();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebView#onSizeChanged(int, int, int, int)
	 */
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		// Stored before updateInitialScale because that method reads this field.
		onSizeChangedWidth = w;
		updateInitialScale();

		super.onSizeChanged(w, h, ow, oh);
	}
	
	/**
	 * Calculates the zoom needed to adapt the contents to the available size of the WebView container.
	 */
	private void updateInitialScale() {
		// Only adapts once a real width is known: onSizeChangedWidth stays 0 until the first size
		// change, so no scale is set before layout.
		if (htmlWidth != null && autoAdaptSize && onSizeChangedWidth != 0) {
			// The scale is the view width over the declared HTML width. For example, 800 / 1024 =
			// 0.78125, which is passed as 78 percent because intValue truncates.
			Double scale = Double.valueOf(Double.valueOf(onSizeChangedWidth)) / Double.valueOf(htmlWidth);
			setInitialScale(Double.valueOf(scale * 100).intValue());
		}
	}
	
	/**
	 * Loads configuration params in the WebView and prepares it to display its contents.
	 */
	@SuppressLint("NewApi")
	private void loadWebViewContents() {

		// Enabling Javascript and zoom support
		getSettings().setJavaScriptEnabled(true);
		getSettings().setSupportZoom(true);

		// Loading the whole view
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);

		// Prevents JavaScript from opening windows automatically
		getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

		getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		// Local databases are kept in the app's private "database" directory, which the following
		// setting points to.
		String databasePath = getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		// Necessary for accessing local databases
		getSettings().setDatabasePath(databasePath);
		getSettings().setDomStorageEnabled(true);
		getSettings().setDatabaseEnabled(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setAllowContentAccess(true);
		// These setters only exist from API 16. File pages may read other file URLs but not
		// content from other origins.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getSettings().setAllowFileAccessFromFileURLs(true);
			getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Each time the quota is exceeded, it grants twice the estimated size.
				quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
			}
		});

		// Configuration to hide the view when the url is not available
		setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String urlToLoad) {

				// Every navigation stays inside this view. Returning true tells the WebView the
				// load was handled here.
				loadUrl(urlToLoad);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Only host lookup failures under the configured url hide the view, so a view of a
				// local file stays. Hiding goes through the overridden setVisibility, which also
				// blanks the contents.
				if (errorCode == WebViewClient.ERROR_HOST_LOOKUP && url != null && failingUrl.startsWith(url)) {
					setVisibility(View.INVISIBLE);
				}

				LogUtils.d(description + " " + failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		// Runs after both clients are set, so their callbacks apply to the first load.
		loadContents();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.
	 * IDisposableView#freeResources()
	 */
	public void freeResources() {
		clearContents();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#setVisibility(int)
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// Visibility drives loading: VISIBLE loads the contents, and any other value replaces them
		// with about:blank.
		if (visibility == View.VISIBLE) {
			loadContents();

		} else {
			clearContents();

		}
	}

	/**
	 * Clears the contents loaded in the WebView.
	 */
	private void clearContents() {
		// contentsLoaded makes load and clear idempotent, so repeated visibility changes never
		// reload or blank twice.
		if (contentsLoaded) {
			contentsLoaded = false;

			loadUrl("about:blank");

		}
	}

	/**
	 * Loads the contents in the WebView.
	 */
	private void loadContents() {
		if (!contentsLoaded) {
			contentsLoaded = true;

			if (url != null) {
				loadUrl(url);
				// Only remote pages without auto adapt are inspected. If the page declares a
				// viewport width, adapting is switched on afterwards.
				if (!autoAdaptSize) {
					manageHtmlAutoAdapt();
				}
			} else if (localFile != null) {
				loadUrl("file:///" + localFile.getAbsolutePath());

			}
		}
	}

	/**
	 * Thread for controlling the html contents to auto adapt the size if necessary.
	 */
	private void manageHtmlAutoAdapt() {
		Thread t = new Thread() {
			public void run() {

				// The page is fetched on this worker thread, because Android rejects network
				// access on the main thread.
				String contents = getHtml(url);

				// contentsLoaded is checked again because the view may have been cleared while the
				// page was being fetched.
				if (contentsLoaded && contents != null && contents.contains("name=\"viewport\" content=\"width")) {
					autoAdaptSize = true;
					try {
						// The scale is applied through the handler, created with the view, so the
						// WebView is touched from the thread that created it.
						handler.post(new Runnable() {

							public void run() {

								try {
									updateInitialScale();
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e) {
					}

				}
			}
		};

		t.start();

	}

	/**
	 * Gets the html contents of the indicated URL.
	 * 
	 * @param url
	 * @return the string of the contents or null if it doesn't exist.
	 */
	private String getHtml(String url) {

		HttpClient client = new DefaultHttpClient();
		HttpGet pageGet = new HttpGet(url);
		ResponseHandler<String> handler = new ResponseHandler<String>() {

			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				HttpEntity entity = response.getEntity();
				// A response without an entity yields null.
				return entity != null ? EntityUtils.toString(entity) : null;
			}
		};

		String pageHTML = null;

		try {
			pageHTML = client.execute(pageGet, handler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		return pageHTML;
	}

}
