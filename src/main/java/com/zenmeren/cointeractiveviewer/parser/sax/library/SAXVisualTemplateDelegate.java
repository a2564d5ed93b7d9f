/*
 * Reads the children of a visualTemplate section from a SAX stream and writes each value into the
 * Library object passed in at construction. Text arrives through characters into one buffer.
 * endElement trims that buffer, converts it by element name (to a boolean, an integer, a color, a
 * resource path or a cell/style type through CatalogParserUtils), stores it on the library, then
 * empties the buffer. A horizontalBanner or verticalBanner start tag instead adds a new
 * LibraryBanner to the matching list and pushes a SAXLibraryBannerDelegate to fill it. When the
 * delegate is about to be popped, beforePopDelegate fills in a default resources path if none was
 * set.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.library;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryBanner;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Delegate que parsea la sección {@code <visualTemplate>} de un template. Este
 * estructura tiene campos muy dispares que contienen todo lo relacionado a la pantalla Home
 * y otros valores que no pueden clasificarse en un solo sitio, por lo que unifica todos
 * sus elementos en el mismo bloque.
 */
public class SAXVisualTemplateDelegate extends BaseSAXParserDelegate
{
	/**
	 * Collects the character data received since the last end tag. endElement trims it, reads it
	 * and resets it to length zero, so each value starts from an empty buffer.
	 */
	private StringBuilder text = new StringBuilder();
	/**
	 * The object that every handled element writes into. It is also passed to each banner delegate
	 * created here.
	 */
	private Library library;

	/**
	 * One flag per orientation, so each banner list is emptied only at the first banner tag this
	 * delegate sees and later tags append. For example, with two horizontalBanner tags the first
	 * clears the list and adds A (size 1), and the second only adds B (size 2).
	 */
	private boolean horizontalBannersCleared = false;
	private boolean verticalBannersCleared = false;

	/**
	 * mainParser goes to the base class and is later used as this.mainParser to push the banner
	 * delegates.
	 */
	public SAXVisualTemplateDelegate(BaseSAXParserHandler mainParser, Library library)
	{
		super(mainParser);
		this.library = library;
	}

    @Override
	public void startElement (String namespaceURI, String localName,
							  String qName, Attributes atts) throws SAXException
	{
		// Only the two banner tags are handled at start. Every other element is handled when it
		// ends, once its text has been collected.
		if (localName.equals("horizontalBanner"))
		{
			//Borramos los banners horizontales anteriores sólo la primera vez
			if (!horizontalBannersCleared){
				// Drops banners already in the library, including one created earlier by a
				// single-banner element in endElement, so the list holds only the banners from
				// this section's banner tags.
				library.getHorizontalBanners().clear();
				horizontalBannersCleared = true;
			}

			LibraryBanner banner = new LibraryBanner();
			SAXLibraryBannerDelegate delegate = new SAXLibraryBannerDelegate(this.mainParser, this.library, banner);
			// The banner is added to the list before the nested delegate fills it, so the list
			// keeps the banners in document order.
			library.getHorizontalBanners().add(banner);
			// Pushes the banner delegate onto the main parser. The banner it fills is the same
			// object just added to the list.
			mainParser.pushServiceHandlerDelegate(delegate);
		}
		else if (localName.equals("verticalBanner"))
		{
			//Borramos los banners verticales anteriores sólo la primera vez
			if (!verticalBannersCleared){
				// The same one-time clearing as in the horizontal branch, tracked by its own flag,
				// so clearing one orientation leaves the other list untouched.
				library.getVerticalBanners().clear();
				verticalBannersCleared = true;
			}

			// The same steps as for horizontal banners: a new banner is added to the vertical list
			// and then filled by a pushed delegate.
			LibraryBanner banner = new LibraryBanner();
			SAXLibraryBannerDelegate delegate = new SAXLibraryBannerDelegate(this.mainParser, this.library, banner);
			library.getVerticalBanners().add(banner);
			mainParser.pushServiceHandlerDelegate(delegate);
		}
	}

	/**
	 * Runs for every end tag in the section, matched or not. Each branch reads the trimmed buffer,
	 * and unknown names fall through to the reset at the end.
	 */
	@Override
	public void endElement (String uri, String localName, String qName) throws SAXException
	{
		// Trims in place so indentation never reaches the parsers below; for example, "\n  true\n"
		// becomes "true".
		trimText(text);
		if (localName.equals("horizontalLibraryGridViewCellType"))
		{
			// Each of the four cell-type elements maps the text through its own CatalogParserUtils
			// method and stores the result on the library.
			library.setHorizontalLibraryGridViewCellType(CatalogParserUtils.processHorizontalLibraryGridViewCellType(text.toString()));
		}
		else if (localName.equals("verticalLibraryGridViewCellType"))
		{
			library.setVerticalLibraryGridViewCellType(CatalogParserUtils.processVerticalLibraryGridViewCellType(text.toString()));
		}
		else if (localName.equals("horizontalLibrarySingleViewCellType"))
		{
			library.setHorizontalLibrarySingleViewCellType(CatalogParserUtils.processHorizontalLibrarySingleViewCellType(text.toString()));
		}
		else if (localName.equals("verticalLibrarySingleViewCellType"))
		{
			library.setVerticalLibrarySingleViewCellType(CatalogParserUtils.processVerticalLibrarySingleViewCellType(text.toString()));
		}
		else if (localName.equals("catalogIndexStyle"))
		{
			// One catalogIndexStyle value sets two fields: the index class name and the index
			// search class name are both derived from the same text.
			library.setCatalogIndexClassName(CatalogParserUtils.processCatalogIndexType(text.toString()));
			library.setCatalogIndexSearchClassName(CatalogParserUtils.processCatalogIndexSearchType(text.toString()));
		}
		else if (localName.equals("catalogBookmarksStyle"))
		{
			library.setCatalogBookmarksClassName(CatalogParserUtils.processCatalogBookmarksType(text.toString()));
		}
		else if (localName.equals("showSubscriptionsButton"))
		{
			// Boolean.parseBoolean gives true only for "true" in any letter case. "yes", "1" or an
			// empty element all give false, so such a value turns the flag off instead of failing.
			library.setShowSubscriptionsButton(Boolean.parseBoolean(text.toString()));
		}
		else if (localName.equals("showChangeLanguageButton"))
		{
			library.setShowChangeLanguageButton(Boolean.parseBoolean(text.toString()));
		}
		else if (localName.equals("showIndexButton"))
		{
			library.setShowIndexButton(Boolean.parseBoolean(text.toString()));
		}
		else if (localName.equals("showExitButton"))
		{
			library.setShowExitButton(Boolean.parseBoolean(text.toString()));
		}
		else if (localName.equals("showBookmarksButton"))
		{
			library.setShowBookmarksButton(Boolean.parseBoolean(text.toString()));
		}
		else if (localName.equals("showCatalogMenu"))
		{
			library.setShowCatalogMenu(Boolean.parseBoolean(text.toString()));
		}
		else if (localName.equals("showShareButton"))
		{
			library.setShowShareButton(Boolean.parseBoolean(text.toString()));
		}
		else if (localName.equals("showPageSlider"))
		{
			library.setShowPageSlider(Boolean.parseBoolean(text.toString()));
		}
		else if (localName.equals("showSearchButton"))
		{
			library.setShowSearchButton(Boolean.parseBoolean(text.toString()));
		}
		else if (localName.equals("horizontalLibraryInfoImage"))
		{
			// Info images are appended, one container per element, so several elements give
			// several images. This list is not cleared here.
			library.getHorizontalInfoImageContainers().add(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("verticalLibraryInfoImage"))
		{
			library.getVerticalInfoImageContainers().add(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("horizontalBannerImage"))
		{
			//se da valor al primer banner, creándolo si no existe
			if (library.getHorizontalBanners().size() == 0){
				// The single-banner elements write into the first banner of the list. When the
				// list is empty, a banner built with three null arguments is added first, so
				// get(0) below always has an element.
				library.getHorizontalBanners().add(new LibraryBanner(null, null, null));
			}
			ImageContainer imageContainer = ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library));

			// If banner tags came earlier, this overwrites the image of the first of those banners
			// instead of adding one. The cleared flag is not set here, so a later horizontalBanner
			// tag clears the list and drops this banner.
			library.getHorizontalBanners().get(0).setImageContainer(imageContainer);
		}
		else if (localName.equals("horizontalBannerImageLink"))
		{
			//se da valor al primer banner, creándolo si no existe
			if (library.getHorizontalBanners().size() == 0){
				library.getHorizontalBanners().add(new LibraryBanner(null, null, null));
			}
			
			// The link text is stored as it is after trimming, without resource path processing.
			library.getHorizontalBanners().get(0).setUrl(text.toString());
		}
		else if (localName.equals("horizontalBannerImageHeight"))
		{
			//se da valor al primer banner, creándolo si no existe
			if (library.getHorizontalBanners().size() == 0){
				library.getHorizontalBanners().add(new LibraryBanner(null, null, null));
			}
			
			// Integer.parseInt throws NumberFormatException for empty or non-numeric text, and
			// that exception leaves endElement. " 120 " parses to 120 because the buffer was
			// already trimmed.
			library.getHorizontalBanners().get(0).setHeight(Integer.parseInt(text.toString()));
		}
		else if (localName.equals("verticalBannerImage"))
		{
			//se da valor al primer banner, creándolo si no existe
			if (library.getVerticalBanners().size() == 0){
				library.getVerticalBanners().add(new LibraryBanner(null, null, null));
			}
			
			// The vertical banner elements repeat the horizontal logic on the vertical list,
			// writing into its first banner and creating that banner when the list is empty.
			ImageContainer imageContainer = ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library));
			library.getVerticalBanners().get(0).setImageContainer(imageContainer);
		}
		else if (localName.equals("verticalBannerImageLink"))
		{
			//se da valor al primer banner, creándolo si no existe
			if (library.getVerticalBanners().size() == 0){
				library.getVerticalBanners().add(new LibraryBanner(null, null, null));
			}
			
			library.getVerticalBanners().get(0).setUrl(text.toString());
		}
		else if (localName.equals("verticalBannerImageHeight"))
		{
			//se da valor al primer banner, creándolo si no existe
			if (library.getVerticalBanners().size() == 0){
				library.getVerticalBanners().add(new LibraryBanner(null, null, null));
			}
			
			library.getVerticalBanners().get(0).setHeight(Integer.parseInt(text.toString()));
		}
		else if (localName.equals("bannerInterval"))
		{
			// bannerInterval uses the same integer parsing, so it throws the same way on empty or
			// non-numeric text.
			library.setBannerInterval(Integer.parseInt(text.toString()));
		}
		else if (localName.equals("libraryHomeButtonImage"))
		{
			// Each button image element resolves its path against the library with
			// processResourcePathInLibrary and wraps the result in an ImageContainer. The normal
			// and selected variants are separate elements stored in separate fields.
			library.setLibraryHomeButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("libraryHomeSelectedButtonImage"))
		{
			library.setLibraryHomeSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("libraryDownloadButtonImage"))
		{
			library.setLibraryDownloadButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("libraryDownloadSelectedButtonImage"))
		{
			library.setLibraryDownloadSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("libraryInfoButtonImage"))
		{
			library.setLibraryInfoButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("libraryInfoSelectedButtonImage"))
		{
			library.setLibraryInfoSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("libraryWebButtonImage"))
		{
			library.setLibraryWebButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("libraryWebSelectedButtonImage"))
		{
			library.setLibraryWebSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("librarySearchButtonImage"))
		{
			library.setLibrarySearchButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("librarySearchSelectedButtonImage"))
		{
			library.setLibrarySearchSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("libraryClearSearchButtonImage"))
		{
			library.setLibraryClearSearchButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("libraryClearSearchSelectedButtonImage"))
		{
			library.setLibraryClearSearchSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("libraryChangeLanguageButtonImage"))
		{
			library.setLibraryChangeLanguageButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("libraryChangeLanguageSelectedButtonImage"))
		{
			library.setLibraryChangeLanguageSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("librarySubscriptionsButtonImage"))
		{
			library.setLibrarySubscriptionsButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("librarySubscriptionsSelectedButtonImage"))
		{
			library.setLibrarySubscriptionsSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("catalogHomeButtonImage"))
		{
			library.setCatalogHomeButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("catalogHomeSelectedButtonImage"))
		{
			library.setCatalogHomeSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("catalogIndexButtonImage"))
		{
			library.setCatalogIndexButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("catalogIndexSelectedButtonImage"))
		{
			library.setCatalogIndexSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("catalogShareButtonImage"))
		{
			library.setCatalogShareButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("catalogShareSelectedButtonImage"))
		{
			library.setCatalogShareSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("catalogBookmarksButtonImage"))
		{
			library.setCatalogBookmarksButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("catalogBookmarksSelectedButtonImage"))
		{
			library.setCatalogBookmarksSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("catalogSearchButtonImage"))
		{
			library.setCatalogSearchButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("catalogSearchSelectedButtonImage"))
		{
			library.setCatalogSearchSelectedButtonImageContainer(ImageContainer.getImageWithPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library)));
		}
		else if (localName.equals("toolbarTintColor"))
		{
			// Every theme color goes through CatalogParserUtils.parseColor and is stored with the
			// matching theme setter.
			library.setThemeToolbarTintColor(CatalogParserUtils.parseColor(text.toString()));
		}
		else if (localName.equals("toolbarTintSecondaryColor"))
		{
			library.setThemeToolbarTintSecondaryColor(CatalogParserUtils.parseColor(text.toString()));
		}
		else if (localName.equals("toolbarBackgroundColor"))
		{
			library.setThemeToolbarBackgroundColor(CatalogParserUtils.parseColor(text.toString()));
		}
		else if (localName.equals("listCatalogsBackgroundColor"))
		{
			library.setThemeListCatalogsBackgroundColor(CatalogParserUtils.parseColor(text.toString()));
		}
		else if (localName.equals("catalogTitleColor"))
		{
			library.setThemeCatalogTitleColor(CatalogParserUtils.parseColor(text.toString()));
		}
		else if (localName.equals("catalogDescriptionColor"))
		{
			library.setThemeCatalogDescriptionColor(CatalogParserUtils.parseColor(text.toString()));
		}
		else if (localName.equals("catalogButtonColor"))
		{
			library.setThemeCatalogButtonColor(CatalogParserUtils.parseColor(text.toString()));
		}
		else if (localName.equals("separatorLineColor"))
		{
			library.setThemeSeparatorLineColor(CatalogParserUtils.parseColor(text.toString()));
		}
		else if (localName.equals("singleIssueDownloaderTextColor"))
		{
			library.setThemeSingleIssueDownloaderTextColor(CatalogParserUtils.parseColor(text.toString()));
		}
		else if (localName.equals("singleIssueDownloaderBackgroundColor"))
		{
			library.setThemeSingleIssueDownloaderBackgroundColor(CatalogParserUtils.parseColor(text.toString()));
		}
		else if (localName.equals("singleIssueDownloaderButtonsColor"))
		{
			library.setThemeSingleIssueDownloaderButtonsColor(CatalogParserUtils.parseColor(text.toString()));
		}
		
		// The reset runs after every end tag, handled or not, so text from an ignored element
		// cannot leak into the next value.
		text.setLength(0);
	}

	@Override
	public void characters (char ch[], int start, int length)
	{
		// Chunks are appended as they come and endElement trims the value, so whitespace-only
		// text between tags adds nothing. If the parser splits one value across several calls,
		// whitespace at the split points is kept.
		text.append(ch, start, length);
	}

	/**
	 * Runs before this delegate is popped, after the elements of the section have been read, so a
	 * resources path set before this point is kept.
	 */
	@Override
	public void beforePopDelegate()
	{
		// The base class runs first. Then, only when no resources path is set, a name is built
		// from the library id and passed, with the library load info, to
		// processCatalogPathWithLibraryLoadInfo. An id of "demo" gives "demo-resources.zip", and a
		// null id gives "null-resources.zip" through String.format.
		super.beforePopDelegate();

		// Si no se ha indicado este recurso, inferimos su nombre a partir del identificador de la librería
		if (library.getResourcesPath() == null)
			library.setResourcesPath(CatalogParserUtils.processCatalogPathWithLibraryLoadInfo(String.format("%s-resources.zip", library.getLibraryId()), library.getLibraryLoadInfo()));
	}
}
