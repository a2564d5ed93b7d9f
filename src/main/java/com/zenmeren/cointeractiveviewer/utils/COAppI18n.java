/*
 * Chooses the app's current language from three translated codes and stores it on the application
 * instance. The code comes either from the device language with English as fallback, or, for a
 * library, from the library's own language first.
 */
package com.zenmeren.cointeractiveviewer.utils;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.model.library.Library;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class COAppI18n {

  /**
   * A new list is built on each call, so callers may change it without affecting later calls.
   */
  public static List<String> getTranslatedLanguages() {
    List<String> languageCodes = new ArrayList<>();
    languageCodes.add("es");
    languageCodes.add("en");
    languageCodes.add("zh");
    return languageCodes;
  }

  public static void configureLanguage() {
    String currentLanguage = COInteractiveViewerApplication.getCurrentDeviceLanguageFromValidLanguages("en", getTranslatedLanguages());
    COInteractiveViewerApplication.getInstance().setCurrentLanguage(currentLanguage);
  }

  public static void configureLanguageForLibrary(Library library) {
    String userLanguage = Locale.getDefault().getLanguage();
    String libraryLanguage = library.getCurrentLanguage();
    // Order of preference is the library language, then the default locale's language, then "en";
    // e.g. a library in "fr" on a device set to "es" gives "es".
    if (getTranslatedLanguages().contains(libraryLanguage)) {
      COInteractiveViewerApplication.getInstance().setCurrentLanguage(libraryLanguage);
    } else if (getTranslatedLanguages().contains(userLanguage)) {
      COInteractiveViewerApplication.getInstance().setCurrentLanguage(userLanguage);
    } else {
      COInteractiveViewerApplication.getInstance().setCurrentLanguage("en");
    }
  }

}
