/*
 * All state is static, so the loaded translations and the chosen language are shared by the whole
 * process; loadTranslations must run before getTranslatedResource, which needs the stored context.
 * Lookup goes from a string resource id to its entry name, then to that key's language map, trying
 * the current and then the default language before falling back to the resource. Every access
 * synchronizes on the class, so a lookup during a reload waits for the reload to finish.
 */
package com.zenmeren.commons.i18n;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.zenmeren.commons.utils.LogUtils;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Texts of string resources in the current language, from an XML resource of the form
 * {@code <translations><string name="TR_AYUDA"><es>Ayuda</es><en>Help</en></string>...</translations>}.
 * The key is the resource's entry name. A text missing in the current language comes from the default
 * language (English), then from the string resource itself.
 */
public class I18nUtils {

	public static final String DEFAULT_LANGUAGE = "en";

	/**
	 * Null until loadTranslations runs.
	 */
	private static Context context;
	/** key, then language, then text */
	private static final Map<String, Map<String, String>> translations = new HashMap<String, Map<String, String>>();
	/**
	 * Every language met in the resource, in order of first appearance; only used to decide
	 * whether the device language is available.
	 */
	private static final Set<String> languages = new LinkedHashSet<String>();
	private static String currentLanguage;

	/**
	 * Replaces the loaded translations by those of the XML resource xmlResId.
	 */
	public static synchronized void loadTranslations(Context aContext, int xmlResId) {
		// The application context is preferred so a passed activity is not kept in the static
		// field.
		context = aContext.getApplicationContext() != null ? aContext.getApplicationContext() : aContext;
		// Cleared before parsing, so a parse that fails part way leaves only the entries read
		// before the failure.
		translations.clear();
		languages.clear();
		XmlResourceParser parser = context.getResources().getXml(xmlResId);
		try {
			Map<String, String> texts = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("string".equals(parser.getName())) {
					texts = new HashMap<String, String>();
					// A second string with the same name replaces the first; a missing name
					// attribute gives the key null.
					translations.put(parser.getAttributeValue(null, "name"), texts);
				} else if (texts != null && parser.getDepth() == 3) {
					String language = parser.getName();
					languages.add(language);
					// nextText reads the element's text and leaves the parser on its end tag.
					texts.put(language, parser.nextText());
				}
			}
		} catch (Exception e) {
			// The error is only logged; the entries read so far stay loaded.
			LogUtils.e(e);
		} finally {
			parser.close();
		}
	}

	public static synchronized void setCurrentLanguage(String language) {
		currentLanguage = language;
	}

	/**
	 * The language set last; before any is set, the device language when there are texts in it,
	 * otherwise the default language.
	 */
	public static synchronized String getCurrentLanguage() {
		if (currentLanguage != null) {
			return currentLanguage;
		}
		String deviceLanguage = Locale.getDefault().getLanguage();
		// Example: with Spanish texts loaded, a device in "es" gives "es"; a device in "fr" with
		// no French texts gives "en".
		return languages.contains(deviceLanguage) ? deviceLanguage : DEFAULT_LANGUAGE;
	}

	public static synchronized String getTranslatedResource(int stringResId) {
		// Needs loadTranslations to have run; before that, context is null.
		Resources resources = context.getResources();
		Map<String, String> texts = translations.get(resources.getResourceEntryName(stringResId));
		if (texts != null) {
			String text = texts.get(getCurrentLanguage());
			if (text == null) {
				// Texts with no entry in the current language use the English one.
				text = texts.get(DEFAULT_LANGUAGE);
			}
			if (text != null) {
				return text;
			}
		}
		// Keys with no entry in either language, or not in the XML, use the app's own string
		// resource, which Android localises by itself.
		return resources.getString(stringResId);
	}

	/**
	 * The text ready for String.format: placeholders written "%@" or "%1$@" become "%s" or "%1$s".
	 */
	public static String getTranslatedResourceForFormat(int stringResId) {
		// Example: "Hi %@, item %2$@" becomes "Hi %s, item %2$s"; when there is no index the group
		// is unmatched and adds nothing.
		return getTranslatedResource(stringResId).replaceAll("%(\\d+\\$)?@", "%$1s");
	}
}
