/*
 * Loads the translation table from the R.xml.translations resource before each test and reads keys
 * under different current languages. Spanish and Chinese each give their own text, and French,
 * which has none, gives English. app_name still comes back as its plain text. Format keys are
 * checked by filling them with String.format.
 */
package com.zenmeren.commons.i18n;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zenmeren.cointeractiveviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class I18nUtilsTest {

	@Before
	public void load() {
		I18nUtils.loadTranslations(RuntimeEnvironment.getApplication(), R.xml.translations);
	}

	@Test
	public void givesTextOfCurrentLanguage() {
		I18nUtils.setCurrentLanguage("es");
		assertEquals("Ayuda", I18nUtils.getTranslatedResource(R.string.TR_AYUDA));
		I18nUtils.setCurrentLanguage("zh");
		assertEquals("帮助", I18nUtils.getTranslatedResource(R.string.TR_AYUDA));
	}

	@Test
	public void fallsBackForMissingLanguageAndKey() {
		I18nUtils.setCurrentLanguage("fr");
		assertEquals("Help", I18nUtils.getTranslatedResource(R.string.TR_AYUDA));
		assertEquals("COInteractiveViewer", I18nUtils.getTranslatedResource(R.string.app_name));
	}

	@Test
	public void formatTextsTakeTheirArguments() {
		I18nUtils.setCurrentLanguage("en");
		assertEquals("Address of this device: host:8080",
				String.format(I18nUtils.getTranslatedResourceForFormat(R.string.TR_SERVIDOR_SINCRONIZACION_SUBTITLE), "host", 8080));
		assertEquals("Downloaded 1 KB of 2 KB",
				String.format(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION_D_DE_D_STRING), "1 KB", "2 KB"));
	}
}
