/*
 * Converts the text and attributes of catalog and library XML into model values: numbers,
 * booleans, dates, colours, enums, layout values and file paths. Most enum readers are one call to
 * parseEnum with that field's default, and a few check aliases or symbol tables first. The path
 * helpers resolve relative paths against the catalog folder, the library folder or the library
 * XML's remote location, and leave URLs as they are.
 */
package com.zenmeren.cointeractiveviewer.parser.common;

import com.zenmeren.cointeractiveviewer.menu.adapters.MenuPageIndexManagerAdapter;
import com.zenmeren.cointeractiveviewer.model.AndroidBackButtonMode;
import com.zenmeren.cointeractiveviewer.model.ChangePageMode;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueType;
import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueWrapper;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.TextStyle;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.ExternalDisplayModeType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogIndexType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogNavigationType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogZoomMode;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.VideoControlsStyleType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ActionAnimationType;
import com.zenmeren.cointeractiveviewer.model.io.ConditionalProperty;
import com.zenmeren.cointeractiveviewer.model.io.Criterion;
import com.zenmeren.cointeractiveviewer.model.io.Operand;
import com.zenmeren.cointeractiveviewer.model.io.Variable;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.IndexSortType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCellType;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySharerType;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscriptionDurationType;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscriptionValidCatalogsType;
import com.zenmeren.cointeractiveviewer.model.pageitem.PagePanoramaItem;
import com.zenmeren.commons.utils.URLUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Text-to-model conversions shared by the DOM and SAX parsers. Enum values are matched ignoring
 * case, '_', '-' and spaces ("onlyHorizontal" = ONLY_HORIZONTAL). A method given null returns the
 * default the model field already has, so a parser that calls it for a missing element and one
 * that skips the element build the same model.
 */
public class CatalogParserUtils {

	/**
	 * Tried in this order because a date-only format would also accept the start of a text with a
	 * time, so the longer formats must come first.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy" };

	private static String normalize(String text) {
		// Locale.US keeps the upper-casing independent of the device language; under a Turkish
		// locale "float" would not become "FLOAT". For example, "only-Horizontal " becomes
		// "ONLYHORIZONTAL".
		return text.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
	}

	private static <T extends Enum<T>> T parseEnum(Class<T> type, String text, T defaultValue) {
		if (text == null)
			return defaultValue;
		String key = normalize(text);
		// Both sides are normalized, so a constant with underscores matches any spelling of it. If
		// two constants normalize alike, the first declared wins.
		for (T value : type.getEnumConstants()) {
			if (normalize(value.name()).equals(key))
				return value;
		}
		return defaultValue;
	}

	private static boolean isRemotePath(String path) {
		// A plain prefix test, so any path beginning with these letters counts as remote.
		return path.startsWith("http") || path.startsWith("www");
	}

	// Numbers, booleans and dates: null for missing or unreadable text

	public static Integer parseInteger(String text) {
		try {
			// Trimmed first, so " 42 " gives 42. "12.5" and values beyond the int range throw and
			// give null; parseLong and parseFloat behave the same way.
			return text == null ? null : Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Long parseLong(String text) {
		try {
			return text == null ? null : Long.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Float parseFloat(String text) {
		try {
			return text == null ? null : Float.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A number that may have decimals, rounded to an int ("12.6" gives 13).
	 */
	public static Integer parseIntegerRoundingFloat(String text) {
		Float value = parseFloat(text);
		// Math.round rounds halves up: "12.5" gives 13 and "-12.5" gives -12. Values beyond the
		// int range are clamped to Integer.MAX_VALUE or MIN_VALUE, and "NaN" gives 0.
		return value == null ? null : Integer.valueOf(Math.round(value));
	}

	/**
	 * Only "true" in any letter case is true.
	 */
	public static boolean parseBoolean(String text) {
		// "yes", "1" and null are all false.
		return text != null && Boolean.parseBoolean(text.trim());
	}

	/**
	 * Dates as "2015-06-01", "2015-06-01 10:30:00", "2015-06-01T10:30:00" (anything after the
	 * seconds, such as a zone, is ignored) or "01/06/2015", in local time.
	 */
	public static Date parseDate(String text) {
		if (text == null)
			return null;
		for (String format : DATE_FORMATS) {
			// A new formatter is made for each try because SimpleDateFormat keeps state and is not
			// thread-safe. Because parsing is not lenient, "2015-02-30" fails every format and
			// gives null. parse stops where its pattern ends, which is why trailing text is
			// ignored.
			SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
			dateFormat.setLenient(false);
			try {
				return dateFormat.parse(text.trim());
			} catch (ParseException e) {
				// Try the next format
			}
		}
		return null;
	}

	// Catalog header and pages

	public static InteractiveCatalogNavigationType parseNavigationType(String text) {
		return parseEnum(InteractiveCatalogNavigationType.class, text, InteractiveCatalogNavigationType.ONLY_HORIZONTAL);
	}

	public static InteractiveCatalogZoomMode parseZoomMode(String text) {
		return parseEnum(InteractiveCatalogZoomMode.class, text, InteractiveCatalogZoomMode.ZOOM);
	}

	public static InteractiveCatalogIndexType parseIndexType(String text) {
		return parseEnum(InteractiveCatalogIndexType.class, text, InteractiveCatalogIndexType.INDEX_PAGES);
	}

	public static InteractiveCatalog.HorizontalAlignmentType parseAlignmentType(String text) {
		// No default: missing or unknown text gives null.
		return parseEnum(InteractiveCatalog.HorizontalAlignmentType.class, text, null);
	}

	/**
	 * Kept as the XML names it; nothing in the viewer depends on it.
	 */
	public static String parseCatalogOrganizationType(String text) {
		return text == null ? null : text.trim();
	}

	/**
	 * "RRGGBB" (opaque) or "AARRGGBB", with or without "#" or "0x", as an ARGB int. Null for
	 * missing or unreadable text.
	 */
	public static Integer parseColor(String text) {
		if (text == null)
			return null;
		String hex = text.trim();
		// Prefixes are stripped before the length check, so "#FF8800" and "0xFF8800" both count as
		// 6 digits. Three-digit forms such as "#F80" give null.
		if (hex.startsWith("#"))
			hex = hex.substring(1);
		else if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.length() != 6 && hex.length() != 8)
			return null;
		try {
			// Parsed as a long because eight digits with a high alpha, such as "FF000000", exceed
			// the int range.
			long value = Long.parseLong(hex, 16);
			// For example, "FF8800" is 0x00FF8800, the OR adds full alpha to give 0xFFFF8800, and
			// the cast keeps those 32 bits as the int -30720.
			if (hex.length() == 6)
				value |= 0xFF000000L;
			return Integer.valueOf((int) value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static ExternalDisplayModeType parseExternalDisplayMode(String text) {
		return parseEnum(ExternalDisplayModeType.class, text, ExternalDisplayModeType.MIRROR);
	}

	/**
	 * "PERCENTAGE" (also "PERCENT" or "%"); anything else is ABSOLUTE.
	 */
	public static LayoutNumericValueType parseLayoutNumericValueType(String text) {
		// "%" must be tested before parseEnum, because normalize strips it to an empty key that
		// matches no constant.
		if (text != null && (text.trim().equals("%") || normalize(text).equals("PERCENT")))
			return LayoutNumericValueType.PERCENTAGE;
		return parseEnum(LayoutNumericValueType.class, text, LayoutNumericValueType.ABSOLUTE);
	}

	/**
	 * The attributes value (rounded to an int) and type of a layout element such as left or width.
	 */
	public static LayoutNumericValueWrapper parseLayoutNumericValue(Attributes atts) {
		LayoutNumericValueWrapper wrapper = new LayoutNumericValueWrapper();
		// A missing or unreadable value leaves the wrapper's value null while the type still
		// defaults to ABSOLUTE. "33.4" gives 33.
		wrapper.setValue(parseIntegerRoundingFloat(atts.getValue("value")));
		wrapper.setType(parseLayoutNumericValueType(atts.getValue("type")));
		return wrapper;
	}

	/**
	 * The attributes width and height, rounded; a missing one is 0.
	 */
	public static Size parseSize(Attributes atts) {
		Integer width = parseIntegerRoundingFloat(atts.getValue("width"));
		Integer height = parseIntegerRoundingFloat(atts.getValue("height"));
		// Never null: an element with neither attribute gives a 0 x 0 size.
		return new Size(width == null ? 0 : width, height == null ? 0 : height);
	}

	/**
	 * The attributes checksum, relativePath, path (the absolute URL) and size of a
	 * downloadableResource element.
	 */
	public static DownloadableResource processDownloadableResourceElement(Attributes atts) {
		DownloadableResource downloadableResource = new DownloadableResource();
		downloadableResource.setChecksum(atts.getValue("checksum"));
		downloadableResource.setRelativePath(atts.getValue("relativePath"));
		downloadableResource.setAbsolutePath(atts.getValue("path"));
		// size is null when the attribute is missing or not a whole number. The string attributes
		// are stored as given, possibly null.
		downloadableResource.setSize(parseLong(atts.getValue("size")));
		return downloadableResource;
	}

	/**
	 * A face name (FRONT, RIGHT, BACK, LEFT, TOP, BOTTOM) or its position in that list.
	 */
	public static PagePanoramaItem.StartImage parsePanoramaStartImageValue(String text) {
		Integer index = parseInteger(text);
		PagePanoramaItem.StartImage[] faces = PagePanoramaItem.StartImage.values();
		// Numbers are tried first: "2" gives BACK, while "6" or "-1" give null instead of falling
		// back to names. "left" gives LEFT.
		if (index != null)
			return index >= 0 && index < faces.length ? faces[index] : null;
		return parseEnum(PagePanoramaItem.StartImage.class, text, null);
	}

	public static VideoControlsStyleType parseVideoControlsStyleType(String text) {
		return parseEnum(VideoControlsStyleType.class, text, VideoControlsStyleType.DEFAULT);
	}

	public static ActionAnimationType parseAnimationType(String text) {
		return parseEnum(ActionAnimationType.class, text, null);
	}

	/**
	 * A path of the catalog XML as a file of the catalog's local folder. URLs (http..., www...)
	 * and null are returned as they are.
	 */
	public static String processPathInCatalog(String path, InteractiveCatalog interactiveCatalog) {
		return processLocalPathInCatalog(path, interactiveCatalog == null ? null : interactiveCatalog.getLibraryCatalog());
	}

	/**
	 * Same as processPathInCatalog: relative to the folder of the catalog's infocatalog.xml.
	 */
	public static String processLocalPathInCatalog(String path, LibraryCatalog libraryCatalog) {
		// For example, "images/a.png" becomes the absolute path of images/a.png under the
		// catalog's local base dir. Without a library catalog the path is returned unchanged.
		if (path == null || isRemotePath(path) || libraryCatalog == null)
			return path;
		return new File(libraryCatalog.getLocalBaseDir(), path).getAbsolutePath();
	}

	// Intelligent objects

	public static ConditionalProperty.PropertyType processPropertyType(String text) {
		return parseEnum(ConditionalProperty.PropertyType.class, text, ConditionalProperty.PropertyType.VISIBLE);
	}

	/**
	 * An operator name (EQUAL, GREATER_OR_EQUAL, AND, ...) or symbol (==, !=, >, >=, <, <=, &&,
	 * ||, !).
	 */
	public static Criterion.OperatorType processOperatorType(String text) {
		if (text == null)
			return null;
		// The two arrays are matched by index and must stay the same length and order. They are
		// checked before parseEnum because normalize strips every symbol, so "<=" would become an
		// empty key.
		String[] symbols = { "==", "=", "!=", "<>", ">", ">=", "<", "<=", "&&", "||", "!" };
		Criterion.OperatorType[] operators = { Criterion.OperatorType.EQUAL, Criterion.OperatorType.EQUAL, Criterion.OperatorType.NOT_EQUAL,
				Criterion.OperatorType.NOT_EQUAL, Criterion.OperatorType.GREATER, Criterion.OperatorType.GREATER_OR_EQUAL, Criterion.OperatorType.LESS,
				Criterion.OperatorType.LESS_OR_EQUAL, Criterion.OperatorType.AND, Criterion.OperatorType.OR, Criterion.OperatorType.NOT };
		for (int i = 0; i < symbols.length; i++) {
			// An exact match after trimming: "=>" is in neither table and gives null.
			if (symbols[i].equals(text.trim()))
				return operators[i];
		}
		return parseEnum(Criterion.OperatorType.class, text, null);
	}

	/**
	 * VALUE (also CONSTANT), VARIABLE or CRITERION.
	 */
	public static Operand.OperandType processOperandType(String text) {
		// "constant", missing text and unknown text all give VALUE, so this method never returns
		// null.
		if (text != null && normalize(text).equals("CONSTANT"))
			return Operand.OperandType.VALUE;
		return parseEnum(Operand.OperandType.class, text, Operand.OperandType.VALUE);
	}

	public static TextStyle.TextVariant processTextVariant(String text) {
		return parseEnum(TextStyle.TextVariant.class, text, null);
	}

	public static TextStyle.TextAlignment processTextAlignment(String text) {
		return parseEnum(TextStyle.TextAlignment.class, text, null);
	}

	/**
	 * STRING, INTEGER, FLOAT or BOOLEAN (also TEXT, INT, NUMBER, DOUBLE, BOOL); null when missing
	 * or unknown.
	 */
	public static Variable.VariableType processVariableType(String text) {
		if (text == null)
			return null;
		// Aliases are compared on the normalized key, so "Double" and "NUMBER" both give FLOAT.
		String key = normalize(text);
		if (key.equals("TEXT"))
			return Variable.VariableType.STRING;
		if (key.equals("INT"))
			return Variable.VariableType.INTEGER;
		if (key.equals("NUMBER") || key.equals("DOUBLE"))
			return Variable.VariableType.FLOAT;
		if (key.equals("BOOL"))
			return Variable.VariableType.BOOLEAN;
		return parseEnum(Variable.VariableType.class, text, null);
	}

	/**
	 * Every variable holds what actions store in it, so any given calculation type is NONE.
	 */
	public static Variable.CalculationType processCalculationType(String text) {
		// Only missing text stays null, so callers can still tell a missing element apart; "sum"
		// gives NONE.
		return text == null ? null : Variable.CalculationType.NONE;
	}

	// Library

	public static AndroidBackButtonMode processAndroidBackButtonMode(String text, AndroidBackButtonMode defaultMode) {
		// The caller supplies the fallback, which is also returned for unknown text.
		return parseEnum(AndroidBackButtonMode.class, text, defaultMode);
	}

	/**
	 * INTERACTIVE when missing, OTHER when unknown.
	 */
	public static CatalogType processCatalogType(String text) {
		return text == null ? CatalogType.INTERACTIVE : parseEnum(CatalogType.class, text, CatalogType.OTHER);
	}

	public static ChangePageMode processChangePageMode(String text) {
		return parseEnum(ChangePageMode.class, text, ChangePageMode.AUTOMATIC);
	}

	/**
	 * A path of the library XML (catalog file, resources zip) relative to the folder of the
	 * library XML (the remote path of the load info, a URL or a local file). URLs, absolute paths
	 * and null are returned as they are.
	 */
	public static String processCatalogPathWithLibraryLoadInfo(String path, LibraryLoadInfo libraryLoadInfo) {
		// For example, a load info with a remote path and the path "cat1/info.xml" give
		// URLUtils.getBaseUrl of that remote path, then "/", then "cat1/info.xml".
		// "/cat1/info.xml" is taken as already absolute and returned unchanged, as is any path
		// when the load info has no remote path.
		if (path == null || isRemotePath(path) || path.startsWith("/") || libraryLoadInfo == null || libraryLoadInfo.getRemotePath() == null)
			return path;
		return URLUtils.getBaseUrl(libraryLoadInfo.getRemotePath()) + "/" + path;
	}

	/**
	 * A library resource (image) as a file of the library's resources folder. URLs and null are
	 * returned as they are.
	 */
	public static String processResourcePathInLibrary(String path, Library library) {
		// A library without load info keeps the raw path, even though only its local dir is used
		// for the join.
		if (path == null || isRemotePath(path) || library == null || library.getLibraryLoadInfo() == null)
			return path;
		return new File(library.getLocalDir(), path).getAbsolutePath();
	}

	/**
	 * The class that shows the catalog index. The viewer has one index list for every style.
	 */
	public static String processCatalogIndexType(String style) {
		// The style text itself is never read: any non-null text gives the same class name, and
		// only null gives null.
		return style == null ? null : MenuPageIndexManagerAdapter.class.getName();
	}

	/**
	 * The class that shows index search results: the index list, filtered.
	 */
	public static String processCatalogIndexSearchType(String style) {
		return processCatalogIndexType(style);
	}

	/**
	 * The class that shows bookmarks: the index list, of the bookmarked pages.
	 */
	public static String processCatalogBookmarksType(String style) {
		return processCatalogIndexType(style);
	}

	public static LibraryCellType processHorizontalLibraryGridViewCellType(String text) {
		// The four cell-type readers make the same call. None has a default, so missing or unknown
		// text gives null.
		return parseEnum(LibraryCellType.class, text, null);
	}

	public static LibraryCellType processVerticalLibraryGridViewCellType(String text) {
		return parseEnum(LibraryCellType.class, text, null);
	}

	public static LibraryCellType processHorizontalLibrarySingleViewCellType(String text) {
		return parseEnum(LibraryCellType.class, text, null);
	}

	public static LibraryCellType processVerticalLibrarySingleViewCellType(String text) {
		return parseEnum(LibraryCellType.class, text, null);
	}

	public static IndexSortType processIndexSortType(String text) {
		return parseEnum(IndexSortType.class, text, IndexSortType.DOCUMENT_ORDER);
	}

	public static LibrarySubscriptionDurationType processSubscriptionDuration(String text) {
		return parseEnum(LibrarySubscriptionDurationType.class, text, null);
	}

	/**
	 * ALL when missing or unknown.
	 */
	public static LibrarySubscriptionValidCatalogsType processValidCatalogsType(String text) {
		return parseEnum(LibrarySubscriptionValidCatalogsType.class, text, LibrarySubscriptionValidCatalogsType.ALL);
	}

	public static LibrarySharerType processSharer(String text) {
		return parseEnum(LibrarySharerType.class, text, null);
	}
}
