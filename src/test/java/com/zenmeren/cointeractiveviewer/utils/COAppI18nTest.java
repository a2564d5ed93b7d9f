/*
 * Checks which language the app's texts use once a library is configured, reading the help-text
 * key each time. A Spanish library on a Chinese device gives Spanish, and a French library on a
 * Chinese device gives Chinese. A French library on a German device gives English.
 */
package com.zenmeren.cointeractiveviewer.utils;

import static org.junit.Assert.assertEquals;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.commons.i18n.I18nUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class COAppI18nTest {

	private final Locale deviceLocale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(deviceLocale);
		// Robolectric builds a new application for each test, so the server this instance holds is
		// stopped before the next test's application is built.
		COInteractiveViewerApplication.getInstance().getSyncServer().stop();
	}

	/**
	 * The default locale is set first so that the configured language can fall back to it; the
	 * library carries one language and nothing else.
	 */
	private static String helpTextFor(String libraryLanguage, String deviceLanguage) {
		Locale.setDefault(new Locale(deviceLanguage));
		Library library = new Library();
		library.setLibraryId("i18n");
		library.getLanguages().add(libraryLanguage);
		COAppI18n.configureLanguageForLibrary(library);
		return I18nUtils.getTranslatedResource(R.string.TR_AYUDA);
	}

	@Test
	public void textsComeInTheLibraryLanguageElseTheDeviceLanguageElseEnglish() {
		assertEquals("Ayuda", helpTextFor("es", "zh"));
		// French gives no text here, so the device's Chinese is used; the next line shows English
		// once the device language is unknown too.
		assertEquals("帮助", helpTextFor("fr", "zh"));
		assertEquals("Help", helpTextFor("fr", "de"));
	}
}
