/*
 * Pins the shared parsing helpers of the catalog parsers: colours in their written forms, layout
 * values and sizes read from SAX attributes, enum values with the fallbacks callers rely on, and
 * catalog paths resolved against the library XML's URL. The helpers are static and run here
 * without the Robolectric runner.
 */
package com.zenmeren.cointeractiveviewer.parser.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueType;
import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueWrapper;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogIndexType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogNavigationType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.VideoControlsStyleType;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;
import com.zenmeren.cointeractiveviewer.model.pageitem.PagePanoramaItem;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

public class CatalogParserUtilsTest {

	/**
	 * Takes alternating names and values, using the same string as the local and qualified name;
	 * an odd count runs past the end of the array at i + 1.
	 */
	private static AttributesImpl attributes(String... namesAndValues) {
		AttributesImpl atts = new AttributesImpl();
		for (int i = 0; i < namesAndValues.length; i += 2)
			atts.addAttribute("", namesAndValues[i], namesAndValues[i], "CDATA", namesAndValues[i + 1]);
		return atts;
	}

	@Test
	public void colorsInEveryWrittenForm() {
		// Six hex digits are made opaque: "336699" becomes 0xFF336699.
		assertEquals(Integer.valueOf(0xFF336699), CatalogParserUtils.parseColor("336699"));
		// Surrounding spaces and a leading "#" are accepted.
		assertEquals(Integer.valueOf(0xFF336699), CatalogParserUtils.parseColor(" #336699"));
		// Eight digits keep their own alpha, so 80 stays and the lowercase digits are accepted.
		assertEquals(Integer.valueOf(0x80FF0000), CatalogParserUtils.parseColor("#80ff0000"));
		assertEquals(Integer.valueOf(0xFF00FF00), CatalogParserUtils.parseColor("0x00FF00"));
		// Colour names, five digits and null all give null, not a default colour.
		assertNull(CatalogParserUtils.parseColor("red"));
		assertNull(CatalogParserUtils.parseColor("#12345"));
		assertNull(CatalogParserUtils.parseColor(null));
	}

	@Test
	public void layoutValuesSizesAndEnumsWithTheDefaultsCallersRelyOn() {
		LayoutNumericValueWrapper percentage = CatalogParserUtils.parseLayoutNumericValue(attributes("value", "12.6", "type", "%"));
		// Values are rounded: 12.6 becomes 13, and "%" selects PERCENTAGE.
		assertEquals(Integer.valueOf(13), percentage.getValue());
		assertEquals(LayoutNumericValueType.PERCENTAGE, percentage.getType());
		// Without a type the value is ABSOLUTE.
		assertEquals(LayoutNumericValueType.ABSOLUTE, CatalogParserUtils.parseLayoutNumericValue(attributes("value", "4")).getType());
		Size size = CatalogParserUtils.parseSize(attributes("width", "1023.5"));
		// 1023.5 rounds up to 1024, and a missing height becomes 0.
		assertEquals(1024, size.getWidth());
		assertEquals(0, size.getHeight());

		assertEquals(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE, CatalogParserUtils.parseNavigationType("magazine2x1Adaptable"));
		// An unknown navigation name falls back to ONLY_HORIZONTAL.
		assertEquals(InteractiveCatalogNavigationType.ONLY_HORIZONTAL, CatalogParserUtils.parseNavigationType("diagonal"));
		assertEquals(InteractiveCatalogIndexType.CATALOG_PAGE, CatalogParserUtils.parseIndexType("catalog-page"));
		// A missing index type means INDEX_PAGES.
		assertEquals(InteractiveCatalogIndexType.INDEX_PAGES, CatalogParserUtils.parseIndexType(null));
		assertEquals(VideoControlsStyleType.DEFAULT, CatalogParserUtils.parseVideoControlsStyleType(null));
		// A start image may be given by ordinal ("2") or by name ("back"); an ordinal with no
		// value, such as "9", gives null.
		assertEquals(PagePanoramaItem.StartImage.values()[2], CatalogParserUtils.parsePanoramaStartImageValue("2"));
		assertEquals(PagePanoramaItem.StartImage.BACK, CatalogParserUtils.parsePanoramaStartImageValue("back"));
		assertNull(CatalogParserUtils.parsePanoramaStartImageValue("9"));
	}

	@Test
	public void catalogPathsOfTheLibraryXmlAreRelativeToItsFolder() {
		LibraryLoadInfo loadInfo = new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, "sample", "http://127.0.0.1:1/library/library.xml");
		assertEquals("http://127.0.0.1:1/library/magazine.zip", CatalogParserUtils.processCatalogPathWithLibraryLoadInfo("magazine.zip", loadInfo));
		// Absolute URLs and absolute file paths are returned as given, and null stays null.
		assertEquals("http://other/x.zip", CatalogParserUtils.processCatalogPathWithLibraryLoadInfo("http://other/x.zip", loadInfo));
		assertEquals("/sdcard/x.pdf", CatalogParserUtils.processCatalogPathWithLibraryLoadInfo("/sdcard/x.pdf", loadInfo));
		assertNull(CatalogParserUtils.processCatalogPathWithLibraryLoadInfo(null, loadInfo));
	}
}
