/*
 * Base for the app's Application class: onCreate publishes the instance in the static INSTANCE
 * field and then runs the init hook. The other methods wrap PackageManager lookups and the static
 * state of I18nUtils. Translations load only when a subclass calls initTranslations, which reads
 * the resource named by getXMLResourceId.
 */
package com.zenmeren.commons;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenmeren.commons.i18n.I18nUtils;

import java.util.List;
import java.util.Locale;

/**
 * Application base: keeps the running instance, runs init() at start and loads the translations of
 * the XML resource that subclasses name.
 */
public abstract class BaseApplication extends Application {

	/**
	 * Set only by onCreate; null before the application has been created.
	 */
	protected static BaseApplication INSTANCE;

	/**
	 * Sets INSTANCE before init(), so that everything init() starts can reach the application.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		INSTANCE = this;
		init();
	}

	/**
	 * Start-up work; subclasses that override it call initTranslations() when their translations
	 * must be ready.
	 */
	public void init() {
	}

	protected void initTranslations() {
		I18nUtils.loadTranslations(this, getXMLResourceId());
	}

	/**
	 * The XML resource holding the translations (format in {@link I18nUtils}).
	 */
	protected abstract int getXMLResourceId();

	/**
	 * The versionName of the manifest, or null when it cannot be read.
	 */
	public String getApplicationVersion() {
		try {
			// The flag 0 asks for no extra package data; only versionName is read.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The activity a session starts from; here the launcher activity, or null when there is none.
	 */
	public Class<?> getSessionMainActivityClass() {
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// A package without a launcher activity gives a null intent.
		if (launchIntent == null || launchIntent.getComponent() == null) {
			return null;
		}
		try {
			// Loads the launcher class by the name in its component; a name this class loader
			// cannot find gives null.
			return Class.forName(launchIntent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public void setCurrentLanguage(String languageCode) {
		// I18nUtils keeps the language statically, so this changes every later lookup in the
		// process.
		I18nUtils.setCurrentLanguage(languageCode);
	}

	/**
	 * The device's language when it is one of validLanguages, else defaultLanguage.
	 */
	public static String getCurrentDeviceLanguageFromValidLanguages(String defaultLanguage, List<String> validLanguages) {
		String deviceLanguage = Locale.getDefault().getLanguage();
		// Example: device language "fr" with valid ["es", "en"] gives defaultLanguage, and a null
		// list also gives it. Only the language code is compared, never the country.
		return validLanguages != null && validLanguages.contains(deviceLanguage) ? deviceLanguage : defaultLanguage;
	}
}
