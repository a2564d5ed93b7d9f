/*
 * Subclasses name the current library, and each theme getter reads one colour from it, falling
 * back to a fixed default when the library or the colour is null. configureActionBarAppearance
 * paints the support action bar with those colours and reapplies the stored title.
 * configureSearchView must run before showSearchView, which puts the search view in the action bar
 * as a custom view; hideSearchView takes it out again. Both back routes close the search before
 * they close the screen. Message dialogs are built on each call and skipped while the activity is
 * finishing.
 */
package com.zenmeren.cointeractiveviewer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;

import com.zenmeren.cointeractiveviewer.BaseCOIActivity;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.commons.i18n.I18nUtils;

/**
 * Base of the screens with an action bar: theme colours of the current library, title, up button,
 * a search view in the action bar and the message dialogs.
 */
public abstract class ActionBarBaseActivity extends BaseCOIActivity {

	/**
	 * Fallback ARGB colours for libraries that define no theme colour; each one serves the getter
	 * of the same name below.
	 */
	private static final int DEFAULT_TOOLBAR_BACKGROUND_COLOR = 0xFF37474F;
	private static final int DEFAULT_TOOLBAR_TINT_COLOR = Color.WHITE;
	private static final int DEFAULT_TOOLBAR_TINT_SECONDARY_COLOR = 0xFFBDBDBD;
	private static final int DEFAULT_LIST_CATALOGS_BACKGROUND_COLOR = 0xFFECEFF1;
	private static final int DEFAULT_SINGLE_ISSUE_DOWNLOADER_TEXT_COLOR = Color.WHITE;
	private static final int DEFAULT_SINGLE_ISSUE_DOWNLOADER_BACKGROUND_COLOR = 0xFF37474F;
	private static final int DEFAULT_SINGLE_ISSUE_DOWNLOADER_BUTTONS_COLOR = 0xFF1976D2;

	private String actionBarTitle;
	private SearchView searchView;
	private ISearchListener searchListener;
	private boolean searchViewShowed;

	/**
	 * The library whose theme colours the screen uses; null for the defaults.
	 */
	public abstract Library getCurrentLibrary();

	public int getThemeToolbarTintColor() {
		Library library = getCurrentLibrary();
		return colorOrDefault(library != null ? library.getThemeToolbarTintColor() : null, DEFAULT_TOOLBAR_TINT_COLOR);
	}

	public int getThemeToolbarTintSecondaryColor() {
		Library library = getCurrentLibrary();
		return colorOrDefault(library != null ? library.getThemeToolbarTintSecondaryColor() : null, DEFAULT_TOOLBAR_TINT_SECONDARY_COLOR);
	}

	public int getThemeToolbarBackgroundColor() {
		Library library = getCurrentLibrary();
		return colorOrDefault(library != null ? library.getThemeToolbarBackgroundColor() : null, DEFAULT_TOOLBAR_BACKGROUND_COLOR);
	}

	public int getThemeListCatalogsBackgroundColor() {
		Library library = getCurrentLibrary();
		return colorOrDefault(library != null ? library.getThemeListCatalogsBackgroundColor() : null, DEFAULT_LIST_CATALOGS_BACKGROUND_COLOR);
	}

	public int getThemeSingleIssueDownloaderTextColor() {
		Library library = getCurrentLibrary();
		return colorOrDefault(library != null ? library.getThemeSingleIssueDownloaderTextColor() : null, DEFAULT_SINGLE_ISSUE_DOWNLOADER_TEXT_COLOR);
	}

	public int getThemeSingleIssueDownloaderBackgroundColor() {
		Library library = getCurrentLibrary();
		return colorOrDefault(library != null ? library.getThemeSingleIssueDownloaderBackgroundColor() : null, DEFAULT_SINGLE_ISSUE_DOWNLOADER_BACKGROUND_COLOR);
	}

	public int getThemeSingleIssueDownloaderButtonsColor() {
		Library library = getCurrentLibrary();
		return colorOrDefault(library != null ? library.getThemeSingleIssueDownloaderButtonsColor() : null, DEFAULT_SINGLE_ISSUE_DOWNLOADER_BUTTONS_COLOR);
	}

	/**
	 * The null check keeps an unset library colour from throwing when it is unboxed.
	 */
	private static int colorOrDefault(Integer color, int defaultColor) {
		return color != null ? color : defaultColor;
	}

	/**
	 * Paints the action bar with the theme colours of getCurrentLibrary(): background, title and up
	 * arrow.
	 */
	public void configureActionBarAppearance() {
		// Null when the theme has no action bar; nothing is painted, and the stored title stays
		// unused.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setBackgroundDrawable(new ColorDrawable(getThemeToolbarBackgroundColor()));
		Drawable upArrow = AppCompatResources.getDrawable(this, R.drawable.abc_ic_ab_back_material);
		if (upArrow != null) {
			// mutate gives this screen its own drawable state, so the tint does not spread to
			// other uses of the same resource.
			upArrow = DrawableCompat.wrap(upArrow.mutate());
			DrawableCompat.setTint(upArrow, getThemeToolbarTintColor());
			actionBar.setHomeAsUpIndicator(upArrow);
		}
		// Reapplied so that the title colour follows the tint just used for the arrow.
		applyActionBarTitle();
	}

	public void hideActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	public void showActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
		}
	}

	public void setActionBarTitle(String title) {
		this.actionBarTitle = title;
		applyActionBarTitle();
	}

	private void applyActionBarTitle() {
		ActionBar actionBar = getSupportActionBar();
		// A null title leaves the action bar's current title alone. setActionBarTitle stores the
		// title, so a later configureActionBarAppearance can colour it again.
		if (actionBar != null && this.actionBarTitle != null) {
			SpannableString title = new SpannableString(this.actionBarTitle);
			// The span covers the whole text, from 0 to its length, so every character takes the
			// tint colour.
			title.setSpan(new ForegroundColorSpan(getThemeToolbarTintColor()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(title);
		}
	}

	public void setUpButton(boolean enabled) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(enabled);
			actionBar.setHomeButtonEnabled(enabled);
		}
	}

	/**
	 * The up button goes through handleBackButton.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the up button; every other item goes to the default handling.
		if (item.getItemId() == android.R.id.home) {
			handleBackButton();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Closes the search view when it is shown, else the screen.
	 */
	protected void handleBackButton() {
		if (isSearchViewShowed()) {
			hideSearchView();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (isSearchViewShowed()) {
			hideSearchView();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Prepares the search view that showSearchView puts in the action bar. Call it after
	 * setContentView.
	 */
	public void configureSearchView(ISearchListener listener) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		// hideSearchView and the callbacks below call the listener without a null check, so it
		// must be non-null.
		this.searchListener = listener;
		// The themed context lets the search view follow the action bar's theme instead of the
		// activity's.
		this.searchView = new SearchView(actionBar.getThemedContext());
		this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// The query stays in the field, but the input focus leaves it.
				searchView.clearFocus();
				searchListener.onSearchViewSubmit(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Text changes made while the search is hidden are not reported, such as the empty
				// query set by hideSearchView.
				if (searchViewShowed) {
					searchListener.onSearchViewTextChanged(newText);
				}
				return true;
			}
		});
		// The close button with an empty query closes the search.
		this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				hideSearchView();
				return true;
			}
		});
	}

	public void showSearchView() {
		ActionBar actionBar = getSupportActionBar();
		// Also returns when configureSearchView found no action bar, or when the search is already
		// shown, so the custom view is set only once.
		if (actionBar == null || this.searchView == null || this.searchViewShowed) {
			return;
		}
		this.searchViewShowed = true;
		actionBar.setCustomView(this.searchView);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		// Not iconified means the view opens straight into its text field, ready for typing.
		this.searchView.setIconified(false);
		this.searchView.requestFocus();
	}

	/**
	 * Empties and removes the search view, then tells the listener.
	 */
	public void hideSearchView() {
		if (!this.searchViewShowed) {
			return;
		}
		// The flag is cleared first, so the empty query set next is not reported as a text change.
		this.searchViewShowed = false;
		this.searchView.setQuery("", false);
		this.searchView.clearFocus();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
		}
		// The listener is told last, once the action bar shows its title again.
		this.searchListener.onSearchViewClosed();
	}

	public boolean isSearchViewShowed() {
		return this.searchViewShowed;
	}

	protected void showErrorMessage(String message) {
		showErrorMessage(message, null);
	}

	/**
	 * With a listener the dialog cannot be cancelled, so the listener always runs.
	 */
	protected void showErrorMessage(String message, DialogInterface.OnClickListener listener) {
		showMessage(R.string.error, message, listener);
	}

	protected void showInfoMessage(String message) {
		showMessage(R.string.info, message, null);
	}

	private void showMessage(int titleId, String message, DialogInterface.OnClickListener listener) {
		// Nothing is shown once the activity is finishing.
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(I18nUtils.getTranslatedResource(titleId))
				.setMessage(message)
				.setCancelable(listener == null)
				.setPositiveButton(I18nUtils.getTranslatedResource(R.string.ok), listener)
				.show();
	}
}
